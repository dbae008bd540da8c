package com.velnelix.lightspeed;

import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;

/** A sky: a vertical gradient from the palette and a soft glow drifting near the horizon. */
final class Scene {
    /** Top, horizon and glow colours, as Shaders.sky fills them. */
    final int[] palette = new int[3];
    private final Paint sky = new Paint(), glow = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix drift = new Matrix();
    private float speed, amount, seconds;
    private int w, h;

    void setMotion(float speed, float amount) {
        this.speed = speed;
        this.amount = amount;
    }

    /** Rebuilds the gradients from palette, once the size is known. */
    void applyPalette() {
        if (w == 0 || h == 0) return;
        sky.setShader(new LinearGradient(0, 0, 0, h, palette[0], palette[1], Shader.TileMode.CLAMP));
        glow.setShader(new RadialGradient(0, 0, w * 0.45f, Ui.alpha(palette[2], 0.55f),
            palette[2] & 0xFFFFFF, Shader.TileMode.CLAMP));
    }

    void setSize(int w, int h) {
        this.w = w;
        this.h = h;
        applyPalette();
    }

    void advance(float seconds) { this.seconds = seconds; }

    void draw(Canvas canvas) {
        if (w == 0 || h == 0) return;
        canvas.drawRect(0, 0, w, h, sky);
        float t = seconds * speed * 0.1f;
        drift.setTranslate(w * (0.5f + 0.35f * amount * (float) Math.sin(t)),
            h * (0.85f + 0.1f * amount * (float) Math.cos(t * 0.7f)));
        glow.getShader().setLocalMatrix(drift);
        canvas.drawRect(0, 0, w, h, glow);
    }
}

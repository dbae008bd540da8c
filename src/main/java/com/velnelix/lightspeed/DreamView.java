/*
 * Animates the Scene sky full-window and draws the current time over it. start posts a
 * Choreographer frame callback that invalidates and reposts itself on each frame until stop clears
 * running and removes it. onDraw recolours the palette from HomeData's sunrise and sunset at most
 * once a minute, moves the glow by the seconds since start, then draws the clock.
 */
package com.velnelix.lightspeed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.view.Choreographer;
import android.view.View;

/** The screensaver: the sky for the time of day, full-window, with the clock. */
final class DreamView extends View implements Choreographer.FrameCallback {
    private final Scene scene = new Scene();
    private Paint clock;
    private boolean running;
    private long startedAt, tintedAt;

    DreamView(Context ctx) {
        super(ctx);
        scene.setMotion(1f, 0.6f);
        setContentDescription(Ui.tr("Tela de descanso", "Screensaver"));
    }

    void start() {
        running = true;
        startedAt = SystemClock.uptimeMillis();
        Choreographer.getInstance().postFrameCallback(this);
    }

    void stop() {
        running = false;
        Choreographer.getInstance().removeFrameCallback(this);
    }

    @Override public void doFrame(long t) {
        if (!running) return;
        invalidate();
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        scene.setSize(w, h);
        // The clock text is 12% of the view height and is rebuilt on each size change; onDraw
        // skips it while this is still null.
        clock = Ui.text(Ui.displaySemibold, h * 0.12f, 0xE6FFFFFF);
        clock.setTextAlign(Paint.Align.CENTER);
        // Zeroing forces the next onDraw to recompute the palette at once rather than waiting out
        // the minute.
        tintedAt = 0;
    }

    @Override protected void onDraw(Canvas canvas) {
        long now = System.currentTimeMillis();
        // The sky is tinted again once a minute, from the weather's sunrise and sunset.
        if (now - tintedAt >= 60_000L) {
            tintedAt = now;
            HomeData.Weather wx = HomeData.get(getContext()).weather;
            Shaders.sky(scene.palette, now, wx.sunrise, wx.sunset);
            scene.applyPalette();
        }
        scene.advance((SystemClock.uptimeMillis() - startedAt) / 1000f);
        scene.draw(canvas);
        if (clock != null)
            canvas.drawText(DateFormat.getTimeFormat(getContext()).format(now),
                getWidth() / 2f, getHeight() * 0.45f, clock);
    }
}

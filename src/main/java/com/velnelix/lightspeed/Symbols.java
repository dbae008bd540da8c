package com.velnelix.lightspeed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

/** The two symbols the hub draws, "check" and "chevron_right", as glyphs of the platform font. */
final class Symbols {
    private static final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private static final Rect bounds = new Rect();

    private Symbols() {}

    private static String glyph(String name) { return name.equals("check") ? "✓" : "›"; }

    static float width(Context ctx, String name, float size) {
        paint.setTextSize(size);
        return paint.measureText(glyph(name));
    }

    /** Draws the symbol centred on (cx, cy). */
    static void draw(Context ctx, Canvas canvas, String name, float cx, float cy, float size, int color) {
        String g = glyph(name);
        paint.setTextSize(size);
        paint.setColor(color);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.getTextBounds(g, 0, g.length(), bounds);
        canvas.drawText(g, cx, cy - bounds.exactCenterY(), paint);
    }
}

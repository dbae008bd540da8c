package com.velnelix.lightspeed;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import java.util.Locale;

/** Typefaces, text paints and the Portuguese/English(/Spanish) strings. */
final class Ui {
    static Typeface displaySemibold, semibold, medium, regular;
    private static final Rect bounds = new Rect();

    private Ui() {}

    static void init(Context ctx) {
        Prefs.open(ctx);
        Typeface sans = Typeface.create("sans-serif", Typeface.NORMAL);
        displaySemibold = Typeface.create(sans, 600, false);
        semibold = displaySemibold;
        medium = Typeface.create(sans, 500, false);
        regular = Typeface.create(sans, 400, false);
    }

    /** The hub's language: the saved one, or the device's while "auto". */
    static String language() {
        String l = Prefs.language();
        return l.equals("auto") ? Locale.getDefault().getLanguage() : l;
    }

    static String tr(String pt, String en) { return tr(pt, en, null); }

    static String tr(String pt, String en, String es) {
        String l = language();
        return l.equals("pt") ? pt : l.equals("es") && es != null ? es : en;
    }

    static Paint text(Typeface face, float size, int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTypeface(face);
        p.setTextSize(size);
        p.setColor(color);
        return p;
    }

    /** A text paint with tabular figures, for columns of numbers. */
    static Paint numbers(Typeface face, float size, int color) {
        Paint p = text(face, size, color);
        p.setFontFeatureSettings("tnum");
        return p;
    }

    /** Half the cap height: centerY + halfCap is the baseline that centres capitals. */
    static float halfCap(Paint p) {
        p.getTextBounds("H", 0, 1, bounds);
        return bounds.height() / 2f;
    }

    static float clamp(float v) { return Math.max(0f, Math.min(1f, v)); }

    static int alpha(int color, float factor) {
        return Math.round((color >>> 24) * clamp(factor)) << 24 | (color & 0xFFFFFF);
    }
}

/*
 * Holds one static SharedPreferences file named "settings" and wraps its keys in typed getters and
 * setters; every method reads through p, so open must run first. String keys default to "", the
 * language, temperature and theme choices to "auto", weather to on and the other switches to off.
 * Lists such as the shelf and the chosen services are stored as one comma-joined string.
 */
package com.velnelix.lightspeed;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The saved settings; Ui.init opens them before anything reads them. */
final class Prefs {
    private static SharedPreferences p;

    private Prefs() {}

    static void open(Context ctx) {
        p = ctx.getApplicationContext().getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    /**
     * Missing keys read as "", which callers such as CustomTiles and Recs treat as unset.
     */
    static String get(String key) { return p.getString(key, ""); }
    static void put(String key, String value) { p.edit().putString(key, value).apply(); }

    static String language() { return p.getString("language", "auto"); }
    static void setLanguage(String v) { put("language", v); }
    static String temperature() { return p.getString("temperature", "auto"); }
    static void setTemperature(String v) { put("temperature", v); }
    static String theme() { return p.getString("theme", "auto"); }
    static void setTheme(String v) { put("theme", v); }
    static boolean weather() { return p.getBoolean("weather", true); }
    static void setWeather(boolean on) { p.edit().putBoolean("weather", on).apply(); }
    static boolean quotes() { return p.getBoolean("quotes", false); }
    static void setQuotes(boolean on) { p.edit().putBoolean("quotes", on).apply(); }
    /** Coins 0 to 3: Bitcoin, Ethereum, Solana, Dollar. */
    static boolean coin(int i) { return p.getBoolean("coin" + i, false); }
    static void setCoin(int i, boolean on) { p.edit().putBoolean("coin" + i, on).apply(); }

    static String city() { return get("city"); }
    static String latitude() { return get("latitude"); }
    static String longitude() { return get("longitude"); }
    /**
     * One edit carries all three keys, so the city and its coordinates are applied together.
     */
    static void setCity(String name, String latitude, String longitude) {
        p.edit().putString("city", name).putString("latitude", latitude)
            .putString("longitude", longitude).apply();
    }

    /** What a remote button opens; "" is the TV's own. */
    static String button(String id) { return get("button:" + id); }
    static void setButton(String id, String destination) { put("button:" + id, destination); }

    static List<String> shelf() { return split(get("shelf")); }
    static void setShelf(List<String> packages) { put("shelf", String.join(",", packages)); }

    /** Comma-separated values, empty for none. */
    static List<String> split(String s) {
        // "".split(",") would give one empty element, hence the empty check; "a,b" gives [a, b].
        // The list is a mutable copy, so callers may add and remove.
        return s.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(s.split(",")));
    }
}

package com.velnelix.lightspeed;

import android.content.Context;
import android.net.Uri;

import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** The recommendations the home screen takes from TMDB: the key, the services and the last fetch. */
final class Recs {
    private static final long HOUR = 3_600_000L;
    private static volatile boolean fetching;
    private static volatile int generation;

    private Recs() {}

    static String base() { return System.getProperty("tmdb.url", "https://api.themoviedb.org"); }

    static String key() { return Prefs.get("tmdb_key"); }

    static boolean hasKey(Context ctx) { return !key().isEmpty(); }

    /** The device's country, the region TMDB lists services and titles for. */
    static String region() {
        String c = Locale.getDefault().getCountry();
        return c.isEmpty() ? "US" : c;
    }

    /**
     * The last fetch's result, {"count": n} or {"error": "message"}, empty before the first. Only
     * reads: when there is none, or it is an hour old, one fetch starts in the background.
     */
    static JSONObject status(Context ctx) {
        JSONObject last;
        String saved = Prefs.get("recs");
        try {
            last = new JSONObject(saved.isEmpty() ? "{}" : saved);
        } catch (JSONException e) {
            last = new JSONObject();
        }
        String at = Prefs.get("recs_at");
        boolean stale = last.length() == 0 || System.currentTimeMillis() - Long.parseLong(at.isEmpty() ? "0" : at) >= HOUR;
        if (stale && hasKey(ctx) && !fetching) {
            fetching = true;
            String url = base() + "/3/discover/movie?api_key=" + Uri.encode(key()) + "&watch_region=" + region()
                + "&with_watch_providers=" + Uri.encode(String.join("|", Prefs.split(Prefs.get("services"))));
            int gen = generation;
            new Thread(() -> {
                Map<String, Object> result;
                try {
                    result = Map.of("count", HomeData.json(url, null).getInt("total_results"));
                } catch (Exception e) {
                    AppLog.w("recommendations: " + e.getMessage());
                    result = Map.of("error", String.valueOf(e.getMessage()));
                }
                // A result for services that changed meanwhile is dropped.
                if (gen == generation) {
                    Prefs.put("recs", new JSONObject(result).toString());
                    Prefs.put("recs_at", String.valueOf(System.currentTimeMillis()));
                }
                fetching = false;
            }).start();
        }
        return last;
    }

    /** The chosen services changed: the stored result is dropped, so the next poll fetches again. */
    static void forget() {
        generation++;
        Prefs.put("recs", "");
    }
}

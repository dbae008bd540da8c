package com.velnelix.lightspeed;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** What the home screen shows beside the apps: for now, the weather of the saved city. */
final class HomeData {
    /** Today's sunrise and sunset at the saved city, epoch ms, 0 while unknown. */
    static final class Weather {
        volatile long sunrise, sunset;
    }

    private static HomeData instance;
    private final Context app;
    final Weather weather = new Weather();

    private HomeData(Context app) { this.app = app; }

    /** One per app; the first call fetches the weather. */
    static synchronized HomeData get(Context ctx) {
        Context app = ctx.getApplicationContext();
        if (instance == null || instance.app != app) {
            instance = new HomeData(app);
            instance.settingsChanged();
        }
        return instance;
    }

    /** The settings changed: the weather of the saved city is fetched again in the background. */
    void settingsChanged() {
        String lat = Prefs.latitude(), lon = Prefs.longitude();
        if (lat.isEmpty() || lon.isEmpty()) return;
        new Thread(() -> {
            try {
                JSONObject daily = json(System.getProperty("forecast.url", "https://api.open-meteo.com")
                    + "/v1/forecast?latitude=" + lat + "&longitude=" + lon
                    + "&daily=sunrise,sunset&timeformat=unixtime&timezone=auto", null).getJSONObject("daily");
                long rise = daily.getJSONArray("sunrise").getLong(0) * 1000L;
                long set = daily.getJSONArray("sunset").getLong(0) * 1000L;
                weather.sunrise = rise;
                weather.sunset = set;
            } catch (IOException | JSONException e) {
                AppLog.w("weather: " + e.getMessage());
            }
        }).start();
    }

    /** Cities matching the name: [label, name, latitude, longitude] each; none gives an empty list. */
    static List<String[]> findCity(String query) throws IOException, JSONException {
        JSONObject found = json(System.getProperty("geocoding.url", "https://geocoding-api.open-meteo.com")
            + "/v1/search?name=" + URLEncoder.encode(query.trim(), "UTF-8")
            + "&count=10&language=" + Ui.language(), null);
        List<String[]> out = new ArrayList<>();
        JSONArray results = found.optJSONArray("results");
        for (int i = 0; results != null && i < results.length(); i++) {
            JSONObject c = results.getJSONObject(i);
            StringBuilder label = new StringBuilder(c.getString("name"));
            for (String part : new String[]{c.optString("admin1"), c.optString("country")})
                if (!part.isEmpty()) label.append(", ").append(part);
            out.add(new String[]{label.toString(), c.getString("name"),
                String.valueOf(c.getDouble("latitude")), String.valueOf(c.getDouble("longitude"))});
        }
        return out;
    }

    /**
     * GETs the url (or POSTs body as JSON when it is not null) and reads the JSON answer. An error
     * status throws with the service's status_message where it sends one.
     */
    static JSONObject json(String url, String body) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10_000);
        c.setReadTimeout(15_000);
        try {
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json;charset=utf-8");
                try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
            }
            int code = c.getResponseCode();
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String text = in == null ? "" : read(in);
            if (code < 400) return new JSONObject(text);
            String message = "HTTP " + code;
            try { message = new JSONObject(text).optString("status_message", message); } catch (JSONException ignored) {}
            throw new IOException(message);
        } finally {
            c.disconnect();
        }
    }

    private static String read(InputStream in) throws IOException {
        try (InputStream s = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = s.read(buf)) > 0; ) out.write(buf, 0, n);
            return out.toString("UTF-8");
        }
    }
}

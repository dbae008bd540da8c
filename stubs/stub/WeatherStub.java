/*
 * Stand-in for the Open-Meteo geocoding and forecast services, which can't be reached here: a JDK
 * HttpServer on 127.0.0.1 that searches its own small table of cities and computes today's sunrise
 * and sunset with the sunrise equation. start() points the hub's geocoding.url and forecast.url at it.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class WeatherStub {
    /** Name, region, country, latitude, longitude. */
    private static final String[][] CITIES = {
        {"São Paulo", "São Paulo", "Brasil", "-23.5475", "-46.63611"},
        {"Rio de Janeiro", "Rio de Janeiro", "Brasil", "-22.90642", "-43.18223"},
        {"Lisboa", "Lisboa", "Portugal", "38.71667", "-9.13333"},
        {"Porto", "Porto", "Portugal", "41.14961", "-8.61099"},
        {"Porto Alegre", "Rio Grande do Sul", "Brasil", "-30.03283", "-51.23019"},
        {"Madrid", "Madrid", "España", "40.4165", "-3.70256"},
        {"Reykjavík", "Capital Region", "Iceland", "64.13548", "-21.89541"},
        {"Tokyo", "Tokyo", "Japan", "35.6895", "139.69171"},
    };
    private static String base;

    private WeatherStub() {}

    public static synchronized String start() throws IOException {
        if (base == null) base = serve(Map.of("/v1/search", WeatherStub::search, "/v1/forecast", WeatherStub::forecast),
            "geocoding.url", "forecast.url");
        return base;
    }

    /** Serves the handlers on 127.0.0.1 and points each of the hub's properties at the server. */
    static String serve(Map<String, HttpHandler> contexts, String... properties) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        contexts.forEach(server::createContext);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        for (String property : properties) System.setProperty(property, url);
        return url;
    }

    private static void search(HttpExchange ex) throws IOException {
        String name = fold(query(ex).getOrDefault("name", ""));
        StringBuilder out = new StringBuilder();
        for (String[] c : CITIES) {
            if (name.isEmpty() || !fold(c[0]).startsWith(name)) continue;
            // Each hit holds only these five fields, where Open-Meteo's geocoding results also
            // carry an id, timezone, elevation and more.
            out.append(out.length() == 0 ? "" : ",").append(String.format(Locale.ROOT,
                "{\"name\":\"%s\",\"admin1\":\"%s\",\"country\":\"%s\",\"latitude\":%s,\"longitude\":%s}",
                c[0], c[1], c[2], c[3], c[4]));
        }
        // With no match the service leaves "results" out.
        reply(ex, 200, out.length() == 0 ? "{\"generationtime_ms\":0.1}" : "{\"results\":[" + out + "]}");
    }

    private static void forecast(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        // Only the current UTC day is answered, whatever forecast_days or daily fields are asked
        // for, where Open-Meteo gives seven days by default.
        long day = LocalDate.now(ZoneOffset.UTC).toEpochDay();
        long[] sun;
        try {
            sun = sun(Double.parseDouble(q.get("latitude")), Double.parseDouble(q.get("longitude")), day);
        } catch (RuntimeException e) {
            reply(ex, 400, "{\"error\":true,\"reason\":\"Bad coordinates\"}");
            return;
        }
        // Times are always epoch seconds, as Open-Meteo gives only with timeformat=unixtime; by
        // default it sends ISO 8601 strings, and this stub ignores that parameter.
        reply(ex, 200, "{\"daily\":{\"time\":[" + day * 86400 + "],\"sunrise\":[" + sun[0]
            + "],\"sunset\":[" + sun[1] + "]}}");
    }

    /** Sunrise and sunset (epoch seconds) on the UTC day, by the sunrise equation. */
    public static long[] sun(double latitude, double longitude, long epochDay) {
        double n = epochDay - 10957 + 0.0008 - longitude / 360.0; // Days since 2000-01-01 12:00.
        double m = Math.toRadians((357.5291 + 0.98560028 * n) % 360);
        double c = 1.9148 * Math.sin(m) + 0.02 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
        double lambda = Math.toRadians((Math.toDegrees(m) + c + 180 + 102.9372) % 360);
        double transit = 2451545.0 + n + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
        double decl = Math.asin(Math.sin(lambda) * Math.sin(Math.toRadians(23.4397)));
        double phi = Math.toRadians(latitude);
        double cosW = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(decl)) / (Math.cos(phi) * Math.cos(decl));
        double w = Math.toDegrees(Math.acos(Math.max(-1, Math.min(1, cosW)))) / 360.0;
        return new long[]{Math.round((transit - w - 2440587.5) * 86400), Math.round((transit + w - 2440587.5) * 86400)};
    }

    /** Lowercase, accents dropped. */
    private static String fold(String s) {
        return Normalizer.normalize(s.trim(), Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    static Map<String, String> query(HttpExchange ex) {
        Map<String, String> out = new HashMap<>();
        String q = ex.getRequestURI().getRawQuery();
        if (q != null)
            for (String pair : q.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) out.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        return out;
    }

    static void reply(HttpExchange ex, int status, String json) throws IOException {
        byte[] body = json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, body.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(body); }
    }
}

/*
 * Stand-in for the TMDB API, which can't be reached here: a JDK HttpServer on 127.0.0.1 with its
 * own accepted keys, users, streaming providers per country and a small catalogue of titles on
 * them. It answers discover by filtering that catalogue, lists the providers of a region, and
 * signs in through TMDB's token flow; any other key gets TMDB's error shape (401, status_message).
 * start() points the hub's tmdb.url at it.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TmdbStub {
    public static final String KEY = "stand-in-key";
    private static final Set<String> KEYS = Set.of(KEY);
    private static final Map<String, String> USERS = Map.of("maria", "sol2026", "joao", "lua2026");
    /** Provider id and name. */
    private static final Map<Integer, String> PROVIDERS = Map.of(8, "Netflix", 337, "Disney Plus",
        119, "Amazon Prime Video", 1899, "Max", 307, "Globoplay");
    private static final Map<String, List<Integer>> REGIONS = Map.of("US", List.of(8, 337, 119, 1899),
        "BR", List.of(8, 337, 119, 1899, 307), "PT", List.of(8, 337, 119));
    /** Title and the providers it streams on. */
    private static final Object[][] CATALOGUE = {
        {"The Quiet Harbour", new int[]{8}}, {"Orbit of Glass", new int[]{8, 119}},
        {"Paper Lanterns", new int[]{337}}, {"North of Noon", new int[]{119, 1899}},
        {"Saltwater Saints", new int[]{1899}}, {"A Casa do Rio", new int[]{307, 8}},
    };
    /** Request tokens, true once validated with a login. */
    private static final Map<String, Boolean> TOKENS = new ConcurrentHashMap<>();
    private static String base;

    private TmdbStub() {}

    public static synchronized String start() throws IOException {
        if (base == null) base = WeatherStub.serve(Map.of("/3/", TmdbStub::handle), "tmdb.url");
        return base;
    }

    private static void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = WeatherStub.query(ex);
        if (!KEYS.contains(q.getOrDefault("api_key", ""))) {
            error(ex, 401, 7, "Invalid API key: You must be granted a valid key.");
            return;
        }
        try (InputStream in = ex.getRequestBody()) {
            String text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            JSONObject body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            // A missing watch_region falls back to US here, whereas TMDB's provider list without
            // one spans all regions.
            String region = q.getOrDefault("watch_region", "US");
            switch (ex.getRequestURI().getPath()) {
                case "/3/discover/movie": discover(ex, region, q.getOrDefault("with_watch_providers", "")); break;
                case "/3/watch/providers/movie": {
                    JSONArray out = new JSONArray();
                    for (int id : REGIONS.getOrDefault(region, List.of()))
                        out.put(new JSONObject().put("provider_id", id).put("provider_name", PROVIDERS.get(id)));
                    WeatherStub.reply(ex, 200, new JSONObject().put("results", out).toString());
                    break;
                }
                case "/3/authentication/token/new": {
                    // These tokens carry no expires_at and never lapse until a session consumes
                    // them, unlike TMDB's request tokens, which expire after a set time.
                    String token = UUID.randomUUID().toString().replace("-", "");
                    TOKENS.put(token, false);
                    WeatherStub.reply(ex, 200, new JSONObject().put("success", true).put("request_token", token).toString());
                    break;
                }
                case "/3/authentication/token/validate_with_login": {
                    String token = body.optString("request_token");
                    if (!TOKENS.containsKey(token)) { error(ex, 401, 33, "Invalid request token: The request token is either expired or invalid."); break; }
                    if (!body.optString("password").equals(USERS.get(body.optString("username")))) {
                        error(ex, 401, 30, "Invalid username and/or password: You did not provide a valid login.");
                        break;
                    }
                    TOKENS.put(token, true);
                    WeatherStub.reply(ex, 200, new JSONObject().put("success", true).put("request_token", token).toString());
                    break;
                }
                case "/3/authentication/session/new": {
                    if (!Boolean.TRUE.equals(TOKENS.remove(body.optString("request_token")))) {
                        error(ex, 401, 17, "Session denied.");
                        break;
                    }
                    WeatherStub.reply(ex, 200, new JSONObject().put("success", true)
                        .put("session_id", UUID.randomUUID().toString().replace("-", "")).toString());
                    break;
                }
                default: error(ex, 404, 34, "The resource you requested could not be found.");
            }
        } catch (JSONException e) {
            error(ex, 400, 5, "Invalid parameters: Your request parameters are incorrect.");
        }
    }

    /** The catalogue's titles on any of the providers (all the region's with none given). */
    private static void discover(HttpExchange ex, String region, String providers) throws IOException, JSONException {
        List<Integer> inRegion = REGIONS.getOrDefault(region, List.of());
        // Both | and , split the ids and any one match is enough, unlike TMDB, where , asks for
        // all of the providers.
        List<String> wanted = providers.isEmpty() ? List.of() : Arrays.asList(providers.split("[|,]"));
        JSONArray results = new JSONArray();
        for (Object[] title : CATALOGUE)
            for (int p : (int[]) title[1])
                if (inRegion.contains(p) && (wanted.isEmpty() || wanted.contains(String.valueOf(p)))) {
                    // Each result holds only its title, where TMDB's discover results also carry
                    // an id and other fields.
                    results.put(new JSONObject().put("title", title[0]));
                    break;
                }
        WeatherStub.reply(ex, 200, new JSONObject().put("page", 1).put("results", results)
            .put("total_results", results.length()).put("total_pages", 1).toString());
    }

    private static void error(HttpExchange ex, int status, int code, String message) throws IOException {
        try {
            WeatherStub.reply(ex, status, new JSONObject().put("success", false).put("status_code", code)
                .put("status_message", message).toString());
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }
}

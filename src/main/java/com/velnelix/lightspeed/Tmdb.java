package com.velnelix.lightspeed;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

/** The TMDB account: signing in through TMDB's own flow with the saved key, and what it saved. */
final class Tmdb {
    private Tmdb() {}

    static boolean signedIn(Context ctx) { return !Prefs.get("tmdb_session").isEmpty(); }

    static String accountName(Context ctx) { return Prefs.get("tmdb_user"); }

    /** Runs off the main thread; a refused login throws with TMDB's status_message. */
    static void signIn(String user, String password) throws IOException, JSONException {
        String auth = Recs.base() + "/3/authentication/";
        String key = "?api_key=" + Uri.encode(Recs.key());
        String token = HomeData.json(auth + "token/new" + key, null).getString("request_token");
        HomeData.json(auth + "token/validate_with_login" + key, new JSONObject()
            .put("username", user).put("password", password).put("request_token", token).toString());
        String session = HomeData.json(auth + "session/new" + key,
            new JSONObject().put("request_token", token).toString()).getString("session_id");
        Prefs.put("tmdb_user", user);
        Prefs.put("tmdb_session", session);
    }

    static void signOut() {
        Prefs.put("tmdb_session", "");
        Prefs.put("tmdb_user", "");
    }
}

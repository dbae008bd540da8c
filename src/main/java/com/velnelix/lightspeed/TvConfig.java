package com.velnelix.lightspeed;

import android.app.Activity;
import android.content.Intent;

/** The setup pushed to a TV as string extras of the intent that starts the hub. */
final class TvConfig {
    private TvConfig() {}

    /** Saves "remote" (remote.json) and "tmdb_key" when present, and drops them from the intent. */
    static void apply(Activity activity) {
        Intent i = activity.getIntent();
        for (String key : new String[]{"remote", "tmdb_key"}) {
            String value = i.getStringExtra(key);
            if (value == null) continue;
            Prefs.put(key, value);
            i.removeExtra(key);
        }
    }
}

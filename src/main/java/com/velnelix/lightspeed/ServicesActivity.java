/*
 * Fetches TMDB's watch providers for the device region on a background thread and, back on the UI
 * thread, adds one checkbox per provider, ticked when its id is among the saved services. Each
 * toggle rewrites the comma-separated "services" preference and calls Recs.forget, so
 * recommendations are fetched again for the new set. A failed fetch replaces the status line with
 * the error message.
 */
package com.velnelix.lightspeed;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** The streaming services TMDB lists for the device's country, as a checklist of those to use. */
public class ServicesActivity extends Activity {
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Runs first because it opens Prefs, which Recs.key reads below.
        Ui.init(this);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(96, 64, 96, 64);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        setContentView(scroll);
        TextView title = new TextView(this);
        title.setTextSize(28);
        title.setText(Ui.tr("Serviços", "Services"));
        list.addView(title);
        TextView status = new TextView(this);
        status.setText(Ui.tr("Buscando os serviços…", "Fetching the services…"));
        list.addView(status);
        String url = Recs.base() + "/3/watch/providers/movie?api_key=" + Uri.encode(Recs.key())
            + "&watch_region=" + Recs.region();
        // Network calls are not allowed on Android's main thread, so the request runs here and
        // views change only through runOnUiThread.
        new Thread(() -> {
            try {
                JSONArray providers = HomeData.json(url, null).getJSONArray("results");
                runOnUiThread(() -> {
                    status.setText(Ui.tr("Recomendações só destes serviços:",
                        "Recommendations from these services only:"));
                    List<String> chosen = Prefs.split(Prefs.get("services"));
                    for (int i = 0; i < providers.length(); i++) {
                        JSONObject p = providers.optJSONObject(i);
                        String id = String.valueOf(p.optInt("provider_id"));
                        CheckBox box = new CheckBox(this);
                        box.setText(p.optString("provider_name"));
                        // Set before the listener is attached, so the initial tick writes nothing.
                        box.setChecked(chosen.contains(id));
                        box.setOnCheckedChangeListener((v, on) -> {
                            // Reads the saved list afresh instead of chosen, so earlier toggles on
                            // this screen are kept; removing first keeps an id from being added
                            // twice.
                            List<String> now = Prefs.split(Prefs.get("services"));
                            now.remove(id);
                            if (on) now.add(id);
                            Prefs.put("services", String.join(",", now));
                            Recs.forget();
                        });
                        list.addView(box);
                    }
                });
            } catch (Exception e) {
                AppLog.w("services: " + e.getMessage());
                runOnUiThread(() -> status.setText(Ui.tr("Não deu para buscar agora: ", "Couldn't fetch now: ")
                    + e.getMessage()));
            }
        }).start();
    }
}

package com.velnelix.lightspeed;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The configurable buttons of the remote whose remote.json was pushed, and what each opens. */
final class RemoteKeys {
    static final class Button {
        final String id, name;

        Button(String id, String name) {
            this.id = id;
            this.name = name;
        }
    }

    private static String parsedText;
    private static List<Button> buttons = Collections.emptyList();
    private static String name = "";

    private RemoteKeys() {}

    /** The buttons in the file's order, empty when no remote was pushed. */
    static List<Button> buttons(Context ctx) {
        parse();
        return buttons;
    }

    /** The remote's model name, or "". */
    static String remoteName(Context ctx) {
        parse();
        return name;
    }

    /** What the button opens, "" (the TV's own) by default. */
    static String action(Button b) { return Prefs.button(b.id); }

    /** Called on every frame: parses only when the saved text has changed. */
    private static synchronized void parse() {
        String text = Prefs.get("remote");
        if (text.equals(parsedText)) return;
        parsedText = text;
        List<Button> list = new ArrayList<>();
        String model = "";
        if (!text.isEmpty()) {
            try {
                JSONObject remote = new JSONObject(text);
                model = remote.optString("name");
                JSONArray arr = remote.optJSONArray("buttons");
                for (int i = 0; arr != null && i < arr.length(); i++) {
                    JSONObject b = arr.getJSONObject(i);
                    list.add(new Button(b.getString("id"), b.optString("name", b.getString("id"))));
                }
            } catch (JSONException e) {
                AppLog.w("remote.json: " + e.getMessage());
                list.clear();
            }
        }
        buttons = list;
        name = model;
    }
}

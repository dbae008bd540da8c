/*
 * Keeps per-package tile overrides in Prefs under "tile_logo:" and "tile_color:" keys and edits
 * them in a dialog. edit reads the current values through logo and color, then shows a text field
 * and one radio button per COLORS entry. save writes both keys and then runs the caller's
 * callback. An empty colour string stands for Automatic, so color maps it back to 0.
 */
package com.velnelix.lightspeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

/** A home tile's own logo text and colour, per app, edited in a dialog. */
final class CustomTiles {
    /** Colour names and values; Automatic (0) keeps the app's own colours. */
    private static final int[] COLORS = {0, 0xFFE53935, 0xFFFB8C00, 0xFF43A047, 0xFF1E88E5, 0xFF8E24AA, 0xFF546E7A};

    private CustomTiles() {}

    private static String[] colorNames() {
        return new String[]{Ui.tr("Automática", "Automatic"), Ui.tr("Vermelho", "Red"),
            Ui.tr("Laranja", "Orange"), Ui.tr("Verde", "Green"), Ui.tr("Azul", "Blue"),
            Ui.tr("Roxo", "Purple"), Ui.tr("Cinza", "Grey")};
    }

    /** The logo text shown on the package's tile; empty keeps its banner. */
    static String logo(String pkg) { return Prefs.get("tile_logo:" + pkg); }

    /** The tile's colour, 0 for automatic. */
    static int color(String pkg) {
        String c = Prefs.get("tile_color:" + pkg);
        // Saved colours carry alpha, so their eight hex digits overflow int; parsing as long and
        // casting back yields the same int that Integer.toHexString wrote.
        return c.isEmpty() ? 0 : (int) Long.parseLong(c, 16);
    }

    static void edit(Activity activity, String pkg, String label, Runnable onDone) {
        LinearLayout box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(48, 16, 48, 0);
        EditText logo = new EditText(activity);
        logo.setSingleLine(true);
        logo.setHint(Ui.tr("Logo (texto)", "Logo (text)"));
        logo.setText(logo(pkg));
        box.addView(logo);
        RadioGroup colors = new RadioGroup(activity);
        String[] names = colorNames();
        int current = color(pkg);
        for (int i = 0; i < COLORS.length; i++) {
            RadioButton b = new RadioButton(activity);
            // Ids are the COLORS index plus one; the save handler subtracts one to get the index
            // back.
            b.setId(i + 1);
            b.setText(names[i]);
            colors.addView(b);
            // A saved colour not in COLORS leaves nothing checked, and saving then falls to
            // Automatic.
            if (COLORS[i] == current) colors.check(i + 1);
        }
        box.addView(colors);
        new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
            .setTitle(label)
            .setView(box)
            .setPositiveButton(Ui.tr("Salvar", "Save"), (d, w) -> {
                // With nothing checked the id is -1, so -2 clamps to index 0, which is Automatic.
                int c = COLORS[Math.max(0, colors.getCheckedRadioButtonId() - 1)];
                save(pkg, logo.getText().toString().trim(), c == 0 ? "" : Integer.toHexString(c), onDone);
            })
            .setNeutralButton(Ui.tr("Restaurar", "Reset"), (d, w) -> save(pkg, "", "", onDone))
            .setNegativeButton(Ui.tr("Cancelar", "Cancel"), null)
            .show();
    }

    private static void save(String pkg, String logo, String color, Runnable onDone) {
        Prefs.put("tile_logo:" + pkg, logo);
        Prefs.put("tile_color:" + pkg, color);
        if (onDone != null) onDone.run();
    }
}

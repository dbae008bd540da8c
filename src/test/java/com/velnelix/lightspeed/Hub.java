package com.velnelix.lightspeed;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.accessibility.AccessibilityNodeProvider;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import stub.TmdbStub;
import stub.WeatherStub;

/** Starts the hub as the TV does and drives it with remote keys, typing and clicks. */
class Hub {
    final ActivityController<SettingsActivity> hub;
    /** An activity of the app's that the hub started, on top of it. */
    private ActivityController<? extends Activity> other;
    /** The last intent the app sent outside itself. */
    Intent outside;

    /** apps: "package=Label,…" installed as launchable TV apps; extras: name, value pairs. */
    Hub(String apps, Object... extras) throws IOException {
        WeatherStub.start();
        TmdbStub.start();
        // The hub animates on every frame: frames run as the clock moves, not over and over in one idle.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(16));
        for (String app : apps.split(",")) if (app.contains("=")) install(app.split("=", 2)[0], app.split("=", 2)[1]);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SettingsActivity.class);
        for (int i = 0; i + 1 < extras.length; i += 2) {
            if (extras[i + 1] instanceof Boolean) start.putExtra((String) extras[i], (Boolean) extras[i + 1]);
            else start.putExtra((String) extras[i], String.valueOf(extras[i + 1]));
        }
        hub = Robolectric.buildActivity(SettingsActivity.class, start).setup();
        settle();
    }

    static void install(String pkg, String label) {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        p.applicationInfo = new ApplicationInfo();
        p.applicationInfo.packageName = pkg;
        p.applicationInfo.nonLocalizedLabel = label;
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        pm.installPackage(p);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main).nonLocalizedLabel = label;
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LEANBACK_LAUNCHER);
        pm.addIntentFilterForActivity(main, f);
    }

    /** The steps of a -Dkeys line; a step's text may be quoted: type:'São Paulo'. */
    static List<String> steps(String line) {
        List<String> out = new ArrayList<>();
        Matcher m = Pattern.compile("(\\w+:'[^']*'|\\S+)").matcher(line);
        while (m.find()) out.add(m.group(1).replaceFirst(":'(.*)'$", ":$1"));
        return out;
    }

    /** Runs the steps of a -Dkeys line. */
    Hub run(String line) throws InterruptedException {
        for (String s : steps(line)) step(s);
        return this;
    }

    void step(String s) throws InterruptedException {
        if (s.startsWith("type:")) type(s.substring(5));
        else if (s.startsWith("click:")) click(s.substring(6));
        else if (s.equals("wait")) pause();
        else key(s);
    }

    Activity top() { return other != null ? other.get() : hub.get(); }

    Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() ? d : null;
    }

    private View window() {
        Dialog d = dialog();
        return (d != null ? d.getWindow() : top().getWindow()).getDecorView();
    }

    /** A remote key: UP DOWN LEFT RIGHT OK BACK MENU, down then up, to the top window. */
    void key(String name) {
        String code = name.equals("OK") ? "DPAD_CENTER" : name.matches("UP|DOWN|LEFT|RIGHT") ? "DPAD_" + name : name;
        int k = KeyEvent.keyCodeFromString("KEYCODE_" + code);
        if (k == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("no such key: " + name);
        for (int action : new int[]{KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            KeyEvent e = new KeyEvent(action, k);
            Dialog d = dialog();
            if (d != null) d.dispatchKeyEvent(e);
            else top().dispatchKeyEvent(e);
        }
        settle();
    }

    void type(String text) {
        View f = window().findFocus();
        EditText field = f instanceof EditText ? (EditText) f : find(window(), EditText.class, null);
        if (field == null) throw new AssertionError("no text field to type in");
        field.setText(text);
        settle();
    }

    /** Clicks the visible button, field, or hub row (by its spoken text) with that text or hint. */
    void click(String text) {
        TextView v = find(window(), TextView.class, text);
        if (v instanceof EditText) v.requestFocus();
        else if (v != null) v.performClick();
        else {
            int id = row(text);
            if (id < 0) throw new AssertionError("nothing to click with the text " + text);
            provider().performAction(id, AccessibilityNodeInfo.ACTION_CLICK, null);
        }
        settle();
    }

    /** Lets background work finish: the app's own threads, then two seconds of the main looper. */
    void pause() throws InterruptedException {
        for (int rounds = 0; rounds < 200 && working(); rounds++) Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        settle();
        if (working()) pause();
    }

    private static boolean working() {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t == Thread.currentThread() || !t.isAlive()) continue;
            for (StackTraceElement e : t.getStackTrace())
                if (e.getClassName().startsWith("com.velnelix.lightspeed.")) return true;
        }
        return false;
    }

    /** Runs what is due on the main looper, and follows an activity started or finished. */
    void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        Intent next = shadowOf(top()).getNextStartedActivity();
        if (next != null && next.getComponent() != null
                && next.getComponent().getPackageName().equals(hub.get().getPackageName())) {
            try {
                hub.pause();
                other = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                    .asSubclass(Activity.class), next).setup();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
        } else if (next != null) {
            outside = next;
        }
        if (other != null && other.get().isFinishing()) {
            other.pause().stop().destroy();
            other = null;
            hub.resume();
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** What the hub window shows: the hub's view, or the screensaver in its place. */
    View content() {
        return ((ViewGroup) hub.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    AccessibilityNodeProvider provider() { return content().getAccessibilityNodeProvider(); }

    /** The hub's rows as its Spoken provider reads them; the focused one starts with "> ". */
    List<String> rows() {
        List<String> out = new ArrayList<>();
        AccessibilityNodeProvider p = provider();
        for (int id = 1; p != null; id++) {
            AccessibilityNodeInfo n = p.createAccessibilityNodeInfo(id);
            if (n == null) break;
            out.add((n.isFocused() ? "> " : "  ") + n.getText());
        }
        return out;
    }

    /** The text the hub draws under its rows: hints, the city status, the recommendations note. */
    List<String> below() {
        Rect r = new Rect();
        int bottom = 0;
        for (int id = 1, n = rows().size(); id <= n; id++) {
            provider().createAccessibilityNodeInfo(id).getBoundsInScreen(r);
            bottom = Math.max(bottom, r.bottom);
        }
        return drawn(bottom);
    }

    /** The text the hub draws lower than y in its right half; all of it when y < 0. */
    List<String> drawn(int y) {
        View v = content();
        List<String> out = new ArrayList<>();
        v.draw(new Canvas(Bitmap.createBitmap(Math.max(1, v.getWidth()), Math.max(1, v.getHeight()), Bitmap.Config.ARGB_8888)) {
            @Override public void drawText(String text, float x, float yy, Paint p) {
                if (y < 0 || yy > y && x > v.getWidth() / 2f) out.add(text);
            }
        });
        return out;
    }

    /** The spoken id of the hub row whose text starts with text, or -1. */
    int row(String text) {
        List<String> rows = rows();
        for (int i = 0; i < rows.size(); i++) if (rows.get(i).substring(2).startsWith(text)) return i + 1;
        return -1;
    }

    /** The top window: its name, then its rows, or its title and the text of its views. */
    String screen() {
        StringBuilder b = new StringBuilder();
        Dialog d = dialog();
        View content = content();
        if (d != null) texts(b.append("[dialog]\n"), d.getWindow().getDecorView());
        else if (other != null) texts(b.append('[').append(top().getClass().getSimpleName()).append("]\n"),
            top().getWindow().getDecorView());
        else if (hub.get().isFinishing()) b.append("[the hub has closed]\n");
        else if (content instanceof DreamView) b.append("[screensaver preview] ").append(content.getContentDescription()).append('\n');
        else {
            b.append("[hub]\n");
            for (String r : rows()) b.append(r).append('\n');
            b.append("  ~ ").append(String.join(" | ", below())).append('\n');
        }
        if (outside != null) b.append("(started outside the app: ").append(outside.getAction()).append(")\n");
        return b.toString();
    }

    private static void texts(StringBuilder b, View v) {
        if (!v.isShown()) return;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(b, ((ViewGroup) v).getChildAt(i));
        if (!(v instanceof TextView)) return;
        TextView t = (TextView) v;
        String text = t.getText().toString();
        if (v instanceof CompoundButton) b.append(((CompoundButton) v).isChecked() ? "  [x] " : "  [ ] ");
        else if (v instanceof Button) b.append("  (").append(text).append(")\n");
        else if (v instanceof EditText) b.append(v.hasFocus() ? "  >_" : "  __").append(text.isEmpty() ? "" : text + " ")
            .append('{').append(t.getHint()).append("}\n");
        else if (!text.isEmpty()) b.append("  ").append(text).append('\n');
        if (v instanceof CompoundButton) b.append(text).append('\n');
    }

    /** The first visible view of the class, with that text or hint when text is not null. */
    private static <T extends View> T find(View v, Class<T> cls, String text) {
        if (!v.isShown()) return null;
        if (cls.isInstance(v) && (text == null || text.equals(((TextView) v).getText().toString())
                || ((TextView) v).getHint() != null && text.equals(((TextView) v).getHint().toString())))
            return cls.cast(v);
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), cls, text);
                if (found != null) return found;
            }
        return null;
    }

    /** Saves the top window as a PNG. */
    File png(File file) throws IOException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500)); // The focus chip settles.
        View root = window();
        Bitmap bmp = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bmp));
        try (FileOutputStream out = new FileOutputStream(file)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return file;
    }
}

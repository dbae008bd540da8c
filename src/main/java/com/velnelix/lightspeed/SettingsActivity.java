/*
 * Draws every settings screen of the TV home on one canvas View and drives it with the remote,
 * with a full-window screensaver preview that can replace it. The activity holds that SettingsView
 * as its content and sends it each key event. While a DreamView preview is shown, it is swapped in
 * as content instead and the navigation keys only close it. SettingsView keeps one `screen` id and
 * one `focus` row, shared by Main, Home Settings, Remote Buttons, the picker and the shelf editor;
 * `activate()` moves forward between them and Back moves back. `resume()` and `pause()` start and
 * stop a Choreographer frame loop and a 2-second status poll. A Spoken accessibility provider
 * reads the same rows through rowText and rowBox.
 */
package com.velnelix.lightspeed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.Choreographer;
import android.view.KeyEvent;
import android.view.View;
import android.view.accessibility.AccessibilityNodeProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * The settings hub: main menu, home settings, shelf editor, remote buttons and a
 * screensaver preview, all drawn as one remote-driven list.
 */
public class SettingsActivity extends Activity {
    /**
     * Created once in onCreate and restored as content whenever the preview closes; `preview` is
     * non-null only while a DreamView is the content view.
     */
    private SettingsView view;
    private DreamView preview;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Ui is set up before the view is built, because the view's constructor and onSizeChanged
        // call Ui helpers.
        Ui.init(this);
        view = new SettingsView(this);
        setContentView(view);
    }

    @Override protected void onResume() {
        super.onResume();
        // Runs on every resume; view.resume() returns at once if the view is already running, so
        // repeated resumes don't stack frame callbacks or polls.
        TvConfig.apply(this);
        view.resume();
        // Opened with the screensaver extra: go straight to the preview, once.
        if (preview == null && getIntent().getBooleanExtra("screensaver", false)) {
            // The extra is removed so a later resume of the same intent, for example after the
            // preview is closed, goes back to the hub instead of reopening the preview.
            getIntent().removeExtra("screensaver");
            // The hub's frame loop and poll stop while hidden; closePreview restarts them.
            view.pause();
            showPreview();
        }
    }

    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // Without this, onResume would keep reading the first launch intent and miss a screensaver
        // extra sent to the running activity.
        setIntent(i);
    }

    @Override protected void onPause() {
        // closePreview puts the hub back and calls view.resume(), so view.pause() must come after
        // it to leave the hub stopped while the activity is paused.
        closePreview();
        view.pause();
        super.onPause();
    }

    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        // While previewing, navigation, OK and Back close the preview on release.
        if (preview != null) {
            int k = e.getKeyCode();
            if (k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN
                    || k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT
                    || k == KeyEvent.KEYCODE_DPAD_CENTER || k == KeyEvent.KEYCODE_BACK
                    || k == KeyEvent.KEYCODE_ENTER) {
                // Both the keydown and the keyup are consumed, and closing happens on the keyup.
                // That way no half of the press leaks through to the hub once it is the content
                // view again.
                if (e.getAction() == KeyEvent.ACTION_UP) closePreview();
                return true;
            }
            // Other keys, such as volume, keep their default handling during the preview.
            return super.dispatchKeyEvent(e);
        }
        // onKey returns false for keys it leaves to the system, such as Back on Main or Menu
        // outside the shelf editor, so those fall through to the default dispatch.
        if (view.onKey(e)) return true;
        return super.dispatchKeyEvent(e);
    }

    /** Shows the screensaver full-window in place of the hub. */
    void showPreview() {
        // A fresh DreamView for each preview; start() is called after it becomes the content view.
        preview = new DreamView(this);
        setContentView(preview);
        preview.start();
    }
    private void closePreview() {
        // Safe to call with no preview open, as onPause does on every pause.
        if (preview == null) return;
        // The preview is stopped before its reference is dropped, so its own animation does not
        // keep running once the hub returns.
        preview.stop();
        preview = null;
        setContentView(view);
        view.resume();
    }

    /**
     * Single custom View for all settings screens; it draws the list itself on a 1920-wide design
     * grid and is its own frame callback.
     */
    static final class SettingsView extends View implements Choreographer.FrameCallback {
        /**
         * Values cycled by left/right on the first three Home Settings rows. A stored value not in
         * the array gives indexOf -1. For example, right lands on index 0 ("auto") and left on (-2
         * % 6 + 6) % 6 = 4, "de".
         */
        private static final String[] LANGUAGES = {"auto", "pt", "en", "es", "de", "ru"};
        private static final String[] UNITS = {"auto", "C", "F"};
        private static final String[] THEMES = {"auto", "light", "dark"};
        /**
         * Color of the warn paint.
         */
        private static final int AMBER = 0xFFFFC266;
        // Text color on the focused row.
        private static final int INK = 0xFF1A0A04;
        /**
         * MAIN to SHELF_EDIT are values of `screen`. PICK_CITY is a `pickFor` value, free because
         * button pickers use the button index plus one, which is at least 1. PICK_VISIBLE is the
         * window size of the scrolled lists.
         */
        private static final int MAIN = 0, HOME_SETTINGS = 2, REMOTE_KEYS = 3, PICKER = 4,
                SHELF_EDIT = 5, PICK_CITY = 0, PICK_VISIBLE = 9;
        /**
         * Layout in design units, multiplied by `scale` when drawn. The list spans x 1000 to 1824,
         * rows are 74 units tall, and the first row starts at y 186.
         */
        private static final float LIST_X = 1000f, LIST_TOP = 186f, LIST_R = 1824f, ROW_H = 74f;
        /**
         * Position of the City row in settingLabels(); settingValues(), adjust(), activate() and
         * the Back handling all rely on it.
         */
        private static final int CITY_ROW = 4;

        private final SettingsActivity activity;
        private final Scene scene = new Scene();
        private final Handler handler = new Handler(Looper.getMainLooper());
        /**
         * Twelve springs cover the longest list drawn, ten Home Settings rows; the spring index is
         * the visible row, not the list index.
         */
        private final Spring[] pop = new Spring[12]; // One spring per visible row, animating the focus chip.
        // The installed apps the remote-buttons screen can assign, recomputed on open.
        private final List<String> appPkgs = new ArrayList<>(), appLabels = new ArrayList<>();
        /**
         * Labels of the picker now open, filled by openPicker from either `cities` or appLabels.
         */
        private final List<String> pickLabels = new ArrayList<>();
        /**
         * Each row is a candidate from HomeApps, with [0] the package and [1] the visible name;
         * shelf members come first.
         */
        private final List<String[]> shelfRows = new ArrayList<>();
        /**
         * Package names on the shelf, in shelf order, at most eight; saved to Prefs after every
         * change.
         */
        private final List<String> shelfOrder = new ArrayList<>();
        /**
         * Refreshed by the poll; drawRecs reads its "error" and "count" fields.
         */
        private JSONObject recs = new JSONObject();
        /**
         * Results of the last city search. [0] is the label shown in the picker and [1] to [3] are
         * passed to Prefs.setCity when picked.
         */
        private final List<String[]> cities = new ArrayList<>();
        /**
         * Empty, the "Searching…" text, or an error message. While non-empty it replaces the City
         * row's value, and the searching text also blocks a second lookup.
         */
        private String cityStatus = "";

        // One list for every screen (ajustes, teclas, seleção); focus is the row index while its screen shows.
        private int focus, screen, pickFor;
        private int pickScroll; // Offset of the top row shown in the picker or the shelf editor.
        private int pickCurrent; // The picked list's row holding the value now in force, marked with a check.
        private int keysScroll; // The remote-buttons list's top row.
        private boolean hasKey; // A TMDB key is saved: Main shows the recommendations note.
        /**
         * Reschedules itself every 2 s until `running` turns false; pause() also removes it, so at
         * most one copy stays queued.
         */
        private final Runnable poll = new Runnable() {
            @Override public void run() {
                if (!running) return;
                hasKey = Recs.hasKey(getContext());
                recs = Recs.status(getContext());
                invalidate();
                handler.postDelayed(this, 2000);
            }
        };
        /**
         * View size in pixels; zero until the first layout, which onDraw uses as its not-ready
         * check.
         */
        private int w, h;
        /**
         * Uptime of the last background step, which limits sky updates to about ten a second.
         */
        private long lastSky;
        /**
         * Pixels per design unit: w / 1920.
         */
        private float scale = 1f;
        private long lastNanos, startedAt;
        private boolean running, backDown, okDown;
        /**
         * Cached background gradient, rebuilt when the width stored in glowW differs from the
         * current width.
         */
        private Shader glow;
        private int glowW;

        private final Paint markPaint = new Paint(Paint.ANTI_ALIAS_FLAG), bgPaint = new Paint(Paint.ANTI_ALIAS_FLAG),
                focusPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF markRect = new RectF();
        { focusPaint.setColor(0xFFFF6B3D); }// Accent chip behind the focused row.
        /**
         * The mark's pen stroke, built the first time drawMark runs and reused after that.
         */
        private final Path pena = new Path();
        private final Paint penaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Created in onSizeChanged, so they are null until the view has a size.
         */
        private Paint title, subtitle, version, rowLabel, rowValue, rowSub, header, cellLabel, cellValue, warn,
                spinner, white, shadow;
        private TextPaint notice;
        private final RectF tmp = new RectF(), rowRect = new RectF(), focusBox = new RectF();

        SettingsView(SettingsActivity activity) {
            super(activity);
            // Every row's spring starts at rest at 0, so no chip shows before the first frame.
            for (int i = 0; i < pop.length; i++)
                pop[i] = new Spring(0.28f, 0.85f, 0f);
            this.activity = activity;
            // Background sky tinted for the current time of day.
            HomeData.Weather wx = HomeData.get(activity).weather;
            // The sky palette is set once, from the clock at construction and the cached weather's
            // sunrise and sunset.
            Shaders.sky(scene.palette, System.currentTimeMillis(), wx.sunrise, wx.sunset);
            scene.setMotion(0.5f, 0.2f);
            scene.applyPalette();
            setFocusable(true);
            setContentDescription("TVLeve");
            // The spoken list: the same focused row, read to a user with eyes off the screen.
            spoken = new Spoken(this, new Spoken.Source() {
                @Override public void items(List<Integer> out) {
                    for (int i = 1; i <= rowCount(); i++) out.add(i);
                }
                @Override public String text(int id) {
                    return id < 1 || id > rowCount() ? "" : rowText(id - 1);
                }
                @Override public boolean bounds(int id, Rect out) {
                    if (id < 1 || id > rowCount()) return false;
                    rowBox(id - 1).round(out);
                    return true;
                }
                @Override public int focused() { return focus + 1; }
                // Accessibility focus moves the same `focus` the remote moves, so both stay on one
                // row.
                @Override public void focus(int id) { focus = id - 1; invalidate(); }
                @Override public void click(int id) { activate(); }
            });
        }

        private final Spoken spoken;

        @Override public AccessibilityNodeProvider getAccessibilityNodeProvider() {
            return spoken;
        }

        /** Content description of row i: the visible text plus the value the row holds. */
        private String rowText(int i) {
            switch (screen) {
                case MAIN: {
                    String[] names = {
                        Ui.tr("Tela de Descanso, ver agora", "Screensaver, preview"),
                        Ui.tr("Ajustes do Início", "Home Settings"),
                        Ui.tr("Prateleira", "Shelf"),
                        Ui.tr("Botões do Controle", "Remote Buttons"),
                        Ui.tr("Serviços", "Services"),
                        Ui.tr("Conta TMDB, ", "TMDB account, ") + account(),
                        Ui.tr("Ajustes da TV", "TV Settings"),
                    };
                    int action = mainAction(i);
                    // Rows beyond mainRows() give -1 and therefore empty text.
                    return action >= 0 ? names[action] : "";
                }
                case HOME_SETTINGS: {
                    String[] labels = settingLabels(), values = settingValues();
                    return i < labels.length ? labels[i] + ", " + values[i] : "";
                }
                case REMOTE_KEYS: {
                    List<RemoteKeys.Button> buttons = RemoteKeys.buttons(getContext());
                    // The row index is offset by the scroll, so row 0 is the top button in the
                    // window, not the first button.
                    int idx = keysScroll + i;
                    return idx < buttons.size() ? buttons.get(idx).name + ", "
                        + describe(RemoteKeys.action(buttons.get(idx))) : "";
                }
                case PICKER: {
                    int idx = pickScroll + i;
                    if (idx >= pickLabels.size()) return "";
                    return pickLabels.get(idx)
                        + (idx == pickCurrent ? Ui.tr(", escolhido", ", selected") : "")
                        + ", " + (idx + 1) + Ui.tr(" de ", " of ") + pickLabels.size();
                }
                case SHELF_EDIT: {
                    int idx = pickScroll + i;
                    if (idx >= shelfRows.size()) return "";
                    String[] row = shelfRows.get(idx);
                    // indexOf gives -1 for an app that is not a member, which picks the "not on
                    // the shelf" wording.
                    int at = shelfOrder.indexOf(row[0]);
                    return row[1] + ", " + (at >= 0
                        ? Ui.tr("na prateleira, posição ", "on the shelf, place ") + (at + 1)
                        : Ui.tr("fora da prateleira", "not on the shelf"));
                }
                default: return "";
            }
        }

        /** On-screen bounds of row i of the focused screen, in view pixels. */
        private RectF rowBox(int i) {
            // Mirrors the drawing geometry. Main rows step by ROW_H + ROW_GAP = 82 units; the
            // other screens start 20 units lower and step by 74 with rows 6 units shorter. Main
            // row 2, for example, spans 350 to 424 units, times `scale`.
            float top = screen == MAIN ? LIST_TOP + i * (ROW_H + ROW_GAP) : LIST_TOP + 20f + i * ROW_H;
            focusBox.set(LIST_X * scale, top * scale, LIST_R * scale, (top + (screen == MAIN ? ROW_H : ROW_H - 6f)) * scale);
            return focusBox;
        }

        void resume() {
            // The guard keeps resume idempotent, so a second call does not add a second poll or
            // frame callback.
            if (running) return;
            running = true;
            startedAt = SystemClock.uptimeMillis();
            // A zero lastNanos makes the first frame's dt a fixed 1/60 s instead of the time spent
            // paused.
            lastNanos = 0;
            handler.post(poll); // The recommendations note's status, kept live while the hub is open.
            Choreographer.getInstance().postFrameCallback(this);
            // The spoken list is re-read on every resume so it matches the screen now shown.
            spoken.readAgain();
        }

        void pause() {
            running = false;
            handler.removeCallbacks(poll);
            // Both loops stop here; doFrame and the poll also check `running`, so a callback
            // already dispatched does nothing.
            Choreographer.getInstance().removeFrameCallback(this);
        }

        @Override public void doFrame(long t) {
            if (!running) return;
            boolean animating = false;
            // The view is redrawn while any focus spring is still moving, or once 100 ms have
            // passed for the next sky step, and otherwise left idle.
            for (Spring spring : pop) animating |= !spring.settled();
            if (animating || SystemClock.uptimeMillis() - lastSky >= 100L) invalidate();
            // The callback is re-posted every frame while running, even when nothing is redrawn,
            // so redrawing resumes as soon as focus moves.
            Choreographer.getInstance().postFrameCallback(this);
        }

        @Override protected void onSizeChanged(int nw, int nh, int ow, int oh) {
            w = nw;
            h = nh;
            // Design units are mapped by width: a 1280-pixel-wide view gives scale 0.667, so the
            // 50-unit title is drawn at about 33 px.
            scale = w / 1920f;
            scene.setSize(w, h);
            // The type scale, laid out on a 1920-wide canvas.
            title = Ui.text(Ui.displaySemibold, 50f * scale, 0xFFFFFFFF);
            title.setTextAlign(Paint.Align.CENTER);
            subtitle = Ui.text(Ui.regular, 26f * scale, 0x99FFFFFF);
            subtitle.setTextAlign(Paint.Align.CENTER);
            version = Ui.text(Ui.regular, 22f * scale, 0x66FFFFFF);
            version.setTextAlign(Paint.Align.CENTER);
            rowLabel = Ui.text(Ui.medium, 30f * scale, 0xF2FFFFFF);
            rowValue = Ui.text(Ui.regular, 28f * scale, 0x8CFFFFFF);
            rowValue.setTextAlign(Paint.Align.RIGHT);
            rowSub = Ui.text(Ui.regular, 23f * scale, 0x8CFFFFFF);
            header = Ui.text(Ui.semibold, 21f * scale, 0x73FFFFFF);
            header.setLetterSpacing(0.06f);
            cellLabel = Ui.text(Ui.regular, 25f * scale, 0xD9FFFFFF);
            cellValue = Ui.numbers(Ui.regular, 25f * scale, 0xD9FFFFFF);
            cellValue.setTextAlign(Paint.Align.RIGHT);
            warn = Ui.text(Ui.regular, 23f * scale, AMBER);
            notice = new TextPaint(Ui.text(Ui.regular, 23f * scale, 0xB3FFFFFF));
            spinner = new Paint(Paint.ANTI_ALIAS_FLAG);
            spinner.setStyle(Paint.Style.STROKE);
            spinner.setStrokeCap(Paint.Cap.ROUND);
            spinner.setStrokeWidth(3.5f * scale);
            white = new Paint(Paint.ANTI_ALIAS_FLAG);
            white.setColor(0xFFF5F5F7);
            shadow = new Paint(Paint.ANTI_ALIAS_FLAG);
            shadow.setMaskFilter(new BlurMaskFilter(22f * scale, BlurMaskFilter.Blur.NORMAL));
        }

        private int rowCount() {
            // Home Settings never scrolls, so it shows all its labels. Buttons, picker and shelf
            // editor are capped at PICK_VISIBLE = 9 rows; Main has 5 or 7 rows.
            if (screen == HOME_SETTINGS) return settingLabels().length;
            if (screen == REMOTE_KEYS) return Math.min(PICK_VISIBLE, RemoteKeys.buttons(getContext()).size());
            if (screen == PICKER) return Math.min(PICK_VISIBLE, pickLabels.size());
            if (screen == SHELF_EDIT) return Math.min(PICK_VISIBLE, shelfRows.size());
            return mainRows().length;
        }

        @Override protected void onDraw(Canvas canvas) {
            if (w == 0) return;
            long now = System.nanoTime();
            // The step is capped at 0.05 s. A 300 ms stall, for example, advances the springs by
            // only 50 ms, so the chip does not jump.
            float dt = lastNanos == 0 ? 1f / 60f : Math.min(0.05f, (now - lastNanos) / 1_000_000_000f);
            lastNanos = now;
            for (int i = 0; i < pop.length; i++) {
                // Only the focused row's spring aims at 1. A focus past the row count leaves every
                // spring aiming at 0.
                pop[i].target = i == focus && i < rowCount() ? 1f : 0f;
                pop[i].step(dt);
            }
            long uptime = SystemClock.uptimeMillis();
            float time = (uptime - startedAt) / 1000f;
            // The sky advances on the same 100 ms timer that doFrame checks, using seconds since
            // resume.
            if (uptime - lastSky >= 100L) {
                lastSky = uptime;
                scene.advance(time);
            }

            drawBackground(canvas);
            // The brand block (mark, name, tagline, version, site) sits centered on x = 500 units,
            // left of the list.
            drawMark(canvas, 500f * scale, 400f * scale, 170f * scale);
            canvas.drawText("TVLeve", 500f * scale, 612f * scale, title);
            canvas.drawText(Ui.tr("Início e tela de descanso da TV",
                    "Your TV's home screen and screensaver"), 500f * scale, 660f * scale, subtitle);
            canvas.drawText(versionName(getContext()), 500f * scale, 704f * scale, version);
            canvas.drawText("tvleve.pages.dev", 500f * scale, 742f * scale, version);

            // Home Settings and Remote Buttons both go through drawList, which hands Remote
            // Buttons to drawKeys.
            if (screen == MAIN) drawMain(canvas);
            else if (screen == PICKER) drawPicker(canvas);
            else if (screen == SHELF_EDIT) drawShelfEditor(canvas);
            else drawList(canvas);
        }

        // Gap between the main menu's rows.
        private static final float ROW_GAP = 8f;

        /** Main entries as action ids; Services and the TMDB account only show once a
         * TMDB key is saved. */
        private int[] mainRows() {
            // Values are action ids, which index the names arrays in drawMain and rowText. Without
            // a key, Main row 4 is action 6, TV Settings.
            return hasKey ? new int[]{0, 1, 2, 3, 4, 5, 6}
                    : new int[]{0, 1, 2, 3, 6};
        }

        /**
         * Converts a visible Main row to its action id, or -1 when out of range.
         */
        private int mainAction(int row) {
            int[] rows = mainRows();
            return row >= 0 && row < rows.length ? rows[row] : -1;
        }

        /** Main: rows that open another screen carry a chevron, the rest show a value. */
        private void drawMain(Canvas canvas) {
            // Indexed by action id, so the hidden rows keep their slots.
            String[] names = {
                Ui.tr("Tela de Descanso", "Screensaver"),
                Ui.tr("Ajustes do Início", "Home Settings"),
                Ui.tr("Prateleira", "Shelf"),
                Ui.tr("Botões do Controle", "Remote Buttons"),
                Ui.tr("Serviços", "Services"),
                Ui.tr("Conta TMDB", "TMDB account"),
                Ui.tr("Ajustes da TV", "TV Settings"),
            };
            int[] rows = mainRows();
            String[] labels = new String[rows.length];
            for (int i = 0; i < rows.length; i++) labels[i] = names[rows[i]];
            for (int i = 0; i < rows.length; i++) {
                float rowTop = (LIST_TOP + i * (ROW_H + ROW_GAP)) * scale;
                rowRect.set(LIST_X * scale, rowTop, LIST_R * scale, rowTop + ROW_H * scale);
                float p = drawRowBackground(canvas, i);
                rowLabel.setColor(blend(0xF2FFFFFF, INK, p));
                float ty = rowRect.centerY() + Ui.halfCap(rowLabel);
                canvas.drawText(labels[i], rowRect.left + 30f * scale, ty, rowLabel);
                float rightX = rowRect.right - 30f * scale;
                int action = rows[i];
                // Action 0 (preview) and action 5 (TMDB account) show text on the right instead of
                // a chevron.
                if (action != 0 && action != 5) { // Opens another screen: a chevron cue.
                    float s = 22f * scale;
                    float sw = Symbols.width(getContext(), "chevron_right", s);
                    Symbols.draw(getContext(), canvas, "chevron_right", rightX - sw / 2,
                            rowRect.centerY(), s, blend(0x66FFFFFF, 0x991C1C1E, p));
                } else { // Screensaver preview verb, or the TMDB account name.
                    rowValue.setColor(blend(0x8CFFFFFF, 0x8C1C1C1E, p));
                    canvas.drawText(action == 0 ? Ui.tr("Ver agora", "Preview") : account(), rightX, ty, rowValue);
                }
            }
            // The note starts 46 units under the last row. With seven rows that is 186 + 7 × 82 +
            // 46 = 806 units.
            if (hasKey)
                drawRecs(canvas, (LIST_TOP + rows.length * (ROW_H + ROW_GAP) + 46f) * scale);
        }

        /** The signed-in TMDB account's name, or a not-connected note. */
        private String account() {
            return Tmdb.signedIn(getContext()) ? Tmdb.accountName(getContext())
                    : Ui.tr("Não conectada", "Not connected");
        }

        /** The recommendations note under Main: its status and the TMDB attribution line. */
        private float drawRecs(Canvas canvas, float y) {
            // An error outranks a count, and a count outranks the "fetching" text; the status is
            // cut with an ellipsis to 790 units.
            float left = LIST_X * scale + 30f * scale;
            canvas.drawText(Ui.tr("RECOMENDAÇÕES", "RECOMMENDATIONS"), left, y, header);
            String err = recs.optString("error");
            int count = recs.optInt("count");
            String status =
                !err.isEmpty() ? Ui.tr("Erro: ", "Error: ") + err + "."
                : count > 0 ? Ui.tr("Ligadas · " + count + " títulos nos apps da TV, 3 novos a cada hora.",
                    "On · " + count + " titles from the TV's apps, 3 new ones every hour.")
                : Ui.tr("Buscando os títulos…", "Fetching titles…");
            canvas.drawText(TextUtils.ellipsize(status, notice, 790f * scale,
                    TextUtils.TruncateAt.END).toString(), left, y + 42f * scale, notice);
            // The version paint is shared with the centered version line in onDraw, so its
            // alignment is switched to LEFT here and set back to CENTER right after.
            version.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(Ui.tr("Usa a API do TMDB, sem endosso ou certificação do TMDB.",
                    "This product uses the TMDB API but is not endorsed or certified by TMDB."),
                    left, y + 78f * scale, version);
            version.setTextAlign(Paint.Align.CENTER);
            return y + 78f * scale;
        }
        /**
         * Draws the focus chip for `row` from its spring and returns the clamped progress p, which
         * callers use to blend text colors toward INK. At p = 1 the row grows by 2% and its shadow
         * drops 10 units. rowRect is then replaced by the grown box so the text centers on the
         * chip.
         */
        private float drawRowBackground(Canvas canvas, int row) {
            float p = Ui.clamp(pop[row].value);
            // Below 0.01 the chip is invisible, so nothing is drawn and rowRect keeps its original
            // box.
            if (p > 0.01f) {
                float grow = 1f + p * 0.02f;
                float cx = rowRect.centerX(), cy = rowRect.centerY();
                tmp.set(cx - rowRect.width() * grow / 2, cy - rowRect.height() * grow / 2,
                        cx + rowRect.width() * grow / 2, cy + rowRect.height() * grow / 2);
                float radius = 18f * scale * grow;
                tmp.offset(0, 10f * scale * p);
                shadow.setColor(Ui.alpha(0xFF000000, 0.40f * p));
                canvas.drawRoundRect(tmp, radius, radius, shadow);
                tmp.offset(0, -10f * scale * p);
                focusPaint.setAlpha(Math.round(255f * p));
                canvas.drawRoundRect(tmp, radius, radius, focusPaint);
                rowRect.set(tmp);
            }
            return p;
        }

        /** Linear blend of two ARGB colors, t in [0, 1]. */
        static int blend(int from, int to, float t) {
            // Each channel is rounded separately as from + (to − from) × t. Alpha uses >>> so a
            // set top bit is not sign-extended. Blending alpha 0xF2 toward 0xFF at t = 0.5 gives
            // round(248.5) = 249.
            return Math.round(((from >>> 24) & 255) + (((to >>> 24) & 255) - ((from >>> 24) & 255)) * t) << 24
                | Math.round(((from >> 16) & 255) + (((to >> 16) & 255) - ((from >> 16) & 255)) * t) << 16
                | Math.round(((from >> 8) & 255) + (((to >> 8) & 255) - ((from >> 8) & 255)) * t) << 8
                | Math.round((from & 255) + ((to & 255) - (from & 255)) * t);
        }

        /** Dark background with a soft accent glow from the top right. */
        private void drawBackground(Canvas canvas) {
            canvas.drawColor(0xFF0B0B0D);
            // The gradient is centered above the top edge at (0.78w, −0.2h) with radius 0.75w, so
            // only its lower edge tints the screen.
            if (glow == null || glowW != w) {
                glow = new RadialGradient(w * 0.78f, -h * 0.2f, w * 0.75f,
                        0x4DFF6B3D, 0x00FF6B3D, Shader.TileMode.CLAMP);
                glowW = w;
            }
            bgPaint.setShader(glow);
            canvas.drawRect(0, 0, w, h, bgPaint);
        }

        /** The brand mark, drawn as paths on a 32-unit grid. */
        private void drawMark(Canvas canvas, float cx, float cy, float size) {
            // One grid unit is size / 32 pixels. The translate centers the grid horizontally on cx
            // and puts grid y = 17 on cy, so a 170-unit mark uses s = 5.3125 × scale.
            float s = size / 32f;
            canvas.save();
            canvas.translate(cx - size / 2, cy - 17f * s);
            canvas.scale(s, s);
            markPaint.setColor(0xFFFF6B3D);
            markRect.set(2, 5, 30, 24);
            canvas.drawRoundRect(markRect, 4.5f, 4.5f, markPaint);
            markRect.set(11, 26.5f, 21, 29);
            canvas.drawRoundRect(markRect, 1.25f, 1.25f, markPaint);
            // The path and its stroke paint are set up together on the first call only; the canvas
            // scale sizes them afterwards.
            if (pena.isEmpty()) {
                pena.moveTo(9.5f, 19.5f);
                pena.rCubicTo(3, -6.5f, 8.5f, -10, 14, -10.5f);
                pena.rCubicTo(-1, 5.5f, -5.5f, 10, -12, 10.6f);
                pena.moveTo(9.5f, 19.5f);
                pena.rLineTo(7, -6);
                penaPaint.setColor(INK);
                penaPaint.setStyle(Paint.Style.STROKE);
                penaPaint.setStrokeWidth(2);
                penaPaint.setStrokeCap(Paint.Cap.ROUND);
                penaPaint.setStrokeJoin(Paint.Join.ROUND);
            }
            canvas.drawPath(pena, penaPaint);
            canvas.restore();
        }

        // OK and Back act on the keyup, and only for a press whose keydown arrived here.
        boolean onKey(KeyEvent e) {
            boolean down = e.getAction() == KeyEvent.ACTION_DOWN;
            // Last valid visible row; this is −1 on an empty list, which blocks any downward focus
            // move.
            int max = rowCount() - 1;
            switch (e.getKeyCode()) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    // Up first moves focus inside the window. Only when focus is already on row 0
                    // does it scroll the window up, and only on keydown, so held-key repeats keep
                    // scrolling.
                    if (down && focus > 0) focus--;
                    else if (down && screen == REMOTE_KEYS && keysScroll > 0) keysScroll--;
                    else if (down && scrolling() && pickScroll > 0) pickScroll--;
                    invalidate();
                    spoken.focusMoved();
                    return true;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    if (down && focus < max) focus++;
                    else if (down && screen == REMOTE_KEYS && keysScroll + rowCount() < RemoteKeys.buttons(getContext()).size()) keysScroll++;
                    else if (down && scrolling() && pickScroll + rowCount() < listSize()) pickScroll++;
                    invalidate();
                    spoken.focusMoved();
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    // Left/right reorder on the shelf editor and change the value on Home
                    // Settings; on other screens they are swallowed without effect.
                    if (down && screen == SHELF_EDIT) {
                        moveShelfApp(e.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                        invalidate();
                    } else if (down && screen == HOME_SETTINGS) {
                        adjust(e.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1);
                        invalidate();
                    }
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    // okDown is set only on a first keydown and cleared on every keyup. A keyup
                    // with no keydown seen here, or a cancelled press, never activates; activation
                    // also needs spoken.keyClick() to return true.
                    if (down) { if (e.getRepeatCount() == 0) okDown = true; }
                    else { if (okDown && !e.isCanceled() && spoken.keyClick()) activate(); okDown = false; }
                    return true;
                case KeyEvent.KEYCODE_MENU:
                    // Menu on the shelf editor customizes the focused tile; elsewhere it passes on.
                    if (screen != SHELF_EDIT) return false;
                    // The tile is customized on keyup, from the list row at pickScroll + focus.
                    if (!down && !shelfRows.isEmpty()) customizeTile(shelfRows.get(pickScroll + focus));
                    return true;
                case KeyEvent.KEYCODE_BACK: {
                    // On Main the key goes unhandled, so the system closes the hub; elsewhere
                    // Back returns to the screen the current one was opened from.
                    if (screen == MAIN) return false;
                    if (down) { if (e.getRepeatCount() == 0) backDown = true; }
                    else {
                        if (backDown && !e.isCanceled()) {
                            // A city picker returns to the City row. A button picker returns to
                            // its button's visible row, pickFor − 1 − keysScroll; pickFor 5 with
                            // keysScroll 2 gives row 2.
                            if (screen == PICKER && pickFor == PICK_CITY) { focus = CITY_ROW; screen = HOME_SETTINGS; }
                            else if (screen == PICKER) { focus = pickFor - 1 - keysScroll; screen = REMOTE_KEYS; }
                            else { focus = screen == HOME_SETTINGS ? 1 : screen == SHELF_EDIT ? 2 : screen == REMOTE_KEYS ? 3 : 0; screen = MAIN; }
                        }
                        // Cleared on every keyup, so the next Back needs a fresh keydown.
                        backDown = false;
                    }
                    invalidate();
                    spoken.focusMoved();
                    return true;
                }
                default:
                    return false;
            }
        }

        /** Labels of the Home Settings rows. */
        private String[] settingLabels() {
            // Positions are fixed: 0 to 3 are language, temperature, theme and weather, then
            // CITY_ROW 4, 5 the quotes widget, 6 to 8 the coins and 9 the dollar. settingValues(),
            // adjust() and drawList index by these positions.
            List<String> l = new ArrayList<>();
            l.add(Ui.tr("Idioma", "Language"));
            l.add(Ui.tr("Temperatura", "Temperature"));
            l.add(Ui.tr("Tema", "Theme"));
            l.add(Ui.tr("Widget do clima", "Weather widget"));
            l.add(Ui.tr("Cidade", "City"));
            l.add(Ui.tr("Widget de cotações", "Quotes widget"));
            l.add("Bitcoin");
            l.add("Ethereum");
            l.add("Solana");
            if (dollar()) l.add(Ui.tr("Dólar", "Dollar"));
            return l.toArray(new String[0]);
        }

        /** Current values, parallel to settingLabels(). */
        private String[] settingValues() {
            // The length comes from the labels, so the two arrays stay parallel when the Dollar
            // row is shown.
            int n = settingLabels().length;
            String[] v = new String[n];
            String lang = Prefs.language();
            v[0] = lang.equals("pt") ? "Português" : lang.equals("en") ? "English"
                : lang.equals("es") ? "Español" : lang.equals("de") ? "Deutsch"
                : lang.equals("ru") ? "Русский" : Ui.tr("Automático", "Automatic");
            String temp = Prefs.temperature();
            v[1] = temp.equals("C") ? "°C" : temp.equals("F") ? "°F" : Ui.tr("Automática", "Automatic");
            String theme = Prefs.theme();
            v[2] = theme.equals("light") ? Ui.tr("Claro", "Light")
                : theme.equals("dark") ? Ui.tr("Escuro", "Dark") : Ui.tr("Automático", "Automatic");
            v[3] = onOff(Prefs.weather());
            // A pending search or error message takes precedence over the saved city; an unset
            // city shows a dash.
            v[CITY_ROW] = !cityStatus.isEmpty() ? cityStatus : Prefs.city().isEmpty() ? "—" : Prefs.city();
            v[5] = onOff(Prefs.quotes());
            // Coin and dollar rows read Off whenever the quotes widget is off, whatever their own
            // flag; coin index i − 6 runs from 0 upward.
            for (int i = 6; i < n; i++) v[i] = onOff(Prefs.quotes() && Prefs.coin(i - 6));
            return v;
        }

        private static String onOff(boolean on) { return on ? Ui.tr("Ligado", "On") : Ui.tr("Desligado", "Off"); }

        /** Name of what a remote button opens. */
        private String describe(String pkg) {
            // Reads the lists filled by loadApps, which activate() runs before the Remote Buttons
            // screen opens. An "input:" id that is not in them still reads as HDMI.
            int i = appPkgs.indexOf(pkg);
            if (i >= 0) return appLabels.get(i);
            if (pkg.startsWith("input:")) return "HDMI";
            return Ui.tr("Não instalado", "Not installed");
        }

        /** The assignable destinations: the home and its TMDB rows, the TV's own
         * surfaces, then every installed app, alphabetized by its visible name. */
        private void loadApps() {
            // The fixed destinations come first, then inputs, then installed apps. An input with
            // number 2 and label "Console", for example, reads "HDMI 2 · Console".
            Context ctx = getContext();
            appPkgs.clear();
            appLabels.clear();
            String[][] fixed = {
                {"", Ui.tr("Padrão da TV", "The TV's own")},
                {"home", Ui.tr("Início", "Home screen")},
                {"tmdb:explore", Ui.tr("Explorar filmes e séries", "Explore movies and shows")},
                {"tmdb:watchlist", Ui.tr("Minha lista (TMDB)", "My watchlist (TMDB)")},
                {"live", Ui.tr("TV ao vivo", "Live TV")},
                {"settings", Ui.tr("Configurações da TV", "TV settings")},
            };
            for (String[] f : fixed) { appPkgs.add(f[0]); appLabels.add(f[1]); }
            for (HomeApps.Item in : HomeApps.allInputs(ctx)) {
                if (in.inputId == null) continue; // Only inputs with an id can be assigned.
                appPkgs.add("input:" + in.inputId);
                appLabels.add("HDMI " + in.number
                    + (in.label.equals("HDMI " + in.number) ? "" : " · " + in.label));
            }
            List<String[]> apps = HomeApps.launchable(ctx);
            List<String[]> installed = new ArrayList<>();
            // This launcher's own package is left out of the assignable apps.
            for (String[] a : apps) if (!a[0].equals(ctx.getPackageName())) installed.add(a);
            // Apps are sorted case-insensitively by visible name, lowercased with Locale.ROOT so
            // the order does not depend on the device language.
            Collections.sort(installed, (a, b) -> a[1].toLowerCase(Locale.ROOT)
                    .compareTo(b[1].toLowerCase(Locale.ROOT)));
            for (String[] a : installed) { appPkgs.add(a[0]); appLabels.add(a[1]); }
        }

        /** Change the highlighted setting on a horizontal press (TV convention) or OK press. */
        private void adjust(int dir) {
            if (screen == REMOTE_KEYS) {
                RemoteKeys.Button b = RemoteKeys.buttons(getContext()).get(keysScroll + focus);
                int n = appPkgs.size(), at = appPkgs.indexOf(RemoteKeys.action(b));
                int next = at < 0 ? (dir > 0 ? 0 : n - 1) : ((at + dir) % n + n) % n;
                Prefs.setButton(b.id, appPkgs.get(next));
                return;
            }
            // Here focus is the Home Settings row itself, since that list never scrolls.
            switch (focus) {
                case 0:
                    int li = ((Arrays.asList(LANGUAGES).indexOf(Prefs.language()) + dir) % LANGUAGES.length
                            + LANGUAGES.length) % LANGUAGES.length;
                    Prefs.setLanguage(LANGUAGES[li]);
                    break;
                case 1:
                    int ui = ((Arrays.asList(UNITS).indexOf(Prefs.temperature()) + dir) % UNITS.length
                            + UNITS.length) % UNITS.length;
                    Prefs.setTemperature(UNITS[ui]);
                    break;
                case 2:
                    int ti = ((Arrays.asList(THEMES).indexOf(Prefs.theme()) + dir) % THEMES.length
                            + THEMES.length) % THEMES.length;
                    Prefs.setTheme(THEMES[ti]);
                    break;
                case 3:
                    Prefs.setWeather(!Prefs.weather());
                    break;
                case CITY_ROW:
                    return; // The city is searched on OK instead.
                default: // 5 quotes widget, 6-8 coins, 9 dollar
                    // Coin and dollar toggles are ignored while the quotes widget is off, and the
                    // early return also skips the settingsChanged notice.
                    if (focus == 5) Prefs.setQuotes(!Prefs.quotes());
                    else if (Prefs.quotes()) Prefs.setCoin(focus - 6, !Prefs.coin(focus - 6));
                    else return;
                    break;
            }
            // Reached only after a setting really changed, so HomeData learns of every change made
            // here.
            HomeData.get(getContext()).settingsChanged();
        }

        /** OK on the city row: asks for a name and searches for it. */
        private void askCity() {
            if (Ui.tr("Procurando…", "Searching…").equals(cityStatus)) return; // One lookup at a time: a bouncing OK must not queue a race of them.
            EditText input = new EditText(activity);
            input.setSingleLine(true);
            input.setHint(Ui.tr("Digite o nome da cidade", "Type the city's name"));
            input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
            // The Search button and the keyboard's search action both call searchCity. The
            // keyboard path dismisses the dialog itself, because only button clicks close it
            // automatically.
            AlertDialog dialog = new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog_Alert)
                .setTitle(Ui.tr("Cidade", "City"))
                .setView(input)
                .setPositiveButton(Ui.tr("Buscar", "Search"), (d, w) -> searchCity(input.getText().toString()))
                .setNegativeButton(Ui.tr("Cancelar", "Cancel"), null)
                .create();
            input.setOnEditorActionListener((v, action, ev) -> { dialog.dismiss(); searchCity(input.getText().toString()); return true; });
            dialog.show();
        }

        private void searchCity(String query) {
            // A blank or spaces-only name is ignored, leaving the status as it was.
            if (query.trim().isEmpty()) return;
            cityStatus = Ui.tr("Procurando…", "Searching…");
            invalidate();
            // The lookup runs off the main thread. Its result is posted back through `handler`, so
            // cityStatus, `cities` and `screen` change only on the main looper.
            new Thread(() -> {
                List<String[]> found;
                String error;
                try {
                    found = HomeData.findCity(query);
                    // An empty result and a thrown exception both end as a message in cityStatus.
                    // Only the exception is logged.
                    error = found.isEmpty() ? Ui.tr("Nenhuma cidade com esse nome.", "No city with that name.") : "";
                } catch (Exception e) {
                    found = new ArrayList<>();
                    error = Ui.tr("Não deu para buscar agora: ", "Couldn't search now: ") + e.getMessage();
                    AppLog.w("city search: " + e.getMessage());
                }
                // Copied to final locals so the posted lambda can capture them.
                List<String[]> results = found;
                final String finalError = error;
                handler.post(() -> {
                    cityStatus = finalError;
                    // Only open the picker if the user is still on Home Settings.
                    if (!results.isEmpty() && screen == HOME_SETTINGS) {
                        cities.clear();
                        cities.addAll(results);
                        openPicker(PICK_CITY);
                        spoken.focusMoved();
                    }
                    invalidate();
                    // An error clears itself after 4 s, unless a newer search has replaced it;
                    // success leaves the status empty at once.
                    if (!finalError.isEmpty()) handler.postDelayed(() -> {
                        if (cityStatus.equals(finalError)) cityStatus = "";
                        invalidate();
                    }, 4000);
                });
            }).start();
        }

        /**
         * Screens whose window scrolls with pickScroll; Remote Buttons scrolls with keysScroll
         * instead.
         */
        private boolean scrolling() { return screen == PICKER || screen == SHELF_EDIT; }

        private int listSize() { return screen == SHELF_EDIT ? shelfRows.size() : pickLabels.size(); }

        /** Opens the shelf editor: shelf members first, in order, then the other candidates. */
        private void openShelfEditor() {
            // The shelf order is reloaded from HomeApps each time the editor opens, discarding any
            // earlier in-memory state.
            shelfOrder.clear();
            shelfOrder.addAll(HomeApps.shelfPackages(getContext()));
            rebuildShelfRows(HomeApps.shelfCandidates(getContext()));
            pickScroll = 0;
            focus = 0;
            screen = SHELF_EDIT;
        }

        private void rebuildShelfRows(List<String[]> candidates) {
            // Members are listed in shelf order, skipping any not among the candidates, then the
            // non-members in candidate order. For example, order [b, a] with candidates [a, b, c]
            // gives [b, a, c].
            shelfRows.clear();
            for (String pkg : shelfOrder)
                for (String[] c : candidates)
                    if (c[0].equals(pkg)) { shelfRows.add(c); break; }
            for (String[] c : candidates)
                if (!shelfOrder.contains(c[0])) shelfRows.add(c);
        }

        /** Refresh after a membership/order change, keeping focus on the moved app. */
        private void refreshShelfRows(String movedPkg) {
            // A copy is passed because rebuildShelfRows clears shelfRows before reading the
            // candidates.
            rebuildShelfRows(new ArrayList<>(shelfRows));
            for (int i = 0; i < shelfRows.size(); i++) {
                if (!shelfRows.get(i)[0].equals(movedPkg)) continue;
                // The window scrolls just enough to keep the moved app in view. For example, the
                // app ending at row 12 with pickScroll 0 and 9 visible rows sets pickScroll 4 and
                // focus 8.
                int visible = rowCount();
                if (i < pickScroll) pickScroll = i;
                else if (i >= pickScroll + visible) pickScroll = i - visible + 1;
                focus = i - pickScroll;
                break;
            }
            // Every membership or order change is saved right away.
            Prefs.setShelf(shelfOrder);
        }

        /** OK: joins the shelf (up to eight) or leaves it; ignored on an empty list. */
        private void toggleShelfApp() {
            if (shelfRows.isEmpty()) return;
            String pkg = shelfRows.get(pickScroll + focus)[0];
            // Removing always works; adding works only below eight members, and a ninth is ignored
            // without saving.
            if (shelfOrder.contains(pkg)) shelfOrder.remove(pkg);
            else if (shelfOrder.size() < 8) shelfOrder.add(pkg);
            else return;
            refreshShelfRows(pkg);
        }

        /** Menu: custom logo and color for the focused app, edited by {@link CustomTiles}. */
        private void customizeTile(String[] shelfRow) {
            CustomTiles.edit(activity, shelfRow[0], shelfRow[1], null);
        }

        /** Left/right: moves the member app one slot; membership never changes here. */
        private void moveShelfApp(int dir) {
            if (shelfRows.isEmpty()) return;
            String pkg = shelfRows.get(pickScroll + focus)[0];
            int at = shelfOrder.indexOf(pkg);
            // An empty list, non-members and moves past either end are ignored.
            if (at < 0 || at + dir < 0 || at + dir >= shelfOrder.size()) return;
            // The app is removed, then inserted one slot over. Moving b right in [a, b, c] gives
            // [a, c, b].
            shelfOrder.remove(at);
            shelfOrder.add(at + dir, pkg);
            refreshShelfRows(pkg);
        }

        private void drawShelfEditor(Canvas canvas) {
            Paint head = Ui.text(Ui.displaySemibold, 34f * scale, 0xFFFFFFFF);
            canvas.drawText(Ui.tr("Prateleira", "Shelf"),
                LIST_X * scale + 30f * scale, (LIST_TOP - 24f) * scale, head);
            int n = rowCount();
            for (int i = 0; i < n; i++) {
                // Draws only the window from pickScroll; rowCount() keeps pickScroll + i inside
                // shelfRows.
                String[] row = shelfRows.get(pickScroll + i);
                int on = shelfOrder.indexOf(row[0]);
                float rowTop = (LIST_TOP + 20f + i * ROW_H) * scale;
                rowRect.set(LIST_X * scale, rowTop, LIST_R * scale, rowTop + (ROW_H - 6f) * scale);
                float p = drawRowBackground(canvas, i);
                // Non-members are drawn dimmer than members, both unfocused and on the chip.
                rowLabel.setColor(blend(on >= 0 ? 0xF2FFFFFF : 0x7FFFFFFF, on >= 0 ? INK : 0x801C1C1E, p));
                rowValue.setColor(blend(0xB3FFFFFF, 0xB31C1C1E, p));
                float rightX = rowRect.right - 30f * scale;
                float ty = rowRect.centerY() + Ui.halfCap(rowLabel);
                // Long app names are cut with an ellipsis at 520 units so they stay clear of the
                // position column.
                canvas.drawText(TextUtils.ellipsize(row[1], new TextPaint(rowLabel),
                    520f * scale, TextUtils.TruncateAt.END).toString(),
                    rowRect.left + 30f * scale, ty, rowLabel);
                String value;
                if (on >= 0) value = "#" + (on + 1);
                else value = Ui.tr("Fora", "Off");
                canvas.drawText(value, rightX, ty, rowValue);
            }
            Paint hint = Ui.text(Ui.regular, 23f * scale, 0x8CFFFFFF);
            // The hint sits 36 units below the last drawn row, as on the other list screens.
            canvas.drawText(
                Ui.tr("OK põe ou tira (até 8). ← → mudam a ordem. Menu (≡) ou segurar OK na Home: logo e cor.",
                    "OK adds or removes (up to 8). ← → change the order.",
                    "OK pone o quita del estante (hasta 8). ← → cambian el orden."),
                LIST_X * scale + 30f * scale, (LIST_TOP + 20f + n * ROW_H) * scale + 36f * scale, hint);
        }

        private void openPicker(int target) {
            pickFor = target;
            pickLabels.clear();
            // A city picker starts with no current value. A button picker marks the button's
            // present destination, which is −1 if that id is not in appPkgs.
            if (target == PICK_CITY) {
                for (String[] c : cities) pickLabels.add(c[0]);
                pickCurrent = -1;
            } else {
                pickLabels.addAll(appLabels);
                pickCurrent = appPkgs.indexOf(RemoteKeys.action(
                    RemoteKeys.buttons(getContext()).get(target - 1)));
            }
            // Open scrolled so the current value sits near the top of the window.
            int visible = Math.min(PICK_VISIBLE, pickLabels.size());
            // The current value is placed about four rows from the top, clamped to the list. With
            // 40 labels: current 20 gives scroll 17 and focus 3; current 38 gives min(35, 31) = 31
            // and focus 7; current −1 gives scroll 0 and focus 0.
            pickScroll = Math.max(0, Math.min(pickCurrent - 3, pickLabels.size() - visible));
            focus = Math.max(0, pickCurrent) - pickScroll;
            screen = PICKER;
        }

        private void drawPicker(Canvas canvas) {
            Paint head = Ui.text(Ui.displaySemibold, 34f * scale, 0xFFFFFFFF);
            // The heading is "City", or the remote button's name for a button picker.
            String name = pickFor == PICK_CITY ? Ui.tr("Cidade", "City")
                : RemoteKeys.buttons(getContext()).get(pickFor - 1).name;
            canvas.drawText(name, LIST_X * scale + 30f * scale, (LIST_TOP - 24f) * scale, head);
            // Only the visible window of the list is drawn.
            int n = rowCount();
            for (int i = 0; i < n; i++) {
                int idx = pickScroll + i;
                float rowTop = (LIST_TOP + 20f + i * ROW_H) * scale;
                rowRect.set(LIST_X * scale, rowTop, LIST_R * scale, rowTop + (ROW_H - 6f) * scale);
                float p = drawRowBackground(canvas, i);
                rowLabel.setColor(blend(0xF2FFFFFF, INK, p));
                canvas.drawText(pickLabels.get(idx),
                    rowRect.left + 30f * scale, rowRect.centerY() + Ui.halfCap(rowLabel), rowLabel);
                // The check appears only when the current value is inside the visible window.
                if (idx == pickCurrent) { // Current selection (absolute index into the picker list)
                    float s = 26f * scale;
                    float sw = Symbols.width(getContext(), "check", s);
                    Symbols.draw(getContext(), canvas, "check", rowRect.right - 30f * scale - sw / 2,
                                rowRect.centerY(), s, blend(0xFFFFFFFF, INK, p));
                }
            }
            Paint hint = Ui.text(Ui.regular, 23f * scale, 0x8CFFFFFF);
            // The counter is 1-based and counts the whole list, e.g. "18 / 40".
            canvas.drawText((pickScroll + focus + 1) + " / " + pickLabels.size() + "  ·  "
                    + Ui.tr("OK escolhe, Voltar cancela.",
                    "OK picks, Back cancels."),
                LIST_X * scale + 30f * scale, (LIST_TOP + 20f + n * ROW_H) * scale + 36f * scale, hint);
        }

        private void drawList(Canvas canvas) {
            // Remote Buttons shares this entry point with Home Settings but draws its own rows.
            if (screen == REMOTE_KEYS) { drawKeys(canvas); return; }
            String[] labels = settingLabels(), values = settingValues();
            Paint head = Ui.text(Ui.displaySemibold, 34f * scale, 0xFFFFFFFF);
            canvas.drawText(Ui.tr("Ajustes do Início", "Home Settings"),
                LIST_X * scale + 30f * scale, (LIST_TOP - 24f) * scale, head);

            for (int i = 0; i < labels.length; i++) {
                float rowTop = (LIST_TOP + 20f + i * ROW_H) * scale;
                rowRect.set(LIST_X * scale, rowTop, LIST_R * scale, rowTop + (ROW_H - 6f) * scale);
                float p = drawRowBackground(canvas, i);
                // Coin and dollar rows are grayed out while the quotes widget is off, matching
                // adjust(), which ignores them then.
                boolean dim = i >= 6 && !Prefs.quotes();
                rowLabel.setColor(blend(0xF2FFFFFF, INK, p));
                rowValue.setColor(blend(dim ? 0x59FFFFFF : 0xB3FFFFFF, dim ? 0x591C1C1E : 0xB31C1C1E, p));
                // This overrides the label color set two lines above, only for dimmed rows.
                if (dim) rowLabel.setColor(blend(0x73FFFFFF, 0x731C1C1E, p));
                float rightX = rowRect.right - 30f * scale;
                float ty = rowRect.centerY() + Ui.halfCap(rowLabel);
                canvas.drawText(labels[i], rowRect.left + 30f * scale, ty, rowLabel);
                canvas.drawText(values[i], rightX, ty, rowValue);
            }
            Paint hint = Ui.text(Ui.regular, 23f * scale, 0x8CFFFFFF);
            canvas.drawText(Ui.tr("OK ou as setas mudam o valor.",
                    "OK or the arrows change the value."),
                LIST_X * scale + 30f * scale, (LIST_TOP + 20f + labels.length * ROW_H) * scale + 36f * scale, hint);
        }

        /** Every advertised remote button and what it opens. */
        private void drawKeys(Canvas canvas) {
            List<RemoteKeys.Button> buttons = RemoteKeys.buttons(getContext());
            Paint head = Ui.text(Ui.displaySemibold, 34f * scale, 0xFFFFFFFF);
            String remote = RemoteKeys.remoteName(getContext());
            canvas.drawText(Ui.tr("Botões do Controle", "Remote Buttons")
                + (remote.isEmpty() ? "" : "  ·  " + remote),
                LIST_X * scale + 30f * scale, (LIST_TOP - 24f) * scale, head);
            int n = rowCount();
            // Button name on the left, what it opens on the right.
            for (int i = 0; i < n; i++) {
                // The list index is the window row plus keysScroll.
                RemoteKeys.Button b = buttons.get(keysScroll + i);
                float rowTop = (LIST_TOP + 20f + i * ROW_H) * scale;
                rowRect.set(LIST_X * scale, rowTop, LIST_R * scale, rowTop + (ROW_H - 6f) * scale);
                float p = drawRowBackground(canvas, i);
                rowLabel.setColor(blend(0xF2FFFFFF, INK, p));
                rowValue.setColor(blend(0xB3FFFFFF, 0xB31C1C1E, p));
                float rightX = rowRect.right - 30f * scale;
                float ty = rowRect.centerY() + Ui.halfCap(rowLabel);
                canvas.drawText(b.name, rowRect.left + 30f * scale, ty, rowLabel);
                // The destination name is cut at 380 units so it stays on the right side of the
                // row.
                canvas.drawText(TextUtils.ellipsize(describe(RemoteKeys.action(b)),
                    new TextPaint(rowValue), 380f * scale, TextUtils.TruncateAt.END).toString(),
                    rightX, ty, rowValue);
            }
            Paint hint = Ui.text(Ui.regular, 23f * scale, 0x8CFFFFFF);
            // With no buttons, rowCount() is 0, nothing else is drawn and the hint explains how to
            // add buttons.
            canvas.drawText(buttons.isEmpty()
                ? Ui.tr("Nenhum botão configurável: envie o remote.json do seu modelo (launcher-ui/config.sh --remote).",
                    "No configurable buttons: push your model's remote.json (launcher-ui/config.sh --remote).")
                : (keysScroll + focus + 1) + " / " + buttons.size() + "  ·  "
                    + Ui.tr("OK escolhe o que o botão faz. Os demais funcionam como sempre.",
                        "OK picks what the button does. The rest work as always."),
                LIST_X * scale + 30f * scale, (LIST_TOP + 20f + n * ROW_H) * scale + 36f * scale, hint);
        }

        private void activate() {
            Context ctx = getContext();
            if (screen == PICKER && pickFor == PICK_CITY) {
                // The picked city's remaining fields are saved and HomeData is told. Focus then
                // returns to the City row of Home Settings.
                String[] c = cities.get(pickScroll + focus);
                Prefs.setCity(c[1], c[2], c[3]);
                HomeData.get(ctx).settingsChanged();
                focus = CITY_ROW;
                screen = HOME_SETTINGS;
            } else if (screen == PICKER) {
                int idx = pickScroll + focus;
                // Saves the chosen destination by the button's id, then returns to that button's
                // row on the Remote Buttons screen.
                Prefs.setButton(RemoteKeys.buttons(ctx).get(pickFor - 1).id, appPkgs.get(idx));
                focus = pickFor - 1 - keysScroll;
                screen = REMOTE_KEYS;
            } else if (screen == SHELF_EDIT) {
                // Returns early so the focus springs keep their state while the editor stays open.
                toggleShelfApp();
                invalidate();
                return;
            } else if (screen == REMOTE_KEYS) {
                // OK does nothing when there is no configurable button.
                if (RemoteKeys.buttons(ctx).isEmpty()) return;
                // The picker target is the absolute button index plus one, so a button can never
                // be taken for PICK_CITY.
                openPicker(keysScroll + focus + 1);
            } else if (screen == HOME_SETTINGS && focus == CITY_ROW) {
                // City is the one Home Settings row that OK does not cycle; it opens the search
                // dialog instead.
                askCity();
                return;
            } else if (screen == HOME_SETTINGS) {
                // OK on any other Home Settings row steps forward, like a right press.
                adjust(1);
                invalidate();
                return;
            } else if (mainAction(focus) == 0) {
                // Preview: the screensaver, shown in place of the hub.
                pause();
                activity.showPreview();
            } else if (mainAction(focus) == 1) {
                screen = HOME_SETTINGS;
                focus = 0;
            } else if (mainAction(focus) == 2) {
                openShelfEditor();
            } else if (mainAction(focus) == 3) {
                // Destinations are loaded before the screen shows, since drawKeys, describe and
                // the picker read appPkgs and appLabels.
                loadApps();
                screen = REMOTE_KEYS;
                focus = 0;
                keysScroll = 0;
            } else if (mainAction(focus) == 4) {
                activity.startActivity(new Intent(ctx, ServicesActivity.class));
            } else if (mainAction(focus) == 5) {
                // The TMDB connection page.
                activity.startActivity(new Intent(ctx, TmdbLoginActivity.class));
            } else {
                // The system settings screen is started as a new task.
                activity.startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            }
            // Every spring is snapped to 0 after a screen change, so the new screen's chip grows
            // in fresh instead of carrying over from the old row.
            for (Spring s : pop) s.snap(0);
            invalidate();
            spoken.focusMoved();
        }

        /** Whether the Dollar row shows in Home Settings. */
        private boolean dollar() { return true; }

        private static String versionName(Context ctx) {
            // Falls back to the bare name when the package lookup fails.
            try {
                return "TVLeve " + ctx.getPackageManager()
                    .getPackageInfo(ctx.getPackageName(), 0).versionName;
            } catch (PackageManager.NameNotFoundException e) {
                return "TVLeve";
            }
        }
    }
}

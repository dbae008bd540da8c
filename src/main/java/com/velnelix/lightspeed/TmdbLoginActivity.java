/*
 * Shows a page that either signs the saved TMDB account out or takes a username and password and
 * signs in on a background thread. show() rebuilds every view from Tmdb.signedIn, so calling it
 * again after sign-out or a successful sign-in switches between the two layouts.
 */
package com.velnelix.lightspeed;

import android.app.Activity;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

/** The TMDB connection page: sign in with the TMDB username and password, or sign out. */
public class TmdbLoginActivity extends Activity {
    private LinearLayout page;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        Ui.init(this);
        page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(96, 64, 96, 64);
        setContentView(page);
        show();
    }

    private void show() {
        // Clearing first lets show() run repeatedly without stacking duplicate views.
        page.removeAllViews();
        TextView title = new TextView(this);
        title.setTextSize(28);
        title.setText(Ui.tr("Conta TMDB", "TMDB account"));
        page.addView(title);
        TextView status = new TextView(this);
        page.addView(status);
        Button action = new Button(this);
        if (Tmdb.signedIn(this)) {
            status.setText(Ui.tr("Conectada como ", "Connected as ") + Tmdb.accountName(this));
            action.setText(Ui.tr("Sair", "Sign out"));
            action.setOnClickListener(v -> { Tmdb.signOut(); show(); });
            page.addView(action);
            return;
        }
        EditText user = new EditText(this), password = new EditText(this);
        user.setSingleLine(true);
        user.setHint(Ui.tr("Usuário do TMDB", "TMDB username"));
        password.setSingleLine(true);
        password.setHint(Ui.tr("Senha", "Password"));
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        page.addView(user);
        page.addView(password);
        action.setText(Ui.tr("Entrar", "Sign in"));
        action.setOnClickListener(v -> {
            String name = user.getText().toString().trim(), pass = password.getText().toString();
            // Disabling the button stops a second sign-in from starting while one runs; it is
            // enabled again only after a failure.
            action.setEnabled(false);
            status.setText(Ui.tr("Conectando…", "Connecting…"));
            // Tmdb.signIn makes network requests, so it runs off the main thread, and views are
            // touched only inside runOnUiThread.
            new Thread(() -> {
                String error = "";
                try {
                    Tmdb.signIn(name, pass);
                } catch (Exception e) {
                    error = e.getMessage();
                    AppLog.w("TMDB sign-in: " + error);
                }
                // The lambda below cannot capture error because it is reassigned, so it gets this
                // final copy.
                String shown = error;
                runOnUiThread(() -> {
                    // An empty error means sign-in succeeded, so the page is rebuilt in its
                    // signed-in form.
                    if (shown.isEmpty()) { show(); return; }
                    status.setText(shown);
                    action.setEnabled(true);
                });
            }).start();
        });
        page.addView(action);
    }
}

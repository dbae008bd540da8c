/*
 * Drives the hub with remote keys through Hub and checks its rows as the accessibility provider
 * reads them. It also checks the saved preferences, the screensaver preview, the TV Settings
 * intent sent outside the app, and that a screen-reader click is not repeated.
 */
package com.velnelix.lightspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.accessibility.AccessibilityNodeInfo;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Main, Home Settings, the screensaver preview, TV Settings and the spoken rows. */
@RunWith(RobolectricTestRunner.class)
public class HubTest {
    @Test public void mainMovesOpensAndGoesBack() throws Exception {
        Hub hub = new Hub("");
        assertEquals(List.of("> Screensaver, preview", "  Home Settings", "  Shelf", "  Remote Buttons",
            "  TV Settings"), hub.rows());
        // drawn(-1) collects every string the hub draws, so the version label is found anywhere on
        // screen.
        assertTrue(hub.drawn(-1).contains("TVLeve 1.0"));
        hub.run("DOWN OK");
        assertEquals("> Language, Automatic", hub.rows().get(0));
        hub.run("BACK");
        assertEquals("> Home Settings", hub.rows().get(1));
        hub.run("BACK");
        assertTrue(hub.hub.get().isFinishing());
    }

    @Test public void homeSettingsChangeIsSavedAndShown() throws Exception {
        // RIGHT on the Language row moves from Automatic to Português, which switches the row
        // texts to Portuguese.
        Hub hub = new Hub("").run("DOWN OK RIGHT");
        assertEquals("pt", Prefs.language());
        assertEquals("> Idioma, Português", hub.rows().get(0));
        // Six DOWNs from Language reach row 6, Bitcoin, and OK turns it off.
        hub.run("LEFT LEFT DOWN DOWN DOWN DOWN DOWN DOWN OK");
        assertEquals("> Bitcoin, Off", hub.rows().get(6));
        assertFalse(Prefs.coin(0));
        // Row 5 is toggled before Bitcoin, and afterwards both the quotes setting and the first
        // coin must be on.
        hub.run("UP OK DOWN OK");
        assertEquals("> Bitcoin, On", hub.rows().get(6));
        assertTrue(Prefs.quotes() && Prefs.coin(0));
    }

    @Test public void screensaverOpensFromMainAndTheExtraAndClosesOnAKey() throws Exception {
        Hub hub = new Hub("").run("OK");
        assertTrue(hub.content() instanceof DreamView);
        hub.run("DOWN");
        assertEquals("> Screensaver, preview", hub.rows().get(0));
        hub = new Hub("", "screensaver", true);
        assertTrue(hub.content() instanceof DreamView);
        hub.run("BACK");
        // BACK closes the preview opened by the extra instead of finishing the hub, which then
        // shows its five main rows.
        assertFalse(hub.hub.get().isFinishing());
        assertEquals(5, hub.rows().size());
    }

    @Test public void tvSettingsOpenInTheirOwnTask() throws Exception {
        // Four DOWNs reach TV Settings, the fifth row.
        Hub hub = new Hub("").run("DOWN DOWN DOWN DOWN OK");
        assertEquals(Settings.ACTION_SETTINGS, hub.outside.getAction());
        assertTrue((hub.outside.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test public void spokenRowsReadAndClickOnce() throws Exception {
        Hub hub = new Hub("");
        assertEquals("Home Settings", hub.provider().createAccessibilityNodeInfo(2).getText().toString());
        hub.provider().performAction(2, AccessibilityNodeInfo.ACTION_CLICK, null);
        // The OK press that made the screen reader click is not taken a second time.
        hub.run("OK");
        assertEquals("> Language, Automatic", hub.rows().get(0));
        // After one idle second the next OK counts as a fresh press and selects Português.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        hub.run("OK");
        assertEquals("> Idioma, Português", hub.rows().get(0));
    }
}

/*
 * Starts the hub with a two-button remote.json and VLC installed, then checks the button rows, the
 * seven-entry picker, that BACK keeps the old choice and that picking VLC is saved.
 */
package com.velnelix.lightspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Remote Buttons and the destination picker. */
@RunWith(RobolectricTestRunner.class)
public class RemoteButtonsTest {
    /**
     * PROG_RED and BUTTON_1 are the ids saved in Prefs; Red and Apps are the names the rows show.
     */
    private static final String REMOTE = "{\"name\":\"RC-1\",\"buttons\":[{\"id\":\"PROG_RED\",\"name\":\"Red\"},"
        + "{\"id\":\"BUTTON_1\",\"name\":\"Apps\"}]}";

    @Test public void pickIsSavedAndShownAndBackChangesNothing() throws Exception {
        Hub hub = new Hub("org.videolan.vlc=VLC", "remote", REMOTE).run("DOWN DOWN DOWN OK");
        assertEquals(List.of("> Red, The TV's own", "  Apps, The TV's own"), hub.rows());
        hub.run("DOWN OK");
        assertEquals("> The TV's own, selected, 1 of 7", hub.rows().get(0));
        assertEquals("  VLC, 7 of 7", hub.rows().get(6));
        hub.run("DOWN BACK");
        assertEquals("> Apps, The TV's own", hub.rows().get(1));
        hub.run("OK DOWN DOWN DOWN DOWN DOWN DOWN OK");
        assertEquals("> Apps, VLC", hub.rows().get(1));
        assertEquals("org.videolan.vlc", Prefs.button("BUTTON_1"));
    }

    @Test public void withNoRemoteTheHintShowsAndOkDoesNothing() throws Exception {
        // Without a remote extra the Remote Buttons page has no rows, so the second OK has nothing
        // to act on.
        Hub hub = new Hub("").run("DOWN DOWN DOWN OK OK");
        assertTrue(hub.rows().isEmpty());
        assertTrue(hub.drawn(-1).contains("No configurable buttons: push your model's remote.json "
            + "(launcher-ui/config.sh --remote)."));
    }
}

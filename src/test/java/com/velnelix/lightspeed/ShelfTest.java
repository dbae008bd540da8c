/*
 * Scripts the shelf editor and tile dialog through Hub under Robolectric, then checks the listed
 * rows, the shelf kept in Prefs and the tile kept in CustomTiles.
 */
package com.velnelix.lightspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The shelf editor and the tile dialog. */
@RunWith(RobolectricTestRunner.class)
public class ShelfTest {
    private static final String APPS = "a.one=One,a.two=Two,a.three=Three,a.four=Four,a.five=Five,"
        + "a.six=Six,a.seven=Seven,a.eight=Eight,a.nine=Nine";

    @Test public void joinLeaveMoveAreSavedWithEightAtMost() throws Exception {
        Hub hub = new Hub(APPS).run("DOWN DOWN OK");
        assertEquals("> Eight, not on the shelf", hub.rows().get(0));
        // Labels sort alphabetically and members keep join order at the top, so each OK DOWN joins
        // the next label until OK on Two is refused.
        for (int i = 0; i < 9; i++) hub.run("OK DOWN");
        // Members come first, in the order they joined; the ninth is refused.
        assertEquals("  Three, on the shelf, place 8", hub.rows().get(7));
        assertEquals("> Two, not on the shelf", hub.rows().get(8));
        hub.run("UP LEFT");
        assertEquals("> Three, on the shelf, place 7", hub.rows().get(6));
        // RIGHT returns Three to place 8, UP reaches Six at place 7 and OK drops it, leaving the
        // join order without Six.
        hub.run("RIGHT UP OK");
        assertEquals(List.of("a.eight", "a.five", "a.four", "a.nine", "a.one", "a.seven", "a.three"),
            Prefs.shelf());
        hub.run("BACK BACK");
        // A fresh Hub still lists Eight at place 1, so the saved shelf outlives the Hub that made
        // it.
        assertEquals("> Eight, on the shelf, place 1", new Hub(APPS).run("DOWN DOWN OK").rows().get(0));
    }

    @Test public void withNoAppsOkAndMovesDoNothing() throws Exception {
        Hub hub = new Hub("").run("DOWN DOWN OK OK LEFT RIGHT");
        assertTrue(hub.rows().isEmpty());
        assertTrue(Prefs.shelf().isEmpty());
    }

    @Test public void menuEditsTheTileLogoAndColour() throws Exception {
        // The cursor ends on Five, the second label; 0xFF43A047 is the value the Green choice is
        // expected to store.
        Hub hub = new Hub(APPS).run("DOWN DOWN OK DOWN MENU");
        hub.run("type:FIVE click:Green click:Save MENU");
        assertTrue(hub.screen().startsWith("[dialog]\n  Five\n  >_FIVE {Logo (text)}\n"));
        assertTrue(hub.screen().contains("[x] Green"));
        assertEquals("FIVE", CustomTiles.logo("a.five"));
        assertEquals(0xFF43A047, CustomTiles.color("a.five"));
    }
}

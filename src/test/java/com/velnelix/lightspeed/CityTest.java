/*
 * Drives Home Settings with remote keys through Hub to search for a city. It checks the saved
 * latitude, the sunrise and sunset the weather stub gives for it, the error text and its clearing,
 * and that a blank name does nothing.
 */
package com.velnelix.lightspeed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.WeatherStub;

/** City search on Home Settings, and the weather of the chosen city. */
@RunWith(RobolectricTestRunner.class)
public class CityTest {
    /**
     * Opens Home Settings, moves four rows down to City and presses OK, so the next steps type
     * into its search field.
     */
    private static final String CITY = "DOWN OK DOWN DOWN DOWN DOWN OK";

    @Test public void chosenCityIsSavedShownAndGivesItsSunriseAndSunset() throws Exception {
        Hub hub = new Hub("").run(CITY + " type:reykjavik click:Search wait");
        assertEquals("> Reykjavík, Capital Region, Iceland, 1 of 1", hub.rows().get(0));
        hub.run("OK wait");
        assertEquals("> City, Reykjavík", hub.rows().get(4));
        assertEquals("64.13548", Prefs.latitude());
        long[] sun = WeatherStub.sun(64.13548, -21.89541, LocalDate.now(ZoneOffset.UTC).toEpochDay());
        HomeData.Weather wx = HomeData.get(hub.hub.get()).weather;
        // WeatherStub gives seconds, while the Weather fields are compared in milliseconds.
        assertArrayEquals(new long[]{sun[0] * 1000, sun[1] * 1000}, new long[]{wx.sunrise, wx.sunset});
    }

    @Test public void noMatchOrAFailedSearchShowsAnErrorThatClears() throws Exception {
        Hub hub = new Hub("").run(CITY + " type:Atlantis click:Search wait");
        assertEquals("> City, No city with that name.", hub.rows().get(4));
        // Four idle seconds on the main looper let the error text return to the dash.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals("> City, —", hub.rows().get(4));
        String url = System.getProperty("geocoding.url");
        // Pointing the geocoding URL at local port 9 makes the search fail; the finally block
        // restores the old URL for later tests.
        System.setProperty("geocoding.url", "http://127.0.0.1:9");
        try {
            hub.run("OK type:Lisboa click:Search wait");
        } finally {
            System.setProperty("geocoding.url", url);
        }
        assertTrue(hub.rows().get(4).startsWith("> City, Couldn't search now: "));
    }

    @Test public void blankNameChangesNothing() throws Exception {
        Hub hub = new Hub("").run(CITY + " type:'  ' click:Search wait");
        assertEquals("> City, —", hub.rows().get(4));
        assertNull(hub.dialog());
    }
}

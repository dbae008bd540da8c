/*
 * Starts the hub with the TMDB stub's key or a bad one and reads the second line drawn below the
 * rows, checking its title count or the stub's error message.
 */
package com.velnelix.lightspeed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.TmdbStub;

/** The recommendations note and Services. */
@RunWith(RobolectricTestRunner.class)
public class RecsTest {
    @Test public void acceptedKeyShowsTheCountAndServicesChangeIt() throws Exception {
        Hub hub = new Hub("", "tmdb_key", TmdbStub.KEY).run("wait");
        assertEquals(7, hub.rows().size());
        assertEquals("On · 6 titles from the TV's apps, 3 new ones every hour.", hub.below().get(1));
        // OK on the fifth row opens a page with a Netflix entry; clicking it and going back drops
        // the count from 6 to 3.
        hub.run("DOWN DOWN DOWN DOWN OK wait click:Netflix BACK wait");
        assertEquals("On · 3 titles from the TV's apps, 3 new ones every hour.", hub.below().get(1));
    }

    @Test public void refusedKeyShowsTheError() throws Exception {
        Hub hub = new Hub("", "tmdb_key", "not-a-key").run("wait");
        assertEquals("Error: Invalid API key: You must be granted a valid key..", hub.below().get(1));
    }
}

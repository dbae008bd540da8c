/*
 * Signs in to TMDB against TmdbStub's key and users, first with a wrong password and then the
 * right one, and checks the account row before and after signing out.
 */
package com.velnelix.lightspeed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.TmdbStub;

/** Signing in to TMDB and out. */
@RunWith(RobolectricTestRunner.class)
public class TmdbTest {
    private static final String SIGN_IN = "click:'TMDB username' type:maria click:Password type:";

    @Test public void signInShowsTheNameAndSignOutForgetsIt() throws Exception {
        // Five DOWNs reach the TMDB account row, index 5 in rows(), before OK opens it.
        Hub hub = new Hub("", "tmdb_key", TmdbStub.KEY).run("DOWN DOWN DOWN DOWN DOWN OK");
        hub.run(SIGN_IN + "wrong click:'Sign in' wait");
        assertTrue(hub.screen().contains("Invalid username and/or password"));
        hub.run(SIGN_IN + "sol2026 click:'Sign in' wait BACK");
        assertEquals("> TMDB account, maria", hub.rows().get(5));
        hub.run("OK click:'Sign out' BACK");
        assertEquals("> TMDB account, Not connected", hub.rows().get(5));
    }
}

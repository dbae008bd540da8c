package com.velnelix.lightspeed;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the hub in its host as the TV would and drives it:
 * mvn -q test -Dtest=HubRunner -Dkeys="DOWN OK …" [-Dscreensaver=true] [-Dapps=package=Label,…]
 * [-Dremote=remote.json] [-Dtmdb_key=KEY]. Prints the screen after each step, and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HubRunner {
    @Test public void run() throws Exception {
        List<Object> extras = new ArrayList<>();
        if (Boolean.getBoolean("screensaver")) { extras.add("screensaver"); extras.add(true); }
        if (System.getProperty("remote") != null) {
            extras.add("remote");
            extras.add(new String(Files.readAllBytes(Paths.get(System.getProperty("remote"))), "UTF-8"));
        }
        if (System.getProperty("tmdb_key") != null) { extras.add("tmdb_key"); extras.add(System.getProperty("tmdb_key")); }
        Hub hub = new Hub(System.getProperty("apps", ""), extras.toArray());
        System.out.println("\n" + hub.screen());
        for (String step : Hub.steps(System.getProperty("keys", ""))) {
            if (hub.hub.get().isFinishing()) break;
            hub.step(step);
            System.out.println("» " + step + "\n" + hub.screen());
        }
        System.out.println("screen: " + hub.png(new File("target/screen.png")).getAbsolutePath());
    }
}

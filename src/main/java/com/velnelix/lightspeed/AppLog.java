package com.velnelix.lightspeed;

import android.util.Log;

/** Warnings for the Android log. */
final class AppLog {
    private AppLog() {}

    static void w(String message) { Log.w("TVLeve", message); }
}

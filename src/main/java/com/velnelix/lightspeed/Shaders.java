package com.velnelix.lightspeed;

import java.util.Calendar;

/** Sky colours for the time of day. */
final class Shaders {
    // Top, horizon and glow colours: night, full day, and the sunrise and sunset glow.
    private static final int[] NIGHT = {0xFF070B1E, 0xFF18244A, 0xFF3C4F8C};
    private static final int[] DAY = {0xFF1D5FBF, 0xFF5FA3E8, 0xFFFFF1C9};
    private static final int[] TWILIGHT = {0xFF2C2350, 0xFFD0605E, 0xFFFFA95C};

    private Shaders() {}

    /**
     * Fills palette with the sky for now against today's sunrise and sunset (epoch ms, 0 while
     * unknown: 06:00 and 18:00). Day fades in over the hour around sunrise and out over the hour
     * around sunset, with the twilight glow strongest at sunrise and sunset themselves.
     */
    static void sky(int[] palette, long now, long sunrise, long sunset) {
        float m = minuteOfDay(now);
        float rise = sunrise == 0 ? 6 * 60 : minuteOfDay(sunrise);
        float set = sunset == 0 ? 18 * 60 : minuteOfDay(sunset);
        float day = Ui.clamp((m - rise + 30f) / 60f) * Ui.clamp((set - m + 30f) / 60f);
        float glow = 1f - Math.abs(2f * day - 1f);
        for (int i = 0; i < palette.length && i < DAY.length; i++)
            palette[i] = SettingsActivity.SettingsView.blend(
                SettingsActivity.SettingsView.blend(NIGHT[i], DAY[i], day), TWILIGHT[i], glow);
    }

    private static float minuteOfDay(long ms) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ms);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE) + c.get(Calendar.SECOND) / 60f;
    }
}

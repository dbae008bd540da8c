package com.velnelix.lightspeed;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.tv.TvInputInfo;
import android.media.tv.TvInputManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The apps and inputs the home screen can open. */
final class HomeApps {
    /** An HDMI input: its TV input id, its number from 1, and the TV's name for it. */
    static final class Item {
        final String inputId;
        final int number;
        final String label;

        Item(String inputId, int number, String label) {
            this.inputId = inputId;
            this.number = number;
            this.label = label;
        }
    }

    private HomeApps() {}

    /** The TV's HDMI inputs, in the TV's order; empty where the device has no TV input service. */
    static List<Item> allInputs(Context ctx) {
        List<Item> out = new ArrayList<>();
        if (!ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LIVE_TV)) return out;
        TvInputManager tv = (TvInputManager) ctx.getSystemService(Context.TV_INPUT_SERVICE);
        if (tv == null) return out;
        for (TvInputInfo in : tv.getTvInputList()) {
            if (in.getType() != TvInputInfo.TYPE_HDMI) continue;
            int n = out.size() + 1;
            CharSequence label = in.loadLabel(ctx);
            out.add(new Item(in.getId(), n, label == null ? "HDMI " + n : label.toString()));
        }
        return out;
    }

    /** The installed apps the TV can launch, one [package, label] per package. */
    static List<String[]> launchable(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Map<String, String> apps = new LinkedHashMap<>();
        for (String category : new String[]{Intent.CATEGORY_LEANBACK_LAUNCHER, Intent.CATEGORY_LAUNCHER})
            for (ResolveInfo ri : pm.queryIntentActivities(new Intent(Intent.ACTION_MAIN).addCategory(category), 0))
                apps.putIfAbsent(ri.activityInfo.packageName, ri.loadLabel(pm).toString());
        List<String[]> out = new ArrayList<>();
        for (Map.Entry<String, String> e : apps.entrySet()) out.add(new String[]{e.getKey(), e.getValue()});
        return out;
    }

    /** The apps that can join the shelf: the launchable ones but this one, by label. */
    static List<String[]> shelfCandidates(Context ctx) {
        List<String[]> out = new ArrayList<>();
        for (String[] a : launchable(ctx)) if (!a[0].equals(ctx.getPackageName())) out.add(a);
        Collections.sort(out, (a, b) -> a[1].toLowerCase(Locale.ROOT).compareTo(b[1].toLowerCase(Locale.ROOT)));
        return out;
    }

    /** The saved shelf, in order. */
    static List<String> shelfPackages(Context ctx) { return Prefs.shelf(); }
}

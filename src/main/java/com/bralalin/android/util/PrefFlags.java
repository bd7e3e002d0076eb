package com.bralalin.android.util;

import com.bralalin.android.service.BralaLin;
import com.bralalin.android.timer.Prefs;

/**
 * One-shot flags kept in preferences: once set, a flag stays set. Needs BralaLin.init.
 */
public class PrefFlags {

    private static Prefs prefs() {
        return new Prefs(BralaLin.getAppContext(), "pref_flags");
    }

    public static boolean isSet(String flag) {
        return prefs().getBoolean2(flag, false);
    }

    public static void set(String flag) {
        prefs().putBoolean2(flag, true);
    }
}

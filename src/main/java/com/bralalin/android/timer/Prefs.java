/*
 * Reads and writes booleans in one private SharedPreferences file chosen by name. Each put takes a
 * fresh editor and commits synchronously, so the value is on disk before putBoolean2 returns.
 */
package com.bralalin.android.timer;

import android.content.Context;
import android.content.SharedPreferences;

public class Prefs {
    private SharedPreferences prefs;

    public Prefs(Context context, String name) {
        prefs = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    private SharedPreferences getPrefs() {
        return prefs;
    }

    private SharedPreferences.Editor getEditor() {
        return getPrefs().edit();
    }

    public boolean getBoolean2(String key, boolean defValue) {
        return getPrefs().getBoolean(key, defValue);
    }

    public void putBoolean2(String key, boolean value) {
        getEditor().putBoolean(key, value).commit();
    }
}

/*
 * Reads and writes one private SharedPreferences file whose name is built from a prefix and the
 * package name. setFilePrefix must be called with a non-empty prefix, and GlobalContext.init must
 * have run, before any other call; without the prefix, checkPrefix throws. Each write uses commit,
 * so it finishes on the calling thread before the method returns.
 */
package com.kwai.chat.components.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.kwai.chat.components.context.GlobalContext;

import java.io.File;

public abstract class SharedPrefsHelper {
    private static String filePrefix = null;

    private static void checkPrefix() {
        if (TextUtils.isEmpty(filePrefix)) {
            throw new IllegalArgumentException("WTF! sFileNamePrefix is empty!");
        }
    }

    private static String getPrefsName() {
        checkPrefix();
        // The prefix "chat" in a package "a.b" gives the file name "chat_a.b".
        return filePrefix + "_" + GlobalContext.getAppContext().getPackageName();
    }

    private static SharedPreferences getPrefs() {
        return GlobalContext.getAppContext().getSharedPreferences(getPrefsName(), Context.MODE_PRIVATE);
    }

    public static void setFilePrefix(String prefix) {
        if (TextUtils.isEmpty(prefix)) {
            throw new IllegalArgumentException("WTF! prefix is empty!");
        }
        filePrefix = prefix;
    }

    public static String getString2(String key, String defValue) {
        return getPrefs().getString(key, defValue);
    }

    public static void putString2(String key, String value) {
        // commit writes to disk synchronously, and its boolean success result is discarded here
        // and in putInt2.
        getPrefs().edit().putString(key, value).commit();
    }

    public static void putInt2(String key, int value) {
        getPrefs().edit().putInt(key, value).commit();
    }

    public static int getInt2(String key, int defValue) {
        return getPrefs().getInt(key, defValue);
    }

    public static void clearPrefs() {
        // Clears the values through the SharedPreferences API, then deletes the backing XML file
        // by a path built from the package name.
        getPrefs().edit().clear().commit();
        File file = new File("/data/data/" + GlobalContext.getAppContext().getPackageName() + "/shared_prefs", getPrefsName() + ".xml");
        file.delete();
    }
}

package org.wysaid.logging;

import android.util.Log;

/**
 * Log output of the engine.
 */
public class Logger {

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}

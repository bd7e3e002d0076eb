/*
 * Routes debug logging through a swappable LogPrinter. The printer starts as, and falls back to,
 * one that calls android.util.Log.println.
 */
package jp.co.cyberagent.android.gpuimage.util;

import android.util.Log;

public class Logger {
    private static LogPrinter defaultPrinter = new LogPrinter() {
        @Override
        public int println(int priority, String tag, String msg) {
            return Log.println(priority, tag, msg);
        }
    };
    private static LogPrinter printer;

    /**
     * Passing null restores the default printer, so printer is never null.
     */
    public static void setPrinter(LogPrinter printer) {
        if(printer != null) {
            Logger.printer = printer;
        } else {
            Logger.printer = defaultPrinter;
        }

    }

    public static int debug(String tag, String msg) {
        // The priority 3 is the value of Log.DEBUG.
        return printer.println(3, tag, msg);
    }

    static {
        printer = defaultPrinter;
    }
}

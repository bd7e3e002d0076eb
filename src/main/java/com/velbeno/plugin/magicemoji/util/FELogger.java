/*
 * Routes log calls through a replaceable LogPrinter that by default writes to android.util.Log.
 * Each level method passes its priority constant and text to the current printer and returns
 * whatever the printer returns. init swaps the printer and also points the GPUImage library's
 * Logger at it, so until init runs, calls here go to the default printer and the GPUImage Logger
 * is not connected.
 */
package com.velbeno.plugin.magicemoji.util;

import android.util.Log;

import com.velbeno.gifshow.magicemoji.loader.LogPrinter;

/**
 * 可替换输出目标的日志工具类
 */

public class FELogger {

    private static LogPrinter sDefaultLog = new LogPrinter() {
        @Override
        public int println(int priority, String tag, String msg) {
            return Log.println(priority, tag, msg);
        }
    };

    private static LogPrinter sLog = sDefaultLog;

    public static void init(LogPrinter log) {
        if (log != null) {
            // A null argument restores the default printer.
            sLog = log;
        } else {
            sLog = sDefaultLog;
        }
        jp.co.cyberagent.android.gpuimage.util.Logger.setPrinter(new jp.co.cyberagent.android.gpuimage.util.LogPrinter() {
            @Override
            public int println(int priority, String tag, String msg) {
                // Reads sLog on every call, so the GPUImage output follows whichever printer is
                // currently set.
                return sLog.println(priority, tag, msg);
            }
        });
    }

    public static int v(String tag, String msg) {
        return sLog.println(Log.VERBOSE, tag, msg);
    }

    public static int v(String tag, String msg, Throwable tr) {
        // The Throwable overloads append a newline and the stack trace text to the message.
        return sLog.println(Log.VERBOSE, tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    public static int d(String tag, String msg) {
        return sLog.println(Log.DEBUG, tag, msg);
    }

    public static int d(String tag, String msg, Throwable tr) {
        return sLog.println(Log.DEBUG, tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    public static int i(String tag, String msg) {
        return sLog.println(Log.INFO, tag, msg);
    }

    public static int i(String tag, String msg, Throwable tr) {
        return sLog.println(Log.INFO, tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    public static int w(String tag, String msg) {
        return sLog.println(Log.WARN, tag, msg);
    }

    public static int w(String tag, String msg, Throwable tr) {
        return sLog.println(Log.WARN, tag, msg + '\n' + Log.getStackTraceString(tr));
    }

    public static int w(String tag, Throwable tr) {
        return sLog.println(Log.WARN, tag, Log.getStackTraceString(tr));
    }

    public static int e(String tag, String msg) {
        return sLog.println(Log.ERROR, tag, msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return sLog.println(Log.ERROR, tag, msg + '\n' + Log.getStackTraceString(tr));
    }
}

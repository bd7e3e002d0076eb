package com.bralalin.android.util;

import android.util.Log;

import com.bralalin.android.service.config.LogConfig;

/**
 * 信息打印工具.
 */

public class Logger {

  /**
   * Lower level means more output: 1 allows verbose and debug, 2 only debug, higher hides both.
   */
  private static int level = 1;
  private static String tag = "hahahah";

  public static void configure(LogConfig logConfig) {
    level = logConfig.getLevel();
    tag = logConfig.getTag();
  }

  public static void verbose(String text, boolean showCaller) {
    verboseWithTag(tag, text, showCaller);
  }

  public static void verboseWithTag(String tag, String text, boolean showCaller) {
    if (level <= 1) {
      Log.v(tag, showCaller ? callerPrefix(text) : text);
    }
  }

  public static void debug(String text) {
    debugWithTag(tag, text, false);
  }

  public static void debugWithTag(String tag, String text, boolean showCaller) {
    if (level <= 2) {
      Log.d(tag, showCaller ? callerPrefix(text) : text);
    }
  }

  private static String callerPrefix(String text) {
    // Frame 0 is callerPrefix and frame 1 the WithTag method, so frame 2 is their caller; further
    // Logger frames such as verbose() are skipped to reach the calling code.
    StackTraceElement[] trace = new Throwable().fillInStackTrace().getStackTrace();
    int index = 2;
    while (index < trace.length - 1 && trace[index].getClassName().equals(Logger.class.getName())) {
      index++;
    }
    StackTraceElement caller = trace[index];
    return caller.getClassName() + "." + caller.getMethodName() + "(): " + text;
  }
}

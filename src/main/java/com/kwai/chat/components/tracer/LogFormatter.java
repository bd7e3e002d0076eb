/*
 * Turns a log record into one text line of the form level/time [pid][thread:id][tag] content. When
 * an exception is present, its stack trace is appended on the following lines.
 * LogFormatter.DEFAULT is the shared instance passed to tracers that are given no other formatter.
 */
package com.kwai.chat.components.tracer;

import android.text.TextUtils;
import android.text.format.Time;
import android.util.Log;

public class LogFormatter
{
	public static final LogFormatter DEFAULT = new LogFormatter();

	/**
	 * Works on a single level value; a combined mask or an unknown value gives "-".
	 */
	public final static String levelName(int level)
	{
		switch (level) {
			case Tracer.LEVEL_ASSERT:
				return "A";
			case Tracer.LEVEL_DEBUG:
				return "D";
			case Tracer.LEVEL_INFORMATION:
				return "I";
			case Tracer.LEVEL_VERBOSE:
				return "V";
			case Tracer.LEVEL_WARN:
				return "W";
			case Tracer.LEVEL_ERROR:
				return "E";
			default:
				return "-";
		}
	}

	public String format(int level, Thread thread, long timestamp, String tag, String content, Throwable exception)
	{
		// Stays empty if building the line runs out of memory, so the caller writes an empty
		// record instead of failing.
		String message = "";
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(levelName(level)).append('/').append(formatTime(timestamp)).append(' ')
					.append("[" + android.os.Process.myPid() + "]").append('[');
			if (thread == null) {
				sb.append("N/A");
			} else {
				sb.append(thread.getName()).append(":").append(thread.getId());
			}
			// The tag bracket is left out when the tag is empty.
			if (TextUtils.isEmpty(tag)) {
				sb.append(']').append(' ').append(content).append('\n');
			} else {
				sb.append(']').append('[').append(tag).append(']').append(' ').append(content).append('\n');
			}
			if (exception != null) {
				sb.append("*** Exception : \n").append(Log.getStackTraceString(exception)).append('\n');
			}
			message = sb.toString();
		} catch (OutOfMemoryError e) {
			// if toString() of a log record fails, we will ignore it
		}
		return message;
	}

	public static String formatTime(long timestamp)
	{
		// Milliseconds are zero-padded to three digits, e.g. 5 gives ".005" and 42 gives ".042";
		// the rest of the time uses the default time zone.
		long mil = timestamp % 1000;
		Time time = new Time();
		time.set(timestamp);
		StringBuilder sb = new StringBuilder();
		sb.append(time.format("%Y-%m-%d %H:%M:%S")).append('.');
		if (mil < 10) {
			sb.append("00");
		} else if (mil < 100) {
			sb.append('0');
		}
		sb.append(mil);
		return sb.toString();
	}
}

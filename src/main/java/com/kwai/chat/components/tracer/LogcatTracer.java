/*
 * Sends records to logcat, choosing the android.util.Log method by level and putting a "[tag]"
 * prefix on the message. Every line goes out under one logcat tag that is fixed when the tracer is
 * built. No formatter is used, since logcat adds its own time and thread details.
 */
package com.kwai.chat.components.tracer;

import android.text.TextUtils;
import android.util.Log;

public final class LogcatTracer extends AbstractTracer
{
	private String tag = "";

	public LogcatTracer(int level, boolean enabled, String tag)
	{
		setLevel(level);
		setEnabled(enabled);
		// A null tag keeps the empty default rather than passing null to Log.
		if (tag != null) {
			this.tag = tag;
		}
	}

	@Override
	protected void writeRecord(int level, Thread thread, long timestamp, String tagInEntry, String message,
			Throwable exception)
	{
		switch (level) {
			case Tracer.LEVEL_DEBUG:
				Log.d(this.tag, (TextUtils.isEmpty(tagInEntry) ? "" : "[" + tagInEntry + "]") + message, exception);
				break;
			// Assert records go to Log.e; a level not listed in this switch writes nothing.
			case Tracer.LEVEL_ASSERT:
				Log.e(this.tag, (TextUtils.isEmpty(tagInEntry) ? "" : "[" + tagInEntry + "]") + message, exception);
				break;
			case Tracer.LEVEL_ERROR:
				Log.e(this.tag, (TextUtils.isEmpty(tagInEntry) ? "" : "[" + tagInEntry + "]") + message, exception);
				break;
			case Tracer.LEVEL_WARN:
				Log.w(this.tag, (TextUtils.isEmpty(tagInEntry) ? "" : "[" + tagInEntry + "]") + message, exception);
				break;
			case Tracer.LEVEL_INFORMATION:
				Log.i(this.tag, (TextUtils.isEmpty(tagInEntry) ? "" : "[" + tagInEntry + "]") + message, exception);
				break;
			case Tracer.LEVEL_VERBOSE:
				Log.v(this.tag, (TextUtils.isEmpty(tagInEntry) ? "" : "[" + tagInEntry + "]") + message, exception);
				break;
		}
	}

	@Override
	protected void writeRaw(String formatMsg)
	{
		// Raw text is always written at verbose priority, whatever the record's level.
		Log.v(this.tag, formatMsg);
	}
}

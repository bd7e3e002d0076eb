/*
 * Serves as the base for log sinks: dispatch drops a record when the sink is disabled or the level
 * mask rejects it, and otherwise hands it to the subclass's writeRecord. Level and enabled are
 * volatile, so other threads can change them while records are flowing.
 */
package com.kwai.chat.components.tracer;

public abstract class AbstractTracer
{
	// log level
	private volatile int level = 0x3f;

	// tracer status
	private volatile boolean enabled = true;

	// formatter
	private LogFormatter formatter = LogFormatter.DEFAULT;

	public AbstractTracer(int level, boolean enabled, LogFormatter formatter)
	{
		setLevel(level);
		setEnabled(enabled);
		setFormatter(formatter);
	}

	public AbstractTracer()
	{
		// 0x3f is the OR of all six Tracer level bits (0x01 to 0x20), so by default every level
		// passes.
		this(0x3f, true, LogFormatter.DEFAULT);
	}

	public void dispatch(int level, Thread thread, long timestamp, String tag, String content, Throwable exception)
	{
		if (isEnabled()) {
			if (TracerUtils.isLevelEnabled(this.level, level)) {
				try {
					writeRecord(level, thread, timestamp, tag, content, exception);
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setLevel(int level)
	{
		this.level = level;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public LogFormatter getFormatter()
	{
		return formatter;
	}

	public void setFormatter(LogFormatter formatter)
	{
		this.formatter = formatter;
	}

	protected abstract void writeRecord(int level, Thread thread, long timestamp, String tag, String content,
			Throwable exception);

	protected abstract void writeRaw(String formatMsg);


}

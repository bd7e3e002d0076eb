/*
 * Holds the tracer settings with their defaults; the file root and logcat tag must be given and
 * are checked in the constructor. Tracer.init2 reads these values once to build its file manager
 * and tracers. Only level changes through Tracer.setLevel reach the running tracers.
 */
package com.kwai.chat.components.tracer;

import android.text.TextUtils;

import java.io.File;

/**
 * tracer配置
 */
public class TracerConfig
{

	private File logFileRoot;
	private String logcatTag;
	private boolean fileEnabled = true;
	private boolean logcatEnabled = true;
	private int level = 0x3f;
	/**
	 * 3 days in ms (259,200,000); the final 3L makes the product a long.
	 */
	private long maxFileAge = 1000 * 60 * 60 * 24 * 3L;
	/**
	 * 1 MiB; Tracer.init2 replaces it with Integer.MAX_VALUE while limitFileSize is false.
	 */
	private int maxFileSize = 1024 * 1024;
	private int maxFileCount = 36;
	/**
	 * In characters; FileTracer's writeRaw asks for a flush once its active buffer holds this
	 * many.
	 */
	private int bufferSize = 16384;
	/**
	 * In ms, as the delay between scheduled flushes; it widens to long when passed to
	 * LogFileManager.
	 */
	private int flushInterval = 15000;
	private boolean limitFileSize = false;
	private String fileSuffix = ".app.log";

	public TracerConfig(File logFileRootFolder, String logcatTAG)
	{
		if (logFileRootFolder == null) {
			throw new IllegalArgumentException("WTF! logFileRootFolder is null");
		}

		if (TextUtils.isEmpty(logcatTAG)) {
			throw new IllegalArgumentException("WTF! logcatTAG is empty");
		}
		this.logFileRoot = logFileRootFolder;
		this.logcatTag = logcatTAG;
	}

	public boolean isFileEnabled()
	{
		return fileEnabled;
	}

	public boolean isLogcatEnabled()
	{
		return logcatEnabled;
	}

	public String getLogcatTag()
	{
		return logcatTag;
	}

	public int getLevel()
	{
		return level;
	}

	/**
	 * Returns this so setters can be chained.
	 */
	public TracerConfig setLevel(int levelIn)
	{
		this.level = levelIn;
		return this;
	}

	public boolean isFileSizeLimited()
	{
		return limitFileSize;
	}

	public long getMaxFileAge()
	{
		return maxFileAge;
	}

	public TracerConfig setMaxFileAge(long maxFileAge)
	{
		this.maxFileAge = maxFileAge;
		return this;
	}

	public String getFileSuffix()
	{
		return fileSuffix;
	}

	public int getMaxFileSize()
	{
		return maxFileSize;
	}

	public int getMaxFileCount()
	{
		return maxFileCount;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public int getFlushInterval()
	{
		return flushInterval;
	}

	public File getLogFileRoot()
	{
		return logFileRoot;

	}

}

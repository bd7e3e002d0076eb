/*
 * Serves as the static logging entry point: init2 must run first, and until then every call fails
 * in checkInitialized. Each log call reads the config flags and fans the record out to the logcat
 * tracer, the file tracer or both. Each tracer then filters again by its own level mask. begin and
 * end time named operations by id and log their start and duration as warnings under the "perf"
 * tag.
 */
package com.kwai.chat.components.tracer;

import android.os.Process;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class Tracer
{

	/**
	 * The message code that FileTracer's handler uses to trigger a buffer flush.
	 */
	public final static int MSG_BUFFER_FLUSH = 1024;

	/**
	 * Each level owns one bit, so a mask such as 0x18 enables only warn and error, and 0x3f
	 * enables all six.
	 */
	public static final int LEVEL_VERBOSE = 0x0001;
	public static final int LEVEL_DEBUG = 0x0002;
	public static final int LEVEL_INFORMATION = 0x0004;
	public static final int LEVEL_WARN = 0x0008;
	public static final int LEVEL_ERROR = 0x0010;
	public static final int LEVEL_ASSERT = 0x0020;

	private static LogcatTracer logcatTracer;
	private static FileTracer fileTracer;
	private static TracerConfig config;

	/**
	 * Plain HashMaps, guarded by begin and end being synchronized on the class.
	 */
	private final static HashMap<Integer, Long> startTimes = new HashMap<>();
	private final static HashMap<Integer, String> startNames = new HashMap<>();
	/**
	 * incrementAndGet runs before first use, so the first id handed out is 2.
	 */
	private static AtomicInteger idCounter = new AtomicInteger(1);

	private static void checkInitialized()
	{
		if (config == null) {
			throw new IllegalArgumentException("WTF! sConfig is null, please call init()");
		}
	}

	public static void init2(TracerConfig conf)
	{
		config = conf;
		// Throws only when conf itself was null.
		checkInitialized();
		LogFileManager fileManager = new LogFileManager(config.getLogFileRoot(), config.getMaxFileCount(),
				config.getMaxFileSize(), config.getBufferSize(), "MyLog.FileTracer", config.getFlushInterval(),
				Process.THREAD_PRIORITY_BACKGROUND, config.getFileSuffix(), config.getMaxFileAge());
		// With size limits off, the maximum file size becomes Integer.MAX_VALUE, so files never
		// rotate by size.
		if (!config.isFileSizeLimited()) {
			fileManager.setMaxFileSize(Integer.MAX_VALUE);
		}
		fileTracer = new FileTracer(config.getLevel(), config.isFileEnabled(), LogFormatter.DEFAULT, fileManager);
		logcatTracer = new LogcatTracer(config.getLevel(), config.isLogcatEnabled(), config.getLogcatTag());
	}

	public static void warn(String message)
	{
		log(Tracer.LEVEL_WARN, "", message, null);
	}

	public static void warnWithTag(String tag, String message)
	{
		log(Tracer.LEVEL_WARN, tag, message, null);
	}

	public static void info(String message)
	{
		log(Tracer.LEVEL_INFORMATION, "", message, null);
	}

	public static void debug(String message)
	{
		log(Tracer.LEVEL_DEBUG, "", message, null);
	}

	public static void verbose(String message)
	{
		log(Tracer.LEVEL_VERBOSE, "", message, null);
	}

	public static void errorWithException(String message, Throwable e)
	{
		log(Tracer.LEVEL_ERROR, "", message, e);
	}

	public static void errorException(Throwable e)
	{
		log(Tracer.LEVEL_ERROR, "", "", e);
	}

	public static void error(String message)
	{
		log(Tracer.LEVEL_ERROR, "", message, null);
	}

	/**
	 * 耗时统计功能，开始
	 */
	public static synchronized int begin(String perfName)
	{
		int id = idCounter.incrementAndGet();
		startTimes.put(id, System.currentTimeMillis());
		startNames.put(id, perfName);
		log(Tracer.LEVEL_WARN, "perf", perfName + " starts", null);
		return id;
	}

	/**
	 * 耗时统计功能，结束
	 */
	public static synchronized void end(int id)
	{
		// An unknown or already ended id is ignored.
		if (startTimes.containsKey(id)) {
			long start = startTimes.remove(id);
			String perfName = startNames.remove(id);
			long perfTime = System.currentTimeMillis() - start;
			log(Tracer.LEVEL_WARN, "perf", perfName + " ends in " + perfTime + " ms", null);
		}
	}

	private static void log(int level, String tag, String message, Throwable exception)
	{
		checkInitialized();
		// Each sink reads the clock separately, so the two copies of a record can differ by a few
		// milliseconds.
		if (config.isLogcatEnabled()) {
			logcatTracer.dispatch(level, Thread.currentThread(), System.currentTimeMillis(), tag, message, exception);
		}
		if (config.isFileEnabled()) {
			fileTracer.dispatch(level, Thread.currentThread(), System.currentTimeMillis(), tag, message, exception);
		}
	}

	public static void setLevel(int level)
	{
		checkInitialized();
		config.setLevel(level);
		// The new level is stored in the config first, then pushed to both tracers so their
		// filters match it.
		fileTracer.setLevel(config.getLevel());
		logcatTracer.setLevel(config.getLevel());
	}

	public static int getLevel()
	{
		checkInitialized();
		return config.getLevel();
	}
}

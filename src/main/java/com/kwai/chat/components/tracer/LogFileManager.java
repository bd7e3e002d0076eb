/*
 * Maps the current time to a log file laid out as root/yyyy-MM-dd/N plus suffix, where N is a
 * number starting at 1. Each lookup lists the day folder's numbered files and sorts them by N. It
 * moves to N+1 once the last file passes the size limit, and deletes the lowest-numbered files
 * beyond the count limit. deleteExpiredDirs removes whole day folders older than the maximum age.
 */
package com.kwai.chat.components.tracer;

import android.os.Process;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;

public class LogFileManager
{
	private String tag = "Tracer.File";
	private int maxFileSize = Integer.MAX_VALUE;
	private int maxFileCount = Integer.MAX_VALUE;
	private int bufferSize = 8192;
	private long flushInterval = 10000;
	private File rootFolder;
	private int threadPriority = Process.THREAD_PRIORITY_BACKGROUND;
	private String fileSuffix = ".log";
	private long maxFileAge = Long.MAX_VALUE;

	/**
	 * Accepts only names that end in the suffix and start with a number before the first dot, e.g.
	 * "3.app.log" with index 3.
	 */
	private FileFilter logFileFilter = new FileFilter()
	{
		@Override
		public boolean accept(File pathname)
		{
			return pathname.getName().endsWith(getFileSuffix()) && parseFileIndex(pathname) != -1;
		}
	};

	/**
	 * parseFileDate returns -1 when a name does not parse as a date, so the > 0 test skips such
	 * folders.
	 */
	private static final FileFilter logDirFilter = new FileFilter()
	{
		@Override
		public boolean accept(File pathname)
		{
			return pathname.isDirectory() && parseFileDate(pathname) > 0;
		}
	};

	/**
	 * Orders files by ascending index, so the newest file is last and the oldest first.
	 */
	private Comparator<? super File> fileComparator = new Comparator<File>()
	{
		@Override
		public int compare(File lhs, File rhs)
		{
			return compareFileIndex(lhs, rhs);
		}

		public int compareFileIndex(File lhs, File rhs)
		{
			return parseFileIndex(lhs) - parseFileIndex(rhs);
		}
	};

	public LogFileManager(File rootFolder, int maxFileCount, int maxFileSize, int bufferSize, String tag,
			long flushInterval, int threadPriority, String fileSuffix, long maxFileAge)
	{
		setRootFolder(rootFolder);
		setMaxFileCount(maxFileCount);
		setMaxFileSize(maxFileSize);
		setBufferSize(bufferSize);
		setTag(tag);
		setFlushInterval(flushInterval);
		setThreadPriority(threadPriority);
		setFileSuffix(fileSuffix);
		setMaxFileAge(maxFileAge);
	}

	public File getCurrentLogFile()
	{
		return getLogFileForTime(System.currentTimeMillis());
	}

	private File getLogFileForTime(long timestamp)
	{
		File dateDir = ensureDateDir(timestamp);
		return getOrRotateLogFile(dateDir);
	}

	public File ensureDateDir(long timestamp)
	{
		File dateDir = getDateDir(timestamp);
		if (!dateDir.exists()) {
			// The mkdirs result is not checked; a failure shows up later when the file stream
			// cannot be opened.
			dateDir.mkdirs();
		}
		return dateDir;
	}

	private File getDateDir(long timestamp)
	{
		// A new formatter on each call avoids sharing a SimpleDateFormat, which is not
		// thread-safe.
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = f.format(timestamp);
		File dateDir = new File(getRootFolder(), dateString);
		return dateDir;
	}

	/**
	 * find or create the current log file in the sub folder
	 */
	private File getOrRotateLogFile(File container)
	{
		final File[] logFiles = listLogFiles(container);
		// Only the File object is made here; the file itself appears when a stream is opened on
		// it.
		if (logFiles == null || logFiles.length == 0) {
			// create the new first log file
			return new File(container, "1" + getFileSuffix());
		}

		sortFiles(logFiles);
		// validate file count and file size
		File lastFile = logFiles[logFiles.length - 1];
		// Example: with a limit of 36 and 36 files, this is 0, but if the last file is over size,
		// a 37th index is chosen and the oldest file is deleted.
		int excessCount = logFiles.length - getMaxFileCount();
		// The length is cast to int before the comparison, so with maxFileSize at
		// Integer.MAX_VALUE this test never passes.
		if ((int) lastFile.length() > getMaxFileSize()) {
			// create new file
			int lastIndex = parseFileIndex(lastFile);
			lastIndex++;
			lastFile = new File(container, "" + lastIndex + getFileSuffix());
			excessCount++;
		}

		// delete excess files
		for (int i = 0; i < excessCount; i++) {
			// The array is sorted ascending, so deletion starts from the lowest index.
			logFiles[i].delete();
		}

		return lastFile;
	}

	/**
	 * sort the log files in ascending order
	 */
	public File[] sortFiles(final File[] files)
	{
		Arrays.sort(files, fileComparator);
		return files;
	}

	public File[] listLogFiles(File container)
	{
		return container.listFiles(logFileFilter);
	}

	public void deleteExpiredDirs()
	{
		if (getRootFolder() == null) {
			return;
		}
		File[] files = getRootFolder().listFiles(logDirFilter);
		if (files != null) {
			for (File file : files) {
				long date = parseFileDate(file);
				// The folder's date parses to the start of that local day, so age is measured from
				// midnight of the folder's date.
				if (System.currentTimeMillis() - date > getMaxFileAge()) {
					// delete date folders older than the maximum age
					TracerUtils.deleteFile(file);
				}
			}
		}
	}

	private static int parseFileIndex(File file)
	{
		int number = -1;
		try {
			String name = file.getName();
			// A name with no dot makes indexOf return -1, substring throws, and the method returns
			// -1.
			number = Integer.parseInt(name.substring(0, name.indexOf('.')));
		} catch (Exception ignored) {
		}
		return number;
	}

	public static long parseFileDate(File file)
	{
		long date = -1;
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			String name = file.getName();
			// DateFormat.parse reads from the start of the name, so text after the date does not
			// stop a match.
			Date d = f.parse(name);
			date = d.getTime();
		} catch (Exception ignored) {
		}
		return date;
	}

	public String getTag()
	{
		return tag;
	}

	public void setTag(String tag)
	{
		this.tag = tag;
	}

	public int getMaxFileSize()
	{
		return maxFileSize;
	}

	public void setMaxFileSize(int maxFileSize)
	{
		this.maxFileSize = maxFileSize;
	}

	public int getMaxFileCount()
	{
		return maxFileCount;
	}

	public void setMaxFileCount(int maxFileCount)
	{
		this.maxFileCount = maxFileCount;
	}

	public int getBufferSize()
	{
		return bufferSize;
	}

	public void setBufferSize(int bufferSize)
	{
		this.bufferSize = bufferSize;
	}

	public long getFlushInterval()
	{
		return flushInterval;
	}

	public void setFlushInterval(long flushInterval)
	{
		this.flushInterval = flushInterval;
	}

	public File getRootFolder()
	{
		return rootFolder;
	}

	public void setRootFolder(File rootFolder)
	{
		this.rootFolder = rootFolder;
	}

	public int getThreadPriority()
	{
		return threadPriority;
	}

	public void setThreadPriority(int threadPriority)
	{
		this.threadPriority = threadPriority;
	}

	public String getFileSuffix()
	{
		return fileSuffix;
	}

	public void setFileSuffix(String fileSuffix)
	{
		this.fileSuffix = fileSuffix;
	}

	public long getMaxFileAge()
	{
		return maxFileAge;
	}

	public void setMaxFileAge(long maxFileAge)
	{
		this.maxFileAge = maxFileAge;
	}
}

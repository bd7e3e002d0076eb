package com.kwai.chat.components.tracer;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

/**
 * Buffers formatted lines in memory and writes them to the current log file on its own
 * HandlerThread. A write happens every flush interval, or sooner once the active buffer reaches
 * bufferSize chars.
 */
public class FileTracer extends AbstractTracer implements Handler.Callback
{
	private FileChannel channel;
	private OutputStreamWriter writer = null;
	private Handler handler;
	private HandlerThread handlerThread;
	private LogFileManager fileManager;
	private File currentFile;
	private volatile boolean flushing = false;
	// ping pong buffers
	//
	//                    Write whole buffer when flush
	//                           |
	//                           v
	//                       +-------+
	//    Active Buffer      |       |      Inactive Buffer
	// +-----------------+   |       |   +-----------------+
	// |                 |   |       |   |                 |
	// |    LogEntry     |   |       |   |    LogEntry     |
	// |                 +---+       +---+                 |
	// |    LogEntry     |           |   |    LogEntry     |
	// |                 |           |   |                 |
	// |    LogEntry     |           |   |    LogEntry     |
	// |                 |           |   |                 |
	// +-----------------+           |   +-----------------+
	//          ^                    |
	//          |                    v
	//          |           LogBuffers are swapped
	//          |           before write() is called
	//     Append Log entry
	//
	private volatile LogBuffer activeBuffer;
	private volatile LogBuffer inactiveBuffer;
	private volatile LogBuffer bufferA;
	private volatile LogBuffer bufferB;

	private char[] charBuffer;

	public FileTracer(int level, boolean enabled, LogFormatter formatter, LogFileManager fileManager)
	{
		super(level, enabled, formatter);

		// set the log file manager
		setFileManager(fileManager);

		// create the log buffers
		bufferA = new LogBuffer();
		bufferB = new LogBuffer();
		activeBuffer = bufferA;
		inactiveBuffer = bufferB;
		// Chunk buffer used by LogBuffer.writeTo. Its size is also the threshold that triggers an
		// early flush.
		charBuffer = new char[fileManager.getBufferSize()];

		// Opens the file up front. Later flushes reopen only when the file manager returns another
		// file or the current one is gone or unwritable.
		openWriter();

		handlerThread = new HandlerThread(fileManager.getTag(), fileManager.getThreadPriority());
		if (handlerThread != null) {
			handlerThread.start();
		}
		if (handlerThread.isAlive()) {
			handler = new Handler(handlerThread.getLooper(), this);
		}
		// Each handled flush schedules the next one, so one delayed flush is always pending.
		scheduleFlush();

		// 延迟15秒执行删除过期文件
		handler.postDelayed(new Runnable()
		{
			@Override
			public void run()
			{
				getFileManager().deleteExpiredDirs();
			}
		}, 15 * 1000);
	}

	public void requestFlush()
	{
		// Drops the pending delayed flush so only one flush message is queued. handleMessage
		// schedules the next delayed one.
		if (handler.hasMessages(Tracer.MSG_BUFFER_FLUSH)) {
			handler.removeMessages(Tracer.MSG_BUFFER_FLUSH);
		}
		handler.sendEmptyMessage(Tracer.MSG_BUFFER_FLUSH);
	}

	@Override
	protected void writeRecord(int level, Thread thread, long timestamp, String tag, String message, Throwable exception)
	{
		// Write the record to the entries
		String formatMsg = getFormatter().format(level, thread, timestamp, tag, message, exception);
		writeRaw(formatMsg);
	}

	@Override
	protected void writeRaw(String formatMsg)
	{

		// Append holds the same lock as swapBuffers, so an entry never
		// lands in the buffer that is being flushed
		synchronized (this) {
			activeBuffer.append(formatMsg);
		}

		// it is impossible to flush in a routine method. Right now, message queue is busy
		// and the buffer can't be written by the thread before this routine returns.
		// This condition leads to the case that the buffer grows higher and higher without
		// being written into the flash. At here, we add explicit judgment to assure
		// writeRecord method call to check log buffer overflow condition
		if (activeBuffer.getSize() >= getFileManager().getBufferSize()) {
			requestFlush();
		}
	}

	@Override
	public boolean handleMessage(Message msg)
	{
		switch (msg.what) {
			case Tracer.MSG_BUFFER_FLUSH:
				flushBuffers();
				// Rescheduling after every flush keeps the periodic chain alive, including after
				// requested flushes.
				scheduleFlush();
				break;
		}
		return true;
	}

	private void scheduleFlush()
	{
		handler.sendEmptyMessageDelayed(Tracer.MSG_BUFFER_FLUSH, getFileManager().getFlushInterval());
	}

	private void flushBuffers()
	{
		// Writer, channel and charBuffer are only touched on the handler thread.
		if (Thread.currentThread() != handlerThread) {
			return;
		}
		if (flushing) {
			return;
		}
		flushing = true;
		// Swap before writing, so entries appended during the write go into the other buffer.
		swapBuffers();
		FileLock fileLock = null;
		try {
			Writer writer = openWriter();
			if (writer != null) {
				if (channel != null) {
					// Holds an exclusive file lock while writing, so other processes writing the
					// same file do not interleave.
					fileLock = channel.lock();
				}
				inactiveBuffer.writeTo(writer, charBuffer);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (fileLock != null) {
					fileLock.release();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Cleared in finally, so entries from a failed write are dropped rather than retried.
			inactiveBuffer.clear();
		}
		flushing = false;
	}

	private Writer openWriter()
	{
		File nextFile = getFileManager().getCurrentLogFile();
		// Reopen when the current file was deleted or became read-only, or when the manager now
		// returns a different file (a new date folder or a rotated index).
		boolean shouldCloseAndOpen = (currentFile != null && (!currentFile.exists() || !currentFile.canWrite()));
		if (shouldCloseAndOpen || (nextFile != null && !nextFile.equals(currentFile))) {
			currentFile = nextFile;
			closeWriter();
			try {
				// Opened in append mode, so existing content of a reused file is kept.
				FileOutputStream stream = new FileOutputStream(currentFile, true);
				channel = stream.getChannel();
				writer = new OutputStreamWriter(stream);
			} catch (IOException ignored) {
				return null;
			}
		}
		return writer;
	}

	private void closeWriter()
	{
		// close writer
		try {
			if (writer != null) {
				// Cleared first so that a later flush does not lock the channel of a closed
				// stream.
				channel = null;
				writer.flush();
				writer.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void swapBuffers()
	{
		// Swap happens under the instance lock so both references change together.
		synchronized (this) {
			if (activeBuffer == bufferA) {
				activeBuffer = bufferB;
				inactiveBuffer = bufferA;
			} else {
				activeBuffer = bufferA;
				inactiveBuffer = bufferB;
			}
		}
	}

	public LogFileManager getFileManager()
	{
		return fileManager;
	}

	public void setFileManager(LogFileManager fileManager)
	{
		this.fileManager = fileManager;
	}
}

/*
 * Queues formatted log strings and keeps a running character count so the owner can decide when to
 * flush. writeTo streams the queued entries through a fixed char array into a Writer, and clear
 * removes them. The queue and counter are concurrent types, so appends from many threads need no
 * extra lock.
 */
package com.kwai.chat.components.tracer;

import java.io.IOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicInteger;

class LogBuffer implements Iterable<String>
{
	private ConcurrentLinkedQueue<String> entries = null;
	private AtomicInteger size = null;

	public LogBuffer()
	{
		entries = new ConcurrentLinkedQueue<>();
		size = new AtomicInteger(0);
	}

	public int append(String entry)
	{
		int lenToAppend = entry.length();
		entries.add(entry);
		// Returns the total character count after this entry; the count is updated after the add,
		// so it can briefly trail the queue.
		return size.addAndGet(lenToAppend);
	}

	public void writeTo(Writer out, char[] charBuffer) throws IOException
	{
		// skip if there are really nothing to write
		if (out == null || charBuffer == null || charBuffer.length == 0) {
			return;
		}

		// Example with a buffer of 4 and entries "abc" and "defgh": "abcd" is written when the
		// buffer fills, then "efgh" fills it again, leaving nothing for the final write.
		int bufLen = charBuffer.length;
		int offsetFill = 0;
		int offsetCp = 0;
		int leftSpace = bufLen;
		int fragmentSize = 0;
		try {
			for (String entry : this) {
				offsetCp = 0;
				fragmentSize = entry.length();
				while (fragmentSize > 0) {
					int copyCount;
					if (leftSpace > fragmentSize) {
						copyCount = fragmentSize;
					} else {
						copyCount = leftSpace;
					}
					// copy to the buffer
					entry.getChars(offsetCp, offsetCp + copyCount, charBuffer, offsetFill);
					// calculate the leftovers
					leftSpace -= copyCount;
					offsetFill += copyCount;
					fragmentSize -= copyCount;
					offsetCp += copyCount;

					// write out the buffer once it is full
					if (leftSpace == 0) {
						out.write(charBuffer, 0, bufLen);
						offsetFill = 0;
						leftSpace = bufLen;
					}
				}
			}
			// Writes the partly filled tail that never reached a full buffer.
			if (offsetFill > 0) {
				out.write(charBuffer, 0, offsetFill);
			}
			out.flush();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	public int getSize()
	{
		return size.get();
	}

	public void clear()
	{
		String entry;
		while ((entry = entries.poll()) != null) {
			// Subtracts each polled entry's length instead of resetting to zero, so entries
			// appended during clear keep their share of the count.
			size.addAndGet(-entry.length());
		}
	}

	@Override
	public Iterator<String> iterator()
	{
		return entries.iterator();
	}
}

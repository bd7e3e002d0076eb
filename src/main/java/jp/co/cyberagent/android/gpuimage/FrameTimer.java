/*
 * Holds a per-thread list of Timestamp objects, each recording wall-clock milliseconds when
 * stamp() is called.
 */
package jp.co.cyberagent.android.gpuimage;

import java.util.ArrayList;

public class FrameTimer {
	private static ThreadLocal<ArrayList<Timestamp>> timestamps = new ThreadLocal<ArrayList<Timestamp>>();

	public static class Timestamp {
		
		private long time;
		
		public Timestamp stamp() {			
			time = System.currentTimeMillis();
			return this;			
		}
	}
}

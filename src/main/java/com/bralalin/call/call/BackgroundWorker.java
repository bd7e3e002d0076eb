/*
 * Starts a dedicated HandlerThread, named after the class, at construction and binds a Handler to
 * its looper. finalize() drops pending messages and quits the thread.
 */
package com.bralalin.call.call;

import android.os.Handler;
import android.os.HandlerThread;

public class BackgroundWorker {
  private HandlerThread thread = new HandlerThread(getClass().getSimpleName());
  private Handler handler;

  public BackgroundWorker() {
    thread.start();
    handler = new Handler(thread.getLooper());
  }

  @Override protected void finalize() throws Throwable {
    super.finalize();

    handler.removeCallbacksAndMessages(null);
    thread.quit();
  }
}

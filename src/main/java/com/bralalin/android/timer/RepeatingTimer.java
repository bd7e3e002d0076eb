/*
 * Runs a listener repeatedly on a java.util.Timer background thread, first after delayMillis and
 * then every periodMillis with fixed-delay spacing. start always tears down any previous timer
 * first, so one instance has at most one active schedule. stop cancels and drops both the task and
 * the timer, and does nothing when neither exists.
 */
package com.bralalin.android.timer;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 循环定时器.
 */

public class RepeatingTimer {

  private TimerTask timerTask;
  private Timer timer;

  private long periodMillis;
  private long delayMillis;
  private TickListener callback;

  public RepeatingTimer(long periodMillis, long delayMillis, TickListener callback) {
    this.callback = callback;
    this.delayMillis = delayMillis;
    this.periodMillis = periodMillis;
  }

  public void start() {
    stop();
    timerTask = new TimerTask() {
      @Override
      public void run() {
        callback.onTick();
      }
    };
    // A cancelled Timer cannot be rescheduled, so each start needs a new one.
    timer = new Timer();
    timer.schedule(timerTask, new Date(System.currentTimeMillis() + delayMillis), periodMillis);
  }

  public void stop() {
    if (timerTask != null) {
      timerTask.cancel();
      timerTask = null;
    }
    if (timer != null) {
      timer.cancel();
      timer.purge();
      timer = null;
    }
  }

  public interface TickListener {
    void onTick();
  }
}

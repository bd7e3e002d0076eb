/*
 * Runnable posted by postTimeoutAction that calls showTimeoutMessage on its fragment when the main
 * loop runs it.
 */
package com.bralalin.call.match;

final class TimeoutNoticeRunnable implements Runnable {
  private final MatchFragment fragment;

  private TimeoutNoticeRunnable(MatchFragment fragment) {
    this.fragment = fragment;
  }

  public static Runnable create(MatchFragment fragment) {
    return new TimeoutNoticeRunnable(fragment);
  }

  @Override
  public void run() {
    fragment.showTimeoutMessage();
  }
}

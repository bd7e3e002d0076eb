/*
 * Wraps one fragment and calls its prepareWeiboShare when run, so the caller can post or schedule
 * that step later.
 */
package com.kwai.buff.init.fragment;

final class ResultRefreshRunnable implements Runnable {
  private final com.kwai.buff.init.fragment.FaceGradeResultFragment target;

  private ResultRefreshRunnable(FaceGradeResultFragment target) {
    this.target = target;
  }

  public static Runnable create(FaceGradeResultFragment target) {
    return new ResultRefreshRunnable(target);
  }

  @Override
  public void run() {
    target.prepareWeiboShare();
  }
}

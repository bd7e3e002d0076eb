/*
 * Wraps one fragment and calls its prepareQqShare when run, so the caller can post or schedule
 * that step.
 */
package com.kwai.buff.init.fragment;

final class ResultStartRunnable implements Runnable {
  private final com.kwai.buff.init.fragment.FaceGradeResultFragment target;

  private ResultStartRunnable(FaceGradeResultFragment target) {
    this.target = target;
  }

  public static Runnable create(FaceGradeResultFragment target) {
    return new ResultStartRunnable(target);
  }

  @Override
  public void run() {
    target.prepareQqShare();
  }
}

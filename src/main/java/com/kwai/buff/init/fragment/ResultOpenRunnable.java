/*
 * Wraps one fragment and calls its prepareMomentsShare when run, so the caller can post or
 * schedule that step.
 */
package com.kwai.buff.init.fragment;

final class ResultOpenRunnable implements Runnable {
  private final com.kwai.buff.init.fragment.FaceGradeResultFragment target;

  private ResultOpenRunnable(FaceGradeResultFragment target) {
    this.target = target;
  }

  public static Runnable create(FaceGradeResultFragment target) {
    return new ResultOpenRunnable(target);
  }

  @Override
  public void run() {
    target.prepareMomentsShare();
  }
}

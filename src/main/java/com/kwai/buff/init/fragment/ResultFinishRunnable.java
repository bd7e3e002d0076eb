/*
 * Wraps one fragment and calls its prepareQzoneShare when run, so the caller can post or schedule
 * that step.
 */
package com.kwai.buff.init.fragment;

final class ResultFinishRunnable implements Runnable {
  private final com.kwai.buff.init.fragment.FaceGradeResultFragment target;

  private ResultFinishRunnable(FaceGradeResultFragment target) {
    this.target = target;
  }

  public static Runnable create(FaceGradeResultFragment target) {
    return new ResultFinishRunnable(target);
  }

  @Override
  public void run() {
    target.prepareQzoneShare();
  }
}

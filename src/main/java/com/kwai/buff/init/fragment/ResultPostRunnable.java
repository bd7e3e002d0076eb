/*
 * Wraps one fragment and calls its prepareWechatShare when run, so the caller can post or schedule
 * that step.
 */
package com.kwai.buff.init.fragment;

final class ResultPostRunnable implements Runnable {
  private final com.kwai.buff.init.fragment.FaceGradeResultFragment target;

  private ResultPostRunnable(FaceGradeResultFragment target) {
    this.target = target;
  }

  public static Runnable create(FaceGradeResultFragment target) {
    return new ResultPostRunnable(target);
  }

  @Override
  public void run() {
    target.prepareWechatShare();
  }
}

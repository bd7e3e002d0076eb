/*
 * Defers a call to the share adapter's showSaveSuccess until whoever receives this Runnable runs
 * it. Each instance serves exactly one adapter.
 */
package com.kwai.buff.init.fragment;

final class ResultCallbackRunnable implements Runnable {
  private final com.kwai.buff.init.fragment.FaceGradeResultFragment.ShareAdapter callback;

  private ResultCallbackRunnable(FaceGradeResultFragment.ShareAdapter callback) {
    this.callback = callback;
  }

  public static Runnable create(FaceGradeResultFragment.ShareAdapter callback) {
    return new ResultCallbackRunnable(callback);
  }

  @Override
  public void run() {
    callback.showSaveSuccess();
  }
}

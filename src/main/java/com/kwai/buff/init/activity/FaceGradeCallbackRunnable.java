package com.kwai.buff.init.activity;

import com.bralalin.api.ApiResult;

/**
 * Pairs a callback owner with one ApiResult and calls showResult with it when run, so delivery can
 * wait for whoever runs this Runnable.
 */
final class FaceGradeCallbackRunnable implements Runnable {
  private final com.kwai.buff.init.activity.FaceGradeActivity.FaceGradeCallback owner;
  private final ApiResult callback;

  private FaceGradeCallbackRunnable(FaceGradeActivity.FaceGradeCallback owner, ApiResult callback) {
    this.owner = owner;
    this.callback = callback;
  }

  public static Runnable create(FaceGradeActivity.FaceGradeCallback owner, ApiResult callback) {
    return new FaceGradeCallbackRunnable(owner, callback);
  }

  @Override
  public void run() {
    owner.showResult(callback);
  }
}

package com.kwai.buff.init.activity;

import com.bralalin.api.ApiResult;
import com.bralalin.api.dto.FaceScoreData;

/**
 * Pairs the activity with one ApiResult and shows its score when run, so delivery can
 * wait for whoever runs this Runnable.
 */
final class FaceGradeCallbackRunnable implements Runnable {
  private final FaceGradeActivity owner;
  private final ApiResult callback;

  private FaceGradeCallbackRunnable(FaceGradeActivity owner, ApiResult callback) {
    this.owner = owner;
    this.callback = callback;
  }

  public static Runnable create(FaceGradeActivity owner, ApiResult callback) {
    return new FaceGradeCallbackRunnable(owner, callback);
  }

  @Override
  public void run() {
    owner.showFaceScoreResult((FaceScoreData) callback.getData());
  }
}

package com.kwai.buff.init.fragment;

import com.kwai.chat.share.data.PicInfo;

/**
 * Holds a fragment and one PicInfo, and calls sendToMoments with that PicInfo when run.
 */
final class ResultPicShareRunnable implements Runnable {
  private final com.kwai.buff.init.fragment.FaceGradeResultFragment target;

  private final PicInfo picInfo;

  private ResultPicShareRunnable(FaceGradeResultFragment target, PicInfo picInfo) {
    this.target = target;
    this.picInfo = picInfo;
  }

  public static Runnable create(FaceGradeResultFragment target, PicInfo picInfo) {
    return new ResultPicShareRunnable(target, picInfo);
  }

  @Override
  public void run() {
    target.sendToMoments(picInfo);
  }
}

package com.kwai.buff.init.fragment;

import com.kwai.chat.share.data.PicInfo;

/**
 * Holds a fragment and one PicInfo, and calls sendToWechat with that PicInfo when run.
 */
final class ResultPicSaveRunnable implements Runnable {
  private final com.kwai.buff.init.fragment.FaceGradeResultFragment target;

  private final PicInfo picInfo;

  private ResultPicSaveRunnable(FaceGradeResultFragment target, PicInfo picInfo) {
    this.target = target;
    this.picInfo = picInfo;
  }

  public static Runnable create(FaceGradeResultFragment target, PicInfo picInfo) {
    return new ResultPicSaveRunnable(target, picInfo);
  }

  @Override
  public void run() {
    target.sendToWechat(picInfo);
  }
}

package com.kwai.buff.init.fragment;

import com.kwai.chat.share.data.PicInfo;

/**
 * Holds a fragment and one PicInfo, and calls sendToWeibo with that same PicInfo when run.
 */
final class ResultPicUploadRunnable implements Runnable {
  private final com.kwai.buff.init.fragment.FaceGradeResultFragment target;

  private final PicInfo picInfo;

  private ResultPicUploadRunnable(FaceGradeResultFragment target, PicInfo picInfo) {
    this.target = target;
    this.picInfo = picInfo;
  }

  public static Runnable create(FaceGradeResultFragment target, PicInfo picInfo) {
    return new ResultPicUploadRunnable(target, picInfo);
  }

  @Override
  public void run() {
    target.sendToWeibo(picInfo);
  }
}

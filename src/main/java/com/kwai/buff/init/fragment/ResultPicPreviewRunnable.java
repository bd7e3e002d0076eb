package com.kwai.buff.init.fragment;

import com.kwai.chat.share.data.PicInfo;

/**
 * Holds a fragment and one PicInfo, and calls sendToQzone with that same PicInfo when run.
 */
final class ResultPicPreviewRunnable implements Runnable {
  private final com.kwai.buff.init.fragment.FaceGradeResultFragment target;

  private final PicInfo picInfo;

  private ResultPicPreviewRunnable(FaceGradeResultFragment target, PicInfo picInfo) {
    this.target = target;
    this.picInfo = picInfo;
  }

  public static Runnable create(FaceGradeResultFragment target, PicInfo picInfo) {
    return new ResultPicPreviewRunnable(target, picInfo);
  }

  @Override
  public void run() {
    target.sendToQzone(picInfo);
  }
}

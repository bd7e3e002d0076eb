package com.kwai.buff.init.fragment;

import android.view.View;

/**
 * Forwards a click to onClickShare and passes the clicked view through. Instances
 * come only from create().
 */
final class ResultDownloadClickListener implements View.OnClickListener {
  private final com.kwai.buff.init.fragment.FaceGradeResultFragment target;

  private ResultDownloadClickListener(FaceGradeResultFragment target) {
    this.target = target;
  }

  public static View.OnClickListener create(FaceGradeResultFragment target) {
    return new ResultDownloadClickListener(target);
  }

  @Override
  public void onClick(View view) {
    target.onClickShare(view);
  }
}

package com.kwai.buff.init.fragment;

import android.view.View;

/**
 * Forwards a click to dismissBack and passes the clicked view through. Instances come
 * only from create().
 */
final class ResultRetestClickListener implements View.OnClickListener {
  private final FaceGradeResultFragment target;

  private ResultRetestClickListener(FaceGradeResultFragment target) {
    this.target = target;
  }

  public static View.OnClickListener create(FaceGradeResultFragment target) {
    return new ResultRetestClickListener(target);
  }

  @Override
  public void onClick(View view) {
    target.dismissBack(view);
  }
}

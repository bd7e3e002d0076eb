package com.kwai.buff.init.fragment;

import android.view.View;

/**
 * Forwards a click to openHomeOrProfile and passes the clicked view through. Instances come
 * only from create().
 */
final class ResultOpenAppClickListener implements View.OnClickListener {
  private final com.kwai.buff.init.fragment.FaceGradeResultFragment target;

  private ResultOpenAppClickListener(FaceGradeResultFragment target) {
    this.target = target;
  }

  public static View.OnClickListener create(FaceGradeResultFragment target) {
    return new ResultOpenAppClickListener(target);
  }

  @Override
  public void onClick(View view) {
    target.openHomeOrProfile(view);
  }
}

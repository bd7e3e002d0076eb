/*
 * Forwards a click to the fragment's openProfileComplete and passes the clicked view through.
 * Instances come only from create(), each tied to one fragment.
 */
package com.kwai.buff.init.fragment;

import android.view.View;

final class ResultTitleClickListener implements View.OnClickListener {
  private final com.kwai.buff.init.fragment.FaceGradeResultFragment target;

  private ResultTitleClickListener(FaceGradeResultFragment target) {
    this.target = target;
  }

  public static View.OnClickListener create(FaceGradeResultFragment target) {
    return new ResultTitleClickListener(target);
  }

  @Override
  public void onClick(View view) {
    target.openProfileComplete(view);
  }
}

/*
 * Forwards a click to the fragment's finishActivity and passes the clicked view through. Instances
 * come only from create(), each bound to one fragment.
 */
package com.kwai.buff.init.fragment;

import android.view.View;

final class ResultShareClickListener implements View.OnClickListener {
  private final FaceGradeResultFragment target;

  private ResultShareClickListener(FaceGradeResultFragment target) {
    this.target = target;
  }

  public static View.OnClickListener create(FaceGradeResultFragment target) {
    return new ResultShareClickListener(target);
  }

  @Override
  public void onClick(View view) {
    target.finishActivity(view);
  }
}

/*
 * Forwards a click to the fragment's goBack and passes the clicked view through. Instances come
 * only from create(), each tied to one fragment.
 */
package com.kwai.buff.init.fragment;

import android.view.View;

final class ResultLoginClickListener implements View.OnClickListener {
  private final com.kwai.buff.init.fragment.FaceGradeResultFragment target;

  private ResultLoginClickListener(FaceGradeResultFragment target) {
    this.target = target;
  }

  public static View.OnClickListener create(FaceGradeResultFragment target) {
    return new ResultLoginClickListener(target);
  }

  @Override
  public void onClick(View view) {
    target.goBack(view);
  }
}

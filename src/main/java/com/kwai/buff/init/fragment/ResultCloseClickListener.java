package com.kwai.buff.init.fragment;

import android.view.View;

/**
 * Forwards a click to onClickHideShare and passes the clicked view through. Instances come
 * only from create().
 */
final class ResultCloseClickListener implements View.OnClickListener {
  private final com.kwai.buff.init.fragment.FaceGradeResultFragment target;

  private ResultCloseClickListener(FaceGradeResultFragment target) {
    this.target = target;
  }

  public static View.OnClickListener create(FaceGradeResultFragment target) {
    return new ResultCloseClickListener(target);
  }

  @Override
  public void onClick(View view) {
    target.onClickHideShare(view);
  }
}

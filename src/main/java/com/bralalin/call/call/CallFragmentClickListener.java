package com.bralalin.call.call;

import android.view.View;

/**
 * Forwards every click, with the clicked view, to hideAddTimeHint. create() is the only way to build
 * one.
 */
final class CallFragmentClickListener implements View.OnClickListener {
  private final CallFragment fragment;

  private CallFragmentClickListener(CallFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onClick(View view) {
    fragment.hideAddTimeHint(view);
  }

  public static View.OnClickListener create(CallFragment fragment) {
    return new CallFragmentClickListener(fragment);
  }
}

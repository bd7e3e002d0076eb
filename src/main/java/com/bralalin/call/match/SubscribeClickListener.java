/*
 * Shared click listener that forwards every click to the static MatchFragment.onSubscribeClick;
 * used as the match dialog's confirm action.
 */
package com.bralalin.call.match;

import android.view.View;

final class SubscribeClickListener implements View.OnClickListener {
  private static final SubscribeClickListener INSTANCE = new SubscribeClickListener();

  private SubscribeClickListener() {
  }

  public static View.OnClickListener getInstance() {
    return INSTANCE;
  }

  @Override
  public void onClick(View v) {
    MatchFragment.onSubscribeClick(v);
  }
}

/*
 * Timer tick listener that calls MatchFragment.cancelMatchSearch on every tick; holding the
 * fragment lets startCountdown build it with one factory call.
 */
package com.bralalin.call.match;

import com.bralalin.android.timer.RepeatingTimer;

final class CountDownFinishListener implements RepeatingTimer.TickListener {
  private final MatchFragment fragment;

  private CountDownFinishListener(MatchFragment fragment) {
    this.fragment = fragment;
  }

  public static RepeatingTimer.TickListener create(MatchFragment fragment) {
    return new CountDownFinishListener(fragment);
  }

  @Override
  public void onTick() {
    fragment.cancelMatchSearch();
  }
}

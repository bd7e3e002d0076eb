/*
 * Animator update listener bound to one Drawable; on every frame it passes the drawable and
 * animator to MatchFragment.updateRadarLevel, which copies the animated value into the drawable's
 * level.
 */
package com.bralalin.call.match;

import android.animation.ValueAnimator;
import android.graphics.drawable.Drawable;

final class RadarLevelListener implements ValueAnimator.AnimatorUpdateListener {
  private final Drawable drawable;

  private RadarLevelListener(Drawable drawable) {
    this.drawable = drawable;
  }

  public static ValueAnimator.AnimatorUpdateListener create(Drawable drawable) {
    return new RadarLevelListener(drawable);
  }

  @Override
  public void onAnimationUpdate(ValueAnimator animation) {
    MatchFragment.updateRadarLevel(drawable, animation);
  }
}

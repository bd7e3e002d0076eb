/*
 * Interpolates the x and y scale factors independently; e.g., x from 1 to 2 and y from 1 to 0.5 at
 * t 0.5 give 1.5 and 0.75.
 */
package org.wysaid.animation;

public class ScaleAnimation extends NodeAnimation {

    public ScaleAnimation(float startX, float startY, float endX, float endY, long duration) {
        mStartX = startX;
        mStartY = startY;
        mEndX = endX;
        mEndY = endY;
        setDuration(duration);
    }

    @Override
    protected void applyValue(float t, long delta, AnimationTarget target) {
        target.setScale(mStartX + (mEndX - mStartX) * t, mStartY + (mEndY - mStartY) * t);
    }

    private float mStartX, mStartY, mEndX, mEndY;
}

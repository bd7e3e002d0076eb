/*
 * Interpolates one float and writes it through setRotation; e.g., 0 to 90 at t 0.5 gives 45.
 */
package org.wysaid.animation;

public class ScalarAnimation extends NodeAnimation {

    public ScalarAnimation(float start, float end, long duration) {
        mStart = start;
        mEnd = end;
        setDuration(duration);
    }

    @Override
    protected void applyValue(float t, long delta, AnimationTarget target) {
        target.setRotation(mStart + (mEnd - mStart) * t);
    }

    private float mStart, mEnd;
}

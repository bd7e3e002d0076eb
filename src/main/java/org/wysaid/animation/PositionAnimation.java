/*
 * Moves a target in a straight line between two points as the fraction runs from 0 to 1.
 */
package org.wysaid.animation;

public class PositionAnimation extends NodeAnimation {

    protected float startX = 0.0f, startY = 0.0f;
    protected float endX = 0.0f, endY = 0.0f;

    public PositionAnimation(float startX, float startY, float endX, float endY, long duration) {
        this.startX = startX;
        this.startY = startY;
        this.endX = endX;
        this.endY = endY;
        setDuration(duration);
    }

    @Override
    protected void applyValue(float t, long delta, AnimationTarget target) {
        float newX = startX, newY = startY;
        // An axis whose start equals its end keeps its start value exactly; otherwise, e.g., start
        // 10, end 30 and t 0.25 give 15.
        if (startX != endX) newX += (endX - startX) * t;
        if (startY != endY) newY += (endY - startY) * t;
        target.setPosition(newX, newY);
    }
}

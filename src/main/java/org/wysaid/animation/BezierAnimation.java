/*
 * Moves a target along a cubic Bezier curve from the start point through two control points to the
 * end point, reusing PositionAnimation's start and end fields.
 */
package org.wysaid.animation;

public class BezierAnimation extends PositionAnimation {

    public BezierAnimation(float startX, float startY, float endX, float endY,
                           float ctrl1X, float ctrl1Y, float ctrl2X, float ctrl2Y, long duration) {
        super(startX, startY, endX, endY, duration);
        mCtrl1X = ctrl1X;
        mCtrl1Y = ctrl1Y;
        mCtrl2X = ctrl2X;
        mCtrl2Y = ctrl2Y;

    }

    @Override
    protected void applyValue(float t, long delta, AnimationTarget target) {
        float it = 1.0f - t;
        // Bernstein weights: at t = 0.5 they are 0.125, 0.375, 0.375 and 0.125; t = 0 or 1 gives
        // exactly start or end.
        float newX = it * it * it * startX + 3.0f * it * it * t * mCtrl1X + 3.0f * it * t * t * mCtrl2X + t * t * t * endX;
        float newY = it * it * it * startY + 3.0f * it * it * t * mCtrl1Y + 3.0f * it * t * t * mCtrl2Y + t * t * t * endY;
        target.setPosition(newX, newY);
    }

    protected float mCtrl1X = 0.0f, mCtrl1Y = 0.0f;
    protected float mCtrl2X = 0.0f, mCtrl2Y = 0.0f;
}

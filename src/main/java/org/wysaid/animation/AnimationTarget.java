/*
 * Receives animation output, through the property setters or as whole frames via applyAnimation.
 */
package org.wysaid.animation;

public interface AnimationTarget {
    void setPosition(float x, float y);
    void setScale(float sx, float sy);
    void setRotation(float degrees);
    void applyAnimation(Animation2<AnimationTarget> animation, float t, long realDelta);
}

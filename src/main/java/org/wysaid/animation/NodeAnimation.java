/*
 * Hands each frame's fraction and delta to the target's applyAnimation, letting the target decide
 * what changes.
 */
package org.wysaid.animation;

public abstract class NodeAnimation extends Animation2<AnimationTarget> {

    @Override
    protected void applyValue(float t, long realDelta, AnimationTarget target) {
        target.applyAnimation(this, t, realDelta);
    }
}

/*
 * Fixes AnimationSet to AnimationTarget and adds a factory that adds children in argument order.
 */
package org.wysaid.animation;

public class ParallelAnimationSet extends AnimationSet<AnimationTarget> {

    @SafeVarargs
    public static ParallelAnimationSet create(boolean inheritInterpolators, Animation2<AnimationTarget>... children) {
        ParallelAnimationSet ret = new ParallelAnimationSet(inheritInterpolators);
        for (Animation2<AnimationTarget> child : children) {
            ret.addChild(child);
        }
        return ret;
    }

    public ParallelAnimationSet(boolean inheritInterpolators) {
        super(inheritInterpolators);
    }
}

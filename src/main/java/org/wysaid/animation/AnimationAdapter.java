/*
 * Gives every listener callback an empty body, so a subclass overrides only the events it needs.
 */
package org.wysaid.animation;

/**
 * AnimationListener that limits code for unnecessary methods
 */
public abstract class AnimationAdapter implements Animation2.AnimationListener {
    @Override
    public void onAnimationStart(Animation2 animation) {
    }

    @Override
    public void onAnimationEnd(Animation2 animation) {
    }

    @Override
    public void onAnimationCancel(Animation2 animation) {
    }

    @Override
    public void onAnimationRepeat(Animation2 animation) {
    }
}

/*
 * Composes a sprite from children made by createChildren on first access. The container registers
 * as each child's callback, so a child's redraw and scheduling requests go up through it. Start,
 * stop and colour changes are passed down to every child.
 */
package com.kwai.chat.components.commonview.spinkit.sprite;

import android.animation.ValueAnimator;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.kwai.chat.components.commonview.spinkit.AnimatorUtils;

/**
 * A sprite made of child sprites, built once on first use. Each child runs its own animator and
 * the container redraws whenever one of them changes.
 */
public abstract class SpriteContainer extends Sprite implements Drawable.Callback {

    private Sprite[] children;

    public abstract Sprite[] createChildren();

    /**
     * Lazily builds the children once and gives each this container as callback and the current
     * colour. A colour set before they exist therefore still reaches them.
     */
    private Sprite[] children() {
        if (children == null) {
            children = createChildren();
            for (Sprite child : children) {
                child.setCallback(this);
                child.setColor(getColor());
            }
        }
        return children;
    }

    public int getChildCount() {
        return children().length;
    }

    public Sprite getChildAt(int index) {
        return children()[index];
    }

    /**
     * Draws every child in order.
     */
    public void drawChildren(Canvas canvas) {
        // Children draw in array order, so later ones paint over earlier ones.
        for (Sprite child : children()) {
            child.draw(canvas);
        }
    }

    @Override
    protected void drawSelf(Canvas canvas) {
        drawChildren(canvas);
    }

    @Override
    public void setColor(int color) {
        super.setColor(color);
        if (children != null) {
            for (Sprite child : children) {
                child.setColor(color);
            }
        }
    }

    @Override
    public ValueAnimator createAnimation() {
        // No animator of its own, so super.start returns early and only the children's animators
        // run.
        return null;
    }

    @Override
    public void start() {
        super.start();
        AnimatorUtils.start(children());
    }

    @Override
    public void stop() {
        super.stop();
        AnimatorUtils.stop(children());
    }

    @Override
    public boolean isRunning() {
        return AnimatorUtils.isRunning(children()) || super.isRunning();
    }

    /**
     * A child's invalidation invalidates the container, which carries it on to the view holding
     * it.
     */
    @Override
    public void invalidateDrawable(Drawable who) {
        invalidateSelf();
    }

    @Override
    public void scheduleDrawable(Drawable who, Runnable what, long when) {
        scheduleSelf(what, when);
    }

    @Override
    public void unscheduleDrawable(Drawable who, Runnable what) {
        unscheduleSelf(what);
    }
}

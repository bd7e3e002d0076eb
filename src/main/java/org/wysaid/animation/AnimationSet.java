/*
 * Plays child animations side by side on one target. Adding a child updates the set's derived
 * duration unless setDuration fixed it, and with inheritance on, the set's interpolator is copied
 * to children. prepare arms every child; advanceTime steps each child with the same delta and
 * turns their combined started and ended states into the set's own notifications.
 */
package org.wysaid.animation;

import android.view.animation.Interpolator;

import java.util.ArrayList;

public class AnimationSet<T> extends Animation2<T> {

    public AnimationSet(boolean inheritInterpolator) {
        // Runs after the field initializers, so the flags = 0 initializer does not erase this bit.
        setFlag(INHERIT_INTERPOLATOR, inheritInterpolator);
    }

    private int flags = 0;
    private static final int INHERIT_INTERPOLATOR = 0x10;
    private static final int DURATION_MANUAL = 0x20;

    private ArrayList<Animation2<T>> children = new ArrayList<Animation2<T>>();
    private long totalDuration;  // end time: delay plus duration

    private void setFlag(int mask, boolean value) {
        if (value) {
            flags |= mask;
        } else {
            flags &= ~mask;
        }
    }

    @Override
    public Animation2<T> setInterpolator(Interpolator interpolator) {
        super.setInterpolator(interpolator);
        if ((flags & INHERIT_INTERPOLATOR) == INHERIT_INTERPOLATOR) {
            final int count = children.size();
            ArrayList<Animation2<T>> items = children;

            for (int i = 0; i < count; i++) {
                items.get(i).setInterpolator(interpolator);
            }
        }

        return this;
    }

    @Override
    public Animation2<T> setDuration(long duration) {
        // Once set, addChild stops deriving the duration from its children.
        flags |= DURATION_MANUAL;  // ignore animation duration
        super.setDuration(duration);
        totalDuration = this.delay + this.duration;
        return this;
    }

    public void addChild(final Animation2<T> anim) {
        children.add(anim);

        if ((flags & INHERIT_INTERPOLATOR) == INHERIT_INTERPOLATOR) {
            anim.setInterpolator(getInterpolator());
        }

        if ((flags & DURATION_MANUAL) == DURATION_MANUAL) {
            totalDuration = delay + duration;
        } else {
            // duration not set, compute automatically
            if (children.size() == 1) {
                // Example: set delay 0 and a first child with delay 100 and duration 300 give 400;
                // a second child with delay 0 and duration 500 raises both to 500.
                duration = anim.getDelay() + anim.getDuration();
                totalDuration = this.delay + duration;
            } else {
                totalDuration = Math.max(totalDuration, delay + anim.getDelay() + anim.getDuration());
                duration = totalDuration - delay;
            }
        }
    }

    @Override
    protected void prepare() {
        // Preparing recursively also arms the children of nested sets.
        super.prepare();
        final ArrayList<Animation2<T>> children = this.children;
        final int count = children.size();
        for (int i = 0; i < count; i++) {
            children.get(i).prepare();
        }
    }

    @Override
    protected void applyValue(float t, long realDelta, T target) {
    }

    @Override
    public boolean advanceTime(long realDelta, T target) {
        // A cancelled set stands still until it is prepared again, as a single animation does.
        if (stopping) {
            return false;
        }
        final int count = children.size();
        final ArrayList<Animation2<T>> is = children;
        boolean active = false;
        boolean started = false;
        boolean ended = true;
        // Children run from last to first, so where several write one property, the first added
        // child's value is what remains.
        for (int i = count - 1; i >= 0; --i) {
            final Animation2<T> animation = is.get(i);
            // The child is advanced before the or, so every child runs; the set is active if any
            // child is, and ended only if all are, which is also true for an empty set.
            active = animation.advanceScaled(realDelta, getSpeed(), target) || active;
            started = animation.isStarted() || started;
            ended = animation.isEnded() && ended;
        }

        if (started && !this.started) {
            this.dispatchStart();
            this.started = true;
        }

        if (ended != this.ended) {
            this.dispatchEnd();
            this.ended = ended;
        }
        return active;
    }

    @Override
    public long getDuration() {
        ArrayList<Animation2<T>> childs = children;
        int count = childs.size();
        long duration = 0;
        // Without a manual duration this is the longest child duration, with child delays not
        // counted.
        boolean durationSet = (flags & DURATION_MANUAL) == DURATION_MANUAL;
        if (durationSet) {
            duration = this.duration;
        } else {
            for (int i = 0; i < count; ++i) {
                duration = Math.max(duration, childs.get(i).getDuration());
            }
        }
        return duration;
    }
}

/*
 * Plays one time-based animation whose fraction subclasses turn into values on a target. Setters
 * configure it, prepare or restart arms it, and the caller then feeds elapsed milliseconds to
 * advanceTime on each frame. Each call turns time into a 0..1 fraction, flips it when reversed,
 * passes it through the interpolator to applyValue, and then handles repeats or the end. Listeners
 * hear start, repeat, end and cancel.
 */
package org.wysaid.animation;

import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class Animation2<T> {

    public interface AnimationListener {
        void onAnimationStart(Animation2 animation);

        void onAnimationEnd(Animation2 animation);

        void onAnimationCancel(Animation2 animation);

        void onAnimationRepeat(Animation2 animation);
    }

    /**
     * Created on the first addListener; the copy-on-write list lets a listener add listeners while
     * a dispatch loop is iterating.
     */
    List<AnimationListener> listeners;

    boolean ended = false, stopping = false, running = false, started = false, paused = false;
    /**
     * reverseRequested is the configured direction; reversed is the current iteration's direction,
     * copied at reset and prepare and toggled per repeat in REVERSE mode.
     */
    boolean reversed = false, reverseRequested = false;

    long duration, delay;
    /**
     * Counts from the start of the current iteration, delay included, so the delay is waited out
     * again after each repeat.
     */
    private long elapsed = 0;
    /**
     * A repeatCount of 0 plays once; INFINITE never equals repeatIndex, because repeatIndex only
     * grows while repeatCount is positive.
     */
    int repeatCount = 0, repeatIndex = 0, repeatMode = Animation.RESTART;
    Interpolator interpolator;

    // internal
    private float speed = 1.0f;
    /**
     * active turns false once the iteration passes its end; finishPending lets advanceTime report
     * true on exactly one finishing frame.
     */
    private boolean active = true, finishPending = true;

    public Animation2() {
        ensureInterpolator();
    }

    /**
     * advanceTime calls the interpolator unchecked, so it must not be null while frames run.
     */
    protected void ensureInterpolator() {
        if (interpolator == null) {
            interpolator = new LinearInterpolator();
        }
    }

    protected abstract void applyValue(float t, long realDelta, T target);

    // Reset playback progress
    public void reset() {
        // Leaves running, started and ended as they are, so an ended animation stays ended;
        // restart adds prepare for that.
        reversed = reverseRequested;
        elapsed = 0;
        repeatIndex = 0;
        active = true;
        finishPending = true;
    }

    public void restart() {
        reset();
        prepare();
    }

    protected void prepare() {
        running = true;
        stopping = false;
        ended = false;
        started = false;

        reversed = reverseRequested;
        repeatIndex = 0;
        elapsed = 0;
        active = true;
    }

    // Stop animation and end immediately
    public void cancel() {
        // Cancel is reported only between start and end, and setting ended keeps an end
        // notification from following.
        if (started && !ended) {
            dispatchCancel();
            ended = true;
        }

        running = false;
        stopping = true;
        finishPending = false;
        active = false;
    }

    public Animation2<T> setReversed(boolean reverse) {
        reverseRequested = reverse;
        return this;
    }

    public Animation2<T> setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
        return this;
    }

    public Animation2<T> setDelay(long delay) {
        this.delay = delay;
        return this;
    }

    public Animation2<T> setDuration(long duration) {
        if (duration < 0)
            throw new IllegalArgumentException("Animation duration cannot be negative");
        this.duration = duration;
        return this;
    }

    public Animation2<T> setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
        return this;
    }

    public Animation2<T> setRepeatCount(int repeatCount) {
        this.repeatCount = repeatCount < 0 ? Animation.INFINITE : repeatCount;
        return this;
    }

    protected float getSpeed() {
        return speed;
    }

    public Interpolator getInterpolator() {
        return interpolator;
    }

    public long getDuration() {
        return duration;
    }

    public long getDelay() {
        return delay;
    }

    public Animation2<T> addListener(AnimationListener listener) {
        if (listeners == null) {
            listeners = new CopyOnWriteArrayList<AnimationListener>();
        }
        listeners.add(listener);
        return this;
    }

    public void advance(long realDelta, T target) {
        advanceTime(realDelta, target);
    }

    /**
     * Stores the speed for getSpeed, which AnimationSet hands to its children, then advances by
     * the unscaled delta.
     */
    public boolean advanceScaled(long realDelta, float speed, T target) {
        this.speed = speed;
        return advanceTime(realDelta, target);
    }

    public boolean advanceTime(long realDelta, T target) {
        if ((!running && !started) || ended || paused) {
            return false;
        }

        elapsed += realDelta;
        long iterationDelay = getDelay();

        float normalizedTime;
        if (duration != 0) {
            // Example: delay 100, duration 400 and elapsed 300 give (300 - 100) / 400 = 0.5;
            // during the delay the value is negative and is clamped to 0.
            normalizedTime = (float)(elapsed - iterationDelay) / duration;
        } else {
            // A zero duration jumps straight from the start value to the end value once the delay
            // has passed.
            normalizedTime = elapsed < iterationDelay ? 0.0f : 1.0f;
        }

        boolean outsideIterationProgress = (normalizedTime >= 1.0f || isFinishing());
        active = !outsideIterationProgress;

        normalizedTime = Math.max(Math.min(normalizedTime, 1.0f), 0.0f);
        // Start fires on the first advanced frame, even while the delay is still running.
        if (!started) {
            dispatchStart();
            started = true;
        }

        if (reversed) normalizedTime = 1.0f - normalizedTime;
        normalizedTime = interpolator.getInterpolation(normalizedTime);


        // The crossing frame still applies the clamped fraction, so the target reaches its exact
        // end value before the end notification.
        applyValue(normalizedTime, realDelta, target);

        if (outsideIterationProgress) {
            // Example: with repeatCount 2, repeatIndex goes 0, 1, 2 and the third iteration ends
            // it, three plays in all.
            if (repeatCount == repeatIndex || isFinishing()) {
                if (!ended) {
                    ended = true;
                    dispatchEnd();
                }
            } else {
                if (repeatCount > 0) ++repeatIndex;
                if (repeatMode == Animation.REVERSE) reversed = !reversed;

                elapsed = 0;
                active = true;
                dispatchRepeat();
            }
        }

        // True while an iteration runs and once on the finishing frame; after that, ended makes
        // every call return false.
        if (!active && finishPending) {
            finishPending = false;
            return true;
        }

        return active;
    }

    protected boolean isFinishing() {
        return stopping;
    }

    protected void dispatchStart() {
        if (listeners != null && listeners.isEmpty() == false) {
            for (AnimationListener listener : listeners) {
                listener.onAnimationStart(this);
            }
        }
    }

    protected void dispatchRepeat() {
        if (listeners != null && listeners.isEmpty() == false) {
            for (AnimationListener listener : listeners) {
                listener.onAnimationRepeat(this);
            }
        }
    }

    protected void dispatchEnd() {
        if (listeners != null && listeners.isEmpty() == false) {
            for (AnimationListener listener : listeners) {
                listener.onAnimationEnd(this);
            }
        }
    }

    protected void dispatchCancel() {
        if (listeners != null && listeners.isEmpty() == false) {
            for (AnimationListener listener : listeners) {
                listener.onAnimationCancel(this);
            }
        }
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isEnded() {
        return ended;
    }
}

/*
 * Shows an integer countdown or count-up that moves one step per elapsed second. tickRunnable
 * re-posts itself every 100 ms, advances currentValue toward targetValue, rewrites the text, and
 * calls ReachListener once the target is hit. Ticking stops on cancelTicking or when the view
 * leaves the window.
 */
package com.bralalin.android.widget;

import android.content.Context;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;

public class TimerTextView extends AppCompatTextView {
    private int direction;
    private int startValue;
    private int currentValue;
    private int targetValue;
    private ReachListener reachListener;
    private TextFormatter textFormatter;

    private long startTime;

    public interface ReachListener {
        void onReach(int startValue, int targetValue);
    }

    public interface TextFormatter {
        CharSequence format(int value);
    }

    public TimerTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public TimerTextView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            // Steps only when the whole seconds elapsed exceed the steps already taken. From 10
            // counting down: at 1.2 s, 1 > 0 gives 9. At 1.9 s, 1 > 1 is false. At 2.0 s, 2 > 1
            // gives 8.
            if ((System.currentTimeMillis() - startTime)/1000>Math.abs(startValue - currentValue)) {
                // Direction 1 counts down; any other value counts up.
                if (direction == 1) {
                    currentValue--;
                } else {
                    currentValue++;
                }
                refreshText();
            }
            // Polling stops as soon as currentValue equals targetValue. If the steps pass the
            // target, it keeps polling.
            if (currentValue != targetValue) {
                postDelayed(this, 100);
            } else {
                if (reachListener != null) {
                    reachListener.onReach(startValue, targetValue);
                }
            }
        }
    };

    public void setOnReachCallback(ReachListener reachListener) {
        this.reachListener = reachListener;
    }

    public void setTextFormatter(TextFormatter textFormatter) {
        this.textFormatter = textFormatter;
    }

    public void cancelTicking() {
        removeCallbacks(tickRunnable);
    }

    private void refreshText() {
        if (textFormatter != null) {
            setText(textFormatter.format(currentValue));
        } else {
            // Without a formatter the text is the number followed by "s", for example "9s".
            setText(currentValue + "s");
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Removes pending ticks so no callback touches the view after detachment.
        cancelTicking();
    }
}

/*
 * Checks DebouncedClickListener's timing on the Robolectric clock with one listener shared by two
 * views. With the first accepted tap at time t, a tap on the same view at t+300 ms and one on the
 * other view at t+300 ms are both dropped, so the window is shared across views; a tap at t+550
 * ms, past the 500 ms interval, counts again.
 */
package com.kwai.chat.components.click;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DebouncedClickListenerTest {

    /**
     * A second tap within 500 ms of an accepted one is dropped, also on another button; a tap
     * after the interval goes through.
     */
    @Test
    public void dropsTapsWithinTheInterval() {
        // A one-element array, so the anonymous listener can count into it.
        final int[] clicks = new int[1];
        DebouncedClickListener listener = new DebouncedClickListener() {
            @Override
            public void onSafeClick(View v) {
                clicks[0]++;
            }
        };
        View button = new View(RuntimeEnvironment.getApplication());
        View other = new View(RuntimeEnvironment.getApplication());
        button.setOnClickListener(listener);
        other.setOnClickListener(listener);

        // Moves the clock a second past its start before the first tap is timed.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        button.performClick();
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        button.performClick();
        other.performClick();
        // Only the first tap counted; both taps 300 ms later fell inside the interval.
        assertEquals(1, clicks[0]);

        // This tap lands 300 + 250 = 550 ms after the accepted one, past 500 ms.
        ShadowSystemClock.advanceBy(Duration.ofMillis(250));
        button.performClick();
        assertEquals(2, clicks[0]);
    }
}

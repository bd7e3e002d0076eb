package com.kwai.buff;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.kwai.chat.components.core.utils.ClickUtils;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * For the screen tests: run the main looper, wait for background work, lay a list out, find a
 * view by class, and forget the last click (Robolectric's clock starts again in every test, while
 * ClickUtils keeps the last click time in a static field and would drop the next test's tap).
 */
public final class ScreenTestSupport {

    private ScreenTestSupport() {
    }

    public static void forgetLastClick() {
        try {
            Field last = ClickUtils.class.getDeclaredField("lastClickTime");
            last.setAccessible(true);
            last.setLong(null, -1000L);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Clicks a view as the user does, after the debounce window has passed. */
    public static void click(View view) {
        forgetLastClick();
        if (!view.performClick()) {
            fail("no click listener on " + view);
        }
    }

    public static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        try {
            Thread.sleep(5);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until done holds, 10 s at most. */
    public static void waitUntil(BooleanSupplier done, String message) {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean()) {
            idle(10);
            if (System.currentTimeMillis() > deadline) {
                fail(message);
            }
        }
    }

    public static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 720, 1280);
    }

    public static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Tracks whether the app is in the foreground by counting started activities through activity
 * lifecycle callbacks. Each onActivityStarted raises the count and each onActivityStopped lowers
 * it. The listener hears true when the count rises from zero, and false with the elapsed time when
 * it falls back to zero. isForeground is judged from the last resumed activity, which is cleared
 * only when the count reaches zero. The other callbacks only log.
 */
package com.kwai.chat.components.core;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.kwai.chat.components.tracer.Tracer;

/**
 * App前后台状态监听器，用于跟踪App的前后台状态
 */
public class AppForegroundTracker implements Application.ActivityLifecycleCallbacks {

    private int foregroundCount = 0;
    private long foregroundStartMillis;

    /**
     * 应用在前台时，当前打开的activity
     */
    private Activity currentActivity;

    /**
     * It is volatile so that the double-checked lock in getInstance makes a fully built instance
     * visible to other threads.
     */
    private static volatile AppForegroundTracker instance;

    private Context appContext;

    private AppForegroundTracker(Context context) {
        appContext = context.getApplicationContext();
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static AppForegroundTracker getInstance(Context context) {
        if (instance == null) {
            synchronized (AppForegroundTracker.class) {
                if (instance == null) {
                    instance = new AppForegroundTracker(context);
                }
            }
        }
        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        Tracer.verbose("AppForegroundStatusTracker onActivityCreated activity=" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        onEnterForeground();
        Tracer.verbose("AppForegroundStatusTracker onActivityStarted activity=" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityResumed(Activity activity) {
        Tracer.verbose("AppForegroundStatusTracker onActivityResumed activity=" + activity.getClass().getSimpleName());
        // It stays set after the activity pauses or stops, and is cleared only when the started
        // count drops to zero.
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        Tracer.verbose("AppForegroundStatusTracker onActivityPaused activity=" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityStopped(Activity activity) {
        onEnterBackground();
        Tracer.verbose("AppForegroundStatusTracker onActivityStopped activity=" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        Tracer.verbose("AppForegroundStatusTracker onActivitySaveInstanceState activity=" + activity.getClass().getSimpleName());
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Tracer.verbose("AppForegroundStatusTracker onActivityDestroyed activity=" + activity.getClass().getSimpleName());
    }

    /**
     * App是否在前台
     */
    public boolean isForeground() {
        // This goes by the resumed activity, not the count. Between the first onActivityStarted
        // and onActivityResumed it is still false, even though the count is already positive.
        return (currentActivity != null);
    }

    /**
     * 前后台事件监听接口
     */
    public interface ForegroundListener {
        void onForegroundChanged(boolean isForeground, long foregroundDurationInMills);
    }

    /**
     * 前后台事件监听器
     */
    private ForegroundListener listener;

    public void setListener(ForegroundListener listener) {
        this.listener = listener;
    }

    private void onEnterForeground() {
        // The count is read before it is incremented, so only the step from zero to one records
        // the start time and notifies. When activity A opens B, B starts (count 1 to 2) before A
        // stops (count 2 to 1), so no change is reported.
        int current = foregroundCount;
        foregroundCount++;
        if (current == 0) {
            foregroundStartMillis = System.currentTimeMillis();

            if (listener != null) {
                listener.onForegroundChanged(true, 0);
            }
        }

        Tracer.verbose("AppForegroundStatusTracker app is foreground.");
    }

    private void onEnterBackground() {
        // A stop with no matching start leaves the count at zero instead of making it negative.
        if (foregroundCount > 0) {
            foregroundCount--;
        }

        if (foregroundCount == 0) {
            currentActivity = null;

            // Measured from the zero-to-one start; a start at 1000 ms and a stop at 61000 ms
            // reports 60000.
            long durationInMills = System.currentTimeMillis() - foregroundStartMillis;
            Tracer.verbose("AppForegroundStatusTracker app is background. foregroundDurationInMills=" + durationInMills);

            if (listener != null) {
                listener.onForegroundChanged(false, durationInMills);
            }
        }
    }
}

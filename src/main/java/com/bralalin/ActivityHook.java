/*
 * Keeps one ActivityInfo for each activity created while this listener is registered, held in a
 * static list that all instances share. Each callback logs the phase and then moves the matching
 * entry to the new state. Lookups through findActivityInfo also remove dead entries, so the list
 * only shrinks during a search.
 */
package com.bralalin;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.bralalin.android.util.Logger;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class ActivityHook implements Application.ActivityLifecycleCallbacks {

    /**
     * Holds the activity weakly, so an entry never keeps the activity from being collected.
     */
    public static class ActivityInfo {
        WeakReference<Activity> activityRef;
        State state;

        ActivityInfo(Activity activity) {
            this.activityRef = new WeakReference<Activity>(activity);
            this.state = State.CREATED;
        }

        void setState(State state) {
            this.state = state;
        }

        /**
         * An entry is alive only if its state is not DESTROYED, its referent has not been
         * collected and the activity is not finishing; an activity that has called finish() counts
         * as dead even before onActivityDestroyed.
         */
        public boolean isAlive() {
            return state != State.DESTROYED
                    && (activityRef != null)
                    && (activityRef.get() != null)
                    && !activityRef.get().isFinishing();
        }

        public Activity getActivity() {
            return activityRef != null ? activityRef.get() : null;
        }

        /**
         * A null argument or a collected referent never matches.
         */
        public boolean matches(Activity activity) {
            return activity != null && activity.equals(getActivity());
        }

        enum State {
            CREATED,
            STARTED,
            RESUMED,
            PAUSED,
            STOPPED,
            DESTROYED
        }
    }

    private static LinkedList<ActivityInfo> activityInfos = new LinkedList<>();

    /**
     * Scans from the oldest entry, removes dead entries through the iterator so the loop stays
     * valid, and returns the first live match or null; entries after the match are not checked on
     * this call.
     */
    public static ActivityInfo findActivityInfo(Activity activity) {
        Iterator<ActivityInfo> iterator = activityInfos.iterator();
        while (iterator.hasNext()) {
            ActivityInfo info = iterator.next();
            if (!info.isAlive()) {
                iterator.remove();
            } else if (info.matches(activity)) {
                return info;
            }
        }
        return null;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        logLifecycle("onActivityCreated", activity);
        activityInfos.add(new ActivityInfo(activity));
    }

    @Override
    public void onActivityStarted(Activity activity) {
        logLifecycle("onActivityStarted", activity);
        ActivityInfo info = findActivityInfo(activity);
        if (info != null) {
            info.setState(ActivityInfo.State.STARTED);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        logLifecycle("onActivityResumed", activity);
        ActivityInfo info = findActivityInfo(activity);
        if (info != null) {
            info.setState(ActivityInfo.State.RESUMED);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        logLifecycle("onActivityPaused", activity);
        ActivityInfo info = findActivityInfo(activity);
        if (info != null) {
            info.setState(ActivityInfo.State.PAUSED);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        logLifecycle("onActivityStopped", activity);
        ActivityInfo info = findActivityInfo(activity);
        if (info != null) {
            info.setState(ActivityInfo.State.STOPPED);
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        logLifecycle("onActivityDestroyed", activity);
        // For a finishing activity, the lookup has already pruned its entry, so info is null here;
        // otherwise marking DESTROYED lets the next search drop it.
        ActivityInfo info = findActivityInfo(activity);
        if (info != null) {
            info.setState(ActivityInfo.State.DESTROYED);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        logLifecycle("onActivitySaveInstanceState", activity);
    }

    private void logLifecycle(String phase, Activity activity) {
        Logger.verbose(phase + ", name:" + activity.getClass().getSimpleName() + "@" + activity.hashCode(), false);
    }
}

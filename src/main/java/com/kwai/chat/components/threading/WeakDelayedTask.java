/*
 * Task for MessageScheduler.postDelayed that hands onExecute its target through a weak reference
 * and skips the call once that target has been collected. The timestamp is set by the scheduler
 * and checked against the validity window on delivery.
 */
package com.kwai.chat.components.threading;

import java.lang.ref.WeakReference;

public abstract class WeakDelayedTask<WeakTarget> {
    /**
     * Validity window in milliseconds; a non-positive value means the task never expires.
     */
    private int validityMillis = -1;

    private long timestamp;

    public long getValidityMillis() {
        return validityMillis;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    private WeakReference<WeakTarget> targetRef;

    public final void run() {
            WeakTarget target = null;
            // With no reference set, onExecute still runs and receives null; with a reference
            // whose target is gone, it does not run at all.
            if (targetRef != null) {
                target = targetRef.get();
                if (target != null) {
                    onExecute(target);
                }
            }
            else {
                onExecute(null);
            }
    }

    public abstract void onExecute(WeakTarget target);
}

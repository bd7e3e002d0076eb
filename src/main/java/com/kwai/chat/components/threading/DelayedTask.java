package com.kwai.chat.components.threading;

public abstract class DelayedTask {
    /**
     * Validity window in milliseconds; a non-positive value means the task never expires.
     */
    private int validityMillis = -1;

    /**
     * Set by MessageScheduler; the validity window is measured from this time.
     */
    private long timestamp;

    public int getValidityMillis() {
        return validityMillis;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public abstract void execute();

}

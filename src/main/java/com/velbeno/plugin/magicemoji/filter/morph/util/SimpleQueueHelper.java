package com.velbeno.plugin.magicemoji.filter.morph.util;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Hands tasks from any thread to the GL thread, which runs them before it draws.
 */
public class SimpleQueueHelper {
    private final ConcurrentLinkedQueue<Runnable> mQueue = new ConcurrentLinkedQueue<>();

    public void offer(Runnable runnable) {
        mQueue.offer(runnable);
    }

    /**
     * Runs every queued task in order.
     */
    public void consume() {
        Runnable runnable;
        while ((runnable = mQueue.poll()) != null) {
            runnable.run();
        }
    }

    /**
     * Runs only the newest task; the older ones are dropped.
     */
    public void consumeLast() {
        Runnable last = null;
        Runnable runnable;
        while ((runnable = mQueue.poll()) != null) {
            last = runnable;
        }
        if (last != null) {
            last.run();
        }
    }
}

/*
 * Runs tasks on one dedicated LooperThread: submit queues a DelayedTask at once, and postDelayed
 * queues a WeakDelayedTask after a delay. Both stamp the task with a time and send message code 0
 * carrying it. On delivery the task runs only if its validity window is non-positive or the gap
 * from the stamp is within the window.
 */
package com.kwai.chat.components.threading;

import android.os.Message;

/**
 * 由消息触发执行的定时任务功能
 */
public class MessageScheduler {

    private class MessageHandler extends LooperThread {

        public MessageHandler(String name, int priority) {
            super(name, priority);
        }

        @Override
        protected void onMessage(Message message) {
            switch (message.what) {
                case 0: {
                    if (message.obj instanceof WeakDelayedTask) {
                        WeakDelayedTask target = (WeakDelayedTask) message.obj;
                        // A task with a 500 ms window stamped at its due time still runs if it is
                        // delivered 200 ms late, but not if it is 600 ms late. abs treats early
                        // delivery the same way.
                        if (target.getValidityMillis() <= 0 ||
                                Math.abs(System.currentTimeMillis() - target.getTimestamp()) < target.getValidityMillis()) {
                            target.run();
                        }
                    }
                    else {
                        // Any other object sent with code 0 is cast to DelayedTask, so only these
                        // two task types may carry this code.
                        DelayedTask task = (DelayedTask)message.obj;
                        if (task.getValidityMillis() <= 0 ||
                            Math.abs(System.currentTimeMillis() - task.getTimestamp()) < task.getValidityMillis()) {
                            task.execute();
                        }
                    }
                    break;
                }
                default:
                    break;
            }
        }
    }

    private final MessageHandler messageHandler;

    public MessageScheduler(String name) {
        // Priority 0 is android.os.Process.THREAD_PRIORITY_DEFAULT for the HandlerThread.
        messageHandler = new MessageHandler(name, 0);
    }

    /**
     * 使用弱引用的定时器
     */
    public WeakDelayedTask postDelayed(WeakDelayedTask task, long delayInMillis) {
        if (task != null) {
            Message message = messageHandler.obtainMessage();
            message.what = 0;
            message.obj = task;
            // The stamp is the expected run time, not the post time, so the validity check
            // measures only lateness beyond the requested delay.
            task.setTimestamp(System.currentTimeMillis() + delayInMillis);
            messageHandler.sendMessageDelayed(message, delayInMillis);
        }
        return task;
    }

    /**
     * Post a task to be executed in this thead
     */
    public DelayedTask submit(DelayedTask task) {
        if (task != null) {
            Message message = messageHandler.obtainMessage();
            message.what = 0;
            message.obj = task;
            // The stamp is the submit time, so time spent waiting behind other messages counts
            // against the window.
            task.setTimestamp(System.currentTimeMillis());
            messageHandler.sendMessage(message);
        }
        return task;
    }

}

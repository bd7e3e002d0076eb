/*
 * Runnable that carries one entry to the network pool and there calls the sender's package-private
 * uploadLog, so the upload does not run on the thread that reported the event.
 */
package com.kwai.buff.actionlog;

final class ActionLogTask implements Runnable {
    private final ActionLogSender sender;
    private final ActionLogEntry entry;

    private ActionLogTask(ActionLogSender sender, ActionLogEntry entry) {
        this.sender = sender;
        this.entry = entry;
    }

    public static Runnable create(ActionLogSender sender, ActionLogEntry entry) {
        return new ActionLogTask(sender, entry);
    }

    @Override
    public void run() {
        sender.uploadLog(entry);
    }
}

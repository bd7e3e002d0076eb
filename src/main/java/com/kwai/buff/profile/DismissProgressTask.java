package com.kwai.buff.profile;

/**
 * Posted to the main handler so that the loading dialog is hidden on the main thread.
 */
final class DismissProgressTask implements Runnable {
    private final ProfileCompleteFragment owner;

    private DismissProgressTask(ProfileCompleteFragment owner) {
        this.owner = owner;
    }

    public static Runnable create(ProfileCompleteFragment owner) {
        return new DismissProgressTask(owner);
    }

    @Override
    public void run() {
        owner.dismissProgress();
    }
}

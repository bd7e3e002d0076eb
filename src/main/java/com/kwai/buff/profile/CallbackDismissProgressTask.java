package com.kwai.buff.profile;

/**
 * Posted to the main handler so that the loading dialog is hidden on the main thread once the profile update has answered.
 */
final class CallbackDismissProgressTask implements Runnable {
    private final ProfileCompleteUpdateCallback owner;

    private CallbackDismissProgressTask(ProfileCompleteUpdateCallback owner) {
        this.owner = owner;
    }

    public static Runnable create(ProfileCompleteUpdateCallback owner) {
        return new CallbackDismissProgressTask(owner);
    }

    @Override
    public void run() {
        owner.dismissProgress();
    }
}

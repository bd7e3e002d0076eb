package com.kwai.buff.profile;

/**
 * Submitted to the network pool: uploads the icon if needed, then posts the profile.
 */
final class SaveProfileTask implements Runnable {
    private final ProfileCompleteFragment owner;

    private SaveProfileTask(ProfileCompleteFragment owner) {
        this.owner = owner;
    }

    public static Runnable create(ProfileCompleteFragment owner) {
        return new SaveProfileTask(owner);
    }

    @Override
    public void run() {
        owner.saveProfile();
    }
}

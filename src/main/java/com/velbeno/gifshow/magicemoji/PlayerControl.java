/*
 * Declares playback controls, with separate manual pause and resume methods.
 */
package com.velbeno.gifshow.magicemoji;

public interface PlayerControl {
    void pause();

    void resume();

    void stop();

    void pauseManually();

    void resumeManually();
}

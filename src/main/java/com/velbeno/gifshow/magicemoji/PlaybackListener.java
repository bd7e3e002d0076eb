package com.velbeno.gifshow.magicemoji;

/**
 * Declares no methods itself; only the nested PositionCallback has one.
 */
public interface PlaybackListener {
    /**
     * Receives the current playback position.
     */
    interface PositionCallback {
        void onPositionChanged(int currentPosition);
    }
}

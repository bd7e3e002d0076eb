/*
 * Stand-in for the ArcSoft Spotlight beauty/face SDK's processor
 * (com.arcsoft.livebroadcast.ArcSpotlightProcessor), written from the app's calls (the one-letter
 * methods are the names the app calls). It finds no face and applies no beautification: while set
 * up, a processed frame comes back to the callback unchanged, at once on the calling thread.
 */
package com.arcsoft.livebroadcast;

import android.content.Context;

public class ArcSpotlightProcessor {

    /**
     * Result callback of a(byte[], int, a, boolean).
     */
    public interface a {
        void onCallback(int result, ArcSpotlightResult processed);
    }

    private boolean initialized;

    public ArcSpotlightProcessor(Context context) {
    }

    /**
     * Sets the processor up (the app passes null and 4).
     */
    public void a(String config, int value) {
        initialized = true;
    }

    /**
     * Releases what a(String, int) set up.
     */
    public void a() {
        initialized = false;
    }

    /**
     * Frame size and format code; accepted.
     */
    public void a(int width, int height, int format) {
    }

    /**
     * A feature switch (the app passes 2); accepted.
     */
    public void a(int feature) {
    }

    /**
     * Skin softening level; accepted.
     */
    public void b(int level) {
    }

    /**
     * Brightening level; accepted.
     */
    public void c(int level) {
    }

    /**
     * Processes one frame; returns 0, or 1 when the processor is not set up (no callback then).
     */
    public int a(byte[] frame, int length, a callback, boolean flag) {
        if (!initialized) {
            return 1;
        }
        callback.onCallback(0, new ArcSpotlightResult(frame));
        return 0;
    }
}

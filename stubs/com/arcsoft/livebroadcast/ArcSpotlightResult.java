/*
 * Stand-in for the ArcSoft Spotlight SDK's processing result (the app names it by its one-letter
 * class com.arcsoft.livebroadcast.a): the processed frame, in the field a the app reads.
 */
package com.arcsoft.livebroadcast;

public class ArcSpotlightResult {
    public final byte[] a;

    ArcSpotlightResult(byte[] frame) {
        a = frame;
    }
}

package com.velbeno.plugin.magicemoji.facedetect;

/**
 * Helpers around the detector. The detectors hold no wake lock of their own, so there is none to
 * release.
 */
public class ConUtil {
    public static void releaseWakeLock() {
    }
}

/*
 * Stand-in for the Tencent iLive SDK's video view listener (com.tencent.ilivesdk.view.VideoListener).
 * The stand-in calls onFirstFrameRecved on the main thread; it never calls onHasVideo or onNoVideo.
 */
package com.tencent.ilivesdk.view;

public interface VideoListener {
    void onFirstFrameRecved(int width, int height, int rotate, String identifier);

    void onHasVideo(int index);

    void onNoVideo(int index);
}

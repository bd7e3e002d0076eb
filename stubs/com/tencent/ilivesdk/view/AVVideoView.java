/*
 * Stand-in for the Tencent iLive SDK's video sub view (com.tencent.ilivesdk.view.AVVideoView): one
 * slot of the root view, holding the user it shows and reporting that user's first frame to its
 * listener once until the cache is reset. Drawing settings are accepted; the stand-in draws nothing.
 */
package com.tencent.ilivesdk.view;

public class AVVideoView {
    private VideoListener videoListener;
    private String identifier;
    private boolean firstFrameShown;

    AVVideoView() {
    }

    public void setVideoListener(VideoListener listener) {
        videoListener = listener;
    }

    public void resetCache() {
        firstFrameShown = false;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setRender(String identifier, int srcType) {
        this.identifier = identifier;
        firstFrameShown = false;
    }

    public void setMirror(boolean mirror) {
    }

    public void setNeedRenderVideo(boolean needRender) {
    }

    public void setRendering(boolean rendering) {
    }

    public void setVisibility(int visibility) {
    }

    void clear() {
        identifier = null;
        firstFrameShown = false;
    }

    void showFirstFrame(String identifier, int width, int height) {
        this.identifier = identifier;
        if (!firstFrameShown) {
            firstFrameShown = true;
            if (videoListener != null) {
                videoListener.onFirstFrameRecved(width, height, 0, identifier);
            }
        }
    }
}

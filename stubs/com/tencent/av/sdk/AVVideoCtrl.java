/*
 * Stand-in for the Tencent AV SDK's video control (com.tencent.av.sdk.AVVideoCtrl), written from the
 * app's calls. External capture frames are accepted and counted, not encoded; the first frame after
 * external capture is enabled is reported to this side's ContextEngine, which shows it as this
 * user's first video frame. The enable callback comes on the main thread.
 */
package com.tencent.av.sdk;

import android.os.Handler;
import android.os.Looper;

import com.tencent.ilivesdk.ILiveSDK;

import java.util.concurrent.atomic.AtomicInteger;

public class AVVideoCtrl {

    public static class EnableExternalCaptureCompleteCallback {
        protected void onComplete(boolean enabled, int result) {
        }
    }

    private final ILiveSDK owner;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean externalCapture;
    private final AtomicInteger frames = new AtomicInteger();

    public AVVideoCtrl(ILiveSDK owner) {
        this.owner = owner;
    }

    /**
     * Enabling starts a new count of frames.
     */
    public void enableExternalCapture(final boolean enable, boolean isFrontCamera,
                                      final EnableExternalCaptureCompleteCallback callback) {
        externalCapture = enable;
        frames.set(0);
        if (callback != null) {
            mainHandler.post(() -> callback.onComplete(enable, 0));
        }
    }

    /**
     * Returns 0 when the frame is accepted, 1 while external capture is off.
     */
    public int fillExternalCaptureFrame(byte[] data, int length, int stride, int width, int height,
                                        int rotation, int colorFormat, int srcType) {
        if (!externalCapture) {
            return 1;
        }
        if (frames.incrementAndGet() == 1) {
            owner.getContextEngine().onCapturedFirstFrame(width, height);
        }
        return 0;
    }

    /**
     * Frames accepted since external capture was last enabled.
     */
    public int getExternalCaptureFrameCount() {
        return frames.get();
    }
}

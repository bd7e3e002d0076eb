package com.velbeno.gifshow.magicemoji;

import android.hardware.Camera;

import com.velbeno.gifshow.magicemoji.face.FacePointsListener;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * The face-effect facade a camera screen talks to: where faces, filter changes and frames are
 * reported, and the effect filter now in use. The setters return the helper for chaining.
 */
public interface MagicEmojiHelper {
    MagicEmojiHelper setFaceDetectCallback(FacePointsListener faceDetectCallback);

    MagicEmojiHelper setOnFilterPrearedListener(AudioStateListener onFilterPreparedListener);

    MagicEmojiHelper setOriginPreviewCallback(Camera.PreviewCallback previewCallBack);

    MagicEmojiHelper setProcessedVideoFrameListener(FrameDataListener videoFrameListener);

    GPUImageFilter getFilter();
}

package com.velbeno.gifshow.magicemoji;

import com.velbeno.gifshow.magicemoji.model.CameraConfig;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;

import jp.co.cyberagent.android.gpuimage.util.a;

/**
 * The interface for frame data callback.
 */
public interface FrameDataListener {

    /**
     * Delivers one frame's raw bytes together with its faces, mask, camera object and camera
     * config.
     */
    void onFrameData(byte[] frameData, FaceInfo[] faces, String mask, a myCamera, CameraConfig cameraConfig);

}

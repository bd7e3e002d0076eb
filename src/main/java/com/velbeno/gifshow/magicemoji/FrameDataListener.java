package com.velbeno.gifshow.magicemoji;

import com.velbeno.gifshow.magicemoji.model.AdditionData;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;

import jp.co.cyberagent.android.gpuimage.util.CameraController;

/**
 * The interface for frame data callback.
 */
public interface FrameDataListener {

    /**
     * Delivers one frame's raw bytes together with its faces, mask, camera object and
     * addition data.
     */
    void onFrameData(byte[] frameData, FaceInfo[] faces, String mask, CameraController myCamera, AdditionData additionData);

}

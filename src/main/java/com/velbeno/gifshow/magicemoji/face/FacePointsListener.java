/*
 * Declares a callback that receives frame bytes with detected faces.
 */
package com.velbeno.gifshow.magicemoji.face;

import com.velbeno.gifshow.magicemoji.model.FaceInfo;

public interface FacePointsListener {
    void onFacePoints(byte[] frameData, FaceInfo[] faces);
}

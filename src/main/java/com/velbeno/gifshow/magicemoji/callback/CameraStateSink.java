/*
 * Receives camera rotation, facing, texture size, detected faces and recording state through
 * separate setters.
 */
package com.velbeno.gifshow.magicemoji.callback;

import com.velbeno.gifshow.magicemoji.model.FaceInfo;

public interface CameraStateSink {
    void setCameraRotation(int degrees);
    void setCameraFacing(boolean front);
    void setTextureSize(int width, int height);
    void setFaces(FaceInfo[] faces);
    void setRecordingState(boolean recording);
}

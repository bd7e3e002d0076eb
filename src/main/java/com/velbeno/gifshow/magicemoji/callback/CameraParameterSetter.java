/*
 * Declares a callback that receives Android Camera.Parameters to adjust.
 */
package com.velbeno.gifshow.magicemoji.callback;

import android.hardware.Camera;

public interface CameraParameterSetter {
    void setCameraParameter(Camera.Parameters parameter);
}

/*
 * Adds no methods and only inherits the camera state setters.
 */
package com.velbeno.gifshow.magicemoji.filter;

import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;

public interface CameraEventListener extends CameraStateSink {
}

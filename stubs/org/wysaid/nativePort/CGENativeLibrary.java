// Stand-in for the Java side of the native CGE library (libCGE), which can't be had here. It keeps
// the image-loading callback that the native filter parser would call and the blend modes that
// the callers index; no native code runs, so the callback is never called here.
package org.wysaid.nativePort;

import android.graphics.Bitmap;

public class CGENativeLibrary {

    public interface LoadImageCallback {
        Bitmap loadImage(String name, Object arg);

        void loadImageOK(Bitmap bmp, Object arg);
    }

    /**
     * Ordinals are what the blend shaders read.
     */
    public enum TextureBlendMode {
        CGE_BLEND_MIX,
        CGE_BLEND_MULTIPLY,
        CGE_BLEND_DARKEN,
        CGE_BLEND_COLORBURN,
        CGE_BLEND_LINEARBURN,
        CGE_BLEND_LIGHTEN,
        CGE_BLEND_SCREEN,
        CGE_BLEND_COLORDODGE,
        CGE_BLEND_OVERLAY,
        CGE_BLEND_SOFTLIGHT,
        CGE_BLEND_HARDLIGHT
    }

    private static LoadImageCallback loadImageCallback;
    private static Object callbackArg;

    public static void setLoadImageCallback(LoadImageCallback callback, Object arg) {
        loadImageCallback = callback;
        callbackArg = arg;
    }
}

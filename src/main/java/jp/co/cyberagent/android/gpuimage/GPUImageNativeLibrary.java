package jp.co.cyberagent.android.gpuimage;

/**
 * JNI bridge to the native GPUImage library.
 */
public class GPUImageNativeLibrary {
    static {
        System.loadLibrary("gpuimage-library");
    }

    /**
     * Converts one NV21 frame of width x height into RGBA bytes, 4 per pixel, in rgba.
     */
    public static native void YUVtoRBGA(byte[] yuv, int width, int height, byte[] rgba);
}

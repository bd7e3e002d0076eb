package jp.co.cyberagent.android.gpuimage.color.yuv;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Base of the shaders that pack an RGB image into YUV bytes stored in RGBA pixels.
 */
public abstract class ColorFilter2 extends GPUImageFilter {
    public ColorFilter2(String vertexShader, String fragmentShader) {
        super(vertexShader, fragmentShader);
    }

    /**
     * Takes the source image size in pixels; the shaders turn sample indices into positions with
     * it, so it must be set before the first draw.
     */
    public abstract void setSize(int width, int height);
}

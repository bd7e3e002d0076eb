package org.wysaid.common;

/**
 * Base of the NV21 to RGB drawers: the subclass hands in its shaders, and this sets the Y plane
 * sampler (textureY) to unit 0, the interleaved VU plane (textureUV) to unit 1 and the
 * colorConversion matrix.
 */
public class NV21ToRgbDrawerBase extends TextureDrawer {

    /**
     * Column-major mat3 taking (Y, V - 0.5, U - 0.5), the order the VU plane samples in as .ra,
     * to (B, G, R) with the BT.601 full-range factors; the shader writes it out as .bgr.
     */
    static final float[] COLOR_CONVERSION = {
            1.0f, 1.0f, 1.0f,
            0.0f, -0.714f, 1.402f,
            1.772f, -0.344f, 0.0f
    };

    public NV21ToRgbDrawerBase() {
    }

    /**
     * Init with the subclass's shaders. Returns false when they fail to build.
     */
    public boolean initWithShaders(String vsh, String fsh) {
        if (!init(vsh, fsh)) {
            return false;
        }
        program.bind();
        program.setUniform1i("textureY", 0);
        program.setUniform1i("textureUV", 1);
        program.setUniformMatrix3f("colorConversion", COLOR_CONVERSION);
        return true;
    }

    /**
     * Draws with the planes already bound to units 0 and 1.
     */
    public void drawPlanes() {
        draw();
    }
}

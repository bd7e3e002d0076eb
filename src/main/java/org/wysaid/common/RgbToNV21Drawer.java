package org.wysaid.common;

/**
 * Packs an RGB texture into NV21 bytes: drawn into a viewport of width x (height * 3 / 8) RGBA
 * pixels, the pixels read back in order are the Y plane (width x height bytes) followed by the
 * interleaved V, U plane at half resolution.
 */
public class RgbToNV21Drawer extends TextureDrawer {

    private static final String FSH = "" +
            "#ifdef GL_FRAGMENT_PRECISION_HIGH\n" +
            "precision highp float;\n" +
            "#else\n" +
            "precision mediump float;\n" +
            "#endif\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 size;\n" +
            "vec3 rgbAt(vec2 p)\n" +
            "{\n" +
            "   return texture2D(inputImageTexture, (p + 0.5) / size).rgb;\n" +
            "}\n" +
            "vec3 rgbAtIndex(float i)\n" +
            "{\n" +
            "   return rgbAt(vec2(mod(i, size.x), floor(i / size.x)));\n" +
            "}\n" +
            "float toY(vec3 c) { return dot(c, vec3(0.299, 0.587, 0.114)); }\n" +
            "float toU(vec3 c) { return dot(c, vec3(-0.169, -0.331, 0.5)) + 0.5; }\n" +
            "float toV(vec3 c) { return dot(c, vec3(0.5, -0.419, -0.081)) + 0.5; }\n" +
            "void main()\n" +
            "{\n" +
            // Index of this pixel's first byte in the NV21 output.
            "   float k = (floor(gl_FragCoord.y) * size.x + floor(gl_FragCoord.x)) * 4.0;\n" +
            "   float ySize = size.x * size.y;\n" +
            "   if (k < ySize) {\n" +
            "       gl_FragColor = vec4(toY(rgbAtIndex(k)), toY(rgbAtIndex(k + 1.0)), toY(rgbAtIndex(k + 2.0)), toY(rgbAtIndex(k + 3.0)));\n" +
            "   } else {\n" +
            // Two V,U pairs per pixel, each pair sampled at the top-left pixel of its 2x2 block.
            "       float pair = (k - ySize) / 2.0;\n" +
            "       float halfW = size.x / 2.0;\n" +
            "       vec3 c0 = rgbAt(vec2(mod(pair, halfW), floor(pair / halfW)) * 2.0);\n" +
            "       vec3 c1 = rgbAt(vec2(mod(pair + 1.0, halfW), floor((pair + 1.0) / halfW)) * 2.0);\n" +
            "       gl_FragColor = vec4(toV(c0), toU(c0), toV(c1), toU(c1));\n" +
            "   }\n" +
            "}";

    private RgbToNV21Drawer() {
    }

    /**
     * Create. Returns null when the shaders fail to build.
     */
    public static RgbToNV21Drawer create() {
        RgbToNV21Drawer drawer = new RgbToNV21Drawer();
        if (!drawer.init(VSH, FSH)) {
            drawer.release();
            return null;
        }
        return drawer;
    }

    /**
     * The size of the source image in pixels.
     */
    public void setSourceSize(int width, int height) {
        program.bind();
        program.setUniform2f("size", width, height);
    }
}

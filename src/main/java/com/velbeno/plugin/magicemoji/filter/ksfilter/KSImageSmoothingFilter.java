/*
 * A single-pass smoothing shader driven by six uniforms. The setters only store values.
 * onDrawArraysPre runs on each draw while the program is in use, takes the values from
 * getUniformValues and uploads them, so a change takes effect on the next frame. The texel step is
 * derived from the output size at the time of the draw.
 */
package com.velbeno.plugin.magicemoji.filter.ksfilter;

import android.opengl.GLES20;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Edge-preserving smoothing: each pixel is averaged with the 5x5 neighbours texelSpacing texels
 * apart, a neighbour counting less the more its colour differs (distanceNormalizationFactor), and
 * the result is mixed into the input by weight. Brightening lifts the result towards white.
 */
public class KSImageSmoothingFilter extends GPUImageFilter {
    /**
     * The centre sample always has weight 1, so total is at least 1 and the division cannot be by
     * zero. With fast mode on, the outer ring, where either offset is ±2, is skipped, which leaves
     * 9 samples instead of 25.
     */
    private static final String FRAGMENT_SHADER = "" +
            "precision mediump float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 texelStep;\n" +
            "uniform float distanceNormalizationFactor;\n" +
            "uniform float weight;\n" +
            "uniform float brightness;\n" +
            "uniform float fastMode;\n" +
            "void main()\n" +
            "{\n" +
            "    vec4 center = texture2D(inputImageTexture, textureCoordinate);\n" +
            "    vec3 sum = vec3(0.0);\n" +
            "    float total = 0.0;\n" +
            "    for (int x = -2; x <= 2; x++) {\n" +
            "        for (int y = -2; y <= 2; y++) {\n" +
            "            if (fastMode > 0.5 && (x * x == 4 || y * y == 4)) continue;\n" +
            "            vec3 c = texture2D(inputImageTexture, textureCoordinate + vec2(float(x), float(y)) * texelStep).rgb;\n" +
            "            float w = 1.0 - min(distance(c, center.rgb) * distanceNormalizationFactor, 1.0);\n" +
            "            sum += c * w;\n" +
            "            total += w;\n" +
            "        }\n" +
            "    }\n" +
            "    vec3 color = mix(center.rgb, sum / total, weight);\n" +
            "    color = mix(color, 1.0 - (1.0 - color) * (1.0 - color), brightness * 0.5);\n" +
            "    gl_FragColor = vec4(color, center.a);\n" +
            "}";

    /**
     * Distance between samples in texels; a spacing of 2 on a frame 720 wide gives a step of 2/720
     * in texture coordinates.
     */
    private float mTexelSpacing = 1.0f;
    /**
     * A neighbour's weight drops to 0 once its RGB distance reaches 1/8 = 0.125.
     */
    private float mDistanceNormalizationFactor = 8.0f;
    private float mWeight = 1.0f;
    /**
     * The shader mixes towards 1 - (1 - c)^2 by half of this value; for example, c = 0.5 lifts to
     * 0.75, so brightness 1 gives 0.625.
     */
    private float mBrightness = 0.0f;
    private boolean mFastMode = false;

    public KSImageSmoothingFilter() {
        super(NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
    }

    public void setTexelSpacing(float texelSpacing) {
        mTexelSpacing = texelSpacing;
    }

    public void setDistanceNormalizationFactor(float factor) {
        mDistanceNormalizationFactor = factor;
    }

    /**
     * 0 keeps the input, 1 takes the smoothed colour.
     */
    public void setWeight(float weight) {
        mWeight = weight;
    }

    void setBrightness(float brightness) {
        mBrightness = brightness;
    }

    /**
     * Only the inner 3x3 neighbours.
     */
    void setFastMode(boolean fastMode) {
        mFastMode = fastMode;
    }

    float[] getUniformValues() {
        // A zero output size, before any size is set, gives a step of 0, so every sample reads the
        // centre pixel.
        float stepX = getOutputWidth() == 0 ? 0 : mTexelSpacing / getOutputWidth();
        float stepY = getOutputHeight() == 0 ? 0 : mTexelSpacing / getOutputHeight();
        // The order here is the order of the indices that onDrawArraysPre reads: step x, step y,
        // factor, weight, brightness, fast mode.
        return new float[]{stepX, stepY, mDistanceNormalizationFactor, mWeight, mBrightness, mFastMode ? 1 : 0};
    }

    @Override
    protected void onDrawArraysPre() {
        float[] v = getUniformValues();
        int program = getProgram();
        // Uniform locations are looked up by name on every draw, so the names must match the
        // shader's declarations.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "texelStep"), v[0], v[1]);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "distanceNormalizationFactor"), v[2]);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "weight"), v[3]);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "brightness"), v[4]);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "fastMode"), v[5]);
    }
}

/*
 * Builds up to eight point-centred pushes from a config map. Each draw then measures the first
 * face and turns the pushes into texture-space centres, offsets and a fade radius. A fragment
 * shader uses them to shift the sampled position near each centre. The face array is kept here as
 * well because the parent's copy is private.
 */
package com.velbeno.plugin.magicemoji.filter.morph;

import android.content.Context;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.velbeno.gifshow.magicemoji.model.FaceInfo;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stretches the first face: each entry of the config moves the image around one face point (the
 * key) by [dx, dy] face widths, fading out over a quarter face width.
 */
public class GPUImageFaceStretchFilter extends GPUImageFacePointsFilter {
    /**
     * Fixed length of the shader's uniform arrays; config entries beyond it are dropped.
     */
    static final int MAX_POINTS = 8;

    /**
     * Each point moves the sample position by its full offset at the centre, fading to nothing at
     * radius. The y difference is scaled by aspect (height over width), so distance and radius are
     * both measured in output widths and the fade stays circular.
     */
    private static final String FRAGMENT_SHADER = "" +
            "precision highp float;\n" +
            "varying vec2 textureCoordinate;\n" +
            "uniform sampler2D inputImageTexture;\n" +
            "uniform vec2 centers[" + MAX_POINTS + "];\n" +
            "uniform vec2 offsets[" + MAX_POINTS + "];\n" +
            "uniform float count;\n" +
            "uniform float radius;\n" +
            "uniform float aspect;\n" +
            "void main()\n" +
            "{\n" +
            "    vec2 uv = textureCoordinate;\n" +
            "    for (int i = 0; i < " + MAX_POINTS + "; i++) {\n" +
            "        if (float(i) >= count) break;\n" +
            "        vec2 d = (textureCoordinate - centers[i]) * vec2(1.0, aspect);\n" +
            "        uv -= offsets[i] * (1.0 - smoothstep(0.0, radius, length(d)));\n" +
            "    }\n" +
            "    gl_FragColor = texture2D(inputImageTexture, uv);\n" +
            "}";

    private final List<Integer> mPointIndices = new ArrayList<>();
    private final List<float[]> mOffsets = new ArrayList<>();
    private volatile FaceInfo[] mStretchFaces;

    public GPUImageFaceStretchFilter(int width, int height, Map<String, List<Float>> stretch) {
        super(width, height, NO_FILTER_VERTEX_SHADER, FRAGMENT_SHADER);
        if (stretch != null) {
            for (Map.Entry<String, List<Float>> entry : stretch.entrySet()) {
                // Entries with fewer than two numbers are skipped, and the map's iteration order
                // decides which eight are kept. A key that is not a whole number makes parseInt
                // throw.
                if (mPointIndices.size() < MAX_POINTS && entry.getValue() != null && entry.getValue().size() >= 2) {
                    mPointIndices.add(Integer.parseInt(entry.getKey()));
                    mOffsets.add(new float[]{entry.getValue().get(0), entry.getValue().get(1)});
                }
            }
        }
    }

    public static GPUImageFaceStretchFilter create(Context context, int width, int height, Map<String, List<Float>> stretch) {
        return new GPUImageFaceStretchFilter(width, height, stretch);
    }

    @Override
    public void setFaces(FaceInfo[] faces) {
        super.setFaces(faces);
        mStretchFaces = faces;
    }

    /**
     * Texture-space uniforms of the first face: centers and offsets (x right, y up), the count of
     * points and the fade radius. Without a face the count is 0 and the frame stays as it is.
     */
    float[][] computeUniforms() {
        FaceInfo[] faces = mStretchFaces;
        float[] centers = new float[MAX_POINTS * 2];
        float[] offsets = new float[MAX_POINTS * 2];
        int count = 0;
        float radius = 0;
        if (faces != null && faces.length > 0 && faces[0].points != null) {
            PointF[] p = faces[0].points;
            // The span from point 39 to point 57, in output widths, is the unit for offsets and
            // radius, so the face needs at least 58 points. Example: (300, 600) to (420, 600) at
            // width 720 gives 120 / 720 = 0.1667 and a radius of 0.0417.
            float faceWidth = (float) Math.hypot(p[39].x - p[57].x, p[39].y - p[57].y) / mWidth;
            radius = faceWidth * 0.25f;
            for (int i = 0; i < mPointIndices.size(); ++i) {
                PointF c = p[mPointIndices.get(i)];
                centers[count * 2] = c.x / mWidth;
                // Face points run y down and texture y runs up, hence the flip.
                centers[count * 2 + 1] = 1 - c.y / mHeight;
                offsets[count * 2] = mOffsets.get(i)[0] * faceWidth;
                // Config y is negated for the same flip and rescaled from widths to a share of the
                // height. With that face at 720x1280, [0.5, 1] gives x 0.0833 and y -1 * 0.1667 *
                // 720 / 1280 = -0.0938.
                offsets[count * 2 + 1] = -mOffsets.get(i)[1] * faceWidth * mWidth / mHeight;
                ++count;
            }
        }
        // Slots past count stay 0, and the shader's loop stops at count.
        return new float[][]{centers, offsets, {count, radius}};
    }

    @Override
    protected void onDrawArraysPre() {
        // The base onDraw calls this with the program in use, just before the draw call. Uniform
        // locations are looked up by name on every frame.
        float[][] u = computeUniforms();
        int program = getProgram();
        GLES20.glUniform2fv(GLES20.glGetUniformLocation(program, "centers"), MAX_POINTS, FloatBuffer.wrap(u[0]));
        GLES20.glUniform2fv(GLES20.glGetUniformLocation(program, "offsets"), MAX_POINTS, FloatBuffer.wrap(u[1]));
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "count"), u[2][0]);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "radius"), u[2][1]);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "aspect"), (float) mHeight / mWidth);
    }
}

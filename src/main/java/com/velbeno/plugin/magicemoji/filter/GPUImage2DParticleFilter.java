/*
 * Keeps a capped list of random points in clip space and draws them over each frame with the
 * entry's own shader program. create reads the shader text and the textures from the entry folder.
 * onInit compiles the program, uploads each loaded bitmap and starts both clocks. onDraw first
 * draws the input frame, then advances the emitter by the time since the previous frame, and
 * finally draws every point with blending.
 */
package com.velbeno.plugin.magicemoji.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.velbeno.gifshow.magicemoji.loader.BitmapLoader;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

/**
 * Points drawn over the frame with the entry's own shaders (vs and fs in dir/name, attribute vec2
 * position in clip space, uniform float uTime in seconds, the config's textures under their
 * uniform names). New points appear at random places, pointsPerSecond of them a second, and the
 * oldest go once there are numOfPoints.
 */
public class GPUImage2DParticleFilter extends GPUImageFilter {
    private final MagicEmojiConfig.Particle2DConfig mConfig;
    private final String mVertexShader;
    private final String mFragmentShader;
    private final Map<String, Bitmap> mTextures = new HashMap<>();
    /**
     * Kept in step with mTextureUniforms: entry i of each list belongs to the same texture, which
     * onDraw binds to texture unit 1 + i.
     */
    private final List<Integer> mTextureIds = new ArrayList<>();
    private final List<Integer> mTextureUniforms = new ArrayList<>();
    /**
     * Each entry is one point {x, y}, with both values in [-1, 1). The oldest point is at index 0,
     * so trimming from the front drops the oldest first.
     */
    private final List<float[]> mPoints = new ArrayList<>();
    private final Random mRandom = new Random();
    private int mProgram;
    private long mStartTime;
    /**
     * Time of the previous emit, so each frame adds only the points due since then.
     */
    private long mLastTime;
    /**
     * Fraction of a point carried from one frame to the next, so a low rate still adds points over
     * time; it is below 1 whenever emit returns.
     */
    private float mPending;

    public GPUImage2DParticleFilter(MagicEmojiConfig.Particle2DConfig config, String vertexShader, String fragmentShader) {
        mConfig = config;
        mVertexShader = vertexShader;
        mFragmentShader = fragmentShader;
    }

    /**
     * Null without a config.
     */
    public static GPUImage2DParticleFilter create(String dir, String name, MagicEmojiConfig.Particle2DConfig config,
                                                  BitmapLoader loader) {
        if (config == null) {
            return null;
        }
        // Both shader files and every texture file are resolved inside dir/name/.
        String folder = dir + "/" + name + "/";
        GPUImage2DParticleFilter filter = new GPUImage2DParticleFilter(config,
                loader.loadText(folder + config.vertexShader), loader.loadText(folder + config.fragmentShader));
        if (config.textures != null) {
            for (Map.Entry<String, String> texture : config.textures.entrySet()) {
                filter.mTextures.put(texture.getKey(), loader.loadBitmap(folder + texture.getValue()));
            }
        }
        return filter;
    }

    @Override
    public void onInit() {
        super.onInit();
        mProgram = OpenGlUtils.loadProgram(mVertexShader, mFragmentShader);
        for (Map.Entry<String, Bitmap> texture : mTextures.entrySet()) {
            // A bitmap that failed to load is skipped entirely, so it gets neither a uniform nor a
            // texture, and the two lists stay the same length.
            if (texture.getValue() != null) {
                mTextureUniforms.add(GLES20.glGetUniformLocation(mProgram, texture.getKey()));
                mTextureIds.add(OpenGlUtils.loadTexture(texture.getValue(), OpenGlUtils.NO_TEXTURE, false));
            }
        }
        // Starting both clocks here makes uTime count from init and keeps the first emit from
        // spanning the whole time since the epoch.
        mStartTime = mLastTime = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteProgram(mProgram);
        for (int id : mTextureIds) {
            GLES20.glDeleteTextures(1, new int[]{id}, 0);
        }
        mTextureIds.clear();
        mTextureUniforms.clear();
    }

    /**
     * Adds the points due after elapsedMs and drops the oldest beyond numOfPoints.
     */
    void emit(long elapsedMs) {
        // Example: at 30 points a second and a 50 ms frame, this adds 1.5, the loop adds one
        // point, and 0.5 is carried to the next frame.
        mPending += mConfig.pointsPerSecond * elapsedMs / 1000.0f;
        for (; mPending >= 1; --mPending) {
            mPoints.add(new float[]{mRandom.nextFloat() * 2 - 1, mRandom.nextFloat() * 2 - 1});
        }
        // Trimming happens after adding, so a burst larger than numOfPoints keeps only the newest
        // numOfPoints points.
        while (mPoints.size() > mConfig.numOfPoints) {
            mPoints.remove(0);
        }
    }

    int getPointCount() {
        return mPoints.size();
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        // The input frame is drawn first, and the points are drawn on top of it.
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        long now = System.currentTimeMillis();
        // Runs before the program check, so points keep appearing and aging even while the program
        // is 0.
        emit(now - mLastTime);
        mLastTime = now;
        if (mProgram == 0 || mPoints.isEmpty()) {
            return;
        }
        // Eight bytes per point, two floats, in native order as glVertexAttribPointer reads a
        // direct buffer.
        FloatBuffer points = ByteBuffer.allocateDirect(mPoints.size() * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
        for (float[] p : mPoints) {
            points.put(p);
        }
        points.position(0);
        GLES20.glUseProgram(mProgram);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgram, "uTime"), (now - mStartTime) / 1000.0f);
        for (int i = 0; i < mTextureIds.size(); ++i) {
            // Texture units start at 1, which leaves unit 0 to the input frame that the base class
            // draws.
            GLES20.glActiveTexture(GLES20.GL_TEXTURE1 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureIds.get(i));
            GLES20.glUniform1i(mTextureUniforms.get(i), 1 + i);
        }
        int position = GLES20.glGetAttribLocation(mProgram, "position");
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, points);
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glEnable(GLES20.GL_BLEND);
        // ONE with ONE_MINUS_SRC_ALPHA expects colours already multiplied by alpha from the
        // shader.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        GLES20.glDrawArrays(GLES20.GL_POINTS, 0, mPoints.size());
        GLES20.glDisable(GLES20.GL_BLEND);
        GLES20.glDisableVertexAttribArray(position);
        // Makes unit 0 the active unit again for the draws that follow.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
    }
}

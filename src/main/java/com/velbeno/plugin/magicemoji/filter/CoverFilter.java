/*
 * Draws a cover bitmap as a textured quad on top of the frame the base filter just drew. The cover
 * stays until recording starts, enough faces are seen, or the display time since onInit has
 * passed. onInit uploads the bitmap to a GL texture and recycles it; onDestroy deletes the
 * texture. The quad's half-width is scaled from the incoming texture coordinates. create loads the
 * bitmap from "<magicEmojiPath>/cover/<mFileName>.png".
 */
package com.velbeno.plugin.magicemoji.filter;

import android.graphics.Bitmap;
import android.opengl.GLES20;

import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;
import com.velbeno.gifshow.magicemoji.loader.BitmapLoader;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class CoverFilter extends GPUImageFilter implements CameraStateSink {

    /**
     * setFaces hides the cover once at least this many faces arrive; 0 means any non-null array
     * hides it.
     */
    private int mRequiredFaceCount;

    //是否拍摄状态
    private boolean mIsRecording = false;

    private int mTextureId;
    private Bitmap mCover;
    private float mTextureWidthRatio;

    FloatBuffer mVertexBuffer;
    FloatBuffer mTextureBuffer;

    /**
     * The t coordinate is flipped against the vertex order in drawCover (bottom-left,
     * bottom-right, top-left, top-right). The bitmap's first row therefore lands on the top edge
     * of the quad.
     */
    float mTextureCoordinate[] = {
            0.0f, 1.0f,
            1.0f, 1.0f,
            0.0f, 0.0f,
            1.0f, 0.0f,
    };

    /**
     * Only ever set to true here, so the cover never comes back after a trigger.
     */
    private boolean mTriggered = false;

    /**
     * Default of 3000 ms, replaced by the constructor's displayTime.
     */
    private long mMaxDisplayTime = 3 * 1000;

    private long mInitTime = 0;

    public CoverFilter(Bitmap coverBitmap, int requiredFaceCount, long displayTime) {
        // Pass-through shaders: positions as given, colour sampled straight from the bound
        // texture.
        super("attribute vec4 position;\n"
                        + "attribute vec4 inputTextureCoordinate;\n"
                        + " \n"
                        + "varying vec2 textureCoordinate;\n"
                        + " \n"
                        + "void main()\n"
                        + "{\n"
                        + "    gl_Position = position;\n"
                        + "    textureCoordinate = inputTextureCoordinate.xy;\n"
                        + "}",
                "varying highp vec2 textureCoordinate;\n"
                        + " \n"
                        + "uniform sampler2D inputImageTexture;\n"
                        + " \n"
                        + "void main()\n"
                        + "{\n"
                        + "     gl_FragColor = texture2D(inputImageTexture, textureCoordinate);\n"
                        + "}");

        mCover = coverBitmap;
        mRequiredFaceCount = requiredFaceCount;
        mMaxDisplayTime = displayTime;

        // 32 bytes hold 8 floats, one x,y pair for each of the four strip vertices.
        mVertexBuffer = ByteBuffer.allocateDirect(32)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();

        mTextureBuffer = ByteBuffer.allocateDirect(mTextureCoordinate.length * 4)
                .order(ByteOrder.nativeOrder())
                .asFloatBuffer();
        // Rewinds to position 0 so that GL reads from the first coordinate.
        mTextureBuffer.put(mTextureCoordinate).position(0);
    }

    @Override
    public void onInit() {
        super.onInit();

        //mCover 转为一个 mTextureId
        mTextureId = OpenGlUtils.loadTexture(mCover, -1);
        // From here on the pixel data exists only in the texture.
        mCover.recycle();

        // The display timer starts at GL init, not at construction.
        mInitTime = System.currentTimeMillis();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The -1 sentinel makes a repeated destroy skip the delete.
        if (mTextureId != -1) {
            GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
            mTextureId = -1;
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);

        // Y
        mTextureWidthRatio = Math.abs(textureBuffer.get(1) - textureBuffer.get(3));
        // Takes the difference of the y values of the first two texture coordinate pairs. A
        // difference under 0.01 is treated as 1, so the division in drawCover never blows up.
        // Example: 0.8 gives a half-width of 1.25, wider than the viewport.
        if (mTextureWidthRatio < 0.01f) {
            mTextureWidthRatio = 1.0f;
        }

        if (shouldShowCover()) {
            drawCover();
        }
    }

    /**
     * Example: displayTime 3000 with init at 10000 shows the cover at 12500 but not at 13000.
     */
    private boolean shouldShowCover() {
        // 非拍摄状态、未被人脸触发且未超过显示时长时显示封面
        return !mIsRecording && !mTriggered && System.currentTimeMillis() - mInitTime < mMaxDisplayTime;
    }

    private void drawCover() {
        if (mTextureId != -1) {
            // GL_ONE with GL_ONE_MINUS_SRC_ALPHA blends premultiplied-alpha colours over the
            // camera frame.
            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            float textureHalfWidth = 1.0f / mTextureWidthRatio;
            float vertexCoordinate[] = {
                    -textureHalfWidth, -1.0f,
                    textureHalfWidth, -1.0f,
                    -textureHalfWidth, +1.0f,
                    textureHalfWidth, +1.0f,
            };

            // Rewrites the same direct buffer every frame, since the half-width can change between
            // frames.
            mVertexBuffer.put(vertexCoordinate).position(0);

            drawTexture(mTextureId, mVertexBuffer, mTextureBuffer, 4);

            GLES20.glDisable(GLES20.GL_BLEND);

        }
    }


    @Override
    public void setFaces(FaceInfo[] faces) {
        if (faces != null && faces.length >= mRequiredFaceCount) {
            mTriggered = true;
        }
    }

    @Override
    public void setCameraFacing(boolean cameraFacing) {
        //nothing to do
    }

    @Override
    public void setTextureSize(int width, int height) {
        //nothing to do
    }

    @Override
    public void setCameraRotation(int rotation) {
        //nothing to do
    }

    @Override
    public void setRecordingState(boolean recordingState) {
        mIsRecording = recordingState;
    }

    /**
     * Uses the attribute and uniform handles of the base filter's program, which the base onDraw
     * has just made current. A count of 4 draws the quad as a two-triangle strip.
     */
    private void drawTexture(int textureId, FloatBuffer vertexBuffer, FloatBuffer textureBuffer, int count) {
        vertexBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribPosition, 2, GLES20.GL_FLOAT, false, 0, vertexBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribPosition);

        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mGLAttribTextureCoordinate, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mGLAttribTextureCoordinate);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glUniform1i(mGLUniformTexture, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, count);
    }

    /**
     * Loads the bitmap through the given loader and passes the config's face count and display
     * time straight to the constructor.
     */
    public static CoverFilter create(String magicEmojiPath, MagicEmojiConfig.CoverConfig coverConfig, BitmapLoader bitmapLoader) {
        return new CoverFilter(bitmapLoader.loadBitmap(magicEmojiPath + "/cover/" + coverConfig.mFileName + ".png"), coverConfig.mRequiredFaceCount, coverConfig.mDisplayTime);
    }

}

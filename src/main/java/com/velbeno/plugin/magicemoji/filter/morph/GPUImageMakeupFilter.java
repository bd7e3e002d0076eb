/*
 * Draws the incoming frame unchanged, then draws the makeup texture over each face's bounding box,
 * with blending on only for those passes. The bitmap is uploaded in onInit and deleted in
 * onDestroy. onDraw skips the overlay when there is no texture or no face array.
 */
package com.velbeno.plugin.magicemoji.filter.morph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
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

/**
 * Lays a makeup image over each face: the image spans the box of the face contour and brows
 * (points 0-38) and is alpha-blended onto the frame. Face points are in output pixels, y down.
 */
public class GPUImageMakeupFilter extends GPUImageFilter implements CameraStateSink {
    /**
     * Texture coordinates in the quad's vertex order: bottom corners at v = 1 and top corners at v
     * = 0, so the image sits upright on the box.
     */
    private static final float[] IMAGE_COORDINATES = {0.0f, 1.0f, 1.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f};

    private Bitmap mMakeup;
    private int mTextureId = OpenGlUtils.NO_TEXTURE;
    private volatile FaceInfo[] mFaces;
    /**
     * 32 bytes hold four x, y pairs in native order for GL. The quad buffer is refilled for each
     * face, while the image buffer is filled once in the constructor.
     */
    private final FloatBuffer mQuadBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();
    private final FloatBuffer mImageBuffer = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public GPUImageMakeupFilter(Bitmap makeup) {
        mMakeup = makeup;
        mImageBuffer.put(IMAGE_COORDINATES).position(0);
    }

    /**
     * The image is dir/name/<config name>; null without a config or when the image can't be read.
     */
    public static GPUImageMakeupFilter create(Context context, int width, int height, String dir, String name,
                                              MagicEmojiConfig.MakeupConfig config, BitmapLoader loader) {
        if (config == null) {
            return null;
        }
        Bitmap makeup = loader.loadBitmap(dir + "/" + name + "/" + config.mFileName);
        return makeup == null ? null : new GPUImageMakeupFilter(makeup);
    }

    @Override
    public void onInit() {
        super.onInit();
        // The upload needs the GL context, so it happens here rather than in the constructor.
        mTextureId = OpenGlUtils.loadTexture(mMakeup, OpenGlUtils.NO_TEXTURE, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        GLES20.glDeleteTextures(1, new int[]{mTextureId}, 0);
        // Reset so that a draw after destroy skips the overlay.
        mTextureId = OpenGlUtils.NO_TEXTURE;
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        super.onDraw(textureId, cubeBuffer, textureBuffer);
        FaceInfo[] faces = mFaces;
        if (faces == null || mTextureId == OpenGlUtils.NO_TEXTURE) {
            return;
        }
        GLES20.glEnable(GLES20.GL_BLEND);
        // The image's colour is taken as already multiplied by its alpha, and the frame shows
        // through where the image is transparent.
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        for (FaceInfo face : faces) {
            float[] quad = faceQuad(face, getOutputWidth(), getOutputHeight());
            if (quad != null) {
                // put starts at position 0 because the previous face's buffer was rewound;
                // rewinding again lets the draw read from the start.
                mQuadBuffer.put(quad).position(0);
                super.onDraw(mTextureId, mQuadBuffer, mImageBuffer);
            }
        }
        // Switched off so blending does not stay on for whatever draws next.
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * The box of points 0-38 in clip space, as a strip: bottom-left, bottom-right, top-left,
     * top-right. Null without points.
     */
    static float[] faceQuad(FaceInfo face, int width, int height) {
        // Returns null for a face with fewer than 39 points or a zero size, which would otherwise
        // divide by zero below.
        if (face.points == null || face.points.length < 39 || width == 0 || height == 0) {
            return null;
        }
        float left = Float.MAX_VALUE, top = Float.MAX_VALUE, right = -Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (int i = 0; i < 39; ++i) {
            PointF p = face.points[i];
            left = Math.min(left, p.x);
            right = Math.max(right, p.x);
            top = Math.min(top, p.y);
            bottom = Math.max(bottom, p.y);
        }
        float l = left / width * 2 - 1, r = right / width * 2 - 1;
        // Converts pixels to clip space with y flipped: at 720x1280, a box from (180, 320) to
        // (540, 960) becomes l -0.5, r 0.5, t 0.5, b -0.5.
        float t = 1 - top / height * 2, b = 1 - bottom / height * 2;
        return new float[]{l, b, r, b, l, t, r, t};
    }

    @Override
    public void setFaces(FaceInfo[] faces) {
        mFaces = faces;
    }

    /**
     * Only faces are used, and the other camera callbacks do nothing.
     */
    @Override
    public void setCameraRotation(int degrees) {
    }

    @Override
    public void setCameraFacing(boolean front) {
    }

    @Override
    public void setTextureSize(int width, int height) {
    }

    @Override
    public void setRecordingState(boolean recording) {
    }
}

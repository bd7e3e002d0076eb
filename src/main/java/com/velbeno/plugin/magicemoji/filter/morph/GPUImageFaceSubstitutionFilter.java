/*
 * Renders camera frames with the first tracked face replaced by a face taken from a configured
 * image, which a native substitution wrapper warps through a shared 130-point triangle mesh.
 * onInit resolves a "substitution/" folder under the effect directory, and parseConfig reads the
 * JSON config. It uploads the source image as a texture with its key points, which come from the
 * config or from running face detection on the image (results arrive through onFacePoints), then
 * uploads a mask image and points, falling back to a built-in asset. setFaces queues the tracked
 * face's points and onDraw applies them before drawing, substituting offscreen when a face and
 * source texture exist. GL framebuffer and viewport state is saved and restored around every
 * offscreen pass.
 */
package com.velbeno.plugin.magicemoji.filter.morph;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velbeno.gifshow.magicemoji.face.FacePointsListener;
import com.velbeno.gifshow.magicemoji.callback.CameraStateSink;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.plugin.magicemoji.facedetect.FaceDetect;
import com.velbeno.plugin.magicemoji.facedetect.FaceppFaceDetect;
import com.velbeno.plugin.magicemoji.filter.morph.util.LogUtil;
import com.velbeno.plugin.magicemoji.filter.morph.util.SimpleQueueHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

import org.wysaid.common.ClientBufferTextureDrawer;
import org.wysaid.nativePort.CGEImageHandler;
import org.wysaid.nativePort.CGENativeLibrary;
import org.wysaid.nativePort.CGESubstitutionFilterWrapper;

/**
 * Also serves as the detector callback for its own source image and as a camera-state sink.
 */
public class GPUImageFaceSubstitutionFilter extends GPUImageFilter implements FacePointsListener, CameraStateSink {

    /**
     * Points per face mesh: 101 key points plus 29 added ones, so every point buffer here holds
     * 260 floats, and the triangle indices below go no higher than 129.
     */
    protected static final int FACE_ALL_KEY_POINT_SIZE = 130;
    /**
     * Points read from detection or config; JSON point arrays must hold exactly twice this many
     * numbers, 202, to be used.
     */
    protected static final int FACE_KEY_POINT_SIZE = 101;
    // face additional points size;
    protected static final int FACE_ADDITIONAL_POINT_SIZE = 29;

    /**
     * Carries face updates from setFaces to onDraw, which consumes the queue before reading
     * mHaveFace or mDstFaceKeyPoints.
     */
    protected SimpleQueueHelper mQueue;
    /**
     * Snapshot taken by saveOutputStatus; restoreOutputStatus re-applies the latest one, so the
     * two calls must pair around any offscreen rendering.
     */
    protected int[] mOutputFBO;
    protected int[] mOutputViewport;
    protected JsonObject mConfig;
    protected String mDirPath;

    /**
     * Filter config strings for the image handlers; an empty string in the JSON is stored as null,
     * which means no filter.
     */
    protected String mPreFilterConfig;
    protected String mPostFilterConfig;

    /**
     * Decoded source face image; it exists only during parseConfig and is recycled and cleared at
     * its end.
     */
    protected Bitmap mSrcImage;
    protected boolean mHaveFace;
    /**
     * Destination face points as fractions of the output size with y flipped, a direct
     * native-order buffer of 130 x,y float pairs (130 * 2 * 4 = 1040 bytes), written by the queued
     * setFaces task.
     */
    protected FloatBuffer mDstFaceKeyPoints;

    /**
     * Native substitution engine: created in parseConfig with the 130-point size and the built-in
     * indices, then given source texture, mask texture and per-frame destination points.
     */
    protected CGESubstitutionFilterWrapper mWrapper;

    protected int mWidth;
    protected int mHeight;

    /**
     * Offscreen target of mWidth x mHeight that holds the camera frame, runs the post filter and
     * receives the substitution before drawResult draws it out.
     */
    protected CGEImageHandler mHandler;
    protected ClientBufferTextureDrawer mDrawer2;

    protected Context mContext;
    protected FaceDetect mFaceDetector;

    /**
     * Source image size, set only on the detection path so onFacePoints can turn pixel coordinates
     * into 0..1 fractions.
     */
    protected int mSrcImageWidth;
    protected int mSrcImageHeight;

    public final String BUILTIN_FACE_MASK_IMAGE = "fm_builtin_face_mask.jpg";
    /**
     * Key points of the built-in mask image as x,y pairs given as fractions of its width and
     * height, loaded into the first slots of a point buffer.
     */
    public final float[] BUILTIN_MASK_KEYPOINTS = {
            0.0777778f, 0.354f, 0.0822222f, 0.45f, 0.0977778f, 0.542f, 0.122222f, 0.634f,
            0.153333f, 0.72f, 0.2f, 0.796f, 0.257778f, 0.858f, 0.326667f, 0.912f, 0.404444f, 0.952f, 0.502222f,
            0.962f,
            0.593333f, 0.94f, 0.671111f, 0.892f, 0.733333f, 0.834f, 0.786667f, 0.768f, 0.824444f, 0.69f, 0.851111f,
            0.6f,
            0.866667f, 0.504f, 0.873333f, 0.41f, 0.866667f, 0.314f,
            0.1f, 0.29f, 0.137778f, 0.248f, 0.195556f, 0.236f, 0.257778f, 0.238f, 0.32f, 0.25f,
            0.364444f, 0.286f, 0.308889f, 0.284f, 0.253333f, 0.276f, 0.2f, 0.27f, 0.148889f, 0.276f,
            0.56f, 0.28f, 0.602222f, 0.238f, 0.664444f, 0.22f, 0.731111f, 0.212f, 0.791111f, 0.22f,
            0.837778f, 0.258f, 0.784444f, 0.25f, 0.731111f, 0.248f, 0.673333f, 0.256f, 0.617778f, 0.272f,
            0.171111f, 0.37f, 0.191111f, 0.352f,
            0.217778f, 0.342f, 0.253333f, 0.338f, 0.291111f, 0.34f, 0.322222f, 0.352f, 0.348889f, 0.374f,
            0.317778f, 0.38f, 0.288889f, 0.384f, 0.255556f, 0.39f, 0.222222f, 0.388f, 0.195556f, 0.38f,
            0.584444f,
            0.362f, 0.606667f, 0.338f, 0.635556f, 0.322f, 0.673333f, 0.316f, 0.708889f, 0.316f,
            0.737778f, 0.324f, 0.762222f, 0.34f, 0.737778f, 0.354f, 0.711111f, 0.362f, 0.68f, 0.368f, 0.644444f,
            0.366f,
            0.613333f, 0.364f,
            0.411111f, 0.362f,
            0.413333f, 0.438f,
            0.404444f, 0.516f, 0.364444f, 0.562f, 0.395556f, 0.61f, 0.455556f, 0.606f, 0.497778f, 0.604f,
            0.56f, 0.598f, 0.58f, 0.55f, 0.535556f, 0.508f, 0.52f, 0.432f, 0.515556f, 0.356f,
            0.353333f, 0.74f, 0.391111f, 0.708f, 0.442222f, 0.686f, 0.484444f, 0.69f,
            0.522222f, 0.68f, 0.575556f, 0.696f, 0.624444f, 0.72f, 0.593333f, 0.76f, 0.553333f, 0.792f, 0.493333f,
            0.808f, 0.433333f, 0.802f, 0.386667f, 0.776f, 0.371111f, 0.74f, 0.428889f, 0.73f, 0.486667f, 0.73f,
            0.542222f, 0.722f, 0.604444f, 0.722f, 0.546667f, 0.732f, 0.488889f, 0.744f, 0.428889f,
            0.74f,
            0.255556f, 0.366f, 0.673333f, 0.344f,
            0.462222f, 0.35f, 0.466667f, 0.484f, 0.471111f, 0.548f, 0.475556f, 0.604f
    };

    /**
     * Mesh triangles, three point indices each, shared by the source, mask and destination point
     * sets; the later rows join contour and other key points to the added points 101-129.
     */
    public final short[] BUILTIN_FACE_INDICES = {
            97, 24, 29, 23, 24, 29, 23, 29, 30, 19, 20, 0,
            33, 34, 18, 19, 20, 28, 20, 21, 28, 21, 28, 27, 21, 27, 22, 22, 27, 26, 22, 23, 26, 26, 25, 23,
            23, 24, 25, 29, 30, 38, 30, 31, 38, 31, 38, 37, 31, 32, 37, 32, 37, 36, 32, 33, 36, 36, 35, 33,
            33, 34, 35,
            0, 1, 39, 0, 19, 39, 19, 28, 39, 28, 39, 40, 28, 40, 27, 27, 40, 41, 27, 41, 26, 26, 41, 42,
            26, 42, 25, 25, 42, 43, 25, 43, 24, 24, 43, 44, 24, 44, 45, 24, 45, 63, 24, 63, 97,
            97, 74, 29, 29, 51, 74, 51, 52, 29, 29, 52, 53, 29, 53, 38, 38, 53, 54, 38, 54, 37, 37, 54,
            55, 37, 55, 36, 36, 55, 56, 36, 56, 35, 35, 56, 57, 35, 57, 34, 34, 57, 18,
            17, 18, 57,
            1, 39, 2, 2, 39, 50, 2, 50, 49, 2, 49, 48, 48, 47, 65, 47, 46, 65, 46, 45, 64,
            2, 65, 48, 45, 64, 63, 46, 64, 65,
            58, 57, 17, 58, 16, 17, 59, 58, 16, 60, 59, 16, 60, 16, 72,
            60, 61, 72, 61, 62, 72, 62, 72, 73, 51, 62, 73, 51, 73, 74, 63, 97, 64,
            97, 74, 73, 64, 73, 97, 64, 73, 98, 64, 65, 98, 72, 73, 98, 65, 98, 99,
            72, 98, 99, 99, 71, 72, 99, 70, 71, 99, 69, 70, 99, 68, 69, 99, 67, 68,
            99, 66, 67, 99, 65, 66, 65, 2, 3, 65, 3, 66, 66, 3, 4, 66, 4, 67,
            67, 4, 75, 67, 75, 76, 67, 76, 77, 67, 68, 77, 68, 77, 78, 68, 69, 78,
            78, 79, 69, 69, 70, 79, 79, 80, 70, 70, 80, 81, 70, 81, 14, 70, 71, 14,
            14, 15, 71, 71, 72, 15, 15, 16, 72, 4, 5, 75, 5, 6, 75, 75,
            86, 6, 6, 7, 86, 85, 86, 7, 7, 8, 85, 84, 85, 8, 8, 9, 84,
            83, 84, 9, 83, 9, 10, 82, 83, 10, 82, 10, 11, 81, 82, 11, 11, 12, 81, 12,
            13, 81, 13, 14, 81, 75, 76, 87, 76, 87, 88, 76, 88, 77, 77, 88, 78, 78, 88, 89,
            78, 89, 79, 79, 89, 90, 79, 90, 80, 80, 90, 91, 80, 91, 81, 91, 81, 82, 91, 82,
            92, 82, 92, 83, 92, 83, 93, 83, 93, 84, 93, 84, 94, 84, 94, 85, 94, 85, 86, 94,
            86, 87, 86, 87, 75, 39, 40, 50, 40, 41, 50, 49, 50, 41, 41, 42, 49, 49, 48, 42,
            42, 43, 48, 48, 47, 43, 43, 44, 47, 47, 46, 44, 44, 45, 46, 51, 52, 62, 52, 62,
            53, 53, 62, 61, 61, 54, 53, 54, 61, 60, 60, 54, 55, 55, 60, 59, 59, 55, 56, 56,
            59, 58, 56, 57, 58,

            0, 101, 102, 0, 102, 1, 1, 102, 103, 1, 103, 2, 2, 103, 104, 2, 104, 3,
            3, 104, 105, 3, 105, 4, 4, 105, 106, 4, 106, 5, 5, 106, 107, 5, 107, 6,
            6, 107, 108, 6, 108, 7, 7, 108, 109, 7, 109, 8, 8, 109, 110, 8, 110, 9,
            9, 110, 111, 9, 111, 10, 10, 111, 112, 10, 112, 11, 11, 112, 113, 11, 113, 12,
            12, 113, 114, 12, 114, 13, 13, 114, 115, 13, 115, 14, 14, 115, 116, 14, 116, 15,
            15, 116, 117, 15, 117, 16, 16, 117, 118, 16, 118, 17, 17, 118, 119, 17, 119, 18,

            0, 120, 101, 0, 19, 120, 19, 121, 120, 20, 121, 19, 20, 122, 121, 21,
            122, 20, 21, 123, 122, 22, 123, 21, 22, 124, 123, 23, 124, 22, 23, 125, 124,
            30, 125, 23, 31, 125, 30, 31, 126, 125, 32, 126, 31, 32, 127, 126, 33, 127, 32,
            33, 128, 127, 34, 128, 33, 34, 129, 128, 34, 18, 129,
            18, 119, 129
    };

    /**
     * Texture of the prepared source face; zero means none, and onDraw then skips substitution. It
     * is zeroed in onInit and whenever detection finds no face.
     */
    protected int mSrcTextureID;;
    protected int mCameraRotation;
    protected boolean mIsFrontCamera;
    protected boolean mIsRecording;

    /**
     * Only stores sizes, config and paths and allocates buffers; GL and native objects are created
     * later in onInit, and no face is assumed until setFaces reports one.
     */
    GPUImageFaceSubstitutionFilter(Context context, int width, int height, JsonObject params, String dirPath) {

        mQueue = new SimpleQueueHelper();
        mOutputFBO = new int[1];
        mOutputViewport = new int[4];

        mWidth = width;
        mHeight = height;
        mConfig = params;
        mDirPath = dirPath;
        mContext = context;

        mDstFaceKeyPoints = ByteBuffer.allocateDirect(FACE_ALL_KEY_POINT_SIZE * 2 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        mHaveFace = false;
    }

    public static GPUImageFaceSubstitutionFilter create(Context context, int width, int height, JsonObject params, String dirPath) {
        return new GPUImageFaceSubstitutionFilter(context, width, height, params, dirPath);
    }

    /**
     * Releases the native wrapper, the offscreen handler and the drawer, each only if created, and
     * nulls them so a repeated call does nothing.
     */
    @Override
    public void onDestroy() {

        if (mWrapper != null) {
            mWrapper.release();
            mWrapper = null;
        }
        mDstFaceKeyPoints = null;

        if (mHandler != null) {
            mHandler.release();
            mHandler = null;
        }

        if (mDrawer2 != null) {
            mDrawer2.release();
            mDrawer2 = null;
        }
    }

    /**
     * Reads back the bound framebuffer and viewport so later offscreen passes can return to the
     * caller's render target.
     */
    protected void saveOutputStatus() {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, mOutputFBO, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, mOutputViewport, 0);
    }

    protected void restoreOutputStatus() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mOutputFBO[0]);
        GLES20.glViewport(mOutputViewport[0], mOutputViewport[1], mOutputViewport[2], mOutputViewport[3]);
    }

    /**
     * Receives the detector's result for the source image; parseConfig attaches this object as
     * callback only around its detect call.
     */
    @Override
    public void onFacePoints(byte[] data, FaceInfo[] faceInfo) {
        // With no face the source texture id is zeroed, which keeps onDraw on the plain drawing
        // path.
        if (faceInfo == null || faceInfo.length == 0) {
            mSrcTextureID = 0;
            return;
        }
        FaceInfo f = faceInfo[0];

        FloatBuffer keyPoints = FloatBuffer.allocate(2 * FACE_ALL_KEY_POINT_SIZE );
        float[] outArray = keyPoints.array();
        // Turns the first face's 101 pixel points into fractions of the source image, e.g. x 540
        // in a 1080-wide image becomes 0.5; unlike destination points, y is not flipped.
        for (int i = 0; i != FACE_KEY_POINT_SIZE; ++i) {
            outArray[i * 2] = f.points[i].x / mSrcImageWidth;
            outArray[i * 2 + 1] = f.points[i].y / mSrcImageHeight;
        }
        calcAdditionalVertices(keyPoints, keyPoints, FACE_KEY_POINT_SIZE);
        // genSrcTexture may render through an image handler, so the output framebuffer and
        // viewport are captured first and restored afterwards.
        saveOutputStatus();
        if (genSrcTexture()) {
            mWrapper.setSrcTexture(mSrcTextureID, mSrcImageWidth, mSrcImageHeight, keyPoints);
        }
        restoreOutputStatus();
    }

    /**
     * Uploads the source bitmap as a texture, through an image handler running the pre filter when
     * one is configured, and reports whether a nonzero id came back. Once parseConfig has recycled
     * the bitmap it returns false.
     */
    protected boolean genSrcTexture() {
        if (mSrcImage == null || mSrcImage.isRecycled()) {
            return false;
        }

        if (mPreFilterConfig != null) {
            CGEImageHandler handler = new CGEImageHandler();
            handler.initWithBitmap(mSrcImage, false);
            handler.setFilterWithConfig(mPreFilterConfig);
            mSrcTextureID = handler.getResultTextureID();
        } else {
            mSrcTextureID = org.wysaid.common.TextureUtils.loadTexture(mSrcImage);
        }

        return mSrcTextureID != 0;
    }

    /**
     * "blend" must be present, since its value is read unconditionally; a missing key throws and
     * onInit only logs it. File names are joined directly to dirPath, which onInit ends with a
     * slash.
     */
    protected void parseConfig(String dirPath) throws IOException {
        mWrapper = CGESubstitutionFilterWrapper.create(FACE_ALL_KEY_POINT_SIZE,
                mConfig.get("blend").getAsInt() != 0);
        mWrapper.setIndices(ShortBuffer.wrap(BUILTIN_FACE_INDICES));
        JsonElement temp = mConfig.get("prefilter");
        if (temp != null) {
            mPreFilterConfig = temp.getAsString();
            if (mPreFilterConfig.length() == 0) {
                mPreFilterConfig = null;
            }
        }

        temp = mConfig.get("postfilter");
        if (temp != null) {
            mPostFilterConfig = temp.getAsString();
            if (mPostFilterConfig.length() == 0) {
                mPostFilterConfig = null;
            }
        }

        // A missing "image" key leaves mSrcImage null, so no source texture is set and onDraw
        // never substitutes.
        temp = mConfig.get("image");
        String imgFileName = temp == null ? null : temp.getAsString();

        mSrcImage = imgFileName == null ? null : BitmapFactory.decodeFile(dirPath + imgFileName);

        if (mSrcImage != null) {//成功找到了图像
            temp = mConfig.get("srcPoints");
            if (temp != null && temp.isJsonArray()) {
                JsonArray in = temp.getAsJsonArray();

                FloatBuffer keyPoints = FloatBuffer.allocate(2 * FACE_ALL_KEY_POINT_SIZE);

                // Configured points are used as given, with no scaling; an array of any length
                // other than 202 skips the source texture, and no detection is tried in that case.
                if (in.size() == 2 * FACE_KEY_POINT_SIZE) {
                    float[] outArray = keyPoints.array();
                    for (int i = 0; i < 2 * FACE_KEY_POINT_SIZE; ++i) {
                        outArray[i] = in.get(i).getAsFloat();
                    }
                    calcAdditionalVertices(keyPoints, keyPoints, FACE_KEY_POINT_SIZE);

                    if (genSrcTexture()) {
                        mWrapper.setSrcTexture(mSrcTextureID, mSrcImage.getWidth(), mSrcImage.getHeight(), keyPoints);
                    }
                }

            } else {
                // Without configured points the face is found by running the detector on the image
                // itself; the cast requires the context to be an Activity, and a failure here
                // lands in onInit's catch.
                if (mFaceDetector == null) {
                    mFaceDetector = new FaceppFaceDetect((Activity) mContext);
                }

                mSrcImageWidth = mSrcImage.getWidth();
                mSrcImageHeight = mSrcImage.getHeight();
                mFaceDetector.setCallback(this);

                // Heap buffer sized for 4 bytes per pixel to receive the bitmap's pixels for the
                // detector.
                ByteBuffer data = ByteBuffer.allocate(mSrcImage.getWidth() * mSrcImage.getHeight() * 4);
                mSrcImage.copyPixelsToBuffer(data);

                mFaceDetector.setInputDataFormat(mSrcImage.getWidth(), mSrcImage.getHeight(), 3);
                mFaceDetector.resume();

                mFaceDetector.detect(data.array(), mSrcImage.getWidth(), mSrcImage.getHeight());

                mFaceDetector.setCallback(null);
            }
        }

        JsonElement maskName = mConfig.get("mask");
        JsonElement maskPoints = mConfig.get("maskPoints");
        int maskTexture = 0;
        Bitmap maskImg = null;

        // A custom mask needs both a name and a point array; if either is missing the built-in
        // asset is used, but a point array of the wrong length sets no mask at all.
        if (maskName != null && maskPoints != null && maskPoints.isJsonArray()) {
            JsonArray in = maskPoints.getAsJsonArray();
            if (in.size() == 2 * FACE_KEY_POINT_SIZE) {
                maskImg = BitmapFactory.decodeFile(dirPath + maskName.getAsString());
                maskTexture = org.wysaid.common.TextureUtils.loadTexture(maskImg);

                FloatBuffer keyPoints = FloatBuffer.allocate(2 * FACE_ALL_KEY_POINT_SIZE);
                float[] outArray = keyPoints.array();
                for (int i = 0; i < 2 * FACE_KEY_POINT_SIZE; ++i) {
                    outArray[i] = in.get(i).getAsFloat();
                }
                calcAdditionalVertices(keyPoints, keyPoints, FACE_KEY_POINT_SIZE);

                mWrapper.setMaskTexture(maskTexture, maskImg.getWidth(), maskImg.getHeight(), keyPoints);
            }
        } else {
            // Built-in mask from the app assets, paired with BUILTIN_MASK_KEYPOINTS; the stream is
            // closed even if decoding throws.
            InputStream maskStream = mContext.getAssets().open(BUILTIN_FACE_MASK_IMAGE);
            try {
                maskImg = BitmapFactory.decodeStream(maskStream);
            } finally {
                maskStream.close();
            }
            maskTexture = org.wysaid.common.TextureUtils.loadTexture(maskImg);

            FloatBuffer keyPoints = FloatBuffer.allocate(2 * FACE_ALL_KEY_POINT_SIZE);
            // The relative put fills slots from index 0; calcAdditionalVertices uses absolute
            // indices, so the position this put leaves behind does not matter.
            keyPoints.put(BUILTIN_MASK_KEYPOINTS);
            calcAdditionalVertices(keyPoints, keyPoints, FACE_KEY_POINT_SIZE);

            mWrapper.setMaskTexture(maskTexture, maskImg.getWidth(), maskImg.getHeight(), keyPoints);
        }

        // Recycled once uploaded; from here on genSrcTexture cannot rebuild the source texture.
        if (mSrcImage != null && !mSrcImage.isRecycled()) {
            mSrcImage.recycle();
            mSrcImage = null;
        }
    }

    /**
     * Needs a current GL context: it parses the config, then creates the drawer and an offscreen
     * handler of the current output size carrying the post filter.
     */
    @Override
    public void onInit() {
        super.onInit();
        mSrcTextureID = 0;

        try {
            String dirPath = mDirPath;
            // Normalises the directory to end in '/' and descends into "substitution/"; an empty
            // mDirPath makes charAt throw, which skips the whole config.
            char endChar = dirPath.charAt(dirPath.length() - 1);
            if (endChar != '/')
                dirPath += '/';
            dirPath += "substitution/";

            saveOutputStatus();

            // While the config is parsed, images named inside native filter configs are loaded
            // relative to dirPath, passed as the callback argument, and recycled when the native
            // side reports them loaded; the callback is cleared right after.
            CGENativeLibrary.setLoadImageCallback(new CGENativeLibrary.LoadImageCallback() {
                @Override
                public Bitmap loadImage(String name, Object arg) {
                    String path = (String) arg;
                    return path == null ? null : BitmapFactory.decodeFile((String) arg + name);
                }

                @Override
                public void loadImageOK(Bitmap bitmap, Object arg) {
                    if (bitmap != null && !bitmap.isRecycled())
                        bitmap.recycle();
                }
            }, dirPath);

            parseConfig(dirPath);
            CGENativeLibrary.setLoadImageCallback(null, null);
        } catch (Exception e) {
            LogUtil.ERR.log("Error in face substitution filter: " + e.getMessage());
            e.printStackTrace();
        }

        mDrawer2 = ClientBufferTextureDrawer.create();
        mHandler = new CGEImageHandler();
        mHandler.initWithSize(mWidth, mHeight, false);

        if (mPostFilterConfig != null) {
            mHandler.setFilterWithConfig(mPostFilterConfig, true, false);
        }
        restoreOutputStatus();

        // Unbinds any vertex buffer the native code left bound, since drawing here passes vertex
        // data from client-side FloatBuffers and a bound array buffer would make those pointers be
        // read as buffer offsets.
        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    @Override
    public void onDraw(int texId, FloatBuffer cubeBuffer, FloatBuffer textureBuffer) {
        if (!isInitialized())
            return;

        // setFaces never writes face state directly; its queued updates are taken here, before
        // mHaveFace and mDstFaceKeyPoints are read.
        mQueue.consumeLast();

        // Substitution needs both a tracked face and a source texture; otherwise the frame goes
        // straight to the current target.
        if (mHaveFace && mSrcTextureID != 0) {//有脸则进入换脸逻辑.
            saveOutputStatus();
            boolean needPop = mPostFilterConfig != null;

            // Draws the camera frame into the handler's target at the full output size, then runs
            // the handler's filters on it.
            mHandler.bindTargetFBO();
            GLES20.glViewport(0, 0, mWidth, mHeight);
            mDrawer2.drawTexture(texId, cubeBuffer, textureBuffer, GLES20.GL_TRIANGLE_STRIP);

            mHandler.processFilters();
            int tex = mHandler.getTargetTextureID();
            int fbo = mHandler.getTargetFrameBufferID();

            //正式应用换脸.
            mWrapper.runSubstitution(fbo, mWidth, mHeight, mDstFaceKeyPoints, 0);
            // Submits the substitution drawn into the handler's framebuffer before its buffers are
            // swapped and its result drawn.
            GLES20.glFlush();

            if (needPop) {
                mHandler.swapBufferFBO();
            }

            // The caller's framebuffer and viewport are restored before drawResult so the result
            // lands in the caller's render target.
            restoreOutputStatus();

            mHandler.drawResult();

            GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);

        } else {
            mDrawer2.drawTexture(texId, cubeBuffer, textureBuffer, GLES20.GL_TRIANGLE_STRIP);
        }
    }

    @Override
    public void setFaces(final FaceInfo[] faces) {
        // Does no buffer or GL work itself; the update runs later from onDraw through the queue.
        mQueue.offer(new Runnable() {
            @Override
            public void run() {

                // No face turns substitution off from the next frame; the old points stay in the
                // buffer.
                if (faces == null || faces.length == 0) {
                    mHaveFace = false;
                    return;
                }

                mHaveFace = true;

                ((Buffer) mDstFaceKeyPoints).position(0);
                // Only the first face is used. Points become fractions of the output size with y
                // flipped: at height 1280, y 320 becomes (1280 - 320) / 1280 = 0.75.
                PointF[] points = faces[0].points;
                int i = 0;
                for (int j = points.length; i != j; ++i) {
                    mDstFaceKeyPoints.put(i * 2, points[i].x / mWidth);
                    mDstFaceKeyPoints.put(i * 2 + 1, (mHeight - points[i].y) / mHeight);
                }

                // Fills points 101-129 from the key points; this reads point 99, so a face needs
                // at least 100 points.
                calcAdditionalVertices(mDstFaceKeyPoints, mDstFaceKeyPoints, FACE_KEY_POINT_SIZE);
            }
        });
    }

    @Override
    public void onOutputSizeChanged(final int width, final int height) {
        // 尺寸改变函数.
        super.onOutputSizeChanged(width, height);

        // Rebuilds the offscreen target only when the size really changes and the handler exists;
        // before onInit the new size is just stored for it.
        if (mWidth != width || mHeight != height) {
            mWidth = width;
            mHeight = height;
            if (mHandler != null) {
                saveOutputStatus();
                mHandler.initWithSize(width, height, false);
                restoreOutputStatus();
                GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
            }
        }
    }

    @Override
    public void setCameraFacing(boolean isFront) {
        mIsFrontCamera = isFront;
    }

    @Override
    public void setTextureSize(int width, int height) {

    }

    @Override
    public void setCameraRotation(int rotation) {
        mCameraRotation = rotation;
    }

    @Override
    public void setRecordingState(boolean recording) {
        mIsRecording = recording;
    }

    // Appends 29 points after the first src_size ones: points 0-23 and 30-34 scaled by 1.5
    // and shifted by half of point 99.
    public static void calcAdditionalVertices(FloatBuffer dst, FloatBuffer src, int src_size) {

        // Each added point is 1.5 * p - 0.5 * c with c as point 99, which pushes p out to 1.5
        // times its distance from c: with c (0.5, 0.4), point 0 at (0.1, 0.3) becomes (-0.1,
        // 0.25).
        final float SCALE_RATIO = 1.5f;

        float firstSpotX = src.get(2 * 99);
        float firstSpotY = src.get(2 * 99 + 1);

        float spotOffsetX = -0.5f * firstSpotX;
        float spotOffsetY = -0.5f * firstSpotY;

        // With src_size 101, writes start at float 202, past every float read, so dst and src can
        // be one buffer, as every caller passes; 29 pairs then end exactly at float 260.
        int dst_j = src_size * 2;
        for (int i = 0; i < 48; i += 2) {
            dst.put(dst_j, spotOffsetX + SCALE_RATIO * src.get(i));
            dst.put(dst_j + 1, spotOffsetY + SCALE_RATIO * src.get(i + 1));
            dst_j += 2;
        }

        for (int j = 60; j < 70; j += 2) {
            dst.put(dst_j, spotOffsetX + SCALE_RATIO * src.get(j));
            dst.put(dst_j + 1, spotOffsetY + SCALE_RATIO * src.get(j + 1));
            dst_j += 2;
        }

    }
}

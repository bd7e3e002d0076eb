/*
 * Swaps the live faces in the camera frame with the face found in a still picture. setBitmap
 * queues a task on mTextureQueue; when onDraw drains that queue, the task copies the bitmap's
 * pixels and starts face detection. The detection callback pauses detection, notifies the caller's
 * listener once, and passes the detected points to updatePicture. updatePicture stores the
 * picture's key points and uploads the picture as a texture. onDraw draws the face mesh only once
 * a picture, its points and its texture are all ready, and updateDynamicStride pairs each
 * live-face vertex with the picture point of the same index.
 */
package com.velbeno.plugin.magicemoji.filter.morph;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.velbeno.gifshow.magicemoji.face.FacePointsListener;
import com.velbeno.gifshow.magicemoji.callback.ResourceFiles;
import com.velbeno.gifshow.magicemoji.util.Encryption;
import com.velbeno.gifshow.magicemoji.loader.BitmapLoader;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.plugin.magicemoji.facedetect.FaceDetect;
import com.velbeno.plugin.magicemoji.facedetect.FaceppFaceDetect;
import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple2;
import com.velbeno.plugin.magicemoji.filter.morph.util.LogUtil;
import com.velbeno.plugin.magicemoji.util.EncryptionUtils;
import com.velbeno.plugin.magicemoji.util.IOUtils;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.OpenGlUtils;

public class GPUImageSwapPicFilter extends GPUImageSwapFaceFilter implements ResourceFiles {

    /**
     * Draws the incoming frame unchanged; onDraw calls it before the mesh is drawn on top.
     */
    GPUImageFilter mFilter = new GPUImageFilter();

    private MagicEmojiConfig.SwapPicConfig mConfig;
    private String mConfigPath;

    private Bitmap mPicture = null;
    /**
     * Keys 0 to 100 hold the picture's detected points in pixels; key 200+i holds the point
     * derived for each index i that has an mMeshScaleMap entry.
     */
    private HashMap<Integer, Tuple2> mPicFacePoints = new HashMap<>();
    /**
     * Holds -1 until a picture is uploaded; onDraw draws the mesh only when this is 0 or more.
     */
    private int mPictureHandle = -1;
    /**
     * Bitmap waiting for its detection result; the queued task in setBitmap sets it and the
     * detection callback takes it.
     */
    private Bitmap mNewPicture = null;
    private int mPictureUniform = -1;

    private FaceDetect mFaceDetect;
    /**
     * One-shot listener for the next detection result.
     */
    private FacePointsListener mCallBack;

    public GPUImageSwapPicFilter(Context context, int width, int height, String vertexShader,
                                 String fragmentShader, Bitmap bitmapArray, String mapFileString) {
        super(width, height, vertexShader, fragmentShader, bitmapArray, mapFileString);

        mSupportFaceCount = 4;
        mMinFaceCount = 1;

        mFaceDetect = new FaceppFaceDetect((Activity) context);
        mFaceDetect.setCallback(new FacePointsListener() {
			@Override
			public void onFacePoints(byte[] bytes, FaceInfo[] faceInfos) {
                // The listener is taken and cleared before it is called, so each setBitmap call
                // reports at most once; pause stops detection after this first result.
                FacePointsListener innerCallback = mCallBack;
                mCallBack = null;
                mFaceDetect.pause();

                if (innerCallback != null) {
                    innerCallback.onFacePoints(bytes, faceInfos);
                }

                // With no faces, updatePicture is not called and the previous picture stays in
                // use.
                if (faceInfos != null && faceInfos.length > 0) {
                    // Points of all faces are joined in order, and updatePicture keeps only the
                    // first 101 entries of this list.
                    List<PointF> allFaceInfo = new ArrayList<>();
                    for (FaceInfo info: faceInfos) {
                        allFaceInfo.addAll(Arrays.asList(info.points));
                    }

                    Bitmap picture = mNewPicture;
                    mNewPicture = null;
                    updatePicture(picture, toTuples(allFaceInfo));
                }
            }
        });
    }

    /**
     * A null list yields an empty list, which updatePicture rejects because it has fewer than 101
     * points.
     */
    public List<Tuple2> toTuples(List<PointF> points) {
        List<Tuple2> ret;
        if (points != null) {
            ret = new ArrayList<>();
            for (PointF pt: points) {
                ret.add(new Tuple2(pt.x, pt.y));
            }
        } else {
            ret = Collections.emptyList();
        }

        return ret;
    }

    /**
     * Null or recycled bitmaps are ignored; the task runs only when onDraw consumes mTextureQueue.
     */
    public void setBitmap(final Bitmap bmp, final FacePointsListener callback) {
        if (bmp != null && ! bmp.isRecycled()) {
            mTextureQueue.offer(new Runnable() {
                @Override
                public void run() {
                    mNewPicture = bmp;
                    mCallBack = callback;

                    // Allows four bytes per pixel, so a 640x480 bitmap needs 1,228,800 bytes.
                    ByteBuffer buffer = ByteBuffer.allocate(bmp.getWidth() * bmp.getHeight() * 4);
                    bmp.copyPixelsToBuffer(buffer);
                    buffer.position(0);

                    mFaceDetect.setInputDataFormat(bmp.getWidth(), bmp.getHeight(), 3);
                    mFaceDetect.resume();
                    mFaceDetect.detect(buffer.array(), bmp.getWidth(), bmp.getHeight());
                }
            });
        }
    }

    public Bitmap getBitmap() {
        return mPicture;
    }

    @Override
    public List<ResourceSpec> getEmbeddedPictures() {
        // Requires mConfig, which create sets; for the name "a" it gives
        // mConfigPath/swap_pic/a.jpg and mConfigPath/swap_pic_icons/a.png.
        List<ResourceSpec> ret = new ArrayList<>(mConfig.mFileNames.size());

        for (String fileName: mConfig.mFileNames) {
            ret.add(new ResourceSpec(fileName, new File(mConfigPath + "/swap_pic/" + fileName + ".jpg"),
                    new File(mConfigPath + "/swap_pic_icons/" + fileName + ".png")));
        }

        return ret;
    }

    public void updatePicture(Bitmap picture, List<Tuple2> keyPoints) {
        if (picture == null || picture.isRecycled()) {
            LogUtil.INFO.log("bad bitmap");
            return;
        }

        // Fewer than 101 points is treated as no face, and the current picture is kept.
        if (keyPoints.size() < 101) {
            LogUtil.INFO.log("this picture has no face");
            return;
        }

        this.mPicture = picture;

        mPicFacePoints.clear();

        for (int i=0; i<101; i++) {
            mPicFacePoints.put(i, keyPoints.get(i));
        }

        // Point 99 is the anchor; each extra point combines it with point i's offset from it and
        // that index's mesh scale.
        Tuple2 forhead = new Tuple2(mPicFacePoints.get(99));
        for (int i=0; i<101; i++) {
            Float scale = mMeshScaleMap.get(i);
            if (scale != null) {
                Tuple2 pt = mPicFacePoints.get(i);
                mPicFacePoints.put(200 + i, forhead.clone().addWithScale(pt.clone().minus(forhead), scale));
            }
        }

        // The previous texture is deleted before the new upload so replaced pictures do not leave
        // textures behind.
        if (mPictureHandle != -1) {
            GLES20.glDeleteTextures(1, new int[]{mPictureHandle}, 0);
        }

        mPictureHandle = OpenGlUtils.loadTexture(picture, -1, false);

        LogUtil.INFO.log("update pic:" + mPictureHandle + ", facePoints:" + mPicFacePoints.size());
    }

    @Override
    public void onInit() {
        super.onInit();
        // The swap shaders are built after the base init, and uPicture is then looked up in the
        // mesh program they produce.
        super.initShader(mSwapVertexShader, mSwapFragmentShader);

        mFilter.onInit();

        mPictureUniform = GLES20.glGetUniformLocation(mMeshProgramId, "uPicture");
    }

    @Override
    protected void updateDynamicStride() {
        vboDynamicBuffer.position(0);
        vboStaticBuffer.position(0);

        // Each supported face owns an equal share of mMapIndexList; with 400 entries, 4 supported
        // faces and 2 detected faces, 2 * 100 = 200 entries are used.
        int totalConsumedPoints = Math.min(mFaceCount, mSupportFaceCount) * (mMapIndexList.size() / mSupportFaceCount);
        for (int i=0; i<totalConsumedPoints; i++) {
            int index = mMapIndexList.get(i);

            // Get face index and point index
            int faceIndex = 0;
            // The face number is the index's ten-thousands band, so 10037 means face 1, point 37;
            // an index outside every band falls back to face 0.
            for (int j=0; j<mSupportFaceCount; j++) {
                if (index >= j * 10000 && index < (j + 1) * 10000) {
                    faceIndex = j;
                    break;
                }
            }

            index -= faceIndex * 10000;

            // Dynamic Buffer
            Tuple2 vertex = point2vertex(mFacePointsMap.get(faceIndex).get(index));
            // Every live face samples the same picture point for a given index, so all faces show
            // the picture's face.
            Tuple2 coord = picPoint2coord(mPicFacePoints.get(index));
            vboDynamicBuffer.put(vertex.x).put(vertex.y).put(coord.x).put(coord.y);

            // Static Buffer
            if (! mUploaded) {
                Tuple2 tex = mMaskTexCoordinates.get(index);
                vboStaticBuffer.put(tex.x).put(tex.y);
            }
        }
    }

    @Override
    public void onDraw(int textureId, FloatBuffer cubeBuffer, FloatBuffer textureBuffers) {
        mFilter.onDraw(textureId, cubeBuffer, textureBuffers);

        // Applies the latest face data and runs the queued setBitmap tasks here on the drawing
        // thread before the draw check.
        mFaceQueue.consumeLast();
        mTextureQueue.consume();

        // The mesh is skipped until at least one face is tracked and the picture's points and
        // texture exist.
        if (mFaceCount >= 1 && mPicture != null && mPicFacePoints.size() >= 101 && mPictureHandle >= 0) {
            drawFaceMesh(textureId);
        }

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
    }

    @Override
    protected void loadTexture(int textureId) {
        super.loadTexture(textureId);

        // Binds the picture to texture unit 2 and points the uPicture sampler at that unit.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mPictureHandle);
        GLES20.glUniform1i(mPictureUniform, 2);
    }

    /**
     * Converts pixels to 0..1 by picture size; (320, 240) in a 640x480 picture gives (0.5, 0.5).
     */
    protected Tuple2 picPoint2coord(Tuple2 coord) {
        Tuple2 ret = new Tuple2();
        ret.x = coord.x / mPicture.getWidth();
        ret.y = coord.y / mPicture.getHeight();

        return ret;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the picture texture, the pass-through filter and the face detector together
        // with the base resources.
        GLES20.glDeleteTextures(1, new int[]{mPictureHandle}, 0);
        mFilter.destroy();
        mFaceDetect.destroy();
    }

    /**
     * Returns null if reading a shader asset throws IOException; otherwise it sets the path and
     * config that getEmbeddedPictures needs and queues an initial picture with no listener.
     */
    public static GPUImageSwapPicFilter create(Context context, int width, int height, String configPath,
                                              BitmapLoader bitmapLoader, MagicEmojiConfig.SwapPicConfig config) {
        new Encryption(context);

        GPUImageSwapPicFilter instance = null;
        try {
            instance = new GPUImageSwapPicFilter(context, width, height,
                    EncryptionUtils.aesDecrypt(IOUtils.inputStreamToBytes(
                            context.getAssets().open("swap_pic_vs.glsl.ex"))),
                    EncryptionUtils.aesDecrypt(IOUtils.inputStreamToBytes(
                            context.getAssets().open("swap_pic_fs.glsl.ex"))),
                    bitmapLoader.loadBitmap(configPath + "/swap_pic/" + config.mPicName),
                    bitmapLoader.loadText(configPath + "/swap_pic/" + config.mTexName));

            instance.mConfigPath = configPath;
            instance.mConfig = config;

            instance.setBitmap(BitmapFactory.decodeFile("/sdcard/assets/swapPic/swap_pic/0.jpg"), null);

        } catch (IOException e) {
            e.printStackTrace();
        }

        return instance;
    }
}

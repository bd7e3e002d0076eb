/*
 * Adds a list of selectable embedded pictures to face substitution, and a way to feed in a source
 * bitmap for face detection. The picture list is built once, at construction, from the config's
 * "images" array. setBitmap only queues a task; onDraw drains mTextureQueue before drawing, so
 * detection runs on the drawing thread. When the detector reports points, they go to the parent
 * filter and then to the caller, and the detector is paused.
 */
package com.velbeno.plugin.magicemoji.filter.morph;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velbeno.gifshow.magicemoji.face.FacePointsListener;
import com.velbeno.gifshow.magicemoji.callback.ResourceFiles;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.plugin.magicemoji.facedetect.FaceppFaceDetect;
import com.velbeno.plugin.magicemoji.filter.morph.util.LogUtil;
import com.velbeno.plugin.magicemoji.filter.morph.util.SimpleQueueHelper;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/*
 Face substitution with selectable embedded pictures
 */
public class GPUImageFaceSubstitutionExtFilter extends GPUImageFaceSubstitutionFilter implements ResourceFiles {

    /**
     * One entry per name in the config's "images" array; stays empty if that key is missing or not
     * an array.
     */
    List<ResourceFiles.ResourceSpec> mEmbeddedPictures;


    GPUImageFaceSubstitutionExtFilter(Context context, int width, int height, JsonObject jsonObject, String basePath) {
        super(context, width, height, jsonObject, basePath);
        // Pictures are read from basePath + "/substitution/" and icons from the sibling folder,
        // e.g. "/x/substitution/../substitution_icon/a.png".
        parseFileList(basePath + "/substitution/");
    }


    protected void parseFileList(String basePath) {
        mEmbeddedPictures = new ArrayList<>();
        String baseIconPath = basePath + "../substitution_icon/";
        JsonElement imagesJson = mConfig.get("images");
        // for each image, we resolve the thumbnail file and the origin file
        if(imagesJson != null && imagesJson.isJsonArray()) {
            JsonArray jsonArray = imagesJson.getAsJsonArray();
            for(int i=0; i != jsonArray.size(); i++) {
                String image = jsonArray.get(i).getAsString();
                File iconFile = new File(baseIconPath + image + ".png");
                File imageFile = new File(basePath + image + ".jpg");
                // The .jpg file is preferred; the .png fallback is taken without checking that it
                // exists.
                if(!imageFile.exists()) imageFile = new File(basePath + image + ".png");
                if(!iconFile.exists()) {
                    LogUtil.INFO.log("icon not found, use origin image instead.");
                    // Without an icon, the full picture doubles as its thumbnail.
                    iconFile = imageFile;
                }
                Log.d("camera", "thumbnail path:" + iconFile.getAbsolutePath());
                ResourceFiles.ResourceSpec resource = new ResourceFiles.ResourceSpec(
                        image, imageFile, iconFile
                );
                mEmbeddedPictures.add(resource);
            }
        }
    }

    public static GPUImageFaceSubstitutionExtFilter create(Context context, int width, int height,
                                                        JsonObject jsonObject, String basePath) {
        GPUImageFaceSubstitutionExtFilter f;
        f = new GPUImageFaceSubstitutionExtFilter(context, width, height, jsonObject, basePath);
        return f;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    protected SimpleQueueHelper mTextureQueue = new SimpleQueueHelper();
    public void setBitmap(final Bitmap bmp, final FacePointsListener callback) {
        // Null or recycled bitmaps are dropped silently, and the callback is never called.
        if(bmp == null || bmp.isRecycled()) return;
        Runnable bmpRunnable = new Runnable() {
            @Override
            public void run() {

                // The detector is created lazily, and mContext must be an Activity or this cast
                // throws.
                if(mFaceDetector == null) mFaceDetector = new FaceppFaceDetect((Activity) mContext);

                mSrcImage = bmp;
                mSrcImageWidth = bmp.getWidth();
                mSrcImageHeight = bmp.getHeight();

                // Four bytes per pixel, so a 100x50 bitmap needs 20000 bytes.
                final ByteBuffer img = ByteBuffer.allocate(mSrcImageWidth * mSrcImageHeight * 4);
                bmp.copyPixelsToBuffer(img);
                // Copying advances the buffer's position, so it is reset to the start.
                img.position(0);

                mFaceDetector.setCallback(new FacePointsListener() {
                    @Override
                    public void onFacePoints(byte[] data, FaceInfo[] infos) {
                        // The parent filter gets the points before the caller's callback sees
                        // them.
                        GPUImageFaceSubstitutionExtFilter.super.onFacePoints(data, infos);
                        callback.onFacePoints(data, infos);
                        mFaceDetector.pause(); // stop detecting once the source image has been processed
                        // Clearing the source image makes getBitmap return null from here on.
                        mSrcImage = null;
                    }
                });
                mFaceDetector.setInputDataFormat(mSrcImageWidth, mSrcImageHeight, 3);
                mFaceDetector.resume();
                mFaceDetector.detect(img.array(), mSrcImageWidth, mSrcImageHeight);
                // The listener is detached once detect returns, so later detector results skip
                // this callback.
                mFaceDetector.setCallback(null);
            }
        };
        mTextureQueue.offer(bmpRunnable);
    }

    @Override
    public void onDraw(final int texName, final FloatBuffer cubeBuffer, final FloatBuffer textureBuffer) {
        // Runs work queued by setBitmap before the frame is drawn.
        mTextureQueue.consumeLast();
        super.onDraw(texName, cubeBuffer, textureBuffer);
    }

    public Bitmap getBitmap() {
        // Null before any bitmap is processed and again after its face points arrive.
        return mSrcImage;
    }

    public List<ResourceFiles.ResourceSpec> getEmbeddedPictures() {
        return mEmbeddedPictures;
    }
}

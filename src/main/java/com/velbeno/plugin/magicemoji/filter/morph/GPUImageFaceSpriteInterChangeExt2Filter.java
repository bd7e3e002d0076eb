/*
 * Blends the live face into several regions of a sprite sheet, each region with its own mask,
 * radius and pair of face landmarks. extraParse builds a MeshMappingBlendUtil from config shaders,
 * loads an optional background, and reads per-region destination points and mask images. It then
 * hands the util to the base class as mMeshMappingUtil. setFaces queues storage of the whole first
 * face, and renderMapping draws the background and then blends each region using its own anchors.
 * Framebuffer and viewport are saved and restored around work that can change them, and onDestroy
 * frees the background, drawer and mask textures.
 */
package com.velbeno.plugin.magicemoji.filter.morph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.plugin.magicemoji.filter.AnimationFilter;

import java.util.Vector;

import org.wysaid.common.TextureDrawer;
import org.wysaid.common.TextureUtils;
import org.wysaid.mesh.MeshMappingBlendUtil;

public class GPUImageFaceSpriteInterChangeExt2Filter extends GPUImageFaceSpriteInterChangeFilter {

    public static GPUImageFaceSpriteInterChangeExt2Filter create(Context c, String dirPath, int width, int height, JsonElement config) {
        return new GPUImageFaceSpriteInterChangeExt2Filter(c, dirPath, width, height, config);
    }

    public GPUImageFaceSpriteInterChangeExt2Filter(Context c, String dirPath, int width, int height, JsonElement config) {
        super(c, dirPath, width, height, config);
    }

    /**
     * Fills mDstFaceCorePoints from "faceFeature" and mVecMaskData from "masks". A feature's
     * "mask" value is an index into mVecMaskData as built here, so a mask skipped for an
     * undecodable image shifts every later index down by one.
     */
    void parseFaceFeatures(JsonObject rootObj) {
        org.wysaid.sprite.MultiSheetSprite.Sheet frame = (org.wysaid.sprite.MultiSheetSprite.Sheet) mSprite.getSheets().firstElement();

        // Converts sheet pixel coordinates to frame units using the first sheet only: with 4
        // columns on a 1024-pixel-wide texture, rateX is 1/256, so x = 512 becomes 2.0 before
        // mResizing is applied.
        float rateX = (float) frame.columns / frame.textureWidth;
        float rateY = (float) frame.rows / frame.textureHeight;

        JsonArray faceFeatures = rootObj.get("faceFeature").getAsJsonArray();
        JsonArray maskDataArray = rootObj.get("masks").getAsJsonArray();

        Vector<FaceSpriteCorePoint> dstFaceCorePoints = new Vector<>();
        mVecMaskData = new Vector<>();

        for (JsonElement i : faceFeatures) {
            JsonObject object = i.getAsJsonObject();
            JsonArray faceData = object.get("faceData").getAsJsonArray();
            JsonArray anchor = object.get("anchor").getAsJsonArray();

            FaceSpriteCorePoint corePoint = new FaceSpriteCorePoint();
            // Two indices into FaceInfo.points that give this region's source axis; renderMapping
            // uses them directly for the front camera and through MIRROR_FACE_POINTS_INDEX
            // otherwise.
            corePoint.anchor[0] = anchor.get(0).getAsInt();
            corePoint.anchor[1] = anchor.get(1).getAsInt();
            corePoint.radius = object.get("radius").getAsFloat();
            corePoint.maskIndex = object.get("mask").getAsInt();

            // Points are scaled by the frame ratios and mResizing.z/w, then offset by
            // mResizing.x/y. setDstFaceCorePoints is never called on them, so the base class's
            // inverse mapping is not applied here.
            corePoint.points[0] = faceData.get(0).getAsFloat() * rateX * mResizing.z + mResizing.x;
            corePoint.points[1] = faceData.get(1).getAsFloat() * rateY * mResizing.w + mResizing.y;
            corePoint.points[2] = faceData.get(2).getAsFloat() * rateX * mResizing.z + mResizing.x;
            corePoint.points[3] = faceData.get(3).getAsFloat() * rateY * mResizing.w + mResizing.y;

            dstFaceCorePoints.add(corePoint);
        }

        // The field is assigned before super.extraParse runs, so the base class sees a non-null
        // list and skips its own parseFaceData.
        mDstFaceCorePoints = dstFaceCorePoints;

        String spritePrefix = mDirPath + "sprite_asset/";

        for (JsonElement i : maskDataArray) {
            JsonObject object = i.getAsJsonObject();

            JsonArray maskData = object.get("maskData").getAsJsonArray();
            if (maskData == null) {
                continue;
            }

            // Image names are relative to the sprite_asset folder; an image that fails to decode
            // adds no entry.
            Bitmap bmp = BitmapFactory.decodeFile(spritePrefix + object.get("image").getAsString());

            if (bmp == null) {
                continue;
            }

            FMFaceSpriteMaskData faceSpriteMaskData = new FMFaceSpriteMaskData();

            faceSpriteMaskData.texture = TextureUtils.loadTexture(bmp);
            faceSpriteMaskData.width = bmp.getWidth();
            faceSpriteMaskData.height = bmp.getHeight();

            float[] posArray = {
                    maskData.get(0).getAsFloat(),
                    maskData.get(1).getAsFloat(),
                    maskData.get(2).getAsFloat(),
                    maskData.get(3).getAsFloat()
            };

            // The up direction stays in image pixels while the position is the midpoint normalized
            // by image size. For example, points (100,200) and (300,200) on a 400x400 image give
            // direction (200,0) and position (0.5,0.5).
            faceSpriteMaskData.maskUpDirX = posArray[2] - posArray[0];
            faceSpriteMaskData.maskUpDirY = posArray[3] - posArray[1];
            faceSpriteMaskData.maskPosX = 0.5f * (posArray[0] + posArray[2]) / bmp.getWidth();
            faceSpriteMaskData.maskPosY = 0.5f * (posArray[1] + posArray[3]) / bmp.getHeight();

            mVecMaskData.add(faceSpriteMaskData);
        }

    }

    @Override
    protected void extraParse(JsonObject rootObj) {
        // Records the current framebuffer and viewport so that shader creation and texture uploads
        // leave the caller's output target unchanged when restoreOutputStatus runs at the end.
        saveOutputStatus();
        // Any failure here (missing key, unreadable shader, bad JSON type) is only logged. If it
        // happens before the assignment to mMeshMappingUtil, the base class creates a plain
        // MeshMappingUtil instead.
        try {
            String spritePrefix = mDirPath + "sprite_asset/";

            String vshPath = spritePrefix + rootObj.get("vsh").getAsString();
            String fshPath = spritePrefix + rootObj.get("fsh").getAsString();

            String vsh = org.wysaid.common.FileUtils.readTextFile(vshPath);
            String fsh = org.wysaid.common.FileUtils.readTextFile(fshPath);

            mMeshMappingBlendUtil = MeshMappingBlendUtil.create(vsh, fsh, MAX_GEN_KEY_POINT_SIZE);

            JsonElement bgConfig = rootObj.get("background");

            if (bgConfig != null) {
                Bitmap bmp = BitmapFactory.decodeFile(spritePrefix + bgConfig.getAsString());
                if (bmp != null) {
                    mBgTexture = TextureUtils.loadTexture(bmp);
                    mBgTexWidth = bmp.getWidth();
                    mBgTexHeight = bmp.getHeight();
                    mMeshMappingBlendUtil.setBackgroundTexture(mBgTexture);
                }
            }

            parseFaceFeatures(rootObj);

            // Sharing the blend util as mMeshMappingUtil lets the base extraParse reuse it, since
            // the base only creates one when the field is null. It also lets onDraw's useMesh
            // check pass.
            mMeshMappingUtil = mMeshMappingBlendUtil;

        } catch (Exception e) {
            Log.e("libCGE_java", "Invalid config: " + Log.getStackTraceString(e));
        }

        // The base parse still reads an optional single "mask" object and sets the destination and
        // source face steps on the shared util.
        super.extraParse(rootObj);

        mDrawer = TextureDrawer.create();
        // A vertical flip, so the background texture is drawn the right way up.
        mDrawer.setFlipScale(1.0f, -1.0f);

        restoreOutputStatus();
    }

    @Override
    public void setFaces(final FaceInfo[] faces) {
        // The task runs when onDraw calls mQueue.consumeLast. The whole first face is kept because
        // each region picks its own anchor landmarks. When no face is found, mFaceData keeps the
        // old face but mHaveFace turns false, so onDraw skips renderMapping.
        mQueue.offer(new Runnable() {
            @Override
            public void run() {
                mHaveFace = !(faces == null || faces.length == 0);

                if (mHaveFace) {
                    mFaceData = faces[0];
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMeshMappingBlendUtil = null;
        // Zero means no background was loaded, so there is nothing to delete.
        if (mBgTexture != 0) {
            TextureUtils.deleteTexture(mBgTexture);
        }
        mBgTexture = 0;
        if (mDrawer != null) {
            mDrawer.release();
            mDrawer = null;
        }

        if (mVecMaskData != null) {
            for (FMFaceSpriteMaskData maskData : mVecMaskData) {
                TextureUtils.deleteTexture(maskData.texture);
            }
            mVecMaskData = null;
        }
    }

    /**
     * A single saved slot: a second saveOutputStatus before a restore overwrites the first state.
     */
    private int[] mOutputFBO = new int[1];
    private int[] mOutputViewport = new int[4];

    protected void saveOutputStatus() {
        GLES20.glGetIntegerv(GLES20.GL_FRAMEBUFFER_BINDING, mOutputFBO, 0);
        GLES20.glGetIntegerv(GLES20.GL_VIEWPORT, mOutputViewport, 0);
    }

    protected void restoreOutputStatus() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mOutputFBO[0]);
        GLES20.glViewport(mOutputViewport[0], mOutputViewport[1], mOutputViewport[2], mOutputViewport[3]);
    }

    @Override
    protected void renderMapping(int texID) {
        if (mSprite == null || mMeshMappingBlendUtil == null || mDstFaceCorePoints == null) {
            return;
        }

        saveOutputStatus();

        // Prepares the blend source at half the output size (integer division, so a 721-pixel
        // width gives 360). The output framebuffer and viewport are put back afterwards so that
        // later draws land in the filter output.
        boolean isOK = mMeshMappingBlendUtil.updateBlendTexture(texID, mWidth / 2, mHeight / 2);

        restoreOutputStatus();

        // Letterboxes the background. With a 720x1280 output and a 1080x1080 image, minScale =
        // min(0.667, 1.185) = 0.667, so the image is drawn at 720x720 with x = 0 and y = 280.
        if (mBgTexture != 0) {

            float minScale = Math.min((float) mWidth / mBgTexWidth, (float) mHeight / mBgTexHeight);

            float w = mBgTexWidth * minScale;
            float h = mBgTexHeight * minScale;

            float x = 0.5f * (mWidth - w);
            float y = 0.5f * (mHeight - h);

            GLES20.glViewport((int) x, (int) y, (int) w, (int) h);

            mDrawer.drawTexture(mBgTexture);

            GLES20.glViewport(0, 0, mWidth, mHeight);
        }

        // Blending is enabled even when isOK is false and nothing more is drawn here.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        if (!isOK) {
            return;
        }

        // mFaceData must already hold a face; onDraw calls this method only while mHaveFace is
        // true, which setFaces sets together with mFaceData.
        PointF[] faceDataArray = mFaceData.points;

        for (FaceSpriteCorePoint dstFace : mDstFaceCorePoints) {
            float[] dstFacePoints = dstFace.points;
            float dstUpDirX = dstFacePoints[2] - dstFacePoints[0];
            float dstUpDirY = dstFacePoints[3] - dstFacePoints[1];
            float dstPosX = 0.5f * (dstFacePoints[0] + dstFacePoints[2]);
            float dstPosY = 0.5f * (dstFacePoints[1] + dstFacePoints[3]);

            // For an out-of-range mask index, setMaskTexture is not called for this region.
            if (dstFace.maskIndex >= 0 && dstFace.maskIndex < mVecMaskData.size()) {
                FMFaceSpriteMaskData maskData = mVecMaskData.get(dstFace.maskIndex);
                mMeshMappingBlendUtil.setMaskTexture(maskData.texture, maskData.maskUpDirX, maskData.maskUpDirY, maskData.maskPosX, maskData.maskPosY, maskData.width, maskData.height);
            }

            PointF start;
            PointF end;

            if (mIsFrontCamera) {
                start = faceDataArray[dstFace.anchor[0]];
                end = faceDataArray[dstFace.anchor[1]];
            } else {
                start = faceDataArray[AnimationFilter.MIRROR_FACE_POINTS_INDEX[dstFace.anchor[0]]];
                end = faceDataArray[AnimationFilter.MIRROR_FACE_POINTS_INDEX[dstFace.anchor[1]]];
            }

            // Face points use a top-down y axis; subtracting from mHeight flips it. With mHeight =
            // 1280, y = 300 becomes 980.
            float srcStartX = start.x;
            float srcStartY = mHeight - start.y;

            float srcEndX = end.x;
            float srcEndY = mHeight - end.y;

            mMeshMappingBlendUtil.setRadius(dstFace.radius);

            mMeshMappingBlendUtil.setSrcUpDir(srcEndX - srcStartX, srcEndY - srcStartY);
            // Destination direction is in frame units, so it is scaled by the unpadded canvas
            // size, with x negated.
            mMeshMappingBlendUtil.setDstUpDir(-dstUpDirX * mRealDstCanvasSize.x, dstUpDirY * mRealDstCanvasSize.y);

            // The source midpoint is normalized to 0..1 by the output size, while the destination
            // midpoint stays in frame units.
            mMeshMappingBlendUtil.renderBlend(texID, (srcStartX + srcEndX) * 0.5f / mWidth, 0.5f * (srcStartY + srcEndY) / mHeight, dstPosX, dstPosY);


        }

    }


    /**
     * One mask per "masks" entry: a GL texture handle, an axis in image pixels, a center
     * normalized to 0..1, and the image size in pixels.
     */
    public static class FMFaceSpriteMaskData {
        int texture;
        float maskUpDirX;
        float maskUpDirY;
        float maskPosX;
        float maskPosY;
        int width;
        int height;
    }

    MeshMappingBlendUtil mMeshMappingBlendUtil;

    TextureDrawer mDrawer;
    FaceInfo mFaceData;
    int mBgTexture;
    int mBgTexWidth;
    int mBgTexHeight;

    /**
     * Indexed by FaceSpriteCorePoint.maskIndex and set to null by onDestroy after its textures are
     * deleted.
     */
    Vector<FMFaceSpriteMaskData> mVecMaskData;
}

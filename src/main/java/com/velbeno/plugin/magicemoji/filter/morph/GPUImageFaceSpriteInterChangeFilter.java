/*
 * Warps the detected face into sprite frames: two face landmarks give a source axis, and per-frame
 * point pairs from the config give the destination axis and center. extraParse creates or reuses a
 * MeshMappingUtil, sets its source and destination step sizes, and loads destination points and an
 * optional mask. setFaces queues landmark updates that onDraw applies through mQueue.consumeLast.
 * With a face present, onDraw clears to transparent, advances the sprite by the elapsed time, maps
 * the face and then draws the sprite over it; without one it falls back to superOnDraw.
 */
package com.velbeno.plugin.magicemoji.filter.morph;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.opengl.GLES20;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.velbeno.gifshow.magicemoji.model.FaceInfo;

import java.nio.FloatBuffer;
import java.util.Vector;

import org.wysaid.common.TextureUtils;
import org.wysaid.logging.Logger;
import org.wysaid.math.Vec2;
import org.wysaid.mesh.MeshMappingUtil;

public class GPUImageFaceSpriteInterChangeFilter extends GPUImageSpriteInterChangeFilter {
    /**
     * Passed to MeshMappingUtil.create and MeshMappingBlendUtil.create as their key-point
     * capacity.
     */
    public static final int MAX_GEN_KEY_POINT_SIZE = 32;

    public static final int FACE_SPRITE_CORE_POINT_SIZE = 2;

    /**
     * Two points stored as x0,y0,x1,y1: the vector from the first point to the second is the up
     * direction and the midpoint is the center. maskIndex, radius and anchor are filled and read
     * only by the Ext2 subclass.
     */
    public static class FaceSpriteCorePoint {
        float[] points = new float[FACE_SPRITE_CORE_POINT_SIZE * 2];
        int maskIndex;
        float radius;
        int anchor[] = new int[2];
    }

    protected boolean mHaveFace;
    protected boolean mIsFrontCamera;
    /**
     * Source axis in output pixels with y flipped, rewritten by each setFaces task.
     */
    FaceSpriteCorePoint mSrcFaceCorePoint = new FaceSpriteCorePoint();
    Vector<FaceSpriteCorePoint> mDstFaceCorePoints;

    MeshMappingUtil mMeshMappingUtil;

    Vec2 mRealDstCanvasSize; //脸内sprite的原始尺寸, 不算padding.

    public static GPUImageFaceSpriteInterChangeFilter create(Context c, String dirPath, int width, int height, JsonElement config) {
        return new GPUImageFaceSpriteInterChangeFilter(c, dirPath, width, height, config);
    }

    public GPUImageFaceSpriteInterChangeFilter(Context c, String dirPath, int width, int height, JsonElement config) {
        super(c, dirPath, width, height, config);
    }

    protected void parseFaceData(JsonObject rootObj, float texRateX, float texRateY) {
        JsonElement faceDataConfig = rootObj.get("faceData");

        if (faceDataConfig == null || !faceDataConfig.isJsonArray()) {
            return;
        }

        JsonArray faceDataArray = faceDataConfig.getAsJsonArray();
        if (faceDataArray == null) {
            return;
        }

        mDstFaceCorePoints = new Vector<>();

        // Reads four floats per sprite frame, so list index i/4 matches frame index i/4; an array
        // length that is not a multiple of four makes the last group's get throw.
        for (int i = 0; i < faceDataArray.size(); i += 4) {
            FaceSpriteCorePoint fc = new FaceSpriteCorePoint();
            fc.points[0] = faceDataArray.get(i).getAsFloat() * texRateX;
            fc.points[1] = faceDataArray.get(i + 1).getAsFloat() * texRateY;
            fc.points[2] = faceDataArray.get(i + 2).getAsFloat() * texRateX;
            fc.points[3] = faceDataArray.get(i + 3).getAsFloat() * texRateY;
            mDstFaceCorePoints.add(fc);
        }

        // Converts the scaled points into unpadded canvas units using the inverse of mResizing.
        setDstFaceCorePoints(mDstFaceCorePoints);
    }


    /**
     * Optional "mask" object. It is ignored without an error if the image name is missing, if
     * maskData is not an array, or if maskData has fewer than four values.
     */
    protected void parseMaskData(JsonObject rootObj) {
        JsonElement maskConfig = rootObj.get("mask");

        if (maskConfig == null || !maskConfig.isJsonObject()) {
            return;
        }

        JsonObject maskObject = maskConfig.getAsJsonObject();
        JsonElement imageNameConfig = maskObject.get("image");
        JsonElement maskDataConfig = maskObject.get("maskData");

        if (imageNameConfig == null || maskDataConfig == null || !maskDataConfig.isJsonArray()) {
            return;
        }

        JsonArray maskDataArray = maskDataConfig.getAsJsonArray();
        if (maskDataArray.size() < 4) {
            return;
        }

        FaceSpriteCorePoint fc = new FaceSpriteCorePoint();


        String maskImagePath = mDirPath + "sprite_asset/" + imageNameConfig.getAsString();

        fc.points[0] = maskDataArray.get(0).getAsFloat();
        fc.points[1] = maskDataArray.get(1).getAsFloat();
        fc.points[2] = maskDataArray.get(2).getAsFloat();
        fc.points[3] = maskDataArray.get(3).getAsFloat();

        setMaskData(fc, maskImagePath);
    }

    @Override
    public void onOutputSizeChanged(int newWidth, int newHeight) {
        super.onOutputSizeChanged(newWidth, newHeight);
        if (mMeshMappingUtil != null) {
            // Keeps the source step equal to the current output size, so source coordinates
            // normalized by mWidth/mHeight stay consistent.
            mMeshMappingUtil.setSrcFaceStep(mWidth, mHeight);
        }
    }

    @Override
    protected void extraParse(JsonObject rootObj) {
        // The parent parse runs first because its results (sprite element size, rows, columns,
        // mResizing) are read below.
        super.extraParse(rootObj);

        if (mMeshMappingUtil == null) {
            mMeshMappingUtil = MeshMappingUtil.create(MAX_GEN_KEY_POINT_SIZE);
            if (mMeshMappingUtil == null) {
                Logger.error("libCGE_java", "Gen mesh mapping failed!");
                return;
            }
        }

        //设置核心点位置
        if (mRealDstCanvasSize != null) {
            // If calcResizing has already run, the step uses the unpadded size; otherwise it uses
            // the full sprite element size.
            mMeshMappingUtil.setDstFaceStep(mRealDstCanvasSize.x, mRealDstCanvasSize.y);
        } else {
            mMeshMappingUtil.setDstFaceStep(mSpriteElemWidth, mSpriteElemHeight);
        }

        mMeshMappingUtil.setSrcFaceStep(mWidth, mHeight);


        if (mRealDstCanvasSize == null) {
            mRealDstCanvasSize = new Vec2(mSpriteElemWidth, mSpriteElemHeight);
        }

        // Skipped when a subclass has already filled the destination points.
        if (mDstFaceCorePoints == null) {
            parseFaceData(rootObj, mSpriteCol / mSpriteWidth, mSpriteRow / mSpriteHeight);
        }

        parseMaskData(rootObj);
    }

    @Override
    protected void calcResizing(float spriteRatio) {
        super.calcResizing(spriteRatio);

        // Removes the padding offset and scale from the element size. For example, width 512 with
        // mResizing.x = 32 and z = 0.875 gives (512 − 32) / 0.875 ≈ 548.6.
        mRealDstCanvasSize = new Vec2(mSpriteElemWidth, mSpriteElemHeight);
        mRealDstCanvasSize.x = (mRealDstCanvasSize.x - mResizing.x) / mResizing.z;
        mRealDstCanvasSize.y = (mRealDstCanvasSize.y - mResizing.y) / mResizing.w;

        if (mMeshMappingUtil != null) {
            mMeshMappingUtil.setDstFaceStep(mRealDstCanvasSize.x, mRealDstCanvasSize.y);
        }
    }


    /**
     * Rewrites the given points in place: subtract mResizing.x/y, then divide by mResizing.z/w.
     * Passing the same vector twice applies the mapping twice.
     */
    public void setDstFaceCorePoints(Vector<FaceSpriteCorePoint> dstFaceCorePoints) {
        mDstFaceCorePoints = dstFaceCorePoints;

        if (mDstFaceCorePoints != null) {
            for (FaceSpriteCorePoint dstFace : mDstFaceCorePoints) {
                dstFace.points[0] = (dstFace.points[0] - mResizing.x) / mResizing.z;
                dstFace.points[1] = (dstFace.points[1] - mResizing.y) / mResizing.w;

                dstFace.points[2] = (dstFace.points[2] - mResizing.x) / mResizing.z;
                dstFace.points[3] = (dstFace.points[3] - mResizing.y) / mResizing.w;
            }
        }
    }

    /**
     * A path that fails to decode is skipped without error. The mask's up direction stays in
     * pixels while its center is divided by the image size.
     */
    protected void setMaskData(FaceSpriteCorePoint faceCorePoint, String path) {
        Bitmap bmp = BitmapFactory.decodeFile(path);

        if (bmp != null) {
            float[] dstPoints = faceCorePoint.points;

            float dstUpX = dstPoints[2] - dstPoints[0];
            float dstUpY = dstPoints[3] - dstPoints[1];
            float dstPosX = 0.5f * (dstPoints[0] + dstPoints[2]);
            float dstPosY = 0.5f * (dstPoints[1] + dstPoints[3]);

            int maskTexture = TextureUtils.loadTexture(bmp);

            mMeshMappingUtil.setMaskTexture(maskTexture, dstUpX, dstUpY, dstPosX / bmp.getWidth(), dstPosY / bmp.getHeight(), bmp.getWidth(), bmp.getHeight());
        }
    }


    protected void renderMapping(int texID) {
        // Draws nothing until at least mSprite.getFrameCount() destinations exist; the list is then indexed by
        // mSprite.getFrameIndex().
        if (mDstFaceCorePoints == null || mDstFaceCorePoints.size() < mSprite.getFrameCount()) {
            return;
        }

        int spriteIndex = mSprite.getFrameIndex();

        final float[] srcPoints = mSrcFaceCorePoint.points;
        final float[] dstPoints = mDstFaceCorePoints.get(spriteIndex).points;

        float srcUpDirX = srcPoints[2] - srcPoints[0];
        float srcUpDirY = srcPoints[3] - srcPoints[1];

        float dstUpDirX = dstPoints[2] - dstPoints[0];
        float dstUpDirY = dstPoints[3] - dstPoints[1];

        mMeshMappingUtil.setSrcUpDir(srcUpDirX, srcUpDirY);
        // Destination direction is in frame units; multiplying by mRealDstCanvasSize and negating
        // x gives the vector passed to the mapper.
        mMeshMappingUtil.setDstUpDir(-dstUpDirX * mRealDstCanvasSize.x, dstUpDirY * mRealDstCanvasSize.y);

        mMeshMappingUtil.render(texID, 0.5f * (srcPoints[0] + srcPoints[2]) / mWidth, 0.5f * (srcPoints[1] + srcPoints[3]) / mHeight, 0.5f * (dstPoints[0] + dstPoints[2]), 0.5f * (dstPoints[1] + dstPoints[3]));

    }

    @Override
    public void onDraw(int texID, FloatBuffer vertexBuffer, FloatBuffer textBuffer) {
        // Applies pending setFaces work on this thread before mHaveFace and the source points are
        // read.
        mQueue.consumeLast();

        boolean useMesh = mHaveFace && mMeshMappingUtil != null && mSprite != null;

        if (useMesh) {
            // mLastFrameTime is updated only on mesh frames, so the first mesh frame after
            // fallback frames advances the sprite by the whole gap.
            long time = System.currentTimeMillis();

            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

            GLES20.glEnable(GLES20.GL_BLEND);
            GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);

            mSprite.update((time - mLastFrameTime) / 1000.0);

            // The face mapping is drawn first so the sprite frame is blended on top of it.
            renderMapping(texID);
            mSprite.render();

            mLastFrameTime = time;

            GLES20.glDisable(GLES20.GL_BLEND);

        } else {
            superOnDraw(texID, vertexBuffer, textBuffer);
        }

        GLES20.glBindBuffer(GLES20.GL_ARRAY_BUFFER, 0);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mMeshMappingUtil != null) {
            mMeshMappingUtil.release();
            mMeshMappingUtil = null;
        }
    }

    @Override
    public void setCameraFacing(boolean isFrontCamera) {
        mIsFrontCamera = isFrontCamera;
    }

    @Override
    public void setFaces(final FaceInfo[] faces) {
        mQueue.offer(new Runnable() {
            @Override
            public void run() {

                // Only the first face is used. The rear camera swaps the two landmarks, which
                // reverses the source up direction, and y is flipped by subtracting from mHeight.
                mHaveFace = !(faces == null || faces.length == 0);

                if (mHaveFace) {
                    PointF[] v = faces[0].points;

                    if (mIsFrontCamera) {
                        mSrcFaceCorePoint.points[0] = v[39].x;
                        mSrcFaceCorePoint.points[1] = mHeight - v[39].y;
                        mSrcFaceCorePoint.points[2] = v[57].x;
                        mSrcFaceCorePoint.points[3] = mHeight - v[57].y;
                    } else {
                        mSrcFaceCorePoint.points[0] = v[57].x;
                        mSrcFaceCorePoint.points[1] = mHeight - v[57].y;
                        mSrcFaceCorePoint.points[2] = v[39].x;
                        mSrcFaceCorePoint.points[3] = mHeight - v[39].y;
                    }
                }
            }
        });
    }
}

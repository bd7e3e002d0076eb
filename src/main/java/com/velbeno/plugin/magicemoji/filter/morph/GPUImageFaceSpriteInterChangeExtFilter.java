/*
 * Maps the same live face into every destination region on each frame, instead of only into the
 * region of the current sprite frame as the base class does. The source axis and midpoint come
 * from mSrcFaceCorePoint, which the base setFaces fills with two landmarks. The source direction
 * is set once, and then each destination's direction and midpoint are applied and rendered in
 * turn.
 */
package com.velbeno.plugin.magicemoji.filter.morph;

import android.content.Context;

import com.google.gson.JsonElement;

public class GPUImageFaceSpriteInterChangeExtFilter extends GPUImageFaceSpriteInterChangeFilter {

    public static GPUImageFaceSpriteInterChangeExtFilter create(Context c, String dirPath, int width, int height, JsonElement config) {
        return new GPUImageFaceSpriteInterChangeExtFilter(c, dirPath, width, height, config);
    }

    public GPUImageFaceSpriteInterChangeExtFilter(Context c, String dirPath, int width, int height, JsonElement config) {
        super(c, dirPath, width, height, config);
    }

    @Override
    protected void renderMapping(int texID) {
        if (mDstFaceCorePoints == null) {
            return;
        }

        // Points are in output pixels with y already flipped by setFaces.
        float[] srcPts = mSrcFaceCorePoint.points;

        float srcUpDirX = srcPts[2] - srcPts[0];
        float srcUpDirY = srcPts[3] - srcPts[1];
        float srcPosX = 0.5f * (srcPts[0] + srcPts[2]);
        float srcPosY = 0.5f * (srcPts[1] + srcPts[3]);

        mMeshMappingUtil.setSrcUpDir(srcUpDirX, srcUpDirY);

        for (FaceSpriteCorePoint dstFace : mDstFaceCorePoints) {
            float[] dstPoints = dstFace.points;
            float dstUpDirX = dstPoints[2] - dstPoints[0];
            float dstUpDirY = dstPoints[3] - dstPoints[1];
            float dstPosX = 0.5f * (dstFace.points[0] + dstFace.points[2]);
            float dstPosY = 0.5f * (dstFace.points[1] + dstFace.points[3]);

            mMeshMappingUtil.setDstUpDir(-dstUpDirX * mRealDstCanvasSize.x, dstUpDirY * mRealDstCanvasSize.y);

            // The source midpoint is normalized by the output size; the destination midpoint is in
            // frame units.
            mMeshMappingUtil.render(texID, srcPosX / mWidth, srcPosY / mHeight, dstPosX, dstPosY);
        }
    }
}

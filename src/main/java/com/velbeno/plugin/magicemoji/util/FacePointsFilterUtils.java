package com.velbeno.plugin.magicemoji.util;

import android.content.Context;
import android.graphics.PointF;

import com.velbeno.gifshow.magicemoji.model.FaceInfo;
import com.velbeno.gifshow.magicemoji.model.MagicEmojiConfig;
import com.velbeno.plugin.magicemoji.filter.morph.GPUImageFaceMorphFilter;
import com.velbeno.plugin.magicemoji.filter.morph.cg.Tuple2;

import java.util.ArrayList;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;

/**
 * Face points as the shader filters take them, and the face-morph filter built from a morph
 * config.
 */
public class FacePointsFilterUtils {

    /**
     * The face-morph filter of type "morph" for a render size of width x height; null for another
     * type or no config. Config values left out keep the filter's defaults.
     */
    public static GPUImageFilter getFacePointsFilter(Context context, String type, int width, int height,
                                                     MagicEmojiConfig.MorphConfig config) {
        if (!"morph".equals(type) || config == null) {
            return null;
        }
        GPUImageFaceMorphFilter.Builder builder = new GPUImageFaceMorphFilter.Builder()
                .setWidth(width)
                .setHeight(height)
                .setInterpolationPartition(config.mInterpolationPartition);
        if (config.mFaceScale != null) {
            builder.setFaceScale(config.mFaceScale);
        }
        if (config.mEyeScale != null) {
            builder.setEyeScale(config.mEyeScale);
        }
        if (config.mNoseScale != null) {
            builder.setNoseScaleRatio(config.mNoseScale);
        }
        if (config.mMouthScale != null) {
            builder.setMouthScaleRatio(config.mMouthScale);
        }
        if (config.mBrowScale != null) {
            builder.setBrowScaleRatio(config.mBrowScale);
        }
        if (config.mEyeOffset != null) {
            builder.setEyeOffset(config.mEyeOffset);
        }
        if (config.mBrowOffset != null) {
            builder.setBrowOffset(config.mBrowOffset);
        }
        if (config.mLipOffset != null) {
            builder.setLipOffset(config.mLipOffset);
        }
        if (config.mNoseOffset != null) {
            builder.setNoseOffset(config.mNoseOffset);
        }
        if (config.mMouthOffset != null) {
            builder.setMouthOffset(config.mMouthOffset);
        }
        if (config.mOutterRatio != null) {
            builder.setOutterRatio(config.mOutterRatio);
        }
        return builder.build();
    }

    /**
     * The face's points in preview pixels, where the detector has already turned them to the
     * preview's orientation; empty for no face.
     */
    public static List<Tuple2> getRotatedFacePoints(FaceInfo face) {
        return toTuples(face == null ? null : face.points, 1, 1);
    }

    /**
     * As getRotatedFacePoints, divided by the preview size, so each point lies in 0..1 (y down).
     */
    public static List<Tuple2> getRotatedFacePoints(FaceInfo face, int width, int height) {
        return toTuples(face == null ? null : face.points, width, height);
    }

    /**
     * The face's points in the device's orientation; empty for no face.
     */
    public static List<Tuple2> getFacePoints(FaceInfo face) {
        return toTuples(face == null ? null : face.orientedPoints, 1, 1);
    }

    private static List<Tuple2> toTuples(PointF[] points, float width, float height) {
        List<Tuple2> tuples = new ArrayList<>();
        if (points != null) {
            for (PointF p : points) {
                tuples.add(new Tuple2(p.x / width, p.y / height));
            }
        }
        return tuples;
    }
}

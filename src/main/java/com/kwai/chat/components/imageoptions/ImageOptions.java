/*
 * Holds the settings for one image load as public mutable fields, using Fresco's ScaleType,
 * ImageRequest.CacheChoice and Postprocessor types. Most fields start from a single static
 * Defaults instance whose values are copied in by field initializers on each construction. Callers
 * set fields directly and then pass the object on.
 */
package com.kwai.chat.components.imageoptions;

import android.graphics.Bitmap;
import android.support.annotation.ColorInt;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;

import com.facebook.drawee.drawable.ScalingUtils.ScaleType;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.Postprocessor;

public class ImageOptions {

    /**
     * A nested class, so ImageOptions can read these private fields directly. It holds the initial
     * value for each option that has one.
     */
    public static class Defaults {
        @ColorRes
        @DrawableRes
        private int placeholderResId = 17170443;
        private Bitmap placeholderBitmap = null;
        private ScaleType placeholderScaleType = ScaleType.CENTER;

        @ColorRes
        @DrawableRes
        private int failureResId = -1;
        private Bitmap failureBitmap = null;
        private ScaleType failureScaleType = ScaleType.CENTER;

        private boolean retryOnFailure = false;
        private ScaleType backgroundScaleType = ScaleType.CENTER;

        /**
         * A compression quality of 75 is the starting value copied into each ImageOptions.
         */
        private int compressQuality = 75;

        @ColorInt
        private int borderColor = 0xFF000000;

        private int borderWidth = 1;
        private boolean roundAsCircle = false;
        private boolean blurEnabled = false;
        private ImageRequest.CacheChoice cacheChoice = ImageRequest.CacheChoice.DEFAULT;
    }

    /**
     * One shared instance, read only by the field initializers below. Changing its values would
     * only affect ImageOptions objects created afterwards.
     */
    private static Defaults DEFAULTS = new Defaults();

    public ImageOptions() {

    }

    public ImageOptions(@ColorRes @DrawableRes int placeholderResId) {
        // Field initializers run before this body, so this assignment replaces the value copied
        // from DEFAULTS.
        this.placeholderResId = placeholderResId;

    }

    /**
     * The fields imageUrl, tag, the sizes, scaleType, cacheKey and postprocessor start as null or
     * 0 and have no shared default.
     */
    public String imageUrl;

    public String tag;

    public int maxWidth;
    public int maxHeight;

    // The drawable or color resource to use as placeholder.
    @ColorRes
    @DrawableRes
    public int placeholderResId = DEFAULTS.placeholderResId;
    public Bitmap placeholderBitmap = DEFAULTS.placeholderBitmap;
    public ScaleType placeholderScaleType = DEFAULTS.placeholderScaleType;

    // The drawable or color resource to use when image loading fails.
    @ColorRes
    @DrawableRes
    public int failureResId = DEFAULTS.failureResId;
    public Bitmap failureBitmap = DEFAULTS.failureBitmap;
    public ScaleType failureScaleType = DEFAULTS.failureScaleType;
    public boolean retryOnFailure = DEFAULTS.retryOnFailure; // 当加载失败后是否重试, 默认false

    // Specify the radius of the corners.
    public float cornerRadiusTopLeft = -1f;
    public float cornerRadiusTopRight = -1f;
    public float cornerRadiusBottomRight = -1f;
    public float cornerRadiusBottomLeft = -1f;
    public ScaleType backgroundScaleType = DEFAULTS.backgroundScaleType;
    /**
     * Scale type of the loaded image itself; null keeps the view's own.
     */
    public ScaleType scaleType;

    @ColorInt
    public int borderColor = DEFAULTS.borderColor;
    public int borderWidth = DEFAULTS.borderWidth;

    // 是否显示圆形图
    public boolean roundAsCircle = DEFAULTS.roundAsCircle;

    public boolean blurEnabled = DEFAULTS.blurEnabled;

    public Postprocessor postprocessor = null;

    public ImageRequest.CacheChoice cacheChoice = DEFAULTS.cacheChoice;

    public int compressQuality = DEFAULTS.compressQuality;

    public String cacheKey;

    public int width;
    public int height;
}

/*
 * Sets up and drives the Fresco image pipeline for the app. initFresco must run first, because the
 * other methods call Fresco.getImagePipeline or Fresco.newDraweeControllerBuilder. loadImage turns
 * an ImageOptions into hierarchy settings plus a controller: it tries a local file named by
 * cacheKey, then the URL in tag, and uses imageUrl as the low-resolution image. evictFromMemory
 * rebuilds the same two source URIs to drop them from the memory cache, while evictUri removes a
 * single URI from the caches.
 */
package com.kwai.buff.image;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.cache.disk.DiskCacheConfig;
import com.facebook.common.logging.FLog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.backends.pipeline.PipelineDraweeControllerBuilder;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.GenericDraweeHierarchyBuilder;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.common.RotationOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import com.kwai.buff.storage.StoragePaths;
import com.kwai.chat.components.context.GlobalContext;
import com.kwai.chat.components.channel.ReleaseChannel;
import com.kwai.chat.components.imageoptions.ImageOptions;
import com.kwai.chat.components.tracer.Tracer;

import java.io.File;

import okhttp3.OkHttpClient;

public class FrescoHelper {
    /**
     * 初始化Fresco图片库
     */
    public static void initFresco(Application application) {
        // Debug channel builds let Fresco log everything, while other builds log only warnings and
        // errors.
        if (ReleaseChannel.isDebug()) {
            FLog.setMinimumLoggingLevel(android.util.Log.VERBOSE);
        } else {
            FLog.setMinimumLoggingLevel(android.util.Log.WARN);
        }

        // 定义磁盘缓存
        DiskCacheConfig mainDiskCacheConfig = DiskCacheConfig.newBuilder(GlobalContext.getAppContext())
                .setBaseDirectoryPath(new File(StoragePaths.FRESCO_DIR))
                .setBaseDirectoryName("main_v1")
                .setMaxCacheSize(150L * 1024 * 1024)
                .setMaxCacheSizeOnLowDiskSpace(50L * 1024 * 1024)
                .setMaxCacheSizeOnVeryLowDiskSpace(15L * 1024 * 1024)
                .setVersion(1)
                .build();

        // Both disk caches share the FRESCO_DIR base path and are kept apart by directory name.
        // The main cache is capped at 150 MB (157,286,400 bytes), falling to 50 MB and then 15 MB
        // as disk space runs low. This small-image cache is capped at 50, 15 and 5 MB.
        DiskCacheConfig miniDiskCacheConfig = DiskCacheConfig.newBuilder(GlobalContext.getAppContext())
                .setBaseDirectoryPath(new File(StoragePaths.FRESCO_DIR))
                .setBaseDirectoryName("small_v1")
                .setMaxCacheSize(50L * 1024 * 1024)
                .setMaxCacheSizeOnLowDiskSpace(15L * 1024 * 1024)
                .setMaxCacheSizeOnVeryLowDiskSpace(5L * 1024 * 1024)
                .setVersion(1)
                .build();

        // 初始化pipeline配置
        Fresco.initialize(application, OkHttpImagePipelineConfigFactory.newBuilder(application, new OkHttpClient())
                .setMainDiskCacheConfig(mainDiskCacheConfig)
                .setSmallImageDiskCacheConfig(miniDiskCacheConfig)
                .setDownsampleEnabled(true)
                .build());
    }

    /**
     * 从内存中清除相关信息
     */
    public static void evictFromMemory(ImageOptions options) {
        // Each builder stays null when its key is empty, so options with neither cacheKey nor tag
        // evict nothing.
        ImageRequestBuilder requestBuilderCache = null;
        ImageRequestBuilder requestBuilderUrl = null;

        if (!TextUtils.isEmpty(options.cacheKey)) {
            // 处理本地缓存
            requestBuilderCache = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + options.cacheKey));

            // 配置ResizeOption
            if (options.width > 0 && options.height > 0) {
                requestBuilderCache.setResizeOptions(new ResizeOptions(options.width, options.height));
            } else {
                requestBuilderCache.setResizeOptions(null);
            }

            requestBuilderCache
                    .setRotationOptions(RotationOptions.autoRotate())
                    .setProgressiveRenderingEnabled(true)
                    .setCacheChoice(options.cacheChoice);
        }

        if (!TextUtils.isEmpty(options.tag)) {
            // 处理远程缓存
            requestBuilderUrl = ImageRequestBuilder.newBuilderWithSource(Uri.parse(options.tag));

            // 配置ResizeOption
            if (options.maxWidth > 0 && options.maxHeight > 0) {
                requestBuilderUrl.setResizeOptions(new ResizeOptions(options.maxWidth, options.maxHeight));
            } else {
                requestBuilderUrl.setResizeOptions(null);
            }
            requestBuilderUrl.setRotationOptions(RotationOptions.autoRotate())
                    .setCacheChoice(options.cacheChoice);
        }

        // 获取pipeline
        ImagePipeline imagePipeline = Fresco.getImagePipeline();
        // Eviction is keyed by source URI alone, so the resize, rotation and cache-choice settings
        // on the builders do not narrow what is removed.
        if (requestBuilderCache != null) {
            // 移除路径对应的缓存
            imagePipeline.evictFromMemoryCache(requestBuilderCache.getSourceUri());
        }

        if (requestBuilderUrl != null) {
            // 移除TAG对应的远程图片缓存
            imagePipeline.evictFromMemoryCache(requestBuilderUrl.getSourceUri());
        }
    }

    /**
     * 加载图片到指定的View中，返回是否加载成功
     *
     * @param options 加载图片的配置信息
     * @param view    加载到的View
     */
    public static boolean loadImage(ImageOptions options, DraweeView<GenericDraweeHierarchy> view) {
        // Null input is logged and returns false. Every other path returns true once a controller
        // is set, whether or not an image later loads.
        if (options == null || view == null) {
            Tracer.error("FrescoImageWorker loadImage illegal parameters!");
            return false;
        }

        // 初始化配置信息
        if (!view.hasHierarchy()) {
            // A default hierarchy is built only when the view has none, so an existing hierarchy
            // keeps any earlier settings that are not overwritten below.
            GenericDraweeHierarchyBuilder roundingHierarchy = new GenericDraweeHierarchyBuilder(GlobalContext.getAppContext()
                    .getResources());
            view.setHierarchy(roundingHierarchy.build());
        }

        // 设置背景ScaleType
        view.getHierarchy().setActualImageScaleType(options.backgroundScaleType);
        // backgroundScaleType is applied first and is replaced by scaleType whenever scaleType is
        // non-null.
        if (options.scaleType != null) {
            view.getHierarchy().setActualImageScaleType(options.scaleType);
        }

        // 设置加载图
        if (options.placeholderResId > 0) {
            // A positive resource id wins over placeholderBitmap. With neither, the placeholder
            // already on the hierarchy stays.
            view.getHierarchy().setPlaceholderImage(options.placeholderResId, options.placeholderScaleType);
        } else if (options.placeholderBitmap != null) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(GlobalContext.getAppContext().getResources(), options.placeholderBitmap);
            view.getHierarchy().setPlaceholderImage(bitmapDrawable, options.placeholderScaleType);
        }

        // 设置错误图
        if (options.failureResId > -1) {
            // Any id from 0 upward selects the resource image, and only a negative id falls
            // through to failureBitmap.
            view.getHierarchy().setFailureImage(options.failureResId, options.failureScaleType);
        } else if (options.failureBitmap != null) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(GlobalContext.getAppContext().getResources(), options.failureBitmap);
            view.getHierarchy().setFailureImage(bitmapDrawable, options.failureScaleType);
        }

        // 配置显示时的压缩质量
        view.getHierarchy().setFadeDuration(options.compressQuality);

        // requests stays null when both cacheKey and tag are empty. defaultImageRequest stays null
        // when imageUrl is empty.
        ImageRequest[] requests = null;
        ImageRequest defaultImageRequest = null;
        ImageRequestBuilder requestBuilderCache = null;
        ImageRequestBuilder requestBuilderUrl = null;

        // 配置图片弯角效果
        RoundingParams parms = new RoundingParams();
        parms.setRoundAsCircle(options.roundAsCircle);

        // Corner radii are applied only when roundAsCircle is false and at least one radius is
        // positive.
        if (!options.roundAsCircle && (options.cornerRadiusBottomRight > 0.0f
                || options.cornerRadiusBottomLeft > 0.0f || options.cornerRadiusTopLeft > 0.0f
                || options.cornerRadiusTopRight > 0.0f)) {
            // Radii are passed clockwise from top-left: top-left, top-right, bottom-right,
            // bottom-left.
            parms.setCornersRadii(options.cornerRadiusTopLeft, options.cornerRadiusTopRight,
                    options.cornerRadiusBottomRight, options.cornerRadiusBottomLeft);
        }

        // The border applies only to circles. For example, roundAsCircle false with
        // cornerRadiusTopLeft 8 and the other radii 0 gives radii (8, 0, 0, 0) and no border.
        if (options.roundAsCircle) {
            parms.setBorder(options.borderColor,options.borderWidth);
        }

        // A fresh RoundingParams is set on every call, so rounding left over from an earlier load
        // on a recycled view is replaced.
        view.getHierarchy().setRoundingParams(parms);

        // Builds the same file URI as evictFromMemory, so calling that method with the same
        // options targets this source.
        if (!TextUtils.isEmpty(options.cacheKey)) {
            // 处理本地缓存
            requestBuilderCache = ImageRequestBuilder.newBuilderWithSource(Uri.parse("file://" + options.cacheKey));

            // 配置ResizeOption
            if (options.width > 0 && options.height > 0) {
                requestBuilderCache.setResizeOptions(new ResizeOptions(options.width, options.height));
            } else {
                requestBuilderCache.setResizeOptions(null);
            }
            requestBuilderCache.setRotationOptions(RotationOptions.autoRotate())
                    .setProgressiveRenderingEnabled(true)
                    .setCacheChoice(options.cacheChoice);
        }

        if (!TextUtils.isEmpty(options.tag)) {
            // 处理远程缓存
            requestBuilderUrl = ImageRequestBuilder.newBuilderWithSource(Uri.parse(options.tag));

            // 配置ResizeOption
            if (options.maxWidth > 0 && options.maxHeight > 0) {
                requestBuilderUrl.setResizeOptions(new ResizeOptions(options.maxWidth, options.maxHeight));
            } else {
                requestBuilderUrl.setResizeOptions(null);
            }
            requestBuilderUrl.setRotationOptions(RotationOptions.autoRotate())
                    .setCacheChoice(options.cacheChoice);
        }


        // Fresco checks first-available requests in array order, so the local file request is
        // preferred and the tag URL comes after it.
        if (requestBuilderCache != null && requestBuilderUrl != null) {
            // 本地和远程缓存都不为空
            requests = new ImageRequest[2];
            requests[0] = requestBuilderCache.build();
            requests[1] = requestBuilderUrl.build();
        } else if (requestBuilderCache != null) {
            // 本地缓存不为空
            requests = new ImageRequest[1];
            requests[0] = requestBuilderCache.build();
        } else if (requestBuilderUrl != null) {
            // 远程缓存不为空
            requests = new ImageRequest[1];
            requests[0] = requestBuilderUrl.build();
        }

        if (!TextUtils.isEmpty(options.imageUrl)) {
            // Used as the low-resolution request, shown while the first-available requests load.
            defaultImageRequest = ImageRequestBuilder.newBuilderWithSource(Uri.parse(options.imageUrl))
                    .setRotationOptions(RotationOptions.autoRotate())
                    .setCacheChoice(options.cacheChoice)
                    .build();
        }

        // 配置Controller并显示图片
        PipelineDraweeControllerBuilder controller = Fresco.newDraweeControllerBuilder().setOldController(view.getController())
                .setLowResImageRequest(defaultImageRequest).setFirstAvailableImageRequests(requests);
        // The builder was given the view's current controller as the old one so Fresco can reuse
        // it, and setting the new controller starts the load.
        view.setController(controller.build());

        return true;
    }

    /**
     * 移除指定URI对应的缓存
     */
    public static void evictUri(Uri uri) {
        // Unlike evictFromMemory, this also removes the URI from the disk caches.
        Fresco.getImagePipeline().evictFromCache(uri);
    }
}

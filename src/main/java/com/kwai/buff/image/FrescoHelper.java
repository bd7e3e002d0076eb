package com.kwai.buff.image;

import android.app.Application;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.cache.disk.b;
import com.facebook.drawee.a.a.c;
import com.facebook.drawee.a.a.e;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.DraweeView;
import com.facebook.imagepipeline.common.d;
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

/**
 * Static helpers that turn ImageOptions fields into image requests for DraweeViews.
 */
public class FrescoHelper {
    /**
     * 初始化Fresco图片库
     */
    public static void initFresco(Application application) {
        if (ReleaseChannel.isDebug()) {
            com.facebook.common.c.a.b(android.util.Log.VERBOSE);
        } else {
            com.facebook.common.c.a.b(android.util.Log.WARN);
        }

        // 定义磁盘缓存
        b mainDiskCacheConfig = b.a(GlobalContext.getAppContext())
                .a(new File(StoragePaths.FRESCO_DIR))
                .a("main_v1")
                .a(150L * 1024 * 1024)
                .b(50L * 1024 * 1024)
                .c(15L * 1024 * 1024)
                .a(1)
                .a();

        // Shares FRESCO_DIR with the config above; only the name and sizes differ. Sizes are in
        // bytes: 150L * 1024 * 1024 = 157,286,400, 50L * 1024 * 1024 = 52,428,800, 15L * 1024 *
        // 1024 = 15,728,640, 5L * 1024 * 1024 = 5,242,880.
        b miniDiskCacheConfig = b.a(GlobalContext.getAppContext())
                .a(new File(StoragePaths.FRESCO_DIR))
                .a("small_v1")
                .a(50L * 1024 * 1024)
                .b(15L * 1024 * 1024)
                .c(5L * 1024 * 1024)
                .a(1)
                .a();

        // 初始化pipeline配置
        c.a(application, com.facebook.imagepipeline.b.a.a.a(application, new OkHttpClient())
                .a(mainDiskCacheConfig)
                .b(miniDiskCacheConfig)
                .a(true)
                .a());
    }

    /**
     * 从内存中清除相关信息
     */
    public static void evictFromMemory(ImageOptions options) {
        // Builds requests the same way loadImage does; keep the two in step so the same options
        // yield the same requests.
        ImageRequestBuilder requestBuilderCache = null;
        ImageRequestBuilder requestBuilderUrl = null;

        if (!TextUtils.isEmpty(options.cacheKey)) {
            // 处理本地缓存
            requestBuilderCache = ImageRequestBuilder.a(Uri.parse("file://" + options.cacheKey));

            // 配置ResizeOption
            if (options.width > 0 && options.height > 0) {
                // Resizing is applied only when both width and height are positive; otherwise null
                // is passed explicitly.
                requestBuilderCache.a(new com.facebook.imagepipeline.common.c(options.width, options.height));
            } else {
                requestBuilderCache.a((com.facebook.imagepipeline.common.c) null);
            }

            requestBuilderCache
                    .a(d.a())
                    .b(true)
                    .a(options.cacheChoice);
        }

        if (!TextUtils.isEmpty(options.tag)) {
            // 处理远程缓存
            requestBuilderUrl = ImageRequestBuilder.a(Uri.parse(options.tag));

            // 配置ResizeOption
            if (options.maxWidth > 0 && options.maxHeight > 0) {
                // The remote request uses maxWidth and maxHeight, not width and height, under the
                // same rule that both must be positive.
                requestBuilderUrl.a(new com.facebook.imagepipeline.common.c(options.maxWidth, options.maxHeight));
            } else {
                requestBuilderUrl.a((com.facebook.imagepipeline.common.c) null);
            }
            requestBuilderUrl.a(d.a())
                    .a(options.cacheChoice);
        }

        // 获取pipeline
        ImagePipeline imagePipeline = c.c();
        // With both keys empty, nothing is evicted.
        if (requestBuilderCache != null) {
            // 移除路径对应的缓存
            imagePipeline.evictFromMemoryCache(requestBuilderCache.a());
        }

        if (requestBuilderUrl != null) {
            // 移除TAG对应的远程图片缓存
            imagePipeline.evictFromMemoryCache(requestBuilderUrl.a());
        }
    }

    /**
     * 加载图片到指定的View中，返回是否加载成功
     *
     * @param options 加载图片的配置信息
     * @param view    加载到的View
     */
    public static boolean loadImage(ImageOptions options, DraweeView<com.facebook.drawee.generic.a> view) {
        // Returns false only here; every other path returns true, even when no request is built.
        if (options == null || view == null) {
            Tracer.error("FrescoImageWorker loadImage illegal parameters!");
            return false;
        }

        // 初始化配置信息
        if (!view.a()) {
            // A hierarchy is built only when the check fails; otherwise the view's existing one is
            // reconfigured below.
            com.facebook.drawee.generic.b roundingHierarchy = new com.facebook.drawee.generic.b(GlobalContext.getAppContext()
                    .getResources());
            view.setHierarchy(roundingHierarchy.t());
        }

        // 设置背景ScaleType
        view.getHierarchy().a(options.backgroundScaleType);

        // 设置加载图
        if (options.placeholderResId > 0) {
            // A positive resource id wins, and the bitmap is used only when the id is 0 or less.
            view.getHierarchy().a(options.placeholderResId, options.placeholderScaleType);
        } else if (options.placeholderBitmap != null) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(GlobalContext.getAppContext().getResources(), options.placeholderBitmap);
            view.getHierarchy().a(bitmapDrawable, options.placeholderScaleType);
        }

        // 设置错误图
        if (options.failureResId > -1) {
            // Any id above -1, including 0, is used here, which differs from the placeholder rule
            // of requiring an id above 0.
            view.getHierarchy().b(options.failureResId, options.failureScaleType);
        } else if (options.failureBitmap != null) {
            BitmapDrawable bitmapDrawable = new BitmapDrawable(GlobalContext.getAppContext().getResources(), options.failureBitmap);
            view.getHierarchy().a(bitmapDrawable, options.failureScaleType);
        }

        // 配置显示时的压缩质量
        view.getHierarchy().a(options.compressQuality);

        ImageRequest[] requests = null;
        ImageRequest defaultImageRequest = null;
        ImageRequestBuilder requestBuilderCache = null;
        ImageRequestBuilder requestBuilderUrl = null;

        // 配置图片弯角效果
        RoundingParams parms = new RoundingParams();
        parms.a(options.retryOnFailure);

        // Corner radii are applied only when retryOnFailure is false and at least one radius is
        // positive.
        if (!options.retryOnFailure && (options.cornerRadiusBottomRight > 0.0f
                || options.cornerRadiusBottomLeft > 0.0f || options.cornerRadiusTopLeft > 0.0f
                || options.cornerRadiusTopRight > 0.0f)) {
            parms.a(options.cornerRadiusTopLeft, options.cornerRadiusTopRight,
                    options.cornerRadiusBottomLeft, options.cornerRadiusBottomRight);
        }

        // Border color and width are passed only when roundAsCircle is set.
        if (options.roundAsCircle) {
            parms.a(options.borderColor,options.borderWidth);
        }

        view.getHierarchy().a(parms);

        if (!TextUtils.isEmpty(options.cacheKey)) {
            // 处理本地缓存
            requestBuilderCache = ImageRequestBuilder.a(Uri.parse("file://" + options.cacheKey));

            // 配置ResizeOption
            if (options.width > 0 && options.height > 0) {
                requestBuilderCache.a(new com.facebook.imagepipeline.common.c(options.width, options.height));
            } else {
                requestBuilderCache.a((com.facebook.imagepipeline.common.c) null);
            }
            requestBuilderCache.a(d.a())
                    .b(true)
                    .a(options.cacheChoice);
        }

        if (!TextUtils.isEmpty(options.tag)) {
            // 处理远程缓存
            requestBuilderUrl = ImageRequestBuilder.a(Uri.parse(options.tag));

            // 配置ResizeOption
            if (options.maxWidth > 0 && options.maxHeight > 0) {
                requestBuilderUrl.a(new com.facebook.imagepipeline.common.c(options.maxWidth, options.maxHeight));
            } else {
                requestBuilderUrl.a((com.facebook.imagepipeline.common.c) null);
            }
            requestBuilderUrl.a(d.a())
                    .a(options.cacheChoice);
        }


        // The local request always goes first, then the remote one; when both keys are empty,
        // requests stays null.
        if (requestBuilderCache != null && requestBuilderUrl != null) {
            // 本地和远程缓存都不为空
            requests = new ImageRequest[2];
            requests[0] = requestBuilderCache.n();
            requests[1] = requestBuilderUrl.n();
        } else if (requestBuilderCache != null) {
            // 本地缓存不为空
            requests = new ImageRequest[1];
            requests[0] = requestBuilderCache.n();
        } else if (requestBuilderUrl != null) {
            // 远程缓存不为空
            requests = new ImageRequest[1];
            requests[0] = requestBuilderUrl.n();
        }

        // imageUrl is handled separately from the array; when it is empty, defaultImageRequest
        // stays null.
        if (!TextUtils.isEmpty(options.imageUrl)) {
            defaultImageRequest = ImageRequestBuilder.a(Uri.parse(options.imageUrl))
                    .a(d.a())
                    .a(options.cacheChoice)
                    .n();
        }

        // 配置Controller并显示图片
        e controller = c.a().a(view.getController())
                .c(defaultImageRequest).a(requests);
        // A new controller is set even when both requests are null, and the view's previous
        // controller is passed into the builder.
        view.setController(controller.k());

        return true;
    }

    /**
     * 移除指定URI对应的缓存
     */
    public static void evictUri(Uri uri) {
        c.c().evictFromCache(uri);
    }
}

/*
 * Configures Glide from the ImageConfig set by GlideImageService. It sets the disk cache directory
 * and size and the memory cache size, and registers a GlideUrl loader that fetches through OkHttp.
 */
package com.bralalin.android.service.image.glide;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.engine.cache.DiskLruCacheFactory;
import com.bumptech.glide.load.engine.cache.LruResourceCache;
import com.bumptech.glide.load.model.GlideUrl;
import com.bralalin.android.service.config.ImageConfig;

import java.io.InputStream;

public class GlideModule implements com.bumptech.glide.module.GlideModule {

    private static ImageConfig config;

    static void setConfig(ImageConfig config){
        GlideModule.config = config;
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        // Sizes are narrowed from long to int. config must be set before this runs, or this line
        // dereferences null.
        builder.setDiskCache(new DiskLruCacheFactory(config.getDiskCacheDir(context), (int) config.getDiskCacheSize()))
               .setMemoryCache(new LruResourceCache((int)config.getMemoryCacheSize()));
    }

    @Override
    public void registerComponents(Context context, Glide registry) {
        registry.register(GlideUrl.class, InputStream.class, new OkHttpUrlLoader.Factory());
    }
}

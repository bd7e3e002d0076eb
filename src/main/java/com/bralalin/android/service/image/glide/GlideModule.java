package com.bralalin.android.service.image.glide;

import android.content.Context;

import com.bumptech.glide.i;
import com.bumptech.glide.j;
import com.bumptech.glide.load.engine.a.g;
import com.bralalin.android.service.config.ImageConfig;

import java.io.InputStream;

public class GlideModule implements com.bumptech.glide.d.a {

    /**
     * Static and null until GlideImageService sets it. The methods below read it, so the service
     * must be created first.
     */
    private static ImageConfig config;

    static void setConfig(ImageConfig config){
        GlideModule.config = config;
    }

    @Override
    public void a(Context context, j builder) {
        builder.a(new com.bumptech.glide.load.engine.a.d(config.getDiskCacheDir(context), (int) config.getDiskCacheSize()))
               .a(new g((int)config.getMemoryCacheSize()));
    }

    @Override
    public void a(Context context, i registry) {
        // Routes these loads through OkHttpUrlLoader.
        registry.a(com.bumptech.glide.load.b.d.class, InputStream.class, new OkHttpUrlLoader.Factory());
    }
}

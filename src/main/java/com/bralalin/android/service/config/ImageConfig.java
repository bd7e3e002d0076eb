package com.bralalin.android.service.config;

import android.content.Context;

import java.io.File;

/**
 * Cache settings of the image loader: disk cache folder and size, memory cache size (bytes).
 */
public interface ImageConfig {

    String getDiskCacheDir(Context context);

    long getDiskCacheSize();

    long getMemoryCacheSize();

    class DefaultTracker implements ImageConfig {

        @Override
        public String getDiskCacheDir(Context context) {
            return new File(context.getCacheDir(), "image").getAbsolutePath();
        }

        @Override
        public long getDiskCacheSize() {
            return 50 * 1024 * 1024;
        }

        @Override
        public long getMemoryCacheSize() {
            // An eighth of the heap the app may use.
            return Runtime.getRuntime().maxMemory() / 8;
        }
    }
}

/*
 * Creates a single ImageService and hands its ImageConfig to GlideModule, whose applyOptions reads
 * it. getInstance must therefore run before Glide first builds itself. Only the first call's
 * config is used; later calls return the existing instance.
 */
package com.bralalin.android.service.image.glide;

import com.bralalin.android.service.config.ImageConfig;
import com.bralalin.android.service.http.client.HttpServiceImpl;
import com.bralalin.android.service.image.ImageService;
import com.bralalin.android.util.Logger;

public class GlideImageService implements ImageService {

    private ImageConfig config;
    private static volatile ImageService instance;

    public static ImageService getInstance(ImageConfig config) {

        if (instance == null) {
            synchronized (HttpServiceImpl.class) {
                if (instance == null) {
                    instance = new GlideImageService(config);
                }
            }
        }

        return instance;
    }

    private GlideImageService(ImageConfig config){
        GlideModule.setConfig(config);
        this.config = config;

        Logger.debug("GlideImageService init");

    }

}

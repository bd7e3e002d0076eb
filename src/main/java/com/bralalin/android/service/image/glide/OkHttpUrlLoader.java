/*
 * Lets Glide load GlideUrl models over OkHttp. The factory supplies a Call.Factory, build creates
 * a loader around it, and each loader hands out a new GlideFetcher per request, ignoring the
 * requested width and height.
 */
package com.bralalin.android.service.image.glide;

import android.content.Context;

import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.GenericLoaderFactory;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bralalin.android.service.BralaLin;
import com.bralalin.android.service.http.HttpService;
import com.bralalin.android.service.http.client.HttpClientManager;

import java.io.InputStream;

import okhttp3.Call;

public class OkHttpUrlLoader implements ModelLoader<GlideUrl, InputStream>{

    private final Call.Factory callFactory;

    public OkHttpUrlLoader(Call.Factory client){
        this.callFactory = client;
    }

    @Override
    public DataFetcher<InputStream> getResourceFetcher(GlideUrl model, int width, int height) {
        return new GlideFetcher(callFactory, model);
    }


    /**
     * The default factory for {@link OkHttpUrlLoader}s.
     */
    public static class Factory implements ModelLoaderFactory<GlideUrl, InputStream> {
        /**
         * Shared by all factories built with the no-argument constructor and created lazily once.
         * It is volatile for the double-checked lock below.
         */
        private static volatile Call.Factory defaultCallFactory;

        private Call.Factory callFactory;

        public Factory() {
            this(createDefaultCallFactory());
        }

        public Factory(Call.Factory client) {
            this.callFactory = client;
        }

        private static Call.Factory createDefaultCallFactory() {
            if (defaultCallFactory == null) {
                synchronized (Factory.class) {
                    if (defaultCallFactory == null) {
                        // The result is discarded; the call runs only for its effect, before the
                        // client is read.
                        BralaLin.create(HttpService.class);
                        defaultCallFactory = HttpClientManager.getClient();
                    }
                }
            }

            return defaultCallFactory;
        }

        @Override
        public ModelLoader<GlideUrl, InputStream> build(Context
                                                   context, GenericLoaderFactory multiFactory) {
            // Each build returns a new loader sharing this factory's call factory, and teardown
            // leaves that shared factory open.
            return new OkHttpUrlLoader(callFactory);
        }

        @Override
        public void teardown() {
            // Do nothing.
        }
    }
}

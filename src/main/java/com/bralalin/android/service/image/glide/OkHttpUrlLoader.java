package com.bralalin.android.service.image.glide;

import android.content.Context;

import com.bumptech.glide.load.b.l;
import com.bumptech.glide.load.b.m;
import com.bralalin.android.service.ServiceFactory;
import com.bralalin.android.service.http.HttpService;
import com.bralalin.android.service.http.client.HttpClientManager;

import java.io.InputStream;

import okhttp3.Call;

public class OkHttpUrlLoader implements l<com.bumptech.glide.load.b.d, InputStream>{

    private final Call.Factory callFactory;

    public OkHttpUrlLoader(Call.Factory client){
        this.callFactory = client;
    }

    @Override
    public com.bumptech.glide.load.a.c<InputStream> a(com.bumptech.glide.load.b.d model, int width, int height) {
        // A new fetcher per load, all sharing one callFactory. Width and height are not used.
        return new GlideFetcher(callFactory, model);
    }


    /**
     * The default factory for {@link OkHttpUrlLoader}s.
     */
    public static class Factory implements m<com.bumptech.glide.load.b.d, InputStream> {
        /**
         * Built once under the class lock and shared by every Factory made with the no-argument
         * constructor.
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
                        // Runs before getClient() and its result is unused; keep this order.
                        ServiceFactory.create(HttpService.class);
                        defaultCallFactory = HttpClientManager.getClient();
                    }
                }
            }

            return defaultCallFactory;
        }

        @Override
        public l<com.bumptech.glide.load.b.d, InputStream> a(Context
                                                   context, com.bumptech.glide.load.b.c multiFactory) {
            return new OkHttpUrlLoader(callFactory);
        }

        @Override
        public void a() {
            // Do nothing.
        }
    }
}

/*
 * Rewrites a request to read only from the cache when the device has no network and
 * useCacheWhileNoNet was set; otherwise the request passes through unchanged.
 */
package com.bralalin.android.service.http.interceptor;

import android.content.Context;

import com.bralalin.android.util.Logger;
import com.bralalin.android.util.NetworkUtils;

import java.io.IOException;

import okhttp3.CacheControl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public class NoNetPolicyInterceptor implements Interceptor {

    private Context context;
    //无网时使用缓存
    private boolean useCacheWhileNoNet;

    public NoNetPolicyInterceptor(Context context, boolean useCacheWhileNoNet) {

        this.context = context;
        this.useCacheWhileNoNet = useCacheWhileNoNet;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {


        Request request = chain.request();
        Logger.debug("NoNetPolicyInterceptor useCacheWhileNoNet : "+useCacheWhileNoNet);
        //无网情况下强制读取缓存
        if (!NetworkUtils.isNetworkAvailable(context) && useCacheWhileNoNet) {
            Logger.debug("NoNetPolicyInterceptor force load cache");
            // FORCE_CACHE sets only-if-cached with unlimited staleness, so any cached copy is used
            // however old. With nothing cached, OkHttp answers with a 504 instead of going to the
            // network.
            request = request.newBuilder()
                    .cacheControl(CacheControl.FORCE_CACHE)
                    .build();
        }

        return chain.proceed(request);
    }
}

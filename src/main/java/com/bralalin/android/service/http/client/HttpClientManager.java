/*
 * Builds the two shared OkHttp clients from an HttpConfig: a plain client, and one that adds a
 * persistent cookie jar. init must run before getClient or getCookieClient, which throw
 * IllegalStateException until then; HttpServiceImpl's constructor calls it. The cookie client is
 * derived from the plain one with newBuilder, so it keeps the same timeouts, cache, interceptors
 * and connection pool.
 */
package com.bralalin.android.service.http.client;

import android.content.Context;

import com.bralalin.android.service.config.HttpConfig;
import com.bralalin.android.service.http.cookie.CookieManager;
import com.bralalin.android.service.http.interceptor.CachePolicyInterceptor;
import com.bralalin.android.service.http.interceptor.NoNetPolicyInterceptor;
import com.bralalin.android.service.http.interceptor.ParamInterceptor;
import com.bralalin.android.service.http.interceptor.WriteAdditionalInterceptor;
import com.bralalin.android.util.Logger;

import java.io.File;

import okhttp3.Cache;
import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;

public class HttpClientManager {

    //用于普通请求的Client
    private static OkHttpClient client;
    //用于携带Cookie的Client
    private static OkHttpClient cookieClient;

    /**
     * 初始化http client
     */
    static synchronized void init(Context context, HttpConfig config) {

        HttpLoggingInterceptor logHandler = new HttpLoggingInterceptor(new HttpLoggingInterceptor.Logger() {
            @Override
            public void log(String message) {
                Logger.debug(message);
            }
        });
        // BODY level logs headers and full bodies; the interceptor is attached only when logging
        // is enabled in the config.
        logHandler.setLevel(HttpLoggingInterceptor.Level.BODY);
        File cacheDir = new File(config.getCachePath(context));
        // All three timeouts share the config's single TimeUnit. Application interceptors run in
        // the order added, so the cache policy, common parameters and offline handling come before
        // the logger, which logs the request as they left it. WriteAdditionalInterceptor is a
        // network interceptor and runs only for calls that reach the network.
        okhttp3.OkHttpClient.Builder builder = new okhttp3.OkHttpClient.Builder()
                .writeTimeout(config.getWriteTimeout(), config.getTimeUnit())
                .readTimeout(config.getReadTimeout(), config.getTimeUnit())
                .connectTimeout(config.getConnectTimeout(), config.getTimeUnit())
                .cache(new Cache(cacheDir, config.getCacheSize()))
                //处理缓存策略
                .addInterceptor(new CachePolicyInterceptor(config.getDefaultExpires()))
                .addNetworkInterceptor(new WriteAdditionalInterceptor(context, config.getDefaultExpires()))
                //公共参数
                .addInterceptor(new ParamInterceptor(config.getCommonParams()))
                //处理离线请求
                .addInterceptor(new NoNetPolicyInterceptor(context, config.isUseCacheWhileNoNet()));

        if (config.isLogEnabled()) {
            builder.addInterceptor(logHandler);
        }

        client = builder.build();
        // CookieManager must be initialised before getInstance supplies the cookie jar below;
        // calling init again replaces both clients.
        CookieManager.init(context, config.getCookiePath());
        cookieClient = client.newBuilder()
                .cookieJar(CookieManager.getInstance())
                .build();
    }

    public static OkHttpClient getClient() {
        if (client == null) {
            throw new IllegalStateException("sOkHttpClient is null,please check and init");
        }
        return client;
    }

    static OkHttpClient getCookieClient() {
        if (cookieClient == null) {
            throw new IllegalStateException("sCookieHttpClient is null,please check and init");
        }
        return cookieClient;
    }
}

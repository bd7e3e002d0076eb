/*
 * Stamps caching headers on each response after the network call, driven by the same tag map keys
 * that CachePolicyInterceptor reads. Requests that don't ask for the cache get max-age=0 and a
 * requestSuccess of 0, so they read as stale. Other requests get a public max-age from the tag's
 * expiry or the default. They also get the current time in requestSuccess, which
 * CachePolicyInterceptor compares against its window.
 */
package com.bralalin.android.service.http.interceptor;

import android.content.Context;
import android.text.TextUtils;

import com.bralalin.android.util.Logger;
import com.bralalin.android.util.NetworkUtils;

import java.io.IOException;
import java.util.Map;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 写入附加信息拦截器 时间和头设置
 */
public class WriteAdditionalInterceptor implements Interceptor {

    private Context context;
    private long defaultExpires;

    public WriteAdditionalInterceptor(Context context,long defaultExpires){
        this.context = context;
        this.defaultExpires = defaultExpires;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        Map<String, String> tags = getTags(request);
        String useCacheIfHaveStr = getTagValue("cache_controller", tags);
        String expiresTimesStr = getTagValue("cache_expires_times", tags);

        boolean useCacheIfHave = TextUtils.isEmpty(useCacheIfHaveStr) ? false : Boolean.valueOf(useCacheIfHaveStr);
        long requestExpiresTime = TextUtils.isEmpty(expiresTimesStr) ? 0 : Long.valueOf(expiresTimesStr);
        // Expiries are in milliseconds. A missing, zero or negative value falls back to
        // defaultExpires.
        long expiresTime = requestExpiresTime > 0 ? requestExpiresTime : defaultExpires;
        Logger.debug("WriteAdditionalInterceptor useCacheIfHave:"+useCacheIfHave);
        Logger.debug("WriteAdditionalInterceptor requestExpiresTime:"+requestExpiresTime);
        Logger.debug("WriteAdditionalInterceptor expiresTime :"+expiresTime);

        Response response = chain.proceed(request);

        //不使用缓存
        if (!useCacheIfHave){
            Response originalResponse = response.newBuilder()
                    .header("Cache-Control", "max-age=" + 0)
                    .removeHeader("Pragma")
                    .header("requestSuccess", String.valueOf(0))
                    .build();
            return originalResponse;
        }


        //网络可用
        if (NetworkUtils.isNetworkAvailable(context)) {

            Response originalResponse = response.newBuilder()
                    .header("Cache-Control", "public, max-age=" +  expiresTime / 1000)
                    .removeHeader("Pragma")
                    .header("requestSuccess",String.valueOf(System.currentTimeMillis()))
                    .build();
            return originalResponse;
        } else {

            // Network state is checked only after the response has arrived. This branch adds
            // only-if-cached to the Cache-Control but stamps the time the same way.
            Response originalResponse = response.newBuilder()
                    .header("Cache-Control",
                            "public, only-if-cached, max-age=" + expiresTime / 1000)
                    .header("requestSuccess",String.valueOf(System.currentTimeMillis()))
                    .removeHeader("Pragma")
                    .build();

            return originalResponse;
        }
    }



    private Map<String, String> getTags(Request request) {

        Object obj = request.tag();
        if (obj != null && obj instanceof Map) {
            return (Map<String, String>) obj;
        }
        return null;
    }

    private String getTagValue(String key, Map<String, String> tags) {
        return tags != null && tags.containsKey(key) ? tags.get(key) : null;
    }
}

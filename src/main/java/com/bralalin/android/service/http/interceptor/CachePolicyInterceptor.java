/*
 * Serves a request straight from the OkHttp disk cache when the request's tag map asks for it and
 * the cached copy is still fresh by the app's own clock. Freshness is judged from the
 * requestSuccess header that WriteAdditionalInterceptor stamps on responses. If the entry is
 * missing, stale or unreadable, the request goes to the network.
 */
package com.bralalin.android.service.http.interceptor;

import android.text.TextUtils;

import com.bralalin.android.service.http.client.HttpClientManager;
import com.bralalin.android.util.Logger;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 缓存策略拦截器 从cache中读取数据，并判断是否过期
 */
public class CachePolicyInterceptor implements Interceptor {

    /**
     * Freshness window in milliseconds, used when the tag gives no expiry or gives zero or less.
     */
    private long defaultExpires;

    public CachePolicyInterceptor(long defaultExpires){
        this.defaultExpires = defaultExpires;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {

        Request request = chain.request();
        Map<String, String> tags = getTags(request);

        String useCacheIfHaveStr = getTagValue("cache_controller", tags);
        String expiresTimesStr = getTagValue("cache_expires_times", tags);

        // Any text other than true, ignoring case, means false. A non-numeric expiry string throws
        // NumberFormatException out of intercept.
        boolean useCacheIfHave = TextUtils.isEmpty(useCacheIfHaveStr) ? false : Boolean.valueOf(useCacheIfHaveStr);
        long requestExpiresTime = TextUtils.isEmpty(expiresTimesStr) ? 0 : Long.valueOf(expiresTimesStr);

        Logger.debug("CachePolicyInterceptor useCacheIfHave:"+useCacheIfHave);
        Logger.debug("CachePolicyInterceptor requestExpiresTime:"+requestExpiresTime);

        // 读取缓存数据
        if (useCacheIfHave) {
            // 判断缓存有效期 ,缓存写入时间和当前时间小于过期时间 则读取缓存数据
            Cache cache = HttpClientManager.getClient().cache();

            Response response = null;
            try {
                requestExpiresTime = requestExpiresTime <= 0 ? defaultExpires : requestExpiresTime;
                Logger.debug("CachePolicyInterceptor expiresTime :"+requestExpiresTime);
                // Cache.get(Request) is not public in okhttp3.Cache, so it is looked up by
                // reflection and made accessible before being invoked.
                Method get = Cache.class.getDeclaredMethod("get", Request.class);
                get.setAccessible(true);
                response = (Response) get.invoke(cache, request);
                //缓存的响应
                Logger.debug("CachePolicyInterceptor response header:"+response.headers().toString());
                // A cache miss (null response) or a missing header throws here and falls through
                // to the network. Example: with a 60000 ms window and a stamp 30000 ms old, 30000
                // < 60000, so the cached response is returned. A stamp of 0 makes the elapsed time
                // the whole epoch time, so the entry reads as stale.
                long beginTime = Long.parseLong(response.header("requestSuccess"));
                if (System.currentTimeMillis() - beginTime < requestExpiresTime){
                    Logger.debug("CachePolicyInterceptor request data from cache");
                    return response;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // A stale cached response is closed before the network call so its body isn't left
            // open.
            if (response != null) {
                response.close();
            }
        }

        Logger.debug("CachePolicyInterceptor request data from net");
        Response response = chain.proceed(request);
        return response;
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

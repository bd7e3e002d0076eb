/*
 * Bridges OkHttp's cookie handling to a persistent store. Cookies from responses go into
 * PersistentCookieStore. Each request gets the store's matching cookies plus any extra name/value
 * pairs the CookieProvider supplies for that URL. init creates the one shared instance and must
 * run before getInstance, which otherwise throws IllegalStateException.
 */
package com.bralalin.android.service.http.cookie;

import android.content.Context;

import com.bralalin.android.service.config.CookieProvider;

import java.util.List;
import java.util.Map;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

public class CookieManager implements CookieJar {

    private final PersistentCookieStore store;
    private CookieProvider extraCookies;

    private static CookieManager instance;

    /**
     * Calling init again replaces the instance, but a caller still holding the old one keeps using
     * it.
     */
    public static synchronized void init(Context context ,CookieProvider extraCookie){
        instance = new CookieManager(context ,extraCookie);
    }

    public static synchronized CookieManager getInstance(){
        if (instance == null) {
            throw new IllegalStateException("当前未初始化cookiesManager,请检查");
        }
        return instance;
    }


    private CookieManager(Context context ,CookieProvider extraCookie) {
        store = new PersistentCookieStore(context);
        this.extraCookies = extraCookie;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        if (cookies != null && cookies.size() > 0) {
            for (Cookie item : cookies) {
                store.saveCookie(url, item);
            }
        }
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        List<Cookie> cookies = store.getCookies(url);

        //添加一些额外的cookie
        Map<String ,String> extra = extraCookies.getExtraCookies(url);
        if (extra != null) {
            for(String key :  extra.keySet()){
                // Extra cookies are rebuilt on every request and never saved to the store. Each is
                // scoped to the request host and has no expiry set, so it is a session cookie.
                cookies.add(new Cookie.Builder().domain(url.host()).name(key).value(extra.get(key)).build());
            }
        }

        return cookies;
    }
}

/*
 * Describes the settings the HTTP clients are built from: timeouts with their unit, the disk cache
 * folder and size, how long cached responses stay valid, query parameters added to every request,
 * whether cache is used offline, logging and a source of extra cookies. DefaultProvider holds the
 * values used when the app gives no config of its own.
 */
package com.bralalin.android.service.config;

import android.content.Context;

import com.bralalin.android.time.TimeConfig;

import java.io.File;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Settings of the HTTP clients: timeouts, disk cache, common parameters, offline policy, logging
 * and extra cookies.
 */
public interface HttpConfig {

    String getCachePath(Context context);

    long getWriteTimeout();

    long getReadTimeout();

    long getConnectTimeout();

    /**
     * The unit of all three timeouts above.
     */
    TimeUnit getTimeUnit();

    long getCacheSize();

    /**
     * 默认缓存有效期, 毫秒, used by requests that set none.
     */
    long getDefaultExpires();

    /**
     * Added to the query of every request by ParamInterceptor; an empty or null map leaves
     * requests unchanged.
     */
    Map<String, String> getCommonParams();

    boolean isUseCacheWhileNoNet();

    boolean isLogEnabled();

    /**
     * Source of cookies added for a URL beside the stored ones.
     */
    CookieProvider getCookiePath();

    class DefaultProvider implements HttpConfig {

        @Override
        public String getCachePath(Context context) {
            // A "http" folder inside the app's cache directory.
            return new File(context.getCacheDir(), "http").getAbsolutePath();
        }

        @Override
        public long getWriteTimeout() {
            // 30 in the unit from getTimeUnit.
            return 30;
        }

        @Override
        public long getReadTimeout() {
            return 30;
        }

        @Override
        public long getConnectTimeout() {
            // Connecting gets half as long as reading or writing.
            return 15;
        }

        @Override
        public TimeUnit getTimeUnit() {
            return TimeConfig.TIMEOUT_UNIT;
        }

        @Override
        public long getCacheSize() {
            // 10 * 1024 * 1024 = 10485760.
            return 10 * 1024 * 1024;
        }

        @Override
        public long getDefaultExpires() {
            // 60 * 1000 ms is one minute, for requests whose cacheTime is 0 or less.
            return 60 * 1000;
        }

        @Override
        public Map<String, String> getCommonParams() {
            return Collections.emptyMap();
        }

        @Override
        public boolean isUseCacheWhileNoNet() {
            return true;
        }

        @Override
        public boolean isLogEnabled() {
            return false;
        }

        @Override
        public CookieProvider getCookiePath() {
            // Returns null for every URL, which means no extra cookies.
            return url -> null;
        }
    }
}

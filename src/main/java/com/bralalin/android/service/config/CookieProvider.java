package com.bralalin.android.service.config;

import java.util.Map;

import okhttp3.HttpUrl;

/**
 * Cookies sent with every cookie request besides the stored ones, as name to value.
 */
public interface CookieProvider {
    /**
     * @return the extra cookies for url, or null for none
     */
    Map<String, String> getExtraCookies(HttpUrl url);
}

package com.bralalin.android.service.json;

/**
 * Another name for {@link JsonHelper}.
 */
public final class JsonUtils {
    public static JsonHelper getInstance() {
        return JsonHelper.getInstance();
    }
}

/*
 * Pairs cached data with an expiry time, which defaults to Long.MAX_VALUE, and builds its text
 * form from a JsonUtil map of both fields.
 */
package com.bralalin.android.cache;

import com.bralalin.android.util.JsonUtil;

public class CacheEntry {
    public long expireTime = Long.MAX_VALUE;
    public Object data;

    public Object toMap() {
        Object map = JsonUtil.create(false);
        JsonUtil.putLong(map, "expireTime", expireTime);
        JsonUtil.putValue(map, "data", data);
        return map;
    }

    @Override
    public String toString() {
        return toMap().toString();
    }
}

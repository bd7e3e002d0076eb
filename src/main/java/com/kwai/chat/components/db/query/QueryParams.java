/*
 * Holds a name, a kind and values keyed by integer offset; put replaces any earlier value at the
 * same offset.
 */
package com.kwai.chat.components.db.query;

import java.util.HashMap;

/**
 * 数据库查询的参数
 */
public class QueryParams {
    private String name;

    private String kind;

    private final HashMap<Integer, Object> values = new HashMap<>();

    public QueryParams(final String name, final String kind) {
        this.name = name;
        this.kind = kind;
    }

    public void put(final int offset, final Object value) {
        values.put(offset, value);
    }
}

package com.bralalin.android.service.json;

import java.lang.reflect.Type;

/**
 * JSON service handed out by BralaLin.create (and the ServiceLocator names for it).
 */
public interface JsonParser {

    <T> T fromJson(String json, Type type);

    <T> T fromJson(String json, Class<T> clazz);

    /** Same as fromJson(json, clazz). */
    <T> T parse(String json, Class<T> clazz);

    String toJson(Object object);
}

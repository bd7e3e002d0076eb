/*
 * Parses and writes JSON through a single Gson with default settings, shared process-wide. The
 * Class overloads parse plain types, while the Type overload and fromJsonList handle generic ones
 * built with TypeBuilder.
 */
package com.bralalin.android.service.json;

import com.bralalin.android.service.reflect.TypeBuilder;
import com.google.gson.Gson;

import java.lang.reflect.Type;
import java.util.List;

/**
 * The Gson-backed JsonParser, one per process.
 */
public class JsonHelper implements JsonParser {

    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final JsonHelper instance = new JsonHelper();

    private final Gson gson = new Gson();

    public static JsonHelper getInstance() {
        return instance;
    }

    @Override
    public <T> T fromJson(String json, Type type) {
        return gson.fromJson(json, type);
    }

    @Override
    public <T> T fromJson(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    @Override
    public <T> T parse(String json, Class<T> clazz) {
        return fromJson(json, clazz);
    }

    @Override
    public String toJson(Object object) {
        return gson.toJson(object);
    }

    /**
     * Parses a JSON array into a list of clazz items.
     */
    public <T> List<T> fromJsonList(String json, Class<T> clazz) {
        // For example, fromJsonList(json, User.class) parses with the type List<User>.
        return fromJson(json, TypeBuilder.newInstance(List.class).addTypeParam(clazz).build());
    }
}

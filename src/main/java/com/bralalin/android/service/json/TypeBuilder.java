/*
 * Forwards newInstance to the reflect package's TypeBuilder so code using the json package can
 * reach it.
 */
package com.bralalin.android.service.json;

/**
 * Another name for {@link com.bralalin.android.service.reflect.TypeBuilder}.
 */
public final class TypeBuilder {
    public static com.bralalin.android.service.reflect.TypeBuilder newInstance(Class<?> raw) {
        return com.bralalin.android.service.reflect.TypeBuilder.newInstance(raw);
    }
}

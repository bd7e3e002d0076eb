/*
 * Builds nested generic Types for Gson by keeping a chain of builders. beginSubType opens a child,
 * and endSubType folds it into its parent's argument list. build only works on the outermost
 * builder.
 */
package com.bralalin.android.service.reflect;

import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds generic types for JSON parsing, e.g. BuffDTO&lt;ListData&lt;QQData&gt;&gt;:
 * newInstance(BuffDTO.class).beginSubType(ListData.class).addTypeParam(QQData.class)
 * .endSubType().build().
 */
public class TypeBuilder {

    private final TypeBuilder parent;
    private final Class<?> raw;
    private final List<Type> args = new ArrayList<>();

    private TypeBuilder(Class<?> raw, TypeBuilder parent) {
        this.raw = raw;
        this.parent = parent;
    }

    public static TypeBuilder newInstance(Class<?> raw) {
        return new TypeBuilder(raw, null);
    }

    public TypeBuilder addTypeParam(Class<?> clazz) {
        args.add(clazz);
        return this;
    }

    /**
     * Starts a generic type argument; its own arguments follow until endSubType.
     */
    public TypeBuilder beginSubType(Class<?> raw) {
        // The child keeps this builder as its parent; its arguments go into its own list until
        // endSubType.
        return new TypeBuilder(raw, this);
    }

    public TypeBuilder endSubType() {
        if (parent == null) {
            throw new IllegalStateException("endSubType without beginSubType");
        }
        // Example: newInstance(A).beginSubType(B).addTypeParam(C).endSubType() adds B<C> to A's
        // arguments and returns A, so build() gives A<B<C>>.
        parent.args.add(getType());
        return parent;
    }

    public Type build() {
        if (parent != null) {
            throw new IllegalStateException("beginSubType without endSubType");
        }
        return getType();
    }

    private Type getType() {
        if (args.isEmpty()) {
            // With no arguments the plain class is returned, so newInstance(String.class).build()
            // is String.class.
            return raw;
        }
        return TypeToken.getParameterized(raw, args.toArray(new Type[0])).getType();
    }
}

/*
 * Adapts the untyped Property set call to a typed float setter: set casts the target to T, unboxes
 * the Float and passes it to setFloatValue.
 */
package com.kwai.chat.components.commonview.spinkit;

import android.util.Property;

public abstract class FloatProperty<T> extends Property {

    @Override
    public void set(Object object, Object value) {
        setValue((T) object, (Float) value);
    }

    public final void setValue(T object, Float value) {
        setFloatValue(object, value.floatValue());
    }

    public FloatProperty(String name) {
        super(Float.class, name);
    }

    public abstract void setFloatValue(T object, float value);
}

/*
 * Wraps one mutable boolean, set by the constructor and changeable afterwards.
 */
package com.kwai.buff.model;

public class BoolHolder {
    public boolean enabled;

    public BoolHolder(boolean enabled) {
        this.enabled = enabled;
    }
}

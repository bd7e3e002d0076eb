/*
 * Wraps one mutable int, set by the constructor and reassignable afterwards.
 */
package com.kwai.buff.model;

public class IntHolder {
    public int count;

    public IntHolder(int count) {
        this.count = count;
    }
}

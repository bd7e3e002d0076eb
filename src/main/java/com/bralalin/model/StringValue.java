/*
 * Bus event that carries one public string field.
 */
package com.bralalin.model;

import com.bralalin.android.event.BusEvent;

public class StringValue implements BusEvent {
    public String value;

    public StringValue(String value) {
        this.value = value;
    }
}

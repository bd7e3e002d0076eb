/*
 * Event-bus payload pairing a push type with its string data, such as ReceivedQQ with the qq
 * value.
 */
package com.kwai.buff.mipush;

import com.bralalin.android.event.BusEvent;

public class PushEvent implements BusEvent {
    public final String type;
    public final String data;

    public PushEvent(String type, String data) {
        this.type = type;
        this.data = data;
    }
}

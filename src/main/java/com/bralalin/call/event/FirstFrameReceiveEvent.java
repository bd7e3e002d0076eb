/*
 * Empty bus event whose type alone is the signal to subscribers.
 */
package com.bralalin.call.event;

import com.bralalin.android.event.BusEvent;

public class FirstFrameReceiveEvent implements BusEvent {
}

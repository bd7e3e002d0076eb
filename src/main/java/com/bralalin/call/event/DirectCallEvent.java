/*
 * Bus event carrying two string ids, stored unchanged from the constructor arguments; both fields
 * stay mutable.
 */
package com.bralalin.call.event;

import com.bralalin.android.event.BusEvent;

public class DirectCallEvent implements BusEvent {
  public String callOutId;
  public String callInId;

  public DirectCallEvent(String callOut, String callIn) {
    callOutId = callOut;
    callInId = callIn;
  }
}

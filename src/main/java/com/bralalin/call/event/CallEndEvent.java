/*
 * Bus event marking a call's end; needEnterMatchFlag holds the constructor's boolean unchanged.
 */
package com.bralalin.call.event;

import com.bralalin.android.event.BusEvent;

public class CallEndEvent implements BusEvent {
  public final boolean needEnterMatchFlag;

  public CallEndEvent(boolean enter) {
    needEnterMatchFlag = enter;
  }
}

/*
 * Routes registration, unregistration and posting through the single default EventBus, so
 * subscribers registered here receive every BusEvent posted here.
 */
package com.bralalin.android.event;

import org.greenrobot.eventbus.EventBus;

public class EventBusHelper {

  public static void register(Object subscriber) {
    EventBus.getDefault().register(subscriber);
  }

  public static void unregister(Object subscriber) {
    EventBus.getDefault().unregister(subscriber);
  }

  public static void post(BusEvent event) {
    EventBus.getDefault().post(event);
  }
}

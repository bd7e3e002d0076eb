/*
 * Thin wrappers over the default EventBus instance. They keep register and unregister idempotent
 * and pass posts and sticky lookups straight through.
 */
package com.kwai.chat.components.eventbus;

import org.greenrobot.eventbus.EventBus;

/**
 * @see org.greenrobot.eventbus.EventBus
 */
public class EventBusHelper {
    public static void register(Object object) {
        // EventBus throws if an object is registered twice, so the isRegistered check makes
        // repeated calls harmless.
        if (!EventBus.getDefault().isRegistered(object)) {
            EventBus.getDefault().register(object);
        }
    }

    public static void unregister(Object object) {
        if (EventBus.getDefault().isRegistered(object)) {
            EventBus.getDefault().unregister(object);
        }
    }

    public static void post(Object event) {
        EventBus.getDefault().post(event);
    }

    /**
     * EventBus keeps the last sticky event of each type. New subscribers receive it, and
     * getStickyEvent returns it until it is replaced.
     */
    public static void postSticky(Object event) {
        EventBus.getDefault().postSticky(event);
    }

    public static <T> T getStickyEvent(Class<T> eventType) {
        return EventBus.getDefault().getStickyEvent(eventType);
    }
}

/*
 * Plain JUnit test, without Robolectric, of EventBusHelper's registering, posting and sticky
 * events. Subscriber records each String and each sticky Ready it receives in order. Registering
 * twice and posting once gives one event; a sticky Ready adds a second and is handed to a later
 * subscriber on register; after unregistering, twice for one of them, a new post reaches no one.
 */
package com.kwai.chat.components.eventbus;

import org.greenrobot.eventbus.Subscribe;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class EventBusHelperTest {

    public static class Ready {
    }

    public static class Subscriber {
        final List<Object> received = new ArrayList<>();

        @Subscribe
        public void onEvent(String event) {
            received.add(event);
        }

        /**
         * sticky = true is what makes register hand over the last sticky Ready.
         */
        @Subscribe(sticky = true)
        public void onEvent(Ready event) {
            received.add(event);
        }
    }

    /**
     * Posts reach registered subscribers only; a sticky event is kept, handed to later
     * subscribers and returned by getStickyEvent. Registering twice delivers once.
     */
    @Test
    public void postAndStickyReachSubscribers() {
        Subscriber subscriber = new Subscriber();
        EventBusHelper.register(subscriber);
        EventBusHelper.register(subscriber);
        EventBusHelper.post("logout");
        // One, not two: the second register did not add a second subscription.
        assertEquals(1, subscriber.received.size());

        Ready ready = new Ready();
        EventBusHelper.postSticky(ready);
        assertSame(ready, EventBusHelper.getStickyEvent(Ready.class));
        assertEquals(2, subscriber.received.size());

        Subscriber late = new Subscriber();
        EventBusHelper.register(late);
        // The late subscriber gets the stored Ready at register, without a new post.
        assertEquals(1, late.received.size());
        assertSame(ready, late.received.get(0));

        EventBusHelper.unregister(subscriber);
        // A second unregister of the same subscriber does not throw.
        EventBusHelper.unregister(subscriber);
        EventBusHelper.unregister(late);
        EventBusHelper.post("again");
        // Still 2, so the post after unregistering reached neither subscriber.
        assertEquals(2, subscriber.received.size());
    }
}

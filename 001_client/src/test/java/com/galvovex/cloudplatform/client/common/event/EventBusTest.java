/*
 * Checks the event bus singleton when a listener is registered while a dispatch runs, after an
 * earlier listener has been garbage collected. A listener with no owner is registered, then
 * dropped, and the collector is run until it is cleared. A handler on Integer then registers a
 * String listener during its own dispatch. The test asserts that the new listener still hears the
 * next String event.
 */
package com.galvovex.cloudplatform.client.common.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class EventBusTest {

    /**
     * A page loaded by a navigation listener registers its own listeners during that dispatch;
     * pruning a collected listener afterwards keeps them, so the page hears the next navigation.
     */
    @Test
    void listenerAddedDuringADispatchThatPrunesACollectedListenerHearsTheNextEvent() throws Exception {
        EventBus bus = EventBus.getInstance();
        EventListener<Integer> unowned = new EventListener<Integer>() {
            @Override
            public void onEvent(Integer eventObject) {
            }
        };
        // Registered with a null owner; the weak reference below serves only to tell when the
        // listener object is gone.
        bus.addEventListener(Integer.class, unowned, null);
        WeakReference<Object> collected = new WeakReference<>(unowned);
        unowned = null;
        // Up to 50 rounds 20 ms apart, about a second, since System.gc is only a request.
        for (int i = 0; i < 50 && collected.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertTrue(collected.get() == null);

        List<String> heard = new ArrayList<>();
        EventListenerOwnerDefaultImpl owner = new EventListenerOwnerDefaultImpl();
        bus.addEventListener(Integer.class, n -> bus.addEventListener(String.class, heard::add, owner), owner);
        bus.fireEvent(1);
        bus.fireEvent("next");
        assertEquals(List.of("next"), heard);
    }
}

/*
 * Holds strong references to listeners registered through EventBus, keeping them alive while this
 * owner stays reachable.
 */
package com.galvovex.cloudplatform.client.common.event;

import java.util.LinkedList;

/**
 * default implemenation of EventListenerOwner
 */
public class EventListenerOwnerDefaultImpl implements EventListenerOwner {
    /**
     * Only grows, since nothing here removes entries.
     */
    private LinkedList<EventListener<?>> listeners = new LinkedList<>();

    @Override
    public void addEventListenerRef(EventListener<?> listener) {
        listeners.add(listener);
    }
}

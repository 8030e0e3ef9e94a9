/*
 * Pairs a weak reference to a listener with the event class it handles, so EventBus can match
 * events and drop collected listeners.
 */
package com.galvovex.cloudplatform.client.common.event;

import java.lang.ref.WeakReference;

/**
 * Event listener weak reference
 *
 * @param <E> generic E
 */
class EventListenerReference<E> extends WeakReference<EventListener<E>> {
    private Class<E> eventClass;

    public EventListenerReference(Class<E> eventClass, EventListener<E> referent) {
        super(referent);
        this.eventClass = eventClass;
    }

    public Class<?> getEventClass() {
        return eventClass;
    }
}

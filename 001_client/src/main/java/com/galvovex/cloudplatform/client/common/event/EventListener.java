package com.galvovex.cloudplatform.client.common.event;

/**
 * Represent a kind of event listener
 *
 * @param <E> event class
 */
public interface EventListener<E> {
    /**
     * Called while the bus lock is held, on the thread that fired the event.
     */
    void onEvent(E eventObject);
}

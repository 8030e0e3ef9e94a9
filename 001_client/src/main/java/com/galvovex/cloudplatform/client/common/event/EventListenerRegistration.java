package com.galvovex.cloudplatform.client.common.event;

/**
 * Represent the registration that can be used to remove event listener
 */
public interface EventListenerRegistration {
    /**
     * Unregisters the listener that created this registration.
     */
    void removeEventListener();
}

/*
 * Receives each listener that EventBus.addEventListener registers on an owner's behalf.
 */
package com.galvovex.cloudplatform.client.common.event;

/**
 * Event listeners' owner
 */
public interface EventListenerOwner {
    void addEventListenerRef(EventListener<?> listener);
}

/*
 * Event object created with a flag saying whether an update is running.
 */
package com.galvovex.cloudplatform.client.update;

public class ClientUpdateEvent {
    public ClientUpdateEvent(boolean updating) {
    }
}

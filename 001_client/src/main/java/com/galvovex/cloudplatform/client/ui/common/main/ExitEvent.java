/*
 * Empty event class; only its type carries meaning to receivers.
 */
package com.galvovex.cloudplatform.client.ui.common.main;

public class ExitEvent {
}

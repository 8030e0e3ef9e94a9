/*
 * An empty class with no fields or methods, usable only as a type marker.
 */
package com.galvovex.cloudplatform.client.ui.common.main;

public class MainWindowToFrontEvent {
}

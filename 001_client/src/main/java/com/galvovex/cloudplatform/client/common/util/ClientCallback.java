/*
 * Callback interface whose methods, keyed by an action string, do nothing by default, so an
 * implementer overrides only the parameter types it needs.
 */
package com.galvovex.cloudplatform.client.common.util;

import netscape.javascript.JSObject;

public interface ClientCallback {

    default void callback(String action) {}

    default void callbackInt(String action, int param) {}

    default void callbackBool(String action, boolean param) {}

    default void callbackDouble(String action, double param) {}

    default void callbackString(String action, String param) {}

    default void callbackJsObj(String action, JSObject param) {}
}

/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package com.galvovex.cloudplatform.client.common;

public class CommonProcessException extends RuntimeException {

    public CommonProcessException(String message) {
        super(message);
    }
}

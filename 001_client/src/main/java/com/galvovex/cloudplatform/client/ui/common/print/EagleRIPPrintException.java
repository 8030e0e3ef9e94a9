/*
 * Unchecked exception that carries only a message string, with no cause.
 */
package com.galvovex.cloudplatform.client.ui.common.print;

class EagleRIPPrintException extends RuntimeException {

    EagleRIPPrintException(String message) {
        super(message);
    }

}

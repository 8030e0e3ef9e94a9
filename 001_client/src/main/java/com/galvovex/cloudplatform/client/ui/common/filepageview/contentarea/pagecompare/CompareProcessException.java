/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare;

public class CompareProcessException extends RuntimeException {
    public CompareProcessException(String message) {
        super(message);
    }
}

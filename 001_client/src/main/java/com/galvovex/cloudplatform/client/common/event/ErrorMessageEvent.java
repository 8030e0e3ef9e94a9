package com.galvovex.cloudplatform.client.common.event;

/**
 * Carries an error message to be shown to the user.
 */
public class ErrorMessageEvent {
    private String message;

    /**
     * The message is stored as given; null is not checked.
     */
    public ErrorMessageEvent(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}

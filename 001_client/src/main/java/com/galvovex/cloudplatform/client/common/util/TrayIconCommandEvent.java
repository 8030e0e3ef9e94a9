package com.galvovex.cloudplatform.client.common.util;

/**
 * Event put on the event bus for a tray icon menu command (or an equivalent command from the
 * main window); it carries the command id.
 */
public class TrayIconCommandEvent {
    private final int commandId;

    public TrayIconCommandEvent(int commandId) {
        this.commandId = commandId;
    }

    public int getCommandId() {
        return commandId;
    }
}

/*
 * Launches the client with the setup action and checks that it exits with code 0, stores an
 * install UUID and leaves no window showing.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galvovex.cloudplatform.client.common.PreferenceManager;

import java.util.List;
import java.util.UUID;

import javafx.stage.Window;

import org.junit.jupiter.api.Test;

class SetupStartTest extends ClientStartSupport {

    static {
        prepare("PublisherClient");
    }

    @Test
    void setupStartWritesTheInstallIdAndEndsWithoutAWindow() throws Exception {
        launch("fcpc://127.0.0.1/PodCloud?action=setup");
        waitFor(() -> !exits.isEmpty());
        assertEquals(List.of(0), exits);
        // UUID.fromString throws on an empty or malformed value, so this fails unless a
        // well-formed id was stored.
        UUID.fromString(PreferenceManager.setupNode().get("installUUID", ""));
        assertFalse(Window.getWindows().stream().anyMatch(Window::isShowing));
    }
}

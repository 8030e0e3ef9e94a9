/*
 * Checks logout when a launch command is configured. The static block writes a shell script that
 * stores its arguments in a file and sets it as the com.galvovex.client.launchcommand system
 * property before the test runs; the test opens the main window from a portal launch URL, chooses
 * 注销, and expects the script started with the single argument relogin, one exit with status 0 and
 * the main window hidden.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galvovex.cloudplatform.client.common.GlobalVars;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class LogoutRestartTest extends ClientStartSupport {

    /** The launch command: a script that records the arguments it is started with. */
    private static final Path LAUNCHER;
    private static final Path STARTED_WITH;

    static {
        prepare("PrinterClient");
        try {
            Path dir = Files.createTempDirectory("launcher");
            LAUNCHER = dir.resolve("Client");
            STARTED_WITH = dir.resolve("started-with");
            // The script overwrites the file with all its arguments on one line, so a restart with
            // only relogin yields exactly one line.
            Files.writeString(LAUNCHER, "#!/bin/sh\necho \"$@\" > \"" + STARTED_WITH + "\"\n");
            LAUNCHER.toFile().setExecutable(true);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        System.setProperty("com.galvovex.client.launchcommand", LAUNCHER.toString());
    }

    @Test
    void logoutWithLaunchCommandRestartsWithRelogin() throws Exception {
        launch("fpc://127.0.0.1:" + server.getPort() + "/PodCloud?action=openclient&cookie=" + portalSession("printer", "printer-pass"));
        Stage main = waitForStage(stage -> GlobalVars.CLIENT_TYPE.getMainTitle().equals(stage.getTitle()));

        chooseWindowMenuItem(main, "注销");
        // the launcher's shell makes the file before it writes to it
        waitFor(() -> Files.exists(STARTED_WITH) && Files.size(STARTED_WITH) > 0);
        assertEquals(List.of("relogin"), Files.readAllLines(STARTED_WITH, StandardCharsets.UTF_8));
        assertEquals(List.of(0), exits);
        assertFalse(fx(main::isShowing));
    }
}

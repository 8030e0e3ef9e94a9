/*
 * Starts the printer client without a launch URL, checks that the login window appears, and that
 * its close button ends the program with exactly one recorded exit, status 0.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import javafx.scene.control.Button;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class LoginWindowStartTest extends ClientStartSupport {

    static {
        prepare("PrinterClient");
    }

    @Test
    void startShowsTheLoginWindowAndClosingItExits() throws Exception {
        launch();
        Stage login = waitForStage(stage -> "登录".equals(stage.getTitle()));
        fire((Button) login.getScene().lookup("#closeButton"));
        assertEquals(List.of(0), exits);
    }
}

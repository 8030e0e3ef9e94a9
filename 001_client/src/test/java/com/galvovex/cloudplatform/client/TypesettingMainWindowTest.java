/*
 * Logs in as the typesetter and checks the main window's header: the task toggle group is the only
 * visible navigation, the task list is selected and is the only history entry, and the user menu
 * item names the logged-in user.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvovex.cloudplatform.client.ui.common.main.UIMode;

import java.util.List;

import javafx.scene.control.MenuItem;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class TypesettingMainWindowTest extends ShellTestSupport {

    static {
        prepare("TypeSettingClient");
    }

    @Test
    void headerShowsTheTaskPageAndTheMenuNamesTheUser() throws Exception {
        Stage main = openMainWindow("typesetter", "typesetter-pass");

        assertEquals(List.of("typeTaskToggleGroup"), visibleNavButtons(main));
        assertEquals(UIMode.TYPESETTING_LIST, selectedMode(main));
        assertEquals(List.of(UIMode.TYPESETTING_LIST), history(main));
        MenuItem userItem = field(mainController(main), "userMenuItem");
        assertEquals("登录用户: Oskar Fenn", fx(userItem::getText));
    }
}

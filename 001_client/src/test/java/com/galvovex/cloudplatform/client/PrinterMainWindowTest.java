/*
 * Logs the printer client in and checks that the header shows the pre-print and print order list
 * toggles in that order, and that the pre-print list is both the selected first page and the only
 * entry in the page history.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.galvovex.cloudplatform.client.ui.common.main.UIMode;

import java.util.List;

import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class PrinterMainWindowTest extends ShellTestSupport {

    static {
        prepare("PrinterClient");
    }

    @Test
    void headerShowsBothOrderListsAndOpensThePreprintListWhenTheServerEnablesIt() throws Exception {
        // the stand-in's ADVANCE_DISTRIBUTE is "1" and the user holds 55 and 56
        Stage main = openMainWindow("printer", "printer-pass");

        assertEquals(List.of("prePrintSheetListToggleGroup", "printSheetListToggleGroup"), visibleNavButtons(main));
        assertEquals(UIMode.PREPRINTSHEET_LIST, selectedMode(main));
        assertEquals(List.of(UIMode.PREPRINTSHEET_LIST), history(main));
    }
}

package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;

import javafx.scene.control.Button;
import javafx.scene.control.Slider;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The proof-file window of the publisher client, opened on the stand-in's file 400 (book file
 * 600, two pages) as the revise overview's double-click on a page does.
 */
class ProofFileWindowTest extends ProofFileSupport {

    static {
        prepare("PublisherClient");
    }

    @Test
    void openWindowShowsTheFilesPagesWithTheStartPageSelected() throws Exception {
        Stage window = openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 2);
        ProofFileController controller = controller(window);
        assertEquals("Tides of the Northern Sea / Main text / 一校一次 / chapter-1.pdf", window.getTitle());
        waitFor(() -> fx(() -> controller.getSelectedPage() != null));
        assertEquals(2, fx(() -> controller.getSelectedPage().getPageNo()));
        assertEquals(2, fx(() -> controller.getAllPages().size()));
    }

    @Test
    void twoPageViewShowsThePairAndZoomStepsByTenPercent() throws Exception {
        Stage window = openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 1);
        ProofFileController controller = controller(window);
        waitFor(() -> fx(() -> controller.getSelectedPage() != null));

        fire((ToggleButton) node(window, "twoPageOverviewBtn"));
        assertSame(controller.twoPageView, fx(controller::getSchema));
        // the top page on the left: page 1 pairs with page 2
        assertEquals(java.util.List.of(1, 2), fx(() -> controller.getCurrentFileAndPageList().stream()
                .map(fp -> fp.getPage().getPageNo()).collect(java.util.stream.Collectors.toList())));

        Slider scale = node(window, "scaleSlider");
        fx(() -> {
            scale.setValue(1.23);
            return null;
        });
        Button enlarge = fx(() -> (Button) window.getScene().getRoot().lookupAll(".button").stream()
                .filter(n -> "＋".equals(((Button) n).getText())).findFirst().orElseThrow());
        fire(enlarge);
        assertEquals(1.3, fx(scale::getValue), 1e-9);
        fire(enlarge);
        assertEquals(1.4, fx(scale::getValue), 1e-9);
    }
}

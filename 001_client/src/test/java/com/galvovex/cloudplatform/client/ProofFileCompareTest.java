package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.ContrastViewController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.DiffBoxWrapper;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.ComparePageListController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.PagePair;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The compare view of the proof-file window, opened on the stand-in's file 400 (version 1 of the
 * main text) against file 402 of the draft version before it: pages 1 and 2 differ in the file
 * name of their first line, and page 3 is only in the draft.
 */
class ProofFileCompareTest extends ProofFileSupport {


    static {
        prepare("PublisherClient");
    }

    static ContrastViewController contrast(ProofFileController controller) {
        return (ContrastViewController) controller.contrastView.getContentController();
    }

    static ComparePageListController pageList(ProofFileController controller) throws Exception {
        return field(controller, "comparePageListController");
    }

    static List<PagePair> pairs(ProofFileController controller) throws Exception {
        List<PagePair> pairs = field(pageList(controller), "allPagePairs");
        return fx(() -> List.copyOf(pairs));
    }

    /** A package-private accessor of the compare classes (PagePair's result, CompareResult's values). */
    static Object call(Object target, String method) throws Exception {
        java.lang.reflect.Method m = target.getClass().getDeclaredMethod(method);
        m.setAccessible(true);
        return m.invoke(target);
    }

    /** The pair's compare result value (1 right only, 2 left only, 3 same, 4 differing, 5 error), or null. */
    static Integer resultValue(PagePair pair) throws Exception {
        Object result = call(pair, "getCompareResult");
        return result == null ? null : (Integer) call(result, "getValue");
    }

    static double rightDiff(PagePair pair) throws Exception {
        return ((Number) call(call(pair, "getCompareResult"), "getRightPageDiffCount")).doubleValue();
    }

    static List<Integer> resultValues(ProofFileController controller) throws Exception {
        List<Integer> values = new java.util.ArrayList<>();
        for (PagePair pair : pairs(controller)) {
            values.add(resultValue(pair));
        }
        return values;
    }

    /** Chooses a compare mode from the toolbar's compare menu and waits for both files. */
    static ContrastViewController chooseMode(Stage window, ProofFileController controller, String menuItemId) throws Exception {
        javafx.scene.control.MenuButton menu = node(window, "pageCompareBtn");
        fx(() -> {
            MenuItem item = menu.getItems().stream().filter(i -> menuItemId.equals(i.getId())).findFirst().orElseThrow();
            item.fire();
            return null;
        });
        ContrastViewController contrast = contrast(controller);
        waitFor(() -> fx(() -> contrast.getLeftFile() != null && contrast.getRightFile() != null));
        return contrast;
    }

    @Test
    void pixelCompareFindsTheChangedFirstLinesAndThePageOnlyInTheDraft() throws Exception {
        Stage window = openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 1);
        ProofFileController controller = controller(window);
        waitFor(() -> fx(() -> controller.getSelectedPage() != null));
        ContrastViewController contrast = chooseMode(window, controller, "splitContrastBtn");
        assertEquals(402, fx(() -> ((FileProofRecordJson) contrast.getLeftFile()).getId()));
        assertEquals(400, fx(() -> contrast.getRightFile().getId()));
        waitFor(() -> pairs(controller).size() == 3);

        fire((Button) node(window, "startCompareButton"));
        waitFor(() -> !resultValues(controller).contains(null));
        // pages 1 and 2 differ (4), page 3 is only on the left (2)
        assertEquals(List.of(4, 4, 2), resultValues(controller));
        assertTrue(rightDiff(pairs(controller).get(0)) > 0);
        assertNull(pairs(controller).get(2).getRightPage());
        Label total = node(window, "diffStatTotalLabel");
        waitFor(() -> fx(total::getText).startsWith("差异合计"));
    }

    @Test
    void textCompareListsTheDraftsExtraWordsAndTurnsToThem() throws Exception {
        Stage window = openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 1);
        ProofFileController controller = controller(window);
        ContrastViewController contrast = chooseMode(window, controller, "textSplitContrastBtn");
        waitFor(() -> pairs(controller).size() == 3);
        fire((Button) node(window, "startCompareButton"));
        waitFor(() -> !resultValues(controller).contains(null));
        assertEquals(List.of(4, 4, 4), resultValues(controller));
        // one difference on each new page: the draft's "-draft" is missing from it
        assertEquals(1.0, rightDiff(pairs(controller).get(0)));

        TabPane tabs = node(window, "tabPane");
        Tab listTab = fx(() -> tabs.getTabs().stream().filter(t -> "diffTextListTab".equals(t.getId())).findFirst().orElseThrow());
        fx(() -> {
            tabs.getSelectionModel().select(listTab);
            return null;
        });
        TableView<DiffBoxWrapper> list = node(window, "diffTableView");
        TableView<PagePair> pairTable = node(window, "pagePairTableView");
        fx(() -> {
            pairTable.getSelectionModel().select(1);
            return null;
        });
        waitFor(() -> fx(() -> list.getItems().size()) == 1);
        DiffBoxWrapper diff = fx(() -> list.getItems().get(0));
        assertEquals("-draft", diff.getOldFileDiffTextBox().getDiffText());
        assertEquals("", diff.getNewFileDiffTextBox().getDiffText());
        assertEquals(2, diff.getNewFileDiffTextBox().getPageNo());
        assertEquals(-1, diff.getNewFileDiffTextBox().getType());
    }
}

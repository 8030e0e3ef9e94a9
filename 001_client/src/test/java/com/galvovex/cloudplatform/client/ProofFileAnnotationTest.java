/*
 * These tests open the proof-file window for a journal user on file 400 and check its annotations
 * through both the UI and ReviseService. The first test checks that page annotations are listed in
 * order with their replies and drawn on page boxes, that the drawing tools are shown, and that the
 * bookmark list follows a page turn. The second saves a rectangle mark through PageAnnotationTool,
 * waits for the page to be refused and the mark listed, then deletes it. The third saves a mark
 * under a German default locale and reads back its params.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.RectangleAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.page.PageAnnotationTool;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationFilterType;
import com.galvovex.mrp.web.jsonEntity.proof.FilePageStateJson;

import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * Annotations in the proof-file window of the journal client, where the stand-in's file 400
 * (waiting to be processed) may be annotated in the revise overview's mode.
 */
class ProofFileAnnotationTest extends ProofFileSupport {

    static {
        // A static initializer runs once when the class loads, so this call comes before any test
        // method opens a window.
        prepare("JournalClient");
    }

    /**
     * The annotation and bookmark tool boxes each hold a list with the same id, so the parent's
     * style class picks one; orElseThrow fails the test when no such box is in the scene.
     */
    private static List<String> listedComments(Stage window, String listId) throws Exception {
        VBox list = fx(() -> (VBox) window.getScene().getRoot().lookupAll("#annotationListBox").stream()
                .filter(n -> n.getParent() != null && n.getParent().getStyleClass().contains(listId)).findFirst().orElseThrow());
        // Each child is cast to PageAnnotationCell, so any other kind of node in the list would
        // throw ClassCastException.
        return fx(() -> list.getChildren().stream().map(n -> ((com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.PageAnnotationCell) n)
                .getPageAnnotation().getComment()).collect(Collectors.toList()));
    }

    @Test
    void pageAnnotationsAreDrawnAndListedWithTheirRepliesAndTheBookmarkMarksItsPage() throws Exception {
        Stage window = openProofFile("journal", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 1);
        ProofFileController controller = controller(window);
        waitFor(() -> fx(() -> controller.getSelectedPage() != null));
        // This waits for exactly two entries first, so the ordered comparison on the next line
        // does not race the list's loading.
        waitFor(() -> listedComments(window, "page_annotation_tool_box").size() == 2);
        assertEquals(List.of("Check this heading", "Widen the margin"), listedComments(window, "page_annotation_tool_box"));
        List<PageAnnotation> onPage = fx(() -> controller.getPageAnnotationCache().getPageAnnotations(controller.getSelectedPage()));
        // Index 1 is the second annotation of the selected page, which is "Widen the margin" if
        // the cache keeps the listed order.
        assertEquals(1, onPage.get(1).getReplies().size());
        // drawn on the page box of the one-page view
        waitFor(() -> fx(() -> onPage.stream().allMatch(a -> a.getPageBox() != null)));
        // the tool box offers the drawing tools: the journal may annotate a file waiting to be processed
        ToggleButton rectangleTool = fx(() -> (ToggleButton) window.getScene().getRoot().lookupAll(".annotation_toggle_button").stream()
                .filter(n -> n.getUserData() == AnnotationType.RECTANGLE).findFirst().orElseThrow());
        // The parent is checked too, because a visible button inside a hidden tool box is still
        // not shown.
        assertTrue(fx(() -> rectangleTool.isVisible() && rectangleTool.getParent().isVisible()));

        // fx takes a lambda with a return value, so this one returns null.
        fx(() -> {
            controller.gotoPage(2);
            return null;
        });
        // This compares with equals inside waitFor, so it retries until the bookmark list has been
        // rebuilt for page 2.
        waitFor(() -> listedComments(window, "page_bookmark_tool_box").equals(List.of("Map page")));
    }

    @Test
    void savingAMarkRefusesItsPageAndDeletingItTakesThePageBack() throws Exception {
        Stage window = openProofFile("journal", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 2);
        ProofFileController controller = controller(window);
        waitFor(() -> fx(() -> controller.getSelectedPage() != null && controller.getSelectedPage().getPageNo() == 2));
        RectangleAnnotation mark = new RectangleAnnotation();
        mark.setFileProofRecordId(400);
        mark.setPageNo(2);
        mark.setX(50);
        mark.setY(60);
        mark.setWidth(100);
        mark.setHeight(40);
        mark.setComment("Move up");
        assertTrue(fx(() -> PageAnnotationTool.createOrUpdatePageAnnotation(mark, false)));
        // A positive id shows that the save got an id back and wrote it into the mark.
        assertTrue(mark.getId() > 0);
        // Saving a mark should turn the page's state to REFUSED, which is compared by its numeric
        // value.
        waitFor(() -> fx(() -> controller.getSelectedPage().getPageState() == FilePageStateJson.REFUSED.getValue()));
        waitFor(() -> listedComments(window, "page_annotation_tool_box").equals(List.of("Move up")));

        ReviseService reviseSvc = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
        // NO_BOOK_MARK leaves bookmarks out, and both id and comment must match.
        assertTrue(reviseSvc.getFileAnnotations(400, PageAnnotationFilterType.NO_BOOK_MARK).getData().stream()
                .anyMatch(a -> a.getId() == mark.getId() && "Move up".equals(a.getComment())));
        // the page's last mark goes: the stand-in answers that the page is unproofread again
        assertTrue(reviseSvc.deleteAnnotation(mark.getId()).getData());
        // another user's annotation stays
        assertEquals(1, reviseSvc.deleteAnnotation(2).getCode());
    }

    @Test
    void aMarkIsSavedWithAFullStopInItsParamsWhereTheLocaleWritesADecimalComma() throws Exception {
        startClient("journal");
        RectangleAnnotation mark = new RectangleAnnotation();
        mark.setFileProofRecordId(400);
        mark.setPageNo(2);
        mark.setX(50.5);
        mark.setY(60);
        mark.setWidth(100);
        mark.setHeight(40);
        Locale locale = Locale.getDefault();
        // The default locale is restored in finally so that later tests do not format numbers the
        // German way.
        Locale.setDefault(Locale.GERMANY);
        try {
            assertTrue(fx(() -> PageAnnotationTool.createOrUpdatePageAnnotation(mark, false)));
        } finally {
            Locale.setDefault(locale);
        }

        ReviseService reviseSvc = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
        // The params are x, y, width and height joined by commas. So 50.5 must be kept as "50.5",
        // not the German "50,5", which would be read as two fields.
        assertEquals("50.5,60,100,40", reviseSvc.getFileAnnotations(400, PageAnnotationFilterType.NO_BOOK_MARK).getData().stream()
                .filter(a -> a.getId() == mark.getId()).findFirst().orElseThrow().getParams());
        // Deleting the mark keeps file 400's annotations as the other tests expect them.
        assertTrue(reviseSvc.deleteAnnotation(mark.getId()).getData());
    }
}

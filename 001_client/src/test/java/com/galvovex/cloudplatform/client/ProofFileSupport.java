package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileParam;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileUI;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.revise.BookComponentAuthData;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseParam;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.OnePageViewController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.PageAnnotationCell;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.control.Separator;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

/**
 * Opens the proof-file window on a file of the stand-in as the revise overview's double-click on
 * a page does (ReviseOverviewController.openFileByPage), after starting the client from the portal.
 */
abstract class ProofFileSupport extends ShellTestSupport {

    /**
     * The window is shared by every subclass in the JVM. Once it is set, a later call for another
     * user does not log in again.
     */
    static Stage main;

    /** Starts the client from the portal for the user, once per test class. */
    static void startClient(String user) throws Exception {
        if (main == null) {
            // The password is the user name with "-pass" appended.
            main = openMainWindow(user, user + "-pass");
        }
    }

    /**
     * Builds the window's parameters as ReviseOverviewController.openFileByPage does, from the
     * overview's version, component and file, and opens the window on the page.
     */
    static Stage openProofFile(String user, UIMode uiMode, int versionId, int fileProofRecordId, int pageNo) throws Exception {
        startClient(user);
        ReviseService reviseSvc = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
        FileService fileSvc = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);
        ProofVersionJson version = reviseSvc.getProofVersionJsonById(versionId).getData();
        BookComponentApiJson component = reviseSvc.getComponentById(version.getCompId()).getData();
        // The rights are built from the users tied to the component.
        BookComponentAuthData auth = new BookComponentAuthData(reviseSvc.getTypeSetRelaUsersByCompId(version.getCompId()).getData());
        FileProofRecordJson file = fileSvc.getFileProofRecordJson(fileProofRecordId).getData();
        ProofFileParam param = new ProofFileParam(uiMode, component.getBookId(), version.getCompId(), version, file, pageNo,
                component.getCompState(), auth);
        // This sets where the window goes back to: the given mode and the version's revise view.
        param.setGoBackInfo(uiMode, new ReviseParam(version.getCompId(), version.getVersionNo()));
        fx(() -> {
            ProofFileUI.showProofFileDetail(param);
            return null;
        });
        // The window is found by the title the parameters give it. If two windows share it, the
        // first found is taken.
        Stage window = waitForStage(stage -> param.getStageTitle().equals(stage.getTitle()));
        // the window gets its side bars once shown: what their scroll pane holds is there after its first pulse
        waitFor(() -> fx(() -> window.getScene().lookup("#annotationListBox") != null));
        return window;
    }

    static ProofFileController controller(Stage window) throws Exception {
        // The controller is kept in the root pane's properties under the FXML helper's key.
        return (ProofFileController) node(window, "rootPane").getProperties().get(FXMLHelper.CONTROLLER_KEY);
    }

    /** Opens the file 400 in the revise overview's mode for the user, and selects the page. */
    static Stage openOnPage(String user, int pageNo) throws Exception {
        Stage window = openProofFile(user, UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, pageNo);
        ProofFileController controller = controller(window);
        fx(() -> {
            // The page is selected again and polled until it is the selected one.
            controller.gotoPage(pageNo);
            return null;
        });
        waitFor(() -> fx(() -> controller.getSelectedPage() != null && controller.getSelectedPage().getPageNo() == pageNo));
        return window;
    }

    /** The page box of the one-page view. */
    static PageBox pageBox(Stage window) throws Exception {
        ProofFileController controller = controller(window);
        // This assumes the one-page view. Any other view fails the cast.
        return fx(() -> ((OnePageViewController) controller.getSchema().getContentController()).getPageBox());
    }

    /** A mouse event on the page box at a point of the page (in pt); call on the FX thread. */
    static void mouse(PageBox box, EventType<MouseEvent> type, double xPt, double yPt) {
        // The flag picks the axis: true converts x, false converts y.
        double x = box.convertPosition(xPt, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
        double y = box.convertPosition(yPt, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
        Point2D scene = box.localToScene(x, y);
        Point2D screen = box.localToScreen(x, y);
        // The primary button counts as down on press and drag and up on release, and screen
        // coordinates are given too.
        Event.fireEvent(box, new MouseEvent(type, scene.getX(), scene.getY(), screen.getX(), screen.getY(),
                MouseButton.PRIMARY, 1, false, false, false, false, type != MouseEvent.MOUSE_RELEASED, false, false,
                false, false, false, null));
    }

    /** The node of the id the window shows, or null; call on the FX thread. */
    static Node shown(Stage window, String id) {
        // Returns the first visible match, or null when every match is hidden or none exists.
        return window.getScene().getRoot().lookupAll("#" + id).stream().filter(ProofFileSupport::shown).findFirst().orElse(null);
    }

    /** The node and all its parents are visible (the compare view's side bars hold hidden copies). */
    static boolean shown(Node node) {
        // A node outside any scene counts as shown as long as it and its parents are visible.
        for (Node n = node; n != null; n = n.getParent()) {
            if (!n.isVisible()) {
                return false;
            }
        }
        return true;
    }

    /**
     * The labeled controls within the node (buttons, labels, cells, column headers) that show less
     * than their text once laid out, an ellipsis, as "text → shown"; call on the FX thread.
     */
    static List<String> cutTexts(Node node) {
        // Layout runs first so labels carry their final, possibly cut, text. A null label text
        // counts as empty; e.g. "Passed" shown as "Pa…" gives "Passed → Pa…".
        node.getScene().getRoot().layout();
        return node.lookupAll(".text").stream().filter(t -> t.getParent() instanceof Labeled)
                .filter(t -> !((Text) t).getText().equals(Objects.requireNonNullElse(((Labeled) t.getParent()).getText(), "")))
                .map(t -> ((Labeled) t.getParent()).getText() + " → " + ((Text) t).getText()).collect(Collectors.toList());
    }

    /**
     * The window's toolbar controls that are hidden but keep their space, and its separators shown
     * first, last or after another; call on the FX thread.
     */
    static List<String> toolbarGaps(Stage window) {
        List<String> gaps = new ArrayList<>();
        Node previous = null;
        // The toolbar is taken as the parent of the right side bar's toggle button.
        for (Node n : window.getScene().lookup("#rightSideBarToggleBtn").getParent().getChildrenUnmodifiable()) {
            // A hidden node that is not managed leaves no space and is skipped. Only visible nodes
            // become the previous one; e.g. [Separator, Button, Separator, Separator] gives
            // "separator after nothing" and "separator after a separator".
            if (!n.isVisible() && n.isManaged()) {
                gaps.add("hidden " + n.getId());
            } else if (n.isVisible()) {
                if (n instanceof Separator && (previous == null || previous instanceof Separator)) {
                    gaps.add("separator after " + (previous == null ? "nothing" : "a separator"));
                }
                previous = n;
            }
        }
        // A separator that is the last visible node is also a gap.
        if (previous instanceof Separator) {
            gaps.add("separator last");
        }
        return gaps;
    }

    /** The cells listed in the annotation list tool box the window shows. */
    static List<PageAnnotationCell> cells(Stage window) throws Exception {
        return cells(window, "page_annotation_tool_box");
    }

    /** The cells listed in the tool box (its style class) the window shows. */
    static List<PageAnnotationCell> cells(Stage window, String toolBox) throws Exception {
        // The list is picked by its parent's style class and must be visible, since the compare
        // view holds hidden copies.
        VBox list = fx(() -> (VBox) window.getScene().getRoot().lookupAll("#annotationListBox").stream()
                .filter(n -> n.getParent() != null && n.getParent().getStyleClass().contains(toolBox))
                .filter(ProofFileSupport::shown).findFirst().orElseThrow());
        // Every child is cast to a cell, so the list must hold cells only.
        return fx(() -> list.getChildren().stream().map(n -> (PageAnnotationCell) n).collect(Collectors.toList()));
    }

    static PageAnnotationCell cell(Stage window, String comment) throws Exception {
        return cell(window, "page_annotation_tool_box", comment);
    }

    /** Waits for the cell of the comment in the tool box (its style class). */
    static PageAnnotationCell cell(Stage window, String toolBox, String comment) throws Exception {
        // The cells are read again after the wait, and the first with the comment is taken.
        waitFor(() -> cells(window, toolBox).stream().anyMatch(c -> comment.equals(c.getPageAnnotation().getComment())));
        return cells(window, toolBox).stream().filter(c -> comment.equals(c.getPageAnnotation().getComment())).findFirst().orElseThrow();
    }

    /**
     * Opens the cell's menu with its button, as a person does, again if it closed as its window lost
     * the focus (to the message window), and chooses the item later (it may wait in a dialog).
     */
    static void chooseFromCellMenu(Stage window, String comment, String itemId) throws Exception {
        chooseFromCellMenu(cell(window, comment), itemId);
    }

    static void chooseFromCellMenu(PageAnnotationCell cell, String itemId) throws Exception {
        Button menuButton = fx(() -> (Button) cell.lookup(".icon_button"));
        MenuItem item = null;
        // Up to three presses are tried. A menu that closed as the window lost the focus opens
        // again on the next press.
        for (int i = 0; i < 3 && item == null; i++) {
            fire(menuButton);
            item = fx(() -> javafx.stage.Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing())
                    .flatMap(w -> ((ContextMenu) w).getItems().stream()).filter(m -> itemId.equals(m.getId())).findFirst().orElse(null));
        }
        assertNotNull(item, itemId);
        MenuItem chosen = item;
        // A disabled item would do nothing, so that fails here rather than in a later wait.
        assertFalse(fx(chosen::isDisable), itemId);
        // The menu is hidden before the item fires. The item runs later, so this thread is free to
        // answer the dialog it may wait in.
        Platform.runLater(() -> {
            chosen.getParentPopup().hide();
            chosen.fire();
        });
    }

    /** Types the text into the input dialog's comment area and presses OK. */
    static void answerInputDialog(String title, String comment) throws Exception {
        // The dialog is found by its title, and OK is pressed only after the text is set.
        Stage dialog = dialog(title);
        TextArea text = fx(() -> (TextArea) dialog.getScene().lookup("#commentTextArea"));
        fx(() -> {
            text.setText(comment);
            return null;
        });
        fire(button(dialog, ButtonType.OK));
        waitClosed(dialog);
    }
}

/*
 * Tests editing one proof file through its opened window. Each test opens the window on a page of
 * file 400 and acts only through controls it finds by style class, id, user data or text. It then
 * checks both the widgets and what the REVISE service reports back for that file. The drawing
 * helpers send synthetic mouse events to the page box. The saved lookup rereads the file's
 * annotations with the NO_BOOK_MARK filter, so the assertions see server state as well as the UI.
 * Tests that change shared state (a version's status, a returned file, the list's show setting)
 * put it back in finally blocks. Effects that arrive later are awaited with waitFor instead of
 * being asserted at once.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.common.control.PopupButton;
import com.galvovex.cloudplatform.client.ui.common.revise.errordialog.PageErrorStateService;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.AppendixBox;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.ui.common.event.PageStateChangedEvent;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.PageAnnotationCell;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationFilterType;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationJson;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;
import com.galvovex.mrp.web.jsonEntity.proof.FilePageStateJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.Clipboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.PopupWindow;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Changing a file in the proof-file window of the journal client, on the stand-in's file 400
 * (waiting to be processed): annotations made with the tools, the input dialog and the
 * annotation list's menu; pages passed and refused from the toolbar, and their attachments.
 */
class ProofFileEditTest extends ProofFileSupport {

    static {
        // Runs once, when the class is initialised, so it happens before any test method in this
        // class.
        prepare("JournalClient");
    }

    /**
     * Looked up once from the default ServiceFactory and shared by every test. The tests use it to
     * read back what the window saved, independently of the widgets.
     */
    private static final ReviseService REVISE = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);

    /**
     * Finds the toolbar toggle whose user data is the given annotation type, compared by identity
     * as enum constants are. It throws NoSuchElementException, failing the test, if no such toggle
     * exists. Each call looks it up again, so a rebuilt toolbar is always reread.
     */
    private static ToggleButton tool(Stage window, AnnotationType type) throws Exception {
        return fx(() -> (ToggleButton) window.getScene().getRoot().lookupAll(".annotation_toggle_button").stream()
                .filter(n -> n.getUserData() == type).findFirst().orElseThrow());
    }

    /** Presses at the first point of the page (in pt), drags to the second and lets go. */
    private static void drag(PageBox box, double x1, double y1, double x2, double y2) throws Exception {
        // All four events are sent inside one call, in press, drag, drag, release order. The first
        // drag goes to the midpoint, so the page box sees movement before the release: from (40,
        // 50) to (200, 120) the midpoint is (120, 85).
        fx(() -> {
            mouse(box, MouseEvent.MOUSE_PRESSED, x1, y1);
            mouse(box, MouseEvent.MOUSE_DRAGGED, (x1 + x2) / 2, (y1 + y2) / 2);
            mouse(box, MouseEvent.MOUSE_DRAGGED, x2, y2);
            mouse(box, MouseEvent.MOUSE_RELEASED, x2, y2);
            return null;
        });
    }

    /**
     * Asks the server each time it is called and returns the first annotation whose comment equals
     * the text. Calling equals on the argument tolerates annotations with a null comment. The
     * result is empty when nothing matches.
     */
    private static Optional<PageAnnotationJson> saved(String comment) {
        return REVISE.getFileAnnotations(400, PageAnnotationFilterType.NO_BOOK_MARK).getData().stream()
                .filter(a -> comment.equals(a.getComment())).findFirst();
    }

    @Test
    void drawingARectangleWithItsToolAndTheInputDialogSavesItOnThePage() throws Exception {
        Stage window = openOnPage("journal", 2);
        ProofFileController controller = controller(window);
        PageBox box = pageBox(window);

        // The toggle is fired and then looked up again, so the check below reads the live
        // control's selection.
        fire(tool(window, AnnotationType.RECTANGLE));
        ToggleButton rectangle = tool(window, AnnotationType.RECTANGLE);
        assertTrue(fx(rectangle::isSelected));
        drag(box, 40, 50, 200, 120);
        // The dialog opened by the release is found by its title. Its fields are inspected before
        // it is answered, because answering closes it.
        Stage dialog = dialog("批注");
        // a rectangle has a line width and a font, but no correction
        assertFalse(fx(() -> dialog.getScene().lookup("#correctionTextArea").isVisible()));
        assertTrue(fx(() -> dialog.getScene().lookup("#lineWidthComboBox").isVisible()));
        answerInputDialog("批注", "Box this table");

        // orElseThrow fails the test at this point if the comment never reached the server.
        PageAnnotationJson json = saved("Box this table").orElseThrow();
        assertEquals(2, json.getPageNo());
        assertEquals(AnnotationType.RECTANGLE.getValue(), json.getType());
        // listed, drawn on the page, the tool released, and the page refused by its first mark
        PageAnnotationCell listed = cell(window, "Box this table");
        // The identity comparison proves the mark drawn in the list belongs to this very page box.
        assertTrue(fx(() -> listed.getPageAnnotation().getPageBox() == box));
        assertFalse(fx(rectangle::isSelected));
        // The page state changes after the save, so it is polled. REFUSED is expected because this
        // is the page's first mark.
        waitFor(() -> fx(() -> controller.getSelectedPage().getPageState() == FilePageStateJson.REFUSED.getValue()));
    }

    @Test
    void cancellingTheInputDialogTakesTheNewMarkOffThePage() throws Exception {
        Stage window = openOnPage("journal", 2);
        PageBox box = pageBox(window);
        // Child count taken before drawing. The ellipse adds a node to the box while it is
        // dragged, and cancelling must remove it again, bringing the count back to this number.
        int before = fx(() -> box.getChildrenUnmodifiable().size());
        ToggleButton ellipse = tool(window, AnnotationType.ELLIPSE);
        fire(ellipse);
        drag(box, 60, 200, 160, 260);
        Stage dialog = dialog("批注");
        fire(button(dialog, ButtonType.CANCEL));
        waitClosed(dialog);
        waitFor(() -> fx(() -> box.getChildrenUnmodifiable().size() == before));
        assertFalse(fx(ellipse::isSelected));
        // Holds only while no ellipse at all is saved for the file, because the check is by type
        // and not by comment.
        assertTrue(REVISE.getFileAnnotations(400, PageAnnotationFilterType.NO_BOOK_MARK).getData().stream()
                .noneMatch(a -> a.getType() == AnnotationType.ELLIPSE.getValue()));
    }

    @Test
    void aReplyFromTheListIsSavedUnderItsMarkAndItsCommentCopied() throws Exception {
        Stage window = openOnPage("journal", 1);
        // The annotation object is kept so the same instance can be checked for the new reply, not
        // just the server copy.
        PageAnnotation heading = cell(window, "Check this heading").getPageAnnotation();

        chooseFromCellMenu(window, "Check this heading", "replyMenuItem");
        answerInputDialog("回复", "Heading fixed");
        PageAnnotationJson reply = saved("Heading fixed").orElseThrow();
        assertEquals(1, reply.getReplyTo());
        // The reply is saved first and then shown in the UI, so the mark's reply list is polled.
        waitFor(() -> fx(() -> heading.getReplies().stream().anyMatch(r -> "Heading fixed".equals(r.getComment()))));

        chooseFromCellMenu(window, "Check this heading", "copyCommentMenuItem");
        // The copy goes through the system clipboard. It is read on the FX side and polled,
        // because the menu action lands asynchronously.
        waitFor(() -> fx(() -> "Check this heading".equals(Clipboard.getSystemClipboard().getString())));
    }

    @Test
    void cancellingAMarkFromTheListAndUndoingIt() throws Exception {
        Stage window = openOnPage("journal", 1);
        PageAnnotation margin = cell(window, "Widen the margin").getPageAnnotation();

        // Cancelling and undoing both go through the same menu item, and each one asks for
        // confirmation.
        chooseFromCellMenu(window, "Widen the margin", "toggleCancelledMenuItem");
        confirm();
        waitFor(() -> fx(() -> margin.isCancelled()));
        // A cancel is stored as an extra CANCEL annotation replying to mark 2. The original
        // annotation is not changed.
        assertTrue(REVISE.getFileAnnotations(400, PageAnnotationFilterType.NO_BOOK_MARK).getData().stream()
                .anyMatch(a -> a.getReplyTo() == 2 && a.getType() == AnnotationType.CANCEL.getValue()));

        chooseFromCellMenu(window, "Widen the margin", "toggleCancelledMenuItem");
        confirm();
        waitFor(() -> fx(() -> !margin.isCancelled()));
        // Uses anyMatch, so it passes whether or not the earlier CANCEL record is still listed
        // beside the UNDO_CANCEL.
        assertTrue(REVISE.getFileAnnotations(400, PageAnnotationFilterType.NO_BOOK_MARK).getData().stream()
                .anyMatch(a -> a.getReplyTo() == 2 && a.getType() == AnnotationType.UNDO_CANCEL.getValue()));
    }

    @Test
    void editingAndDeletingOwnMarkFromTheList() throws Exception {
        Stage window = openOnPage("journal", 2);
        fire(tool(window, AnnotationType.STICKY_NOTE));
        // A zero-length drag, with the same start and end point, places the sticky note at (300,
        // 300).
        drag(pageBox(window), 300, 300, 300, 300);
        answerInputDialog("批注", "Note to edit");
        PageAnnotation note = cell(window, "Note to edit").getPageAnnotation();

        chooseFromCellMenu(window, "Note to edit", "editMenuItem");
        answerInputDialog("批注", "Note edited");
        // Editing reuses the input dialog. The server copy and the listed object are both awaited,
        // as they update separately.
        waitFor(() -> saved("Note edited").isPresent());
        waitFor(() -> fx(() -> "Note edited".equals(note.getComment())));

        chooseFromCellMenu(window, "Note edited", "deleteMenuItem");
        confirm();
        // Deleting must empty both the server's match and every list cell with that comment.
        waitFor(() -> saved("Note edited").isEmpty());
        waitFor(() -> cells(window).stream().noneMatch(c -> "Note edited".equals(c.getPageAnnotation().getComment())));
    }

    /** Opens the tool box's style popup with its button, as a person does, and gives its content. */
    private static GridPane stylePopup(Stage window) throws Exception {
        // Several style buttons can exist, so only the shown one is taken. It must not be fired
        // while the popup from an earlier choice is still up.
        PopupButton styleButton = fx(() -> (PopupButton) window.getScene().getRoot().lookupAll("#annotationSettingButton").stream()
                .filter(ProofFileSupport::shown).findFirst().orElseThrow());
        // the popup hides itself half a second after a choice
        waitFor(() -> fx(() -> styleButton.getPopupControl() == null || !styleButton.getPopupControl().isShowing()));
        fire(styleButton);
        waitFor(() -> fx(() -> styleButton.getPopupControl() != null && styleButton.getPopupControl().isShowing()));
        // The popup's skin node is the grid whose children carry colours and line widths in their
        // user data.
        return fx(() -> (GridPane) styleButton.getPopupControl().getSkin().getNode());
    }

    private static void press(Node node) throws Exception {
        fx(() -> {
            // A point 2 pt inside the node is converted to scene coordinates. Screen coordinates
            // are left at 0.
            Point2D scene = node.localToScene(2, 2);
            // Only a MOUSE_PRESSED is sent, with the primary button, click count 1 and
            // primaryButtonDown true. Event.fireEvent dispatches straight to the node, so whatever
            // lies on top of it at that point does not matter.
            Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_PRESSED, scene.getX(), scene.getY(), 0, 0,
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
            return null;
        });
    }

    @Test
    void theStylePopupsColourAndLineWidthGoToTheNextMark() throws Exception {
        Stage window = openOnPage("journal", 2);
        GridPane popup = stylePopup(window);
        // The colour cell is matched by its user data string. The width cell below is matched
        // through Integer.valueOf so the boxed user data compares equal.
        press(fx(() -> popup.getChildren().stream().filter(n -> "#0000ff".equals(n.getUserData())).findFirst().orElseThrow()));
        press(fx(() -> popup.getChildren().stream().filter(n -> Integer.valueOf(3).equals(n.getUserData())).findFirst().orElseThrow()));

        // the popup hides itself after the choice (until then a press on the page only hides it)
        waitFor(() -> fx(() -> !popup.getScene().getWindow().isShowing()));
        fire(tool(window, AnnotationType.TRIANGLE));
        drag(pageBox(window), 250, 400, 330, 470);
        answerInputDialog("批注", "Blue triangle");
        PageAnnotation triangle = cell(window, "Blue triangle").getPageAnnotation();
        // The colour is checked on the listed mark, and the width on the saved record.
        assertEquals(Color.web("#0000ff"), fx(triangle::getColor));
        assertEquals(3, saved("Blue triangle").orElseThrow().getLineWidth());
    }

    @Test
    void theSettingsDialogHidesATypesToolAndLetsAnotherSkipTheInputDialog() throws Exception {
        Stage window = openOnPage("journal", 2);
        GridPane popup = stylePopup(window);
        // The button is matched by type and exact text, because the grid also holds colour and
        // width cells.
        Button more = fx(() -> (Button) popup.getChildren().stream().filter(n -> n instanceof Button && "更多设置".equals(((Button) n).getText()))
                .findFirst().orElseThrow());
        fire(more);
        Stage settings = dialog("在线批注设置");
        fx(() -> {
            // Both changes are made directly on the check boxes, matched by their annotation type
            // user data. DOUBLE_LINE is unchecked in the type box and LINE is checked in the skip
            // box.
            settings.getScene().getRoot().lookup("#annotationTypeRootBox").lookupAll("CheckBox").stream()
                    .map(n -> (CheckBox) n).filter(c -> c.getUserData() == AnnotationType.DOUBLE_LINE).forEach(c -> c.setSelected(false));
            settings.getScene().getRoot().lookup("#skipDialogRootBox").lookupAll("CheckBox").stream()
                    .map(n -> (CheckBox) n).filter(c -> c.getUserData() == AnnotationType.LINE).forEach(c -> c.setSelected(true));
            return null;
        });
        // Nothing takes effect until OK is fired and the dialog has closed.
        fire(button(settings, ButtonType.OK));
        waitClosed(settings);

        ToggleButton doubleLine = tool(window, AnnotationType.DOUBLE_LINE);
        assertFalse(fx(doubleLine::isVisible));
        // the line is saved as soon as it is drawn
        int lines = (int) REVISE.getFileAnnotations(400, PageAnnotationFilterType.NO_BOOK_MARK).getData().stream()
                .filter(a -> a.getType() == AnnotationType.LINE.getValue()).count();
        // the style popup closes as its window loses the focus to the dialog, but stays open if the
        // window had no focus when it opened (the message window had taken it): then a press on the
        // page only closes it, so it is closed with its button first, as a person does
        fx(() -> {
            // Fires the popup's owner button only while the popup is still showing. Firing it when
            // hidden would open it again.
            if (popup.getScene().getWindow().isShowing()) {
                ((PopupButton) ((PopupWindow) popup.getScene().getWindow()).getOwnerNode()).fire();
            }
            return null;
        });
        fire(tool(window, AnnotationType.LINE));
        // A horizontal line at y 500, from x 50 to 250.
        drag(pageBox(window), 50, 500, 250, 500);
        // No dialog is answered here, so the count rising by one shows the line was saved straight
        // away.
        waitFor(() -> REVISE.getFileAnnotations(400, PageAnnotationFilterType.NO_BOOK_MARK).getData().stream()
                .filter(a -> a.getType() == AnnotationType.LINE.getValue()).count() == lines + 1);
    }

    @Test
    void theAnnotationReportOfTheFileIsMadeAndItsPdfDownloaded(@TempDir Path folder) throws Exception {
        Stage window = openOnPage("journal", 1);
        // Matched by text among the shown buttons of the annotation tool box.
        Button report = fx(() -> (Button) window.getScene().getRoot().lookupAll(".page_annotation_tool_box .button").stream()
                .filter(ProofFileSupport::shown).filter(n -> "报告".equals(((Button) n).getText())).findFirst().orElseThrow());
        pressLater(report);
        // Waits on the title prefix, because the full title is only checked once the window is
        // there.
        Stage options = waitForStage(s -> s.getTitle() != null && s.getTitle().startsWith("生成报告"));
        assertEquals("生成报告   一校一次 / chapter-1.pdf", fx(options::getTitle));
        fx(() -> {
            ((CheckBox) options.getScene().lookup("#exportPdfCheckBox")).setSelected(true);
            ((TextField) options.getScene().lookup("#pdfSaveFolderTextField")).setText(folder.toString());
            return null;
        });
        fire(button(options, ButtonType.OK));
        // The expected name is built from the title parts: a prefix, then the version name, then
        // the file name.
        Path pdf = folder.resolve("批注报告_一校一次_chapter-1.pdf");
        waitFor(() -> Files.exists(pdf) && Files.size(pdf) > 0);
        // The first four bytes are read as ISO-8859-1 and compared with the PDF header.
        waitFor(() -> new String(Files.readAllBytes(pdf), 0, 4, StandardCharsets.ISO_8859_1).equals("%PDF"));
    }

    @Test
    void selectingARefusedPageOfAReturnedFileMarksTheFileProcessed() throws Exception {
        Stage revise = openOnPage("journal", 2);
        PageErrorStateService errors = ServiceFactory.defaultInstance().getServiceImpl(PageErrorStateService.class);
        FileService files = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);
        // Page 1 of file 400 is refused with a reason and no attachments. A code of 0 is required.
        assertEquals(0, errors.setPageErrorWithInfo(List.of(), 400, 1, "Redo").getCode());
        // the journal sends the file back in the overview
        assertEquals(0, REVISE.feedBackPeriodicalVersion(List.of(400), 300, 200, 0, "").getCode());
        fx(() -> {
            // The revising window is hidden before the file is opened again in the typesetting
            // overview mode.
            revise.hide();
            return null;
        });
        try {
            Stage typeset = openProofFile("journal", UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET, 300, 400, 1);
            // Polls the file's status until it becomes PROCESSED.
            waitFor(() -> files.getFileProofRecordJson(400).getData().getFileStatus() == FileProofState.PROCESSED.getValue());
            fx(() -> {
                typeset.hide();
                return null;
            });
        } finally {
            // Restores the file in finally, so later tests start from the seeded version even if
            // the wait fails.
            REVISE.restorePeriodicalVersion(List.of(400));
        }
    }

    @Test
    void hidingAnnotationsFromTheListsMenuHidesThemOnThePageAndIsKept() throws Exception {
        Stage window = openOnPage("journal", 1);
        ProofFileController controller = controller(window);
        PageBox box = pageBox(window);
        // The item is found by id inside the shown menu button, which itself is matched by its
        // text.
        CheckMenuItem show = fx(() -> (CheckMenuItem) ((MenuButton) window.getScene().getRoot().lookupAll(".page_annotation_tool_box .menu-button")
                .stream().filter(ProofFileSupport::shown).filter(n -> "显示".equals(((MenuButton) n).getText())).findFirst().orElseThrow())
                .getItems().stream().filter(i -> "showAnnotationCheckBox".equals(i.getId())).findFirst().orElseThrow());
        // Precondition: the item and the page box's setting must agree before the test flips them.
        assertTrue(fx(() -> show.isSelected() && box.getAnnotationDisplaySettings().isTopShowAnnotation()));
        try {
            // a click on the item flips it and fires it
            fx(() -> {
                // Setting the selection and then firing it reproduces what a click does. The
                // setting only changes on fire.
                show.setSelected(false);
                show.fire();
                return null;
            });
            assertFalse(fx(() -> box.getAnnotationDisplaySettings().isTopShowAnnotation()));
            // the next page shown reads the kept setting
            fx(() -> {
                // Moves to page 2 and waits for the move. The same box must then still read the
                // kept hidden setting.
                controller.gotoPage(2);
                return null;
            });
            waitFor(() -> fx(() -> controller.getSelectedPage().getPageNo() == 2));
            assertFalse(fx(() -> box.getAnnotationDisplaySettings().isTopShowAnnotation()));
        } finally {
            fx(() -> {
                // Shows annotations again even if a check above failed, so later tests see the
                // default.
                show.setSelected(true);
                show.fire();
                return null;
            });
        }
    }

    /** Answers OK in the confirm box the list's cancel and delete ask with. */
    private static void confirm() throws Exception {
        // Matched by a dialog whose content is a VBox holding a PageAnnotationCell. That picks out
        // the confirm box from any other open dialog.
        Stage box = waitForStage(s -> s.getScene().getRoot() instanceof DialogPane
                && ((DialogPane) s.getScene().getRoot()).getContent() instanceof VBox
                && ((VBox) ((DialogPane) s.getScene().getRoot()).getContent()).getChildren().stream()
                        .anyMatch(n -> n instanceof PageAnnotationCell));
        fire(button(box, ButtonType.OK));
        waitClosed(box);
    }

    /** In a version being proofread, the refused page's reason shows in the side bar and is edited there. */
    @Test
    void passAndRefuseFromTheToolbarSetTheSelectedPagesStateAndTheReasonShowsAndIsEdited() throws Exception {
        // a window of the file opened before is shown again as it was: a new one for the version's state
        Stage before = openOnPage("journal", 1);
        // The first window is hidden, so the next open builds a new one that reads the version's
        // state.
        fx(() -> {
            before.hide();
            return null;
        });
        // Version 300 is put into PROOFREADING only while the window opens. It is restored in
        // finally straight after, so the window keeps the state it read when it opened.
        ProofVersionJson version = server.getState().versions.stream().filter(v -> v.getId() == 300).findFirst().orElseThrow();
        int status = version.getStatus();
        version.setStatus(ComponentState.PROOFREADING.getValue());
        Stage window;
        try {
            window = openOnPage("journal", 1);
        } finally {
            version.setStatus(status);
        }
        ProofFileController controller = controller(window);
        // Passing needs no dialog, so the page state is simply polled.
        fire((Button) node(window, "passBtn"));
        waitFor(() -> fx(() -> controller.getSelectedPage().getPageState() == FilePageStateJson.PASSED.getValue()));

        // Refusing opens a dialog whose remarks become the reason shown in the side bar.
        pressLater(node(window, "refuseBtn"));
        Stage dialog = dialog("审校错误");
        fx(() -> {
            ((TextArea) dialog.getScene().lookup("#remarksTextArea")).setText("Wrong typeface");
            return null;
        });
        fire(button(dialog, ButtonType.OK));
        waitClosed(dialog);
        waitFor(() -> fx(() -> controller.getSelectedPage().getPageState() == FilePageStateJson.REFUSED.getValue()));
        // The reason label appears only after the refusal, so it is found first and its text
        // awaited afterwards.
        waitFor(() -> fx(() -> shown(window, "errorMsgLabel") != null));
        Label reason = fx(() -> (Label) shown(window, "errorMsgLabel"));
        waitFor(() -> fx(() -> "Wrong typeface".equals(reason.getText())));

        // The edit dialog's text area is found by style class. The new text must reach both the
        // label and the page's stored record.
        pressLater(fx(() -> (Button) shown(window, "editErrorMessageButton")));
        Stage edit = dialog("编辑");
        fx(() -> {
            ((TextArea) edit.getScene().lookup(".text-area")).setText("Wrong typeface on the title");
            return null;
        });
        fire(button(edit, ButtonType.OK));
        waitFor(() -> fx(() -> "Wrong typeface on the title".equals(((Label) shown(window, "errorMsgLabel")).getText())));
        assertEquals("Wrong typeface on the title", ServiceFactory.defaultInstance().getServiceImpl(FileService.class)
                .getPageProofRecordByFileProofRecordIdAndPageNo(400, 1).getData().getContent());
    }

    @Test
    void aRefusedPagesAttachmentIsOpenedAndDeletedFromTheSideBar(@TempDir Path dir) throws Exception {
        openOnPage("journal", 1);
        // The note file's content is checked later against the copy the side bar opens.
        Path note = Files.writeString(dir.resolve("note.txt"), "Use the old logo");
        // refused with the note attached, as the refuse dialog sends it
        PageErrorStateService errors = ServiceFactory.defaultInstance().getServiceImpl(PageErrorStateService.class);
        // Page 2 is refused directly through the service, with the note attached.
        assertEquals(0, errors.setPageErrorWithInfo(List.of(note.toFile()), 400, 2, "See the note").getCode());
        fx(() -> {
            // A PageStateChangedEvent is fired, so open windows learn of a change that was made
            // through the service and not through them.
            EventBus.getInstance().fireEvent(new PageStateChangedEvent(List.of(new PageStateChangedEvent.Record(400, 2,
                    FilePageStateJson.REFUSED.getValue(), GlobalVars.USER_NAME_PROPERTY.get()))));
            return null;
        });
        Stage window = openOnPage("journal", 2);

        waitFor(() -> fx(() -> shown(window, "appendixListBox") != null));
        VBox list = fx(() -> (VBox) shown(window, "appendixListBox"));
        waitFor(() -> fx(() -> list.getChildren().size() == 1));
        AppendixBox row = fx(() -> (AppendixBox) list.getChildren().get(0));
        // Opening an attachment writes a copy into this temp folder.
        Path temp = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.TEMP_FILE_DIR).toPath();
        fire(fx(() -> (Button) row.lookup(".open_appendix_button")));
        waitFor(() -> {
            // The directory stream is closed by try-with-resources on every poll.
            try (var files = Files.list(temp)) {
                // The copy's name ends with _note.txt, and its content must match before the wait
                // ends.
                return files.anyMatch(f -> f.getFileName().toString().endsWith("_note.txt") && readable(f, "Use the old logo"));
            }
        });

        // the side bar offers deleting for a version in proofreading (the seeded one is not): its row as made then
        List<AppendixBox> deleted = new java.util.ArrayList<>();
        AppendixBox deletable = fx(() -> {
            // A deletable row is rebuilt from the shown row's appendixJson field. Its callback
            // records each deletion in the list.
            AppendixBox box = new AppendixBox(field(row, "appendixJson"), true, deleted::add);
            list.getChildren().setAll(box);
            return box;
        });
        pressLater(fx(() -> (Button) deletable.lookup(".delete_appendix_button")));
        Stage confirm = waitForStage(s -> s.getScene().getRoot() instanceof DialogPane
                && String.valueOf(((DialogPane) s.getScene().getRoot()).getContentText()).contains("note.txt"));
        fire(button(confirm, ButtonType.OK));
        // The callback must run exactly once, and the server must then list no attachments for
        // page 2.
        waitFor(() -> deleted.size() == 1);
        assertTrue(ServiceFactory.defaultInstance().getServiceImpl(FileService.class)
                .getPageProofRecordByFileProofRecordIdAndPageNo(400, 2).getData().getProofAttachmentList().isEmpty());
    }

    private static boolean readable(Path file, String text) {
        // Returns false instead of throwing when reading fails. A file still being written then
        // just makes the enclosing wait try again.
        try {
            return text.equals(Files.readString(file));
        } catch (IOException e) {
            return false;
        }
    }
}

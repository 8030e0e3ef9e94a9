/*
 * Checks the proof-file window as a whole: its title and pages, the two-page and joint views with
 * zoom steps, and its layout at the default size. It also covers the state filter, a file whose
 * pages the server is still making, bookmarks and rulers. Tests open the window through
 * openProofFile or openOnPage with a version, a proof record and a start page. They then act
 * through fire, dialogs and menus, polling the controller's pages and selection on the FX thread.
 * One test uploads a fresh PDF and holds the server's status answers through its State, and
 * another reads saved bookmarks back through ReviseService.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.PageAnnotationCell;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBoxRulerPane;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.TwoPageViewController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadProofFileTaskParam;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadTaskResource;
import com.galvovex.cloudplatform.stub.server.State;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationFilterType;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationJson;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.stage.Stage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The proof-file window of the publisher client, opened on the stand-in's file 400 (book file
 * 600, two pages) as the revise overview's double-click on a page does.
 */
class ProofFileWindowTest extends ProofFileSupport {

    static {
        // Runs in the static initializer, so the publisher client is prepared before the first
        // test opens a window.
        prepare("PublisherClient");
    }

    @Test
    void openWindowShowsTheFilesPagesWithTheStartPageSelected() throws Exception {
        // Page 2 is passed as the start page, so the selected page shows it came from the
        // parameter and not from the first page.
        Stage window = openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, 400, 2);
        ProofFileController controller = controller(window);
        // The title joins book, component, version and file name with " / ".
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

        // The schema must become the controller's twoPageView instance itself, checked by
        // identity.
        fire((ToggleButton) node(window, "twoPageOverviewBtn"));
        assertSame(controller.twoPageView, fx(controller::getSchema));
        // the top page on the left: page 1 pairs with page 2
        assertEquals(List.of(1, 2), fx(() -> controller.getCurrentFileAndPageList().stream()
                .map(fp -> fp.getPage().getPageNo()).collect(Collectors.toList())));
        // both pages are drawn: page 2 as the box's second page, each in an image view of its own
        PageBox box = fx(() -> ((TwoPageViewController) controller.getSchema().getContentController()).getPageBox());
        // The page box draws the next page as its bottom page once that page has loaded.
        waitFor(() -> fx(() -> box.getBottomPage() != null && box.getBottomPage().getPageNo() == 2));
        waitFor(() -> fx(() -> box.getChildrenUnmodifiable().stream()
                .filter(n -> n instanceof ImageView && n.isVisible() && ((ImageView) n).getImage() != null).count() == 2));

        Slider scale = node(window, "scaleSlider");
        fx(() -> {
            // 1.23 lies between steps, so this checks how ＋ rounds.
            scale.setValue(1.23);
            return null;
        });
        // The button is found by its full-width plus sign, as it has no id used here.
        Button enlarge = fx(() -> (Button) window.getScene().getRoot().lookupAll(".button").stream()
                .filter(n -> "＋".equals(((Button) n).getText())).findFirst().orElseThrow());
        fire(enlarge);
        // ＋ moves to the next tenth rather than adding 0.1: 1.23 goes to 1.3, not 1.33, and the
        // next press gives 1.4.
        assertEquals(1.3, fx(scale::getValue), 1e-9);
        fire(enlarge);
        assertEquals(1.4, fx(scale::getValue), 1e-9);
        // and so does the joint view
        fire((ToggleButton) node(window, "jointPageOverviewBtn"));
        // The joint view is another TwoPageViewController schema with a page box of its own, which
        // must also show two images.
        assertSame(controller.jointPageView, fx(controller::getSchema));
        PageBox joint = fx(() -> ((TwoPageViewController) controller.getSchema().getContentController()).getPageBox());
        waitFor(() -> fx(() -> joint.getChildrenUnmodifiable().stream()
                .filter(n -> n instanceof ImageView && n.isVisible() && ((ImageView) n).getImage() != null).count() == 2));
    }

    /**
     * At its default size, 1280 px wide, the window shows the header's buttons and the whole
     * toolbar (a crowded one wraps), each button's text in full and the page number field at its width.
     */
    @Test
    void windowAtItsDefaultSizeShowsItsHeaderButtonsAndTheWholeToolbar() throws Exception {
        Stage window = openOnPage("editor", 1);
        double width = fx(() -> window.getScene().getWidth());
        // The scene's width is the window's default width, which the checks below measure against.
        assertEquals(1280, width);
        for (String id : List.of("maxButton", "closeButton", "rightSideBarToggleBtn")) {
            Node button = node(window, id);
            // Each button's right edge in scene coordinates must not pass the scene's width, or
            // the button would be cut off.
            assertTrue(fx(() -> button.localToScene(button.getLayoutBounds()).getMaxX()) <= width, id);
        }
        Node toolbar = node(window, "buttonFlowPane");
        assertEquals(List.of(), fx(() -> cutTexts(toolbar)));
        assertEquals(List.of(), fx(() -> toolbarGaps(window)));
        TextField pageNo = node(window, "pageNoTextField");
        // A squeezed field would be narrower than its preferred width; 1 px is allowed.
        assertEquals(fx(() -> pageNo.prefWidth(-1)), fx(pageNo::getWidth), 1);
        fx(() -> {
            // The first window is hidden before a second one opens on the same file in another
            // mode.
            window.hide();
            return null;
        });
        // 印前审查 hides 比较, 标注 and all between the separators: the toolbar closes up over them, one separator stays
        Stage printCheck = openProofFile("editor", UIMode.REVISE_OVERVIEW_PRINT_CHECK, 300, 400, 1);
        // The toolbar is polled because its controls settle only after the window is laid out.
        waitFor(() -> fx(() -> toolbarGaps(printCheck)).isEmpty());
        fx(() -> {
            printCheck.hide();
            return null;
        });
    }

    /** 正确 (no page passed yet) empties the page list, the page shown stays; 全部 lists the pages again. */
    @Test
    void aStateFilterWithNoPagesEmptiesThePageListAndAllListsThePagesAgain() throws Exception {
        Stage window = openOnPage("editor", 2);
        ProofFileController controller = controller(window);
        PageBox box = pageBox(window);
        ToggleButton passed = node(window, "statePassedButton");
        // The first toggle of the group is taken as the one listing all pages.
        ToggleButton all = fx(() -> (ToggleButton) passed.getToggleGroup().getToggles().get(0));
        // No page has passed yet, so the filter's count reads 0.
        assertEquals("正确：0", fx(passed::getText));
        // what the window's listeners throw on the FX thread
        List<Throwable> thrown = new CopyOnWriteArrayList<>();
        // The FX thread's handler is swapped so that anything the listeners throw is collected for
        // the check below. The old handler is restored in the finally block, so later tests see
        // the usual behaviour even if an assertion fails.
        Thread.UncaughtExceptionHandler before = fx(() -> {
            Thread.UncaughtExceptionHandler handler = Thread.currentThread().getUncaughtExceptionHandler();
            Thread.currentThread().setUncaughtExceptionHandler((t, e) -> thrown.add(e));
            return handler;
        });
        try {
            fire(passed);
            // Both values are taken before 全部 is fired, because switching back replaces the list
            // and the page shown.
            int listed = fx(() -> controller.getAllPages().size());
            int shownPage = fx(() -> box.getTopPage().getPageNo());
            fire(all);
            assertEquals(List.of(), thrown);
            assertEquals(0, listed);
            assertEquals(2, shownPage);
            assertEquals(2, fx(() -> controller.getAllPages().size()));
            // Listing all pages again selects page 1, not page 2, which was shown before the
            // filter.
            assertEquals(1, fx(() -> controller.getSelectedPage().getPageNo()));
        } finally {
            fx(() -> {
                Thread.currentThread().setUncaughtExceptionHandler(before);
                return null;
            });
        }
    }

    /**
     * A proof file uploaded into version 300 has no pages until the server has made them: the
     * window opened on it polls the file's state and shows the pages once processing ends.
     */
    @Test
    void windowOnAFileStillProcessingReloadsItsPagesWhenProcessingEnds(@TempDir Path dir) throws Exception {
        // A three-page A5 PDF written into the temporary directory is the file to upload, so the
        // expected page count is 3.
        File pdf = dir.resolve("chapter-9.pdf").toFile();
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                doc.addPage(new PDPage(PDRectangle.A5));
            }
            doc.save(pdf);
        }
        startClient("editor");
        // The task is built on the FX thread; 300 is the version the window opens below.
        UploadResourceTask upload = fx(() -> new UploadResourceTask(dir.toFile(), "Main text",
                new ArrayList<>(List.of(new UploadTaskResource(pdf.length(), pdf, true, pdf.getName(), ""))),
                new UploadProofFileTaskParam(200, 300)));
        // The upload runs on a thread of its own and is joined for at most 60 seconds.
        Thread thread = new Thread(upload, "Upload Task Thread");
        thread.start();
        thread.join(60_000);
        State state = server.getState();
        // The server's upload job must have finished before its first file's id can be read.
        waitFor(() -> upload.getUploadJobId() > 0 && state.uploads.job(upload.getUploadJobId()).finishedAs != null);
        int fileId = state.uploads.job(upload.getUploadJobId()).files.get(0).id;

        // the window's own status request is answered; its polls wait until the pages were seen missing
        state.viewer.statusHold.after(1);
        ProofFileController controller;
        try {
            // The window opens on the new file's id in version 300, before the server has made its
            // pages.
            controller = controller(openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, 300, fileId, 1));
            // The page list starts empty because the file has no pages yet.
            assertEquals(0, fx(() -> controller.getAllPages().size()));
        } finally {
            // Releasing the hold in finally lets the polls be answered even if the window failed
            // to open.
            state.viewer.statusHold.off();
        }
        // Once processing ends, the polls reload the file, all three pages appear and page 1 is
        // selected.
        waitFor(() -> fx(() -> controller.getAllPages().size() == 3));
        waitFor(() -> fx(() -> controller.getSelectedPage() != null && controller.getSelectedPage().getPageNo() == 1));
    }

    /**
     * Reads the bookmarks of file 401 from the server, so the test checks what was saved, not only
     * what is listed.
     */
    private static List<PageAnnotationJson> savedBookmarks() {
        return ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class)
                .getFileAnnotations(401, PageAnnotationFilterType.ONLY_BOOK_MARK).getData();
    }

    /** The editor may bookmark file 401 of version 301, in typesetting, in the typesetting mode. */
    @Test
    void aBookmarkAddedFromTheToolbarIsListedAndEditedFromTheBookmarkList() throws Exception {
        // Version 301 with file 401 is opened in the typesetting mode, where the editor may add
        // bookmarks.
        Stage window = openProofFile("editor", UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET, 301, 401, 1);
        ProofFileController controller = controller(window);
        waitFor(() -> fx(() -> controller.getSelectedPage() != null && controller.getSelectedPage().getPageNo() == 1));
        Button addBookmark = node(window, "addBookmarkBtn");
        // The button must be visible up its parents and enabled before it is pressed.
        assertTrue(fx(() -> shown(addBookmark) && !addBookmark.isDisabled()));

        fire(addBookmark);
        answerInputDialog("书签", "Proof again");
        // The new bookmark's cell appears in the bookmark tool box, not in the annotation list.
        PageAnnotationCell cell = cell(window, "page_bookmark_tool_box", "Proof again");
        // The server must hold the bookmark on page 1, the page selected when it was added.
        assertTrue(savedBookmarks().stream().anyMatch(b -> "Proof again".equals(b.getComment()) && b.getPageNo() == 1));

        // Editing goes through the cell's own menu and opens the same 书签 dialog.
        chooseFromCellMenu(cell, "editMenuItem");
        answerInputDialog("书签", "Proof once more");
        waitFor(() -> savedBookmarks().stream().anyMatch(b -> "Proof once more".equals(b.getComment())));
        // The edit replaces the saved text rather than adding a second bookmark.
        assertTrue(savedBookmarks().stream().noneMatch(b -> "Proof again".equals(b.getComment())));
        // The list must show the new text once it is refreshed from the change.
        waitFor(() -> cells(window, "page_bookmark_tool_box").stream()
                .anyMatch(c -> "Proof once more".equals(c.getPageAnnotation().getComment())));
    }

    /** Rulers frame the page view while the setting 显示标尺 is on (at first), and go when it is turned off. */
    @Test
    void rulersFrameThePageViewWhileTheirSettingIsOn() throws Exception {
        Stage window = openOnPage("editor", 1);
        PageBox box = pageBox(window);
        // The rulers are looked up in the ruler pane that holds the page box, and there must be
        // two.
        List<Node> rulers = fx(() -> List.copyOf(FXUtil.getAncestorOfClass(PageBoxRulerPane.class, box).lookupAll(".pagebox_ruler")));
        assertEquals(2, rulers.size());
        // Visibility alone is not enough: each ruler must also have been laid out at a nonzero
        // size.
        waitFor(() -> fx(() -> rulers.stream().allMatch(r -> r.isVisible() && r.getLayoutBounds().getWidth() > 0 && r.getLayoutBounds().getHeight() > 0)));

        // The settings dialog is opened from the main window's menu, not from the proof-file
        // window.
        choose(menuItem(main, "设置"));
        Stage settings = dialog("设置");
        // The ruler setting starts on, so one press of its check box turns it off.
        fire((CheckBox) node(settings, "showRulerCheckBox"));
        fire(button(settings, ButtonType.OK));
        waitClosed(settings);
        // Every ruler must be hidden after the setting is saved with OK.
        waitFor(() -> fx(() -> rulers.stream().noneMatch(Node::isVisible)));
        fx(() -> {
            window.hide();
            return null;
        });
    }
}

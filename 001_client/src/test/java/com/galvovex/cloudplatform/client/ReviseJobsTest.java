/*
 * Drives the revise overview of component 200 through the jobs hung off it, as one ordered
 * sequence against the test server. The tests read and change the server's state by reflection and
 * through ReviseService. The @Order numbers matter, because files added, cut or removed by one
 * test are what later ones count. For example, chapter-2.pdf is uploaded with three pages in 4,
 * cut to two in 6 and merged in 8, and chapter-3.pdf from the share folder of 16 is submitted in
 * 18. Actions that wait in dialogs go through later, which records the open windows first, so
 * newStage and dialogWith can pick the new dialog for the test thread to answer.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.page.PageReviseTool;
import com.galvovex.cloudplatform.client.ui.common.pagerecombine.CandidateFileSelector;
import com.galvovex.cloudplatform.client.ui.common.pagerecombine.PageRecombineController;
import com.galvovex.cloudplatform.client.ui.common.pdf.PreflightController;
import com.galvovex.cloudplatform.client.ui.common.revise.RemarkInputController;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseOverviewController;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseParam;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.cloudplatform.stub.server.Hold;
import com.galvovex.mrp.web.jsonEntity.UserDetailJson;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.fileAuth.FileAuthRecordJson;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;
import com.galvovex.mrp.web.jsonEntity.proof.FilePageStateJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The jobs hanging from the revise overview (component 200, version 300, its file chapter-1.pdf
 * of two pages), from the program's start against the server stand-in.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReviseJobsTest extends ShellTestSupport {

    static {
        // Runs as the class is initialised, before the @BeforeAll method opens the window.
        prepare("PublisherClient");
    }

    /**
     * Set once before all tests and shared by them, like the overview below.
     */
    private static Stage main;
    private static ReviseOverviewController overview;
    /**
     * Queries the server directly, so assertions see the server's state and not only what the
     * overview shows.
     */
    private static final ReviseService revise = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void openOverview() throws Exception {
        // the platform lets the editor read preflight reports in revise (permission 301)
        Object editor = invoke(server.getState(), "findUser", "editor");
        ((List<Integer>) invoke(field(editor, "account"), "getPermissionsList")).add(301);
        // The permission was added to the server's user object above, before this login takes
        // place.
        main = openMainWindow("editor", "editor-pass");
        overview = openOverview(UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE);
        // The version starts with chapter-1.pdf alone; the file counts of later tests build on
        // this one file.
        waitFor(() -> fx(() -> overview.getAllFiles().size() == 1));
    }

    /** The overview of component 200 in the mode, navigated to as its pages do, once loaded. */
    private static ReviseOverviewController openOverview(UIMode mode) throws Exception {
        fx(() -> {
            EventBus.getInstance().fireEvent(new UINavigationEvent(mode, new ReviseParam(200, null)));
            return null;
        });
        Map<UIMode, Node> pages = field(mainController(main), "uiModeNodeMap");
        waitFor(() -> fx(() -> pages.get(mode) != null));
        // The controller is read from the page node's properties under FXMLHelper.CONTROLLER_KEY.
        // Only the page's presence is awaited, so callers wait for its files or version
        // themselves.
        return (ReviseOverviewController) fx(() -> pages.get(mode).getProperties().get(FXMLHelper.CONTROLLER_KEY));
    }

    /**
     * Windows that were open before the latest later call. The stage finders skip them, so an
     * older dialog with the same title or text is never taken for the new one.
     */
    private static List<Window> before = List.of();

    /** Runs the action later on the FX thread, as it waits in dialogs the test answers. */
    private static void later(Runnable action) throws Exception {
        // The snapshot is taken before the action is queued, so every window the action opens is
        // missing from it. Platform.runLater returns at once, which leaves the test thread free to
        // answer the dialog.
        before = fx(() -> new ArrayList<>(Window.getWindows()));
        Platform.runLater(action);
    }

    /** The dialog the last action opened that has a button of the type and shows the text or node (#id). */
    private static Stage dialogWith(ButtonType type, String shown) throws Exception {
        // A shown text starting with # is looked up as a node id in the scene. Any other text must
        // occur in the pane's content and header text joined by a space, where a missing text
        // joins as the word null.
        return waitForStage(stage -> !before.contains(stage) && stage.getScene() != null
                && stage.getScene().getRoot() instanceof DialogPane
                && ((DialogPane) stage.getScene().getRoot()).lookupButton(type) != null
                && (shown.startsWith("#") ? stage.getScene().lookup(shown) != null
                        : (((DialogPane) stage.getScene().getRoot()).getContentText() + " "
                        + ((DialogPane) stage.getScene().getRoot()).getHeaderText()).contains(shown)));
    }

    private static void answer(Stage dialog, ButtonType type) throws Exception {
        fire(button(dialog, type));
        waitClosed(dialog);
    }

    private static Window window() throws Exception {
        return fx(main::getScene).getWindow();
    }

    private static FileProofRecordJson file(String name) {
        // Queries the server's file list of version 300 afresh on each call, so tests see the
        // current state. It gives null when no file has the name, which the waits for a file's
        // arrival or removal rely on.
        return revise.getFileProofRecord(300, 0).getData().stream().filter(f -> name.equals(f.getBookfsName())).findFirst().orElse(null);
    }

    private static LinkedHashMap<FileProofRecordJson, List<FilePageJson>> pageOf(FileProofRecordJson file, int pageNo) {
        // A one-entry map from the file to that single page, the shape refusePages and passPages
        // take.
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> map = new LinkedHashMap<>();
        map.put(file, List.of(file.getPage(pageNo)));
        return map;
    }

    private static Object standIn(String field) throws Exception {
        // Reads a field of the object held in the server state's revisions field.
        return field(field(server.getState(), "revisions"), field);
    }

    private static File pdf(String name, int pages) throws Exception {
        // Each file gets a new temporary directory, so a name can be reused, as Order 4 does with
        // chapter-2.pdf; the pages are blank PDFBox pages.
        File file = new File(Files.createTempDirectory("revise-jobs").toFile(), name);
        try (PDDocument doc = new PDDocument()) {
            for (int i = 0; i < pages; i++) {
                doc.addPage(new PDPage());
            }
            doc.save(file);
        }
        return file;
    }

    private static void upload(File file) throws Exception {
        // uploadFileListNameCheck is private, so it is run reflectively, here with 300 and false;
        // Order 21 passes true for a folder. It goes through later because a name clash opens a
        // dialog that waits, as Order 4 shows. Reflective failures are rethrown unchecked, because
        // a Runnable cannot throw them.
        Method check = ReviseOverviewController.class.getDeclaredMethod("uploadFileListNameCheck", List.class, int.class, boolean.class);
        check.setAccessible(true);
        later(() -> {
            try {
                check.invoke(overview, List.of(file), 300, false);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    @Order(1)
    void pageRefusedWithItsReasonAndAttachment() throws Exception {
        // Page 1 of chapter-1.pdf is refused here and stays refused; Order 15 checks this on the
        // source file after the outline conversion.
        FileProofRecordJson file = file("chapter-1.pdf");
        File attachment = pdf("note.pdf", 1);
        later(() -> PageReviseTool.refusePages(window(main), pageOf(file, 1)));
        // The refuse dialog is known by its #remarksTextArea; the remark and the attachment are
        // set straight on its controller's private fields.
        Stage dialog = dialogWith(ButtonType.OK, "#remarksTextArea");
        Object controller = controllerIn(dialog, "#remarksTextArea");
        Map<FilePageJson, List<File>> attachments = field(controller, "pageFileListMap");
        fx(() -> {
            ((TextArea) field(controller, "remarksTextArea")).setText("标题错字");
            // With one page refused, the map has one list, so the first value is that page's
            // attachment list.
            attachments.values().iterator().next().add(attachment);
            return null;
        });
        answer(dialog, ButtonType.OK);

        assertEquals(FilePageStateJson.REFUSED.getValue(), file("chapter-1.pdf").getPage(1).getPageState());
        // pageErrorRecord on the server's jobs object gives what was stored for the page: the
        // remark and its one attachment.
        Object record = invoke(standIn("jobs"), "pageErrorRecord", file.getId(), 1);
        assertEquals("标题错字", field(record, "content"));
        assertEquals(1, ((List<?>) field(record, "proofAttachmentList")).size());
        ToggleButton refused = field(overview, "stateRefusedButton");
        // The refused-state toggle shows its count in parentheses and updates after the refusal,
        // so it is polled.
        waitFor(() -> fx(refused::getText).contains("(1)"));
    }

    /** Runs the overview toolbar's handler, as its button does. */
    private static void pressToolbar(String handler) throws Exception {
        // toolbarController is a private field of the overview; the handler is called on it with
        // no arguments.
        Object toolbar = field(overview, "toolbarController");
        later(() -> {
            try {
                invoke(toolbar, handler);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    /** The controller of the FXML file the node with the id comes from. */
    private static Window window(Stage stage) {
        // Gives the window of the stage's scene, which the dialog-showing calls are passed.
        return stage.getScene().getWindow();
    }

    private static Object invoke(Object target, String name, Object... args) throws Exception {
        // Only methods declared on the target's own class are searched, not inherited ones, and
        // the first one found with the name and argument count wins.
        for (Method m : target.getClass().getDeclaredMethods()) {
            // Overloads are told apart by the first parameter. An Integer first argument needs a
            // primitive first parameter, and anything else, null included, needs a reference type.
            // So pageErrorRecord(file.getId(), 1), whose first argument is a boxed int, takes an
            // overload whose first parameter is primitive.
            if (m.getName().equals(name) && m.getParameterCount() == args.length
                    && (args.length == 0 || !m.getParameterTypes()[0].isPrimitive() == !(args[0] instanceof Integer))) {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    @Order(2)
    void pagePassed() throws Exception {
        FileProofRecordJson file = file("chapter-1.pdf");
        fx(() -> {
            // Called inside fx rather than through later: no dialog is answered here, and only the
            // server's page state is then awaited.
            PageReviseTool.passPages(window(main), pageOf(file, 2));
            return null;
        });
        waitFor(() -> file("chapter-1.pdf").getPage(2).getPageState() == FilePageStateJson.PASSED.getValue());
    }

    @Test
    @Order(3)
    void remarkSavedOnTheFile() throws Exception {
        FileProofRecordJson file = file("chapter-1.pdf");
        // The callback passed does nothing; the remark is checked on the server, not in the
        // overview.
        later(() -> RemarkInputController.showRemarkInputDialog(window(main), "备注", file, () -> { }));
        Stage dialog = dialogWith(ButtonType.OK, "#remarkTextArea");
        Object controller = controllerIn(dialog, "#remarkTextArea");
        fx(() -> {
            ((TextArea) field(controller, "remarkTextArea")).setText("第二章另排");
            return null;
        });
        answer(dialog, ButtonType.OK);
        waitFor(() -> "第二章另排".equals(file("chapter-1.pdf").getRemarks()));
    }

    @Test
    @Order(4)
    void uploadedFileJoinsTheVersionAndASameNameIsRefused() throws Exception {
        // Three pages, so the page count below is the uploaded file's own.
        upload(pdf("chapter-2.pdf", 3));
        waitFor(() -> file("chapter-2.pdf") != null);
        // The overview now lists chapter-1.pdf and chapter-2.pdf.
        waitFor(() -> fx(() -> overview.getAllFiles().size() == 2));
        assertEquals(3, revise.getFileProofRecord(300, 0).getData().stream()
                .filter(f -> "chapter-2.pdf".equals(f.getBookfsName())).findFirst().orElseThrow().getPages().size());

        // the same name again: told, nothing uploaded
        upload(pdf("chapter-2.pdf", 1));
        // The clash dialog is recognised by its title among the new windows and closed directly,
        // without a button.
        Stage told = waitForStage(stage -> !before.contains(stage) && "文件已存在".equals(stage.getTitle()));
        fx(() -> {
            told.close();
            return null;
        });
        // Still two files, so the second chapter-2.pdf was not added.
        assertEquals(2, revise.getFileProofRecord(300, 0).getData().size());
    }

    @Test
    @Order(5)
    void runLogListsTheVersionsFiles() throws Exception {
        pressToolbar("onShowFileProcessLog");
        Stage dialog = waitForStage(stage -> !before.contains(stage) && stage.getScene() != null
                && stage.getScene().lookup("#tableView") != null);
        TableView<?> table = (TableView<?>) fx(() -> dialog.getScene().lookup("#tableView"));
        // The log's two rows match the version's two files after Order 4.
        waitFor(() -> fx(() -> table.getItems().size() == 2));
        fx(() -> {
            dialog.close();
            return null;
        });
    }

    @Test
    @Order(6)
    void pageDeletedByPageRecombine() throws Exception {
        // chapter-2.pdf has three pages from Order 4; deleting the second leaves two, the count
        // Orders 8 and 11 rely on.
        FileProofRecordJson file = file("chapter-2.pdf");
        later(() -> PageRecombineController.showPageRecombineDialog(window(main), file, new CandidateFileSelector(new ArrayList<>())));
        // This ButtonType is used only for its text; the dialog's own buttons are matched against
        // it by text below.
        ButtonType submit = new ButtonType("提交");
        Stage dialog = waitForStage(stage -> !before.contains(stage) && "页面管理".equals(stage.getTitle()));
        Object controller = controllerIn(dialog, "#pagePairTableView");
        ObservableList<?> pairs = field(controller, "allPagePairs");
        fx(() -> {
            // onDeletePage is the row action, called here with the second page pair.
            invoke(controller, "onDeletePage", pairs.get(1));
            DialogPane pane = (DialogPane) dialog.getScene().getRoot();
            for (ButtonType type : pane.getButtonTypes()) {
                if (submit.getText().equals(type.getText())) {
                    ((Button) pane.lookupButton(type)).fire();
                }
            }
            return null;
        });
        waitFor(() -> file("chapter-2.pdf").getPages().size() == 2);
        waitFor(() -> fx(() -> !dialog.isShowing()));
        // The server keeps one recombine log entry for version 300 after this single submit.
        List<?> log = (List<?>) invoke(standIn("jobs"), "recombineLog", 300);
        assertEquals(1, log.size());
    }

    @Test
    @Order(7)
    void preflightReportShownForAReportWithoutEveryCategory() throws Exception {
        later(() -> PreflightController.showPreflightDialog(window(main), 600, 500, "chapter-1.pdf", -1, UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE));
        // The report dialog is found by its title prefix; its counts show one info item and no
        // errors.
        Stage dialog = waitForStage(stage -> !before.contains(stage) && stage.getTitle() != null && stage.getTitle().startsWith("预飞报告"));
        assertEquals("1", fx(() -> ((Label) dialog.getScene().lookup("#infoCountLabel")).getText()));
        assertEquals("0", fx(() -> ((Label) dialog.getScene().lookup("#errCountLabel")).getText()));
        fx(() -> {
            dialog.close();
            return null;
        });
    }

    @Test
    @Order(8)
    void filesMergedIntoANewFileOfTheVersion() throws Exception {
        // The toolbar's merge handler opens the dialog; every file is ticked through its all-check
        // box, and the merged file is named whole without an extension.
        pressToolbar("onCombineFiles");
        Stage dialog = waitForStage(stage -> !before.contains(stage) && "合并文件".equals(stage.getTitle()));
        Object controller = controllerIn(dialog, "#fileTableView");
        fx(() -> {
            ((javafx.scene.control.CheckBox) field(controller, "allCheckBox")).fire();
            ((javafx.scene.control.TextField) field(controller, "combineFileName")).setText("whole");
            DialogPane pane = (DialogPane) dialog.getScene().getRoot();
            for (ButtonType type : pane.getButtonTypes()) {
                if ("合并".equals(type.getText())) {
                    ((Button) pane.lookupButton(type)).fire();
                }
            }
            return null;
        });
        waitFor(() -> file("whole.pdf") != null);
        // The merge covers chapter-1.pdf with two pages and chapter-2.pdf, cut to two in Order 6,
        // so whole.pdf has 2 + 2 = 4 pages.
        assertEquals(4, file("whole.pdf").getPages().size());
        waitFor(() -> fx(() -> overview.getAllFiles().stream().map(FileProofRecordJson::getBookfsName)
                .collect(Collectors.toList()).contains("whole.pdf")));
    }

    @Test
    @Order(9)
    void cameraScreenFromTheWindowMenuSaysNoCameraIsFound() throws Exception {
        chooseWindowMenuItem(main, "拍照");
        // The window-menu item opens the camera stage, and its message label is polled until it
        // reports that none was found.
        Stage camera = waitForStage(stage -> "拍照".equals(stage.getTitle()));
        waitFor(() -> "没有找到摄像头".equals(fx(() -> ((Label) camera.getScene().lookup("#messageLabel")).getText())));
        fx(() -> {
            camera.close();
            return null;
        });
    }

    /** Runs the handler of the overview (or of one of its controllers) later, as its control does. */
    private static void press(Object target, String handler, Object... args) throws Exception {
        // A checked exception from the handler is wrapped, because a Runnable cannot throw it; it
        // then surfaces on the FX thread, not in the test.
        later(() -> {
            try {
                invoke(target, handler, args);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    private static Stage newStage(String title) throws Exception {
        // Only windows absent before the latest later call count, so a dialog of the same title
        // still open from earlier is passed over.
        return waitForStage(stage -> !before.contains(stage) && title.equals(stage.getTitle()));
    }

    /** Ticks the rows of the named files in the dialog's table through their check boxes, as a click does. */
    private static void tick(Stage dialog, String... names) throws Exception {
        List<String> wanted = List.of(names);
        // Rows fill after the dialog shows, so the ticking waits until some row has an item.
        waitFor(() -> fx(() -> dialog.getScene().getRoot().lookupAll(".table-row-cell").stream()
                .anyMatch(n -> ((javafx.scene.control.TableRow<?>) n).getItem() != null)));
        fx(() -> {
            for (Node node : dialog.getScene().getRoot().lookupAll(".table-row-cell")) {
                Object item = ((javafx.scene.control.TableRow<?>) node).getItem();
                // Rows hold either file proof records or file authorization records, whose names
                // come from different getters; rows of any other kind are left alone.
                String name = item instanceof FileProofRecordJson ? ((FileProofRecordJson) item).getBookfsName()
                        : item instanceof FileAuthRecordJson ? ((FileAuthRecordJson) item).getFileName() : null;
                // Each matching row's check box is fired, which toggles it and fires its action as
                // a click does.
                if (name != null && wanted.contains(name)) {
                    ((CheckBox) node.lookup(".check-box")).fire();
                }
            }
            return null;
        });
    }

    /** Presses the dialog's button of the text later, as it may wait in a dialog of its own. */
    private static void pressButton(Stage dialog, String text) throws Exception {
        // If no button has the text, nothing is pressed, and the caller's next wait fails instead.
        later(() -> {
            DialogPane pane = (DialogPane) dialog.getScene().getRoot();
            for (ButtonType type : pane.getButtonTypes()) {
                if (text.equals(type.getText())) {
                    ((Button) pane.lookupButton(type)).fire();
                }
            }
        });
    }

    @Test
    @Order(10)
    void fileAuthorizedToAUserAndCancelledFromItsHistory() throws Exception {
        press(overview, "onFileAuthorization");
        Stage select = newStage("文件授权");
        // The file choice dialog comes first. Its 文件授权 button opens the user chooser, and 授权 there
        // closes both dialogs.
        tick(select, "chapter-1.pdf");
        pressButton(select, "文件授权");
        Stage users = newStage("被授权人选择");
        Object chooser = controllerIn(users, "#userTableView");
        TableView<UserDetailJson> table = field(chooser, "userTableView");
        waitFor(() -> fx(() -> !table.getItems().isEmpty()));
        int userId = fx(() -> {
            // The first user is selected and its account id read in the same FX call; onAdd is
            // then called as its button would call it.
            table.getSelectionModel().select(0);
            int id = table.getItems().get(0).getAcc().getId();
            invoke(chooser, "onAdd");
            return id;
        });
        pressButton(users, "授权");
        waitClosed(users);
        waitClosed(select);
        Object jobs = standIn("jobs");
        // authorizedUserIds reads from the server state the users authorized under 600, the key
        // Order 11 also uses for chapter-1.pdf's served file; only the chosen user must be there.
        assertEquals(List.of(userId), invoke(jobs, "authorizedUserIds", server.getState(), 600));

        // the file's authorization history: the record, cancelled there
        press(overview, "fileAuthorizationHistory", file("chapter-1.pdf"));
        Stage history = waitForStage(stage -> !before.contains(stage) && stage.getScene() != null
                && stage.getScene().lookup("#fileTableView") != null);
        Object controller = controllerIn(history, "#fileTableView");
        TableView<FileAuthRecordJson> records = field(controller, "fileTableView");
        // A cancelled record stays listed, flagged as deleted, so the count is 1 both before and
        // after the cancellation.
        waitFor(() -> fx(() -> records.getItems().size() == 1 && !records.getItems().get(0).isDeleted()));
        tick(history, "chapter-1.pdf");
        // onCancelAuth acts on the ticked record and is called directly on the FX thread.
        fx(() -> invoke(controller, "onCancelAuth"));
        waitFor(() -> fx(() -> records.getItems().size() == 1 && records.getItems().get(0).isDeleted()));
        assertEquals(List.of(), invoke(jobs, "authorizedUserIds", server.getState(), 600));
        fx(() -> {
            history.close();
            return null;
        });
    }

    /** A count of the not-white pixels of the PDF's first page. */
    private static int inked(File pdf) throws Exception {
        try (PDDocument doc = Loader.loadPDF(pdf)) {
            // Renders the first page at 72 dpi, one pixel per PDF point.
            BufferedImage image = new PDFRenderer(doc).renderImageWithDPI(0, 72);
            int n = 0;
            for (int y = 0; y < image.getHeight(); y++) {
                for (int x = 0; x < image.getWidth(); x++) {
                    // The mask drops the alpha byte, so only pure white 0xffffff is skipped; a
                    // near-white 0xfefefe pixel still counts as ink.
                    if ((image.getRGB(x, y) & 0xffffff) != 0xffffff) {
                        n++;
                    }
                }
            }
            return n;
        }
    }

    /**
     * Downloads chapter-1.pdf and chapter-2.pdf into a temporary folder with page info and a QR
     * code stamped on them. The stamped pages are then checked by their text, their content
     * streams and their ink against the served original.
     */
    @Test
    @Order(11)
    @SuppressWarnings("unchecked")
    void fileDownloadedWithThePageInfoAndQrCodeOfTheDownloadSettings() throws Exception {
        File dir = Files.createTempDirectory("revise-downloads").toFile();
        // With no save-location prompt, the downloads go straight into the temporary folder.
        PreferenceManager.settingNode().putBoolean("ChooseSaveLocation", false);
        PreferenceManager.settingNode().put("DownloadFolder", dir.getPath());
        press(overview, "onBatchDownloadFile");
        Stage select = newStage("下载文件");
        // Both chapters are ticked; the settings dialog that the download button opens then asks
        // for the page info and the QR code.
        tick(select, "chapter-1.pdf", "chapter-2.pdf");
        pressButton(select, "下载");
        Stage settings = newStage("PDF下载设置");
        Object controller = controllerIn(settings, "#printPageInfoCheckBox");
        fx(() -> {
            ((CheckBox) field(controller, "printPageInfoCheckBox")).setSelected(true);
            ((CheckBox) field(controller, "printQrCodeCheckBox")).setSelected(true);
            return null;
        });
        pressButton(settings, "下载");
        // Pressing 下载 in the settings closes the file choice too, but the files arrive later.
        waitClosed(select);

        // the downloaded file, once the watermark task has stamped it (it adds a content stream)
        File[] got = new File[1];
        waitFor(() -> {
            got[0] = downloaded(dir, "chapter-1.pdf");
            // A .watermark file beside the download means stamping is still under way. The stamp
            // counts as done once page 0 has more than one content stream.
            if (got[0] == null || new File(got[0].getPath() + ".watermark").exists()) {
                return false;
            }
            try (PDDocument doc = Loader.loadPDF(got[0])) {
                int streams = 0;
                for (java.util.Iterator<?> it = doc.getPage(0).getContentStreams(); it.hasNext(); it.next()) {
                    streams++;
                }
                return streams > 1;
            } catch (java.io.IOException e) {
                return false;
            }
        });
        // servedFiles at key 600 is the file the server handed out for chapter-1.pdf, so its ink
        // is the baseline for the stamped copy.
        File original = ((Map<Long, File>) field(field(server.getState(), "resInfo"), "servedFiles")).get(600L);
        try (PDDocument doc = Loader.loadPDF(got[0])) {
            assertEquals(2, doc.getNumberOfPages());
            // The stamped page info reads as the file name followed by the page number.
            assertTrue(new PDFTextStripper().getText(doc).contains("chapter-1.pdf - page 1"));
        }
        // the page info and QR code are drawn as outlines (no PDF font for Chinese): more ink on the page
        assertTrue(inked(got[0]) > inked(original) + 200, inked(got[0]) + " vs " + inked(original));
        // the box they were laid out in, moved to the window's top-left corner, is not drawn there
        Node layoutBox = field(overview, "pageLayoutBox");
        assertFalse(fx(layoutBox::isVisible));

        // the file uploaded into the version (Order 4) comes down too, with the pages the version has of it
        int pages = file("chapter-2.pdf").getPages().size();
        waitFor(() -> {
            File uploaded = downloaded(dir, "chapter-2.pdf");
            // A null resource is allowed in try-with-resources and is not closed, so a missing
            // file just gives false.
            try (PDDocument doc = uploaded == null ? null : Loader.loadPDF(uploaded)) {
                return doc != null && doc.getNumberOfPages() == pages;
            } catch (java.io.IOException e) {
                return false;
            }
        });
    }

    private static File downloaded(File dir, String name) throws java.io.IOException {
        // Walks the whole folder tree, so a file saved into a subfolder is found too; the try
        // closes the stream.
        try (java.util.stream.Stream<java.nio.file.Path> files = Files.walk(dir.toPath())) {
            return files.map(java.nio.file.Path::toFile).filter(f -> f.getName().equals(name)).findFirst().orElse(null);
        }
    }

    @Test
    @Order(12)
    void filesDeletedFromTheVersion() throws Exception {
        // Removes the merged whole.pdf of Order 8 through the delete dialog.
        press(overview, "onBatchDeleteFile");
        Stage select = newStage("删除文件");
        tick(select, "whole.pdf");
        pressButton(select, "删除");
        // The confirmation names the count, one file, which identifies this dialog.
        answer(dialogWith(ButtonType.OK, "您确定要删除选中的1个文件吗"), ButtonType.OK);
        waitClosed(select);
        waitFor(() -> file("whole.pdf") == null);
        // Two files remain: chapter-1.pdf and chapter-2.pdf.
        waitFor(() -> fx(() -> overview.getAllFiles().size() == 2
                && overview.getAllFiles().stream().noneMatch(f -> "whole.pdf".equals(f.getBookfsName()))));
    }

    private static int fileStatus(String name) {
        // Reads the status from a fresh server record on each call.
        return file(name).getFileStatus();
    }

    @Test
    @Order(13)
    void chosenFileIssuedFromTheFileIssueBox() throws Exception {
        Object state = server.getState();
        // chapter-2.pdf is put into processing on the server, then the overview reloads so that
        // the issue dialog sees the new state.
        invoke(field(state, "revisions"), "setFileStates", state, List.of(file("chapter-2.pdf").getId()), FileProofState.PROCESSING);
        fx(() -> {
            overview.loadFilesAndPages(false);
            return null;
        });
        waitFor(() -> fx(() -> overview.getAllFiles().stream().anyMatch(f -> f.getFileStatus() == FileProofState.PROCESSING.getValue())));
        press(field(overview, "toolbarController"), "onReviseIssueProofFiles");
        Stage dialog = newStage("文件签发");
        tick(dialog, "chapter-1.pdf");
        answer(dialog, ButtonType.OK);
        waitFor(() -> fileStatus("chapter-1.pdf") == FileProofState.ISSUED.getValue());
        // Only the ticked file is issued. The other stays in processing, which the feedback test
        // of Order 14 relies on.
        assertEquals(FileProofState.PROCESSING.getValue(), fileStatus("chapter-2.pdf"));
        // the overview shows the file's new state
        waitFor(() -> fx(() -> overview.getAllFiles().stream().anyMatch(f -> "chapter-1.pdf".equals(f.getBookfsName())
                && f.getFileStatus() == FileProofState.ISSUED.getValue())));
    }

    @Test
    @Order(14)
    @SuppressWarnings("unchecked")
    void fileReturnedFromTheFeedbackBox() throws Exception {
        // the candidates are the files in proof: chapter-2.pdf alone, chosen already
        press(field(overview, "toolbarController"), "reviseFeedbackProofFiles", (Object) null);
        // The feedback dialog is found by its title among the windows opened since the press.
        Stage dialog = newStage("反馈修改");
        Object controller = controllerIn(dialog, "#fileTableView");
        assertEquals(List.of("chapter-2.pdf"), fx(() -> ((TableView<FileProofRecordJson>) field(controller, "fileTableView"))
                .getItems().stream().map(FileProofRecordJson::getBookfsName).collect(Collectors.toList())));
        answer(dialog, ButtonType.OK);
        waitFor(() -> fileStatus("chapter-2.pdf") == FileProofState.RETURNED.getValue());
        // chapter-1.pdf keeps the issued state from Order 13.
        assertEquals(FileProofState.ISSUED.getValue(), fileStatus("chapter-1.pdf"));
    }

    @Test
    @Order(15)
    @SuppressWarnings("unchecked")
    void fileTurnedToOutlinesFromTheFont2PathBox() throws Exception {
        // Converts chapter-1.pdf to outlines through the selection dialog; Order 26 reuses the
        // copy it makes.
        press(overview, "onFont2PathAllFile");
        Stage dialog = newStage("请选择转曲文件");
        tick(dialog, "chapter-1.pdf");
        pressButton(dialog, "转曲");
        waitClosed(dialog);
        // The outlined copy is a file of its own, and the source's getFont2PathBookFsId points at
        // the copy's getBookfsId.
        waitFor(() -> file("chapter-1_outlined.pdf") != null);
        assertEquals(file("chapter-1_outlined.pdf").getBookfsId(), file("chapter-1.pdf").getFont2PathBookFsId());
        // the copy has pages of its own: the source's refused page is not refused there
        assertEquals(FilePageStateJson.REFUSED.getValue(), file("chapter-1.pdf").getPage(1).getPageState());
        assertEquals(FilePageStateJson.UNPROOFREADING.getValue(), file("chapter-1_outlined.pdf").getPage(1).getPageState());
        // the batch log has the task's end state, and the overview shows the outlined copy
        Object font2Path = field(server.getState(), "font2Path");
        // batchLog on the server's font2Path object maps entries to texts; the wait ends once one
        // of them is the end-state text 转曲完成.
        waitFor(() -> ((Map<Integer, String>) invoke(font2Path, "batchLog", 1)).containsValue("转曲完成"));
        waitFor(() -> fx(() -> overview.getAllFiles().stream().anyMatch(f -> "chapter-1_outlined.pdf".equals(f.getBookfsName()))));
    }

    @Test
    @Order(16)
    void shareFolderFilesUploadedIntoTheVersionWithTheirPages() throws Exception {
        press(overview, "onUploadShareFiles");
        Stage dialog = newStage("选择共享文件");
        javafx.scene.control.TreeTableView<com.galvovex.mrp.web.jsonEntity.UploadFileShareDirJson> tree =
                (javafx.scene.control.TreeTableView<com.galvovex.mrp.web.jsonEntity.UploadFileShareDirJson>) fx(() -> dialog.getScene().lookup("#shareDirTreeTableView"));
        waitFor(() -> fx(() -> tree.getRoot() != null && !tree.getRoot().getChildren().isEmpty()));
        // the stand-in's share folder: two PDFs in Proofs, a Word file, pictures and notes elsewhere
        com.galvovex.cloudplatform.client.ui.common.revise.sharefileselect.ShareFileCheckBoxTreeItem top = fx(() ->
                (com.galvovex.cloudplatform.client.ui.common.revise.sharefileselect.ShareFileCheckBoxTreeItem) tree.getRoot().getChildren().get(0));
        // Ticking the top folder loads its children; the wait is for its three entries and for
        // loading to end.
        tick(tree, top);
        waitFor(() -> fx(() -> top.getChildren().size() == 3 && !top.isLoading()));
        ListView<?> finished = fx(() -> (ListView<?>) main.getScene().lookup("#finishedTaskList"));
        // The finished-task count before the upload, so the wait below counts only this upload's
        // six tasks.
        int done = fx(() -> finished.getItems().size());
        answer(dialog, ButtonType.OK);

        // each ticked file goes up in a task of its own; after the six end, the overview reloads once more
        List<String> shared = List.of("notes.txt", "chapter-3.pdf", "afterword.pdf", "chapter-2.docx", "fig-1.png", "fig-2.png");
        // Six tasks end, one per shared file, whether it is a PDF or not.
        waitFor(() -> fx(() -> finished.getItems().size() == done + 6));
        fx(() -> null);
        // only the PDFs are typesetting files: they become the version's, each with its page
        waitFor(() -> fx(() -> overview.getAllFiles().stream().filter(f -> shared.contains(f.getBookfsName()))
                .filter(f -> f.getPages().size() == 1).count() == 2));
        // The message lists the server's file names if a non-PDF got in.
        assertTrue(fileNames().stream().noneMatch(n -> shared.contains(n) && !n.endsWith(".pdf")), fileNames().toString());
    }

    /** The comments of the file's bookmarks at the stand-in. */
    private static List<String> bookmarkComments(String fileName) {
        // Asks the server for the file's annotations filtered to bookmarks and keeps their
        // comments.
        return revise.getFileAnnotations(file(fileName).getId(), com.galvovex.mrp.web.jsonEntity.client.PageAnnotationFilterType.ONLY_BOOK_MARK)
                .getData().stream().map(com.galvovex.mrp.web.jsonEntity.client.PageAnnotationJson::getComment).collect(Collectors.toList());
    }

    private static List<com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation> bookmarksOf(Node mark) {
        try {
            // Reflection errors are made unchecked so that this can run inside a Predicate.
            return field(mark, "bookmarks");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The item of the table row the node is in. */
    private static Object rowItem(Node node) {
        // Walks up to the enclosing TableRow; callers pass only nodes that sit in a table row.
        while (!(node instanceof javafx.scene.control.TableRow)) {
            node = node.getParent();
        }
        return ((javafx.scene.control.TableRow<?>) node).getItem();
    }

    @Test
    @Order(17)
    void bookmarkAddedToAPageAndEditedFromItsList() throws Exception {
        // pageListPane is the overview's page grid, with its sections keyed by file.
        com.galvovex.cloudplatform.client.common.control.SectionGridPane<FileProofRecordJson, FilePageJson, ?> pages = field(overview, "pageListPane");
        fx(() -> {
            // The selection is cleared first, so the bookmark goes on page 1 of chapter-1.pdf
            // alone.
            pages.clearSelection();
            pages.getSectionItems().entrySet().stream().filter(e -> "chapter-1.pdf".equals(e.getKey().getBookfsName()))
                    .findFirst().orElseThrow().getValue().stream().filter(p -> p.getPageNo() == 1)
                    .forEach(p -> pages.setItemSelected(p, true));
            return null;
        });
        pressToolbar("onAddBookMark");
        Stage input = newStage("书签");
        fx(() -> {
            ((TextArea) input.getScene().lookup("#commentTextArea")).setText("核对作者名");
            return null;
        });
        answer(input, ButtonType.OK);
        waitFor(() -> bookmarkComments("chapter-1.pdf").contains("核对作者名"));

        // the page shows its bookmarks; a click lists them, and 编辑 on the new one's row edits it
        java.util.function.Predicate<Node> marked = n -> n instanceof com.galvovex.cloudplatform.client.ui.common.revise.PageBookmark && n.isVisible()
                && bookmarksOf(n).stream().anyMatch(a -> "核对作者名".equals(a.getComment()));
        // The page's PageBookmark marker is polled for, then matched by the comment in its private
        // bookmarks list.
        waitFor(() -> fx(() -> pages.lookupAll("*").stream().anyMatch(marked)));
        Node mark = fx(() -> pages.lookupAll("*").stream().filter(marked).findFirst().orElseThrow());
        // A synthetic primary single click, fired through later because the click opens the
        // bookmark list dialog.
        later(() -> javafx.event.Event.fireEvent(mark, new javafx.scene.input.MouseEvent(javafx.scene.input.MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0,
                javafx.scene.input.MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null)));
        Stage list = newStage("书签列表");
        // The 编辑 link is taken only from the row whose annotation has the new comment.
        java.util.function.Predicate<Node> editOfNew = n -> n instanceof javafx.scene.control.Hyperlink && "编辑".equals(((javafx.scene.control.Hyperlink) n).getText())
                && "核对作者名".equals(((com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation)
                rowItem(n)).getComment());
        waitFor(() -> fx(() -> list.getScene().getRoot().lookupAll(".hyperlink").stream().anyMatch(editOfNew)));
        later(() -> list.getScene().getRoot().lookupAll(".hyperlink").stream().filter(editOfNew)
                .findFirst().ifPresent(n -> ((javafx.scene.control.Hyperlink) n).fire()));
        Stage edit = newStage("书签");
        fx(() -> {
            ((TextArea) edit.getScene().lookup("#commentTextArea")).setText("核对译者名");
            return null;
        });
        answer(edit, ButtonType.OK);
        // The edit replaces the comment on the server, so the old text must be gone.
        waitFor(() -> bookmarkComments("chapter-1.pdf").contains("核对译者名") && !bookmarkComments("chapter-1.pdf").contains("核对作者名"));
        TableView<com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation> rows = field(controllerIn(list, "#tableView"), "tableView");
        waitFor(() -> fx(() -> rows.getItems().stream().anyMatch(a -> "核对译者名".equals(a.getComment()))));
        fx(() -> {
            list.close();
            return null;
        });
    }

    @Test
    @Order(18)
    void fileSubmittedToTheReceiverChosenForIt() throws Exception {
        press(overview, "submitProofFile", file("chapter-3.pdf"));
        UserDetailJson receiver = submitToFirstReceiver(newStage("提交审校"));
        // chapter-3.pdf came from the share folder in Order 16; after submission the server lists
        // the chosen user as its only receiver.
        waitFor(() -> fileStatus("chapter-3.pdf") == FileProofState.PROOFREADED.getValue());
        assertEquals(List.of(receiver.getAcc().getId()), invoke(standIn("jobs"), "receiverIds", file("chapter-3.pdf").getId()));
    }

    /** The names of the version's files at the stand-in, in their order. */
    private static List<String> fileNames() {
        return revise.getFileProofRecord(300, 0).getData().stream().map(FileProofRecordJson::getBookfsName).collect(Collectors.toList());
    }

    /**
     * The typesetting overview of the version put back to typesetting, where the file rows offer
     * their edit actions; the job runs there, then the version gets its state back.
     */
    private static void inTypesetOverview(java.util.function.Consumer<ReviseOverviewController> job) throws Exception {
        Object state = server.getState();
        Object revisions = field(state, "revisions");
        // The version's status is saved so the finally can put it back.
        int status = revise.getProofVersionJsonById(300).getData().getStatus();
        // Moving the version to typesetting makes it show in the typesetting overview.
        invoke(revisions, "moveVersion", state, 300, ComponentState.TYPESETTING);
        Throwable failed = null;
        try {
            ReviseOverviewController typeset = openOverview(UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET);
            try {
                // Matching file counts make sure the typesetting overview shows the server's
                // current list, not an earlier load.
                waitFor(() -> fx(() -> typeset.getCurrentVersion() != null && typeset.getCurrentVersion().getId() == 300
                        && typeset.getAllFiles().size() == fileNames().size()));
            } catch (AssertionError notShown) {
                // A failed wait gets what the overview shows and the server's files attached to
                // help diagnose it.
                notShown.addSuppressed(new AssertionError("typesetting overview " + shown(typeset) + ", the stand-in's files: " + fileNames()));
                throw notShown;
            }
            job.accept(typeset);
        } catch (Exception | Error e) {
            // Kept so that a failure while going back can carry this one as well.
            failed = e;
            throw e;
        } finally {
            // The saved status value is mapped back to its ComponentState constant; orElseThrow
            // fails if no constant has that value.
            invoke(revisions, "moveVersion", state, 300, java.util.Arrays.stream(ComponentState.values())
                    .filter(c -> c.getValue() == status).findFirst().orElseThrow());
            fx(() -> {
                // Back to the revise overview of component 200, which the shared overview field
                // controls and later tests use.
                EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, new ReviseParam(200, null)));
                return null;
            });
            Node root = field(overview, "reviseOverviewRoot");
            try {
                waitFor(() -> fx(() -> root.getScene() != null && overview.getCurrentVersion() != null
                        && overview.getCurrentVersion().getId() == 300));
            } catch (AssertionError back) {
                back.addSuppressed(new AssertionError("revise overview in the window: " + fx(() -> root.getScene() != null) + ", " + shown(overview)));
                // the job's own failure, if any, is the cause to report
                if (failed != null) {
                    back.addSuppressed(failed);
                }
                throw back;
            }
        }
    }

    /** What the overview shows (its version and files) and the dialogs open, for a failure's message. */
    private static String shown(ReviseOverviewController view) throws Exception {
        return fx(() -> "version: " + (view.getCurrentVersion() == null ? null : view.getCurrentVersion().getId())
                + ", files: " + view.getAllFiles().stream().map(FileProofRecordJson::getBookfsName).collect(Collectors.toList())
                + ", dialogs: " + Window.getWindows().stream().filter(w -> w instanceof Stage && w.getScene().getRoot() instanceof DialogPane)
                        .map(w -> ((Stage) w).getTitle() + ": " + ((DialogPane) w.getScene().getRoot()).getContentText()).collect(Collectors.toList()));
    }

    @Test
    @Order(19)
    void fileMovedDownTheVersionFromItsRow() throws Exception {
        inTypesetOverview(typeset -> {
            try {
                // Runs in the typesetting overview, where the rows offer move buttons; the first
                // name in the server's order is moved.
                List<String> names = fileNames();
                javafx.scene.control.ButtonBase down = rowButton(typeset, names.get(0), "moveDownButton");
                assertTrue(fx(down::isVisible));
                fx(() -> {
                    down.fire();
                    return null;
                });
                // The expected order moves the first name one place down, e.g. [a, b, c] becomes
                // [b, a, c]; both the server's list and the overview must match it.
                List<String> moved = new ArrayList<>(names);
                moved.add(1, moved.remove(0));
                assertEquals(moved, fileNames());
                assertEquals(moved, fx(() -> typeset.getAllFiles().stream().map(FileProofRecordJson::getBookfsName).collect(Collectors.toList())));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }

    @Test
    @Order(20)
    @SuppressWarnings("unchecked")
    void previewRecreatedFromTheFileRowWithItsProgress() throws Exception {
        // the stand-in holds the task after its first step, until the bar has shown it
        Hold hold = server.getState().revisions.reCreateHold;
        // after(1) holds the server task after its first step, so the progress bar can be caught
        // halfway.
        hold.after(1);
        javafx.scene.control.ButtonBase[] recreate = new javafx.scene.control.ButtonBase[1];
        inTypesetOverview(typeset -> {
            try {
                recreate[0] = rowButton(typeset, "chapter-2.pdf", "reCreatePdfPreview");
                // Fired through later, because the click opens a confirmation that waits. It is
                // answered only after inTypesetOverview has already restored the version and left
                // the typesetting overview.
                later(recreate[0]::fire);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        answer(dialogWith(ButtonType.OK, "确认要重新生成 \"chapter-2.pdf\""), ButtonType.OK);
        Stage progress = newStage("重新生成预览图");
        javafx.scene.control.ProgressBar bar = (javafx.scene.control.ProgressBar) fx(() -> progress.getScene().lookup(".progress-bar"));
        // One of the task's two steps done shows as 0.5; releasing the hold lets the second step
        // finish at 1.0.
        waitFor(() -> fx(() -> bar.getProgress() == 0.5));
        hold.off();
        waitFor(() -> fx(() -> bar.getProgress() == 1.0));
        waitClosed(progress);
        // the stand-in's task went through its steps; the file's pages are there again
        assertTrue(((Map<String, Integer>) standIn("reCreateTasks")).containsValue(2));
        assertEquals(2, file("chapter-2.pdf").getPages().size());
    }

    @Test
    @Order(21)
    void folderUploadedIntoTheVersionWithItsSubfolder() throws Exception {
        File folder = Files.createTempDirectory("revise-folder").toFile();
        // A subfolder, so the upload has to walk into it: chapter-4.pdf with one page sits at the
        // top and chapter-5.pdf with two pages inside.
        File sub = new File(folder, "附录");
        assertTrue(sub.mkdir());
        Files.move(pdf("chapter-4.pdf", 1).toPath(), new File(folder, "chapter-4.pdf").toPath());
        Files.move(pdf("chapter-5.pdf", 2).toPath(), new File(sub, "chapter-5.pdf").toPath());
        Method check = ReviseOverviewController.class.getDeclaredMethod("uploadFileListNameCheck", List.class, int.class, boolean.class);
        check.setAccessible(true);
        // The name check is called with true for a folder, directly on the FX thread.
        fx(() -> check.invoke(overview, List.of(folder), 300, true));
        waitFor(() -> file("chapter-4.pdf") != null && file("chapter-5.pdf") != null);
        // chapter-5.pdf keeps its two pages; Order 24 refuses both.
        assertEquals(2, file("chapter-5.pdf").getPages().size());
        waitFor(() -> fx(() -> overview.getAllFiles().stream().map(FileProofRecordJson::getBookfsName)
                .collect(Collectors.toList()).containsAll(List.of("chapter-4.pdf", "chapter-5.pdf"))));
    }

    @Test
    @Order(22)
    @SuppressWarnings("unchecked")
    void alertOfAFileWithoutPagesListedForItsUploadAndVersionAndDeleted() throws Exception {
        File broken = new File(Files.createTempDirectory("revise-broken").toFile(), "broken.pdf");
        // A .pdf file holding plain text, so it yields no pages.
        Files.writeString(broken.toPath(), "not a pdf");
        upload(broken);
        waitFor(() -> file("broken.pdf") != null);
        int fileId = file("broken.pdf").getId();
        Map<Integer, com.galvovex.cloudplatform.stub.server.Uploads.Job> jobs = field(field(server.getState(), "uploads"), "jobs");
        // The upload job is found in the server's uploads by the file id it carries.
        int jobId = jobs.values().stream().filter(j -> j.files.stream().anyMatch(f -> f.id == fileId)).findFirst().orElseThrow().id;

        // the upload job's alerts, as the task list shows them: the row offers the job's reprocessing
        later(() -> {
            FXMLHelper.LoadResult result = FXMLHelper.loadFXML(getClass(), "/fxml/revise/AlertList.fxml");
            com.galvovex.cloudplatform.client.ui.common.revise.alert.AlertListController list = result.getController();
            // The alert list is loaded for that upload job alone and shown over the main window.
            list.setUploadJobId(jobId, false);
            list.showDialog(window(main));
        });
        Stage ofJob = newStage("报警信息");
        TableView<com.galvovex.mrp.web.jsonEntity.proof.FileProcessInfoJson> jobTable = field(controllerIn(ofJob, "#tableView"), "tableView");
        waitFor(() -> fx(() -> jobTable.getItems().size() == 1 && "broken.pdf".equals(jobTable.getItems().get(0).getFileName())
                && Integer.valueOf(jobId).equals(jobTable.getItems().get(0).getUploadJobId())));
        fx(() -> {
            ofJob.close();
            return null;
        });

        // the version's alerts from the toolbar; 删除记录 removes it
        pressToolbar("onShowAlert");
        Stage dialog = newStage("报警信息");
        Object controller = controllerIn(dialog, "#tableView");
        TableView<com.galvovex.mrp.web.jsonEntity.proof.FileProcessInfoJson> table = field(controller, "tableView");
        java.util.function.Predicate<com.galvovex.mrp.web.jsonEntity.proof.FileProcessInfoJson> ofBroken = a -> "broken.pdf".equals(a.getFileName());
        waitFor(() -> fx(() -> table.getItems().stream().anyMatch(ofBroken)));
        java.util.function.Predicate<Node> delete = n -> n instanceof javafx.scene.control.Hyperlink && n.isVisible()
                && "删除记录".equals(((javafx.scene.control.Hyperlink) n).getText())
                && ofBroken.test((com.galvovex.mrp.web.jsonEntity.proof.FileProcessInfoJson) rowItem(n));
        waitFor(() -> fx(() -> dialog.getScene().getRoot().lookupAll(".hyperlink").stream().anyMatch(delete)));
        fx(() -> {
            // The 删除记录 link of broken.pdf's row is fired directly on the FX thread.
            dialog.getScene().getRoot().lookupAll(".hyperlink").stream().filter(delete).findFirst()
                    .ifPresent(n -> ((javafx.scene.control.Hyperlink) n).fire());
            return null;
        });
        javafx.beans.property.BooleanProperty loading = field(controller, "loading");
        // Also waiting for loading to end keeps the check from passing on a table that is
        // mid-reload.
        waitFor(() -> fx(() -> !loading.get() && table.getItems().stream().noneMatch(ofBroken)));
        // The server's alerts for version 300 show the record is gone there too, not only from the
        // table.
        com.galvovex.mrp.web.jsonEntity.PagedResult<com.galvovex.mrp.web.jsonEntity.proof.FileProcessInfoJson> alerts =
                (com.galvovex.mrp.web.jsonEntity.PagedResult<com.galvovex.mrp.web.jsonEntity.proof.FileProcessInfoJson>) invoke(standIn("jobs"), "alerts", server.getState(), 300, null, 10, 0);
        assertTrue(alerts.getResult().stream().noneMatch(ofBroken));
        fx(() -> {
            dialog.close();
            return null;
        });
    }

    @Test
    @Order(23)
    void zipUploadedIntoTheVersionGivesItsPdfsAsFiles() throws Exception {
        File zip = new File(Files.createTempDirectory("revise-zip").toFile(), "chapters.zip");
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            for (String name : List.of("chapter-6.pdf", "chapter-7.pdf")) {
                // Both PDFs sit in a chapters folder inside the archive, two pages each.
                out.putNextEntry(new java.util.zip.ZipEntry("chapters/" + name));
                Files.copy(pdf(name, 2).toPath(), out);
                out.closeEntry();
            }
        }
        // Sent through the same private name check as the single files.
        upload(zip);
        waitFor(() -> file("chapter-6.pdf") != null && file("chapter-7.pdf") != null);
        assertEquals(2, file("chapter-7.pdf").getPages().size());
        // The archive itself does not become a file of the version; only the PDFs it holds do.
        assertEquals(null, file("chapters.zip"));
    }

    @Test
    @Order(24)
    void twoPagesRefusedAtOnceWithAnAttachmentTakenOffAgain() throws Exception {
        // chapter-5.pdf has two pages from Order 21, and both are refused in one dialog.
        FileProofRecordJson file = file("chapter-5.pdf");
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> pages = new LinkedHashMap<>();
        pages.put(file, List.of(file.getPage(1), file.getPage(2)));
        later(() -> PageReviseTool.refusePages(window(main), pages));
        Stage dialog = dialogWith(ButtonType.OK, "#remarksTextArea");
        Object controller = controllerIn(dialog, "#remarksTextArea");
        // attachments only for a single page; no camera button off Windows
        assertTrue(fx(() -> ((Button) field(controller, "uploadFileBtn")).isDisabled()));
        assertTrue(fx(() -> !((Button) field(controller, "takePicBtn")).isVisible()));
        // an attachment (as a picture adds it to the first page) taken off by its row's button
        javafx.scene.layout.VBox list = field(controller, "appendixListVBox");
        Map<FilePageJson, List<File>> attachments = field(controller, "pageFileListMap");
        File picture = pdf("photo.pdf", 1);
        fx(() -> {
            // addFile puts the file on page 1's list and adds a row to the attachment list.
            invoke(controller, "addFile", file.getPage(1), picture);
            ((TextArea) field(controller, "remarksTextArea")).setText("页码错");
            return null;
        });
        assertEquals(1, fx(() -> list.getChildren().size()));
        // The second child of the attachment's row is its remove button.
        fx(() -> {
            ((Button) ((javafx.scene.layout.HBox) list.getChildren().get(0)).getChildren().get(1)).fire();
            return null;
        });
        assertEquals(0, fx(() -> list.getChildren().size()));
        // Removing the row also empties the page's list, so nothing is sent with the refusal.
        assertTrue(attachments.values().stream().allMatch(List::isEmpty));
        answer(dialog, ButtonType.OK);

        for (int pageNo = 1; pageNo <= 2; pageNo++) {
            assertEquals(FilePageStateJson.REFUSED.getValue(), file("chapter-5.pdf").getPage(pageNo).getPageState());
            Object record = invoke(standIn("jobs"), "pageErrorRecord", file.getId(), pageNo);
            assertEquals("页码错", field(record, "content"));
            assertEquals(0, ((List<?>) field(record, "proofAttachmentList")).size());
        }
    }

    /** Runs last: the version is put to the file check three times. */
    @Test
    @Order(25)
    void fileCheckRefusedPassedAndPassedAndIssued() throws Exception {
        // The file-check overview of component 200 gets its own controller; the shared overview is
        // left as it is.
        ReviseOverviewController check = openOverview(UIMode.REVISE_OVERVIEW_FILE_CHECK);
        Object toolbar = field(check, "toolbarController");
        Button refuse = field(toolbar, "fileCheckRefuseButton");
        Object state = server.getState();
        Object revisions = field(state, "revisions");
        // Each pair holds a toolbar handler and the status code the server must show after it,
        // compared as text.
        String[][] steps = {{"onFileCheckRefuse", "4"}, {"onFileCheckPass", "5"}, {"onFileCheckPassAndIssue", "7"}};
        for (String[] step : steps) {
            // Every step starts from TYPESET_MANAGER_PROOF again, since the step before moved the
            // version out of it.
            invoke(revisions, "moveVersion", state, 300, ComponentState.TYPESET_MANAGER_PROOF);
            fx(() -> {
                // The cast makes the null a single argument rather than a null array; invoke then
                // needs a reference-typed first parameter.
                invoke(check, "reloadAll", (Object) null);
                return null;
            });
            waitFor(() -> fx(() -> check.getCurrentVersion() != null && check.getCurrentVersion().getId() == 300
                    && check.getCurrentVersion().getStatus() == ComponentState.TYPESET_MANAGER_PROOF.getValue() && !refuse.isDisabled()));
            press(toolbar, step[0]);
            // Each handler asks for confirmation; the dialog is matched by the 吗 in its text.
            answer(dialogWith(ButtonType.OK, "吗"), ButtonType.OK);
            if (step[0].equals("onFileCheckPassAndIssue")) {
                // Pass and issue shows one more message, containing 成功, to acknowledge.
                answer(dialogWith(ButtonType.OK, "成功"), ButtonType.OK);
            }
            assertEquals(step[1], String.valueOf(revise.getProofVersionJsonById(300).getData().getStatus()));
            // the overview reloads: the version is out of the file check, its buttons disabled
            waitFor(() -> fx(() -> check.getCurrentVersion() != null
                    && String.valueOf(check.getCurrentVersion().getStatus()).equals(step[1]) && refuse.isDisabled()));
        }
    }

    /** Runs last: converted again from its row, then submitted with only the outlined copies. */
    @Test
    @Order(26)
    void fileConvertedAgainOverwritesItsCopyAndOnlyTheCopyIsSubmitted() throws Exception {
        inTypesetOverview(typeset -> {
            try {
                // The outlined copy's first page UUID before the new conversion, kept to see the
                // copy replaced.
                String firstPages = file("chapter-1_outlined.pdf").getPage(1).getPageUUID();
                later(rowButton(typeset, "chapter-1.pdf", "font2PathLink")::fire);
                // The overwrite confirmation is accepted.
                answer(dialogWith(ButtonType.OK, "覆盖上次转曲后文件"), ButtonType.OK);
                // the copy gets the pages of the new conversion
                waitFor(() -> !firstPages.equals(file("chapter-1_outlined.pdf").getPage(1).getPageUUID()));
                // Overwriting keeps a single outlined copy in the version.
                assertEquals(1, fileNames().stream().filter("chapter-1_outlined.pdf"::equals).count());

                later(((Button) field(field(typeset, "toolbarController"), "typesetSubmitToReviseButton"))::fire);
                Stage confirm = dialogWith(ButtonType.OK, "提交审校");
                fx(() -> {
                    // Chooses the radio option that submits only the outlined copy of converted
                    // files.
                    confirm.getScene().getRoot().lookupAll(".radio-button").stream().map(n -> (javafx.scene.control.RadioButton) n)
                            .filter(r -> r.getText().equals("已转曲的仅提交转曲后文件")).findFirst().orElseThrow().fire();
                    return null;
                });
                answer(confirm, ButtonType.OK);
                answer(dialogWith(ButtonType.OK, "成功"), ButtonType.OK);
                assertEquals(ComponentState.PROOFREADING.getValue(), revise.getProofVersionJsonById(300).getData().getStatus());
                // After submission the version holds the outlined copy but no longer
                // chapter-1.pdf.
                assertTrue(fileNames().contains("chapter-1_outlined.pdf") && !fileNames().contains("chapter-1.pdf"));
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
    }
}

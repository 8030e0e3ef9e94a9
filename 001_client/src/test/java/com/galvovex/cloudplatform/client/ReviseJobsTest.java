package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FilePageStateJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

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
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleButton;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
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
        prepare("PublisherClient");
    }

    private static Stage main;
    private static ReviseOverviewController overview;
    private static final ReviseService revise = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);

    @BeforeAll
    @SuppressWarnings("unchecked")
    static void openOverview() throws Exception {
        // the platform lets the editor read preflight reports in revise (permission 301)
        Object editor = invoke(field(server, "state"), "findUser", "editor");
        ((List<Integer>) invoke(field(editor, "account"), "getPermissionsList")).add(301);
        main = openMainWindow("editor", "editor-pass");
        fx(() -> {
            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, new ReviseParam(200, null)));
            return null;
        });
        Map<UIMode, Node> pages = field(mainController(main), "uiModeNodeMap");
        waitFor(() -> fx(() -> pages.get(UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE) != null));
        overview = (ReviseOverviewController) fx(() -> pages.get(UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE)
                .getProperties().get(FXMLHelper.CONTROLLER_KEY));
        waitFor(() -> fx(() -> overview.getAllFiles().size() == 1));
    }

    private static List<Window> before = List.of();

    /** Runs the action later on the FX thread, as it waits in dialogs the test answers. */
    private static void later(Runnable action) throws Exception {
        before = fx(() -> new ArrayList<>(Window.getWindows()));
        Platform.runLater(action);
    }

    /** The dialog the last action opened that has a button of the type. */
    private static Stage dialogWith(ButtonType type) throws Exception {
        return waitForStage(stage -> !before.contains(stage) && stage.getScene() != null
                && stage.getScene().getRoot() instanceof DialogPane
                && ((DialogPane) stage.getScene().getRoot()).lookupButton(type) != null);
    }

    private static void answer(Stage dialog, ButtonType type) throws Exception {
        fire(button(dialog, type));
        waitClosed(dialog);
    }

    private static Window window() throws Exception {
        return fx(main::getScene).getWindow();
    }

    private static FileProofRecordJson file(String name) {
        return revise.getFileProofRecord(300, 0).getData().stream().filter(f -> name.equals(f.getBookfsName())).findFirst().orElse(null);
    }

    private static LinkedHashMap<FileProofRecordJson, List<FilePageJson>> pageOf(FileProofRecordJson file, int pageNo) {
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> map = new LinkedHashMap<>();
        map.put(file, List.of(file.getPage(pageNo)));
        return map;
    }

    private static Object standIn(String field) throws Exception {
        return field(field(field(server, "state"), "revisions"), field);
    }

    private static File pdf(String name, int pages) throws Exception {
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
        FileProofRecordJson file = file("chapter-1.pdf");
        File attachment = pdf("note.pdf", 1);
        later(() -> PageReviseTool.refusePages(window(main), pageOf(file, 1)));
        Stage dialog = dialogWith(ButtonType.OK);
        Object controller = controllerIn(dialog, "#remarksTextArea");
        Map<FilePageJson, List<File>> attachments = field(controller, "pageFileListMap");
        fx(() -> {
            ((TextArea) field(controller, "remarksTextArea")).setText("标题错字");
            attachments.values().iterator().next().add(attachment);
            return null;
        });
        answer(dialog, ButtonType.OK);

        assertEquals(FilePageStateJson.REFUSED.getValue(), file("chapter-1.pdf").getPage(1).getPageState());
        Object record = invoke(standIn("jobs"), "pageErrorRecord", file.getId(), 1);
        assertEquals("标题错字", field(record, "content"));
        assertEquals(1, ((List<?>) field(record, "proofAttachmentList")).size());
        ToggleButton refused = field(overview, "stateRefusedButton");
        waitFor(() -> fx(refused::getText).contains("(1)"));
    }

    /** Runs the overview toolbar's handler, as its button does. */
    private static void pressToolbar(String handler) throws Exception {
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
    private static Object controllerIn(Stage dialog, String id) throws Exception {
        return fx(() -> {
            Node node = dialog.getScene().lookup(id);
            while (!node.getProperties().containsKey(FXMLHelper.CONTROLLER_KEY)) {
                node = node.getParent();
            }
            return node.getProperties().get(FXMLHelper.CONTROLLER_KEY);
        });
    }

    private static Window window(Stage stage) {
        return stage.getScene().getWindow();
    }

    private static Object invoke(Object target, String name, Object... args) throws Exception {
        for (Method m : target.getClass().getDeclaredMethods()) {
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
            PageReviseTool.passPages(window(main), pageOf(file, 2));
            return null;
        });
        waitFor(() -> file("chapter-1.pdf").getPage(2).getPageState() == FilePageStateJson.PASSED.getValue());
    }

    @Test
    @Order(3)
    void remarkSavedOnTheFile() throws Exception {
        FileProofRecordJson file = file("chapter-1.pdf");
        later(() -> RemarkInputController.showRemarkInputDialog(window(main), "备注", file, () -> { }));
        Stage dialog = dialogWith(ButtonType.OK);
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
        upload(pdf("chapter-2.pdf", 3));
        waitFor(() -> file("chapter-2.pdf") != null);
        waitFor(() -> fx(() -> overview.getAllFiles().size() == 2));
        assertEquals(3, revise.getFileProofRecord(300, 0).getData().stream()
                .filter(f -> "chapter-2.pdf".equals(f.getBookfsName())).findFirst().orElseThrow().getPages().size());

        // the same name again: told, nothing uploaded
        upload(pdf("chapter-2.pdf", 1));
        Stage told = waitForStage(stage -> !before.contains(stage) && "文件已存在".equals(stage.getTitle()));
        fx(() -> {
            told.close();
            return null;
        });
        assertEquals(2, revise.getFileProofRecord(300, 0).getData().size());
    }

    @Test
    @Order(5)
    void runLogListsTheVersionsFiles() throws Exception {
        pressToolbar("onShowFileProcessLog");
        Stage dialog = waitForStage(stage -> !before.contains(stage) && stage.getScene() != null
                && stage.getScene().lookup("#tableView") != null);
        TableView<?> table = (TableView<?>) fx(() -> dialog.getScene().lookup("#tableView"));
        waitFor(() -> fx(() -> table.getItems().size() == 2));
        fx(() -> {
            dialog.close();
            return null;
        });
    }

    @Test
    @Order(6)
    void pageDeletedByPageRecombine() throws Exception {
        FileProofRecordJson file = file("chapter-2.pdf");
        later(() -> PageRecombineController.showPageRecombineDialog(window(main), file, new CandidateFileSelector(new ArrayList<>())));
        ButtonType submit = new ButtonType("提交");
        Stage dialog = waitForStage(stage -> !before.contains(stage) && "页面管理".equals(stage.getTitle()));
        Object controller = controllerIn(dialog, "#pagePairTableView");
        ObservableList<?> pairs = field(controller, "allPagePairs");
        fx(() -> {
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
        List<?> log = (List<?>) invoke(standIn("jobs"), "recombineLog", 300);
        assertEquals(1, log.size());
    }

    @Test
    @Order(7)
    void preflightReportShownForAReportWithoutEveryCategory() throws Exception {
        later(() -> PreflightController.showPreflightDialog(window(main), 600, 500, "chapter-1.pdf", -1, UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE));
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
        assertEquals(4, file("whole.pdf").getPages().size());
        waitFor(() -> fx(() -> overview.getAllFiles().stream().map(FileProofRecordJson::getBookfsName)
                .collect(Collectors.toList()).contains("whole.pdf")));
    }

    @Test
    @Order(9)
    void cameraScreenFromTheWindowMenuSaysNoCameraIsFound() throws Exception {
        chooseWindowMenuItem(main, "拍照");
        Stage camera = waitForStage(stage -> "拍照".equals(stage.getTitle()));
        waitFor(() -> "没有找到摄像头".equals(fx(() -> ((Label) camera.getScene().lookup("#messageLabel")).getText())));
        fx(() -> {
            camera.close();
            return null;
        });
    }
}

/*
 * Tests the publisher client's download page for book 100 against the stub server. It covers the
 * listing, downloading ticked files, the download marks, the typesetting-sheet link, an unknown
 * book, and files uploaded or linked on the collect page showing up after a return. The @BeforeAll
 * opens the main window once, sends downloads straight to a temporary folder and navigates to the
 * page. It keeps the page, its tree and the folder in static fields that every test shares. Tests
 * that add files delete them through OpFileApiService and reload, so the book's files stay as the
 * other tests expect.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.resinfo.BookResourceDownloadParam;
import com.galvovex.cloudplatform.client.ui.common.revise.sharefileselect.ShareFileCheckBoxTreeItem;
import com.galvovex.cloudplatform.client.ui.common.tasklist.TaskEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.Task;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.download.DownloadSupport;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadMaterialTaskParam;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadTaskResource;
import com.galvovex.cloudplatform.client.ui.publisher.collect.CollectController;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.cloudplatform.client.ui.publisher.collect.OpFileApiService;
import com.galvovex.mrp.web.jsonEntity.DownLoaderMessageJson;
import com.galvovex.mrp.web.jsonEntity.UploadFileShareDirJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableCell;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeView;
import javafx.scene.layout.FlowPane;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The download page of a book (文件下载), from the portal start, against the stand-in. */
class DownloadPageTest extends ShellTestSupport {

    static {
        prepare("PublisherClient");
    }

    /**
     * Set once in openTheBooksDownloadPage and read by every test and helper.
     */
    private static Stage main;
    private static Node page;
    private static TreeTableView<BookFsApiJson> tree;
    private static File downloads;

    @BeforeAll
    static void openTheBooksDownloadPage() throws Exception {
        main = openMainWindow("editor", "editor-pass");
        downloads = Files.createTempDirectory("downloads").toFile();
        // Turns off the save-location choice and fixes the folder, so downloads land under
        // downloads, where the download test looks for them.
        PreferenceManager.settingNode().putBoolean("ChooseSaveLocation", false);
        PreferenceManager.settingNode().put("DownloadFolder", downloads.getAbsolutePath());
        navigate(100);
        // The page node is taken from the main controller's map of UI modes to their nodes.
        Map<UIMode, Node> pages = field(mainController(main), "uiModeNodeMap");
        page = fx(() -> pages.get(UIMode.BOOK_RESOURCE_DOWNLOAD));
        tree = fx(() -> (TreeTableView<BookFsApiJson>) page.lookup("#treeTableView"));
        // The page counts as loaded once the tree holds chapter-1.pdf.
        waitFor(() -> item("chapter-1.pdf") != null);
    }

    @Test
    void pageListsTheBooksLibrariesComponentsAndFiles() throws Exception {
        // The book's name and ISBN labels come from the book's data.
        assertEquals("Tides of the Northern Sea", fx(((Label) page.lookup("#printItemNameLabel"))::getText));
        assertEquals("9787500001006", fx(((Label) page.lookup("#orderISBNLabel"))::getText));
        // the one book tree the send-back, share and in-storage pages show too
        assertEquals(List.of("素材文件库", "制作文件库", "排版附件库", "印厂附件库"), fx(() -> tree.getRoot().getChildren().stream()
                .map(i -> i.getValue().getName()).collect(Collectors.toList())));
        // the components' typesetting state from their sheets: Main text has its file, Cover none
        assertEquals("已上传", cell("状态", "制作文件库/Main text"));
        assertEquals("未上传", cell("状态", "制作文件库/Cover"));
        // Four files are listed and none is ticked before any test ticks one.
        assertEquals("共4个文件，已选中0个文件", fx(((Label) page.lookup("#fileCountLabel"))::getText));
    }

    @Test
    void downloadTakesTheTickedFilesThroughTheTaskListAndIsRecorded() throws Exception {
        // The three files lie in different libraries and components, so the download must rebuild
        // each of their folder paths.
        tick(tree, item("chapter-1.pdf"));
        tick(tree, item("preface.pdf"));
        tick(tree, item("fonts.zip"));
        fire(button("下载"));

        // each whole, in the book's folder, in the library and component folders of the tree, with the md5 it is listed with
        Map<Long, File> served = field(server.getState().resInfo, "servedFiles");
        for (String path : List.of("制作文件库/Main text/chapter-1.pdf", "制作文件库/Preface/preface.pdf", "排版附件库/Main text/fonts.zip")) {
            File file = new File(downloads, "Tides of the Northern Sea/" + path);
            File held = served.get(item(path).getValue().getId());
            // The download runs in the task list, so the check waits until the file exists and
            // matches.
            waitFor(() -> file.isFile() && Arrays.equals(Files.readAllBytes(file.toPath()), Files.readAllBytes(held.toPath())));
            // The md5 of the downloaded bytes must equal the md5 listed for the tree row.
            assertEquals(item(path).getValue().getMD5(), DownloadSupport.md5(Files.readAllBytes(file.toPath())));
        }

        // the stand-in recorded the download: the row names the downloader, 更多 lists every download
        navigate(100);
        // The row's downloader must become the logged-in editor's display name.
        waitFor(() -> item("chapter-1.pdf") != null && "Mara Quell".equals(item("chapter-1.pdf").getValue().getDownloadPerson()));
        TreeTableColumn<BookFsApiJson, ?> person = column("下载人");
        fx(() -> {
            // The 下载人 column is shown, so its cells, where the 更多 link is searched for, are laid
            // out.
            person.setVisible(true);
            return null;
        });
        fireLink("更多", "chapter-1.pdf");
        Stage records = dialog("下载详情");
        TableView<DownLoaderMessageJson> table = fx(() -> (TableView<DownLoaderMessageJson>) records.getScene().lookup("#tableView"));
        // At least the editor's download and the print shop's download are expected.
        waitFor(() -> fx(() -> table.getItems().size()) >= 2);
        // Each record becomes "name@id", so order and id are checked together.
        List<String> rows = fx(() -> table.getItems().stream().map(r -> r.getOpUsername() + "@" + r.getId()).collect(Collectors.toList()));
        // newest first; the print shop's download was for order 700
        assertEquals("Mara Quell@-1", rows.get(0));
        assertTrue(rows.contains("Lena Voss@700"), rows.toString());
        fx(() -> {
            records.close();
            return null;
        });
    }

    @Test
    void marksAreSetCheckedAndCancelledAtTheStandIn() throws Exception {
        // The mark and cancel items for the production files, from two menu buttons.
        MenuItem mark = menuItem("signFinishButton", "制作文件");
        MenuItem cancel = menuItem("cancelSignFinishButton", "制作文件");
        // Before marking, the mark item is enabled.
        assertFalse(disabledWhenShown("signFinishButton", mark));

        // The confirmation is then answered from the test thread.
        fireLater(mark);
        fire(button(confirm("是否将该图书制作文件标记为“已下载”？"), ButtonType.OK));
        // After marking, the mark item is disabled and the cancel item is enabled.
        assertTrue(disabledWhenShown("signFinishButton", mark));
        assertFalse(disabledWhenShown("cancelSignFinishButton", cancel));

        fireLater(cancel);
        // Cancelling asks with the same confirmation text as marking.
        fire(button(confirm("是否将该图书制作文件标记为“已下载”？"), ButtonType.OK));
        assertFalse(disabledWhenShown("signFinishButton", mark));

        // no component is issued yet: the final files cannot be marked
        fireLater(menuItem("signFinishButton", "终稿文件"));
        fire(button(confirm("是否将该图书终稿文件标记为“已下载”？"), ButtonType.OK));
        // The refusal is matched on the end of its text; String.valueOf keeps a dialog with no
        // content text from failing the match.
        Stage refused = waitForStage(s -> s.getScene().getRoot() instanceof DialogPane
                && String.valueOf(((DialogPane) s.getScene().getRoot()).getContentText()).endsWith("未分发，不能标记"));
        fire(button(refused, ButtonType.OK));
    }

    @Test
    void refinedMarkTakesTheComponentsChosenInItsDialog() throws Exception {
        // The typesetting-attachment mark opens a dialog for choosing components, titled starting
        // with 细化到.
        MenuItem mark = menuItem("signFinishButton", "排版附件");
        assertFalse(disabledWhenShown("signFinishButton", mark));
        fireLater(mark);
        Stage dialog = waitForStage(s -> s.getTitle() != null && s.getTitle().startsWith("细化到"));
        FlowPane components = fx(() -> (FlowPane) dialog.getScene().lookup("#componentPane"));
        // The dialog offers the book's components, Main text and then Cover.
        assertEquals(List.of("Main text", "Cover"), fx(() -> components.getChildren().stream()
                .map(n -> ((CheckBox) n).getText()).collect(Collectors.toList())));
        Button confirm = fx(() -> (Button) dialog.getScene().getRoot().lookupAll(".button").stream()
                .filter(b -> "确定标记".equals(((Button) b).getText())).findFirst().get());

        // none chosen: refused, the dialog stays for another choice
        fx(() -> {
            ((CheckBox) dialog.getScene().lookup("#componentCheckAll")).setSelected(false);
            return null;
        });
        pressLater(confirm);
        Stage refused = waitForStage(s -> s.getScene().getRoot() instanceof DialogPane
                && "该排版附件未上传，不能标记".equals(((DialogPane) s.getScene().getRoot()).getContentText()));
        fire(button(refused, ButtonType.OK));
        // After the refusal, the component dialog stays open for another choice.
        assertTrue(fx(dialog::isShowing));

        // Main text, the one with its attachment uploaded
        fx(() -> {
            ((CheckBox) components.getChildren().get(0)).setSelected(true);
            return null;
        });
        pressLater(confirm);
        waitClosed(dialog);
        // Once Main text is marked, the typesetting-attachment mark item is disabled.
        assertTrue(disabledWhenShown("signFinishButton", mark));
    }

    @Test
    void taskNumberOpensTheComponentsTypesettingSheet() throws Exception {
        // The task number is a link in the Main text row.
        fireLink("TS-0800", "Main text");
        Stage sheet = waitForStage(s -> "排版/设计单 - TS-0800".equals(s.getTitle()));
        // The sheet opens before its data arrives, so the book name is waited for first.
        waitFor(() -> "Tides of the Northern Sea".equals(fx(((Label) sheet.getScene().lookup("#bookNameLabel"))::getText)));
        assertEquals("Main text", fx(((Label) sheet.getScene().lookup("#componentNameLabel"))::getText));
        // Both the typesetting file and the attachment of Main text show as handed in.
        assertEquals("已上交", fx(((Label) sheet.getScene().lookup("#typesetFileStateLabel"))::getText));
        assertEquals("已上传", fx(((Label) sheet.getScene().lookup("#typesetAttachStateLabel"))::getText));
        fx(() -> {
            sheet.close();
            return null;
        });
    }

    @Test
    void unknownBookShowsTheServersRefusalOnAnEmptyPage() throws Exception {
        // Book 999 is unknown to the server, which refuses it with a message the client shows.
        navigate(999);
        Stage refused = waitForStage(s -> s.getScene().getRoot() instanceof DialogPane
                && "图书不存在".equals(((DialogPane) s.getScene().getRoot()).getContentText()));
        fire(button(refused, ButtonType.OK));
        // After the refusal, the tree is empty and the book's name label is blank.
        assertEquals(0, (int) fx(() -> tree.getRoot().getChildren().size()));
        assertEquals("", fx(((Label) page.lookup("#printItemNameLabel"))::getText));
        // Loads book 100 again, so the tests that follow find the book.
        navigate(100);
        waitFor(() -> item("chapter-1.pdf") != null);
    }

    @Test
    void backFromTheCollectPageShowsTheBookAgainWithWhatWasUploadedThere() throws Exception {
        // from the download page to the book's collect page, where a file is uploaded
        Platform.runLater(() -> EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.MATERIAL_COLLECT,
                new CollectController.CollectParam(100, NodeType.MATERIALFILE))));
        Map<UIMode, Node> pages = field(mainController(main), "uiModeNodeMap");
        // The collect page must both exist in the map and be attached to a scene before it is
        // used.
        waitFor(() -> fx(() -> pages.get(UIMode.MATERIAL_COLLECT) != null && pages.get(UIMode.MATERIAL_COLLECT).getScene() != null));
        Node collect = fx(() -> pages.get(UIMode.MATERIAL_COLLECT));
        // The page's controller is kept in the node's properties under FXMLHelper.CONTROLLER_KEY.
        CollectController collector = (CollectController) collect.getProperties().get(FXMLHelper.CONTROLLER_KEY);
        TreeView<BookFsApiJson> folders = field(collector, "bookFsTreeView");
        waitFor(() -> fx(() -> find(find(folders.getRoot(), "素材文件库"), "Main text") != null));
        BookFsApiJson folder = fx(() -> {
            TreeItem<BookFsApiJson> mainText = find(find(folders.getRoot(), "素材文件库"), "Main text");
            // The Main text folder of the material library is selected, as a user would select it
            // before uploading.
            folders.getSelectionModel().select(mainText);
            return mainText.getValue();
        });
        File away = new File(Files.createTempDirectory("away").toFile(), "away-notes.txt");
        Files.writeString(away.toPath(), "written while away");
        // The upload is started through the controller's private upload method, called by
        // reflection on the FX thread with the folder, the one file and false.
        Method upload = CollectController.class.getDeclaredMethod("uploadFileListNameCheck", BookFsApiJson.class, List.class, boolean.class);
        upload.setAccessible(true);
        fx(() -> upload.invoke(collector, folder, List.of(away), false));
        // The upload has finished once the folder's file count becomes 1.
        waitFor(() -> fx(() -> find(find(folders.getRoot(), "素材文件库"), "Main text").getValue().getFileCount() == 1));

        // its 返回 brings the download page back (the back action hands it no param): the book, reloaded
        fire(fx(() -> (Button) collect.lookup("#closeButton")));
        // The download page is back once it is attached to a scene again.
        waitFor(() -> fx(() -> page.getScene() != null));
        // The new file showing proves the page reloaded the book after the return.
        waitFor(() -> item("away-notes.txt") != null);
        assertEquals("Tides of the Northern Sea", fx(((Label) page.lookup("#printItemNameLabel"))::getText));

        // the book's file count stays as the other tests expect it
        long uploaded = item("away-notes.txt").getValue().getId();
        // A response code of 0 is expected from the delete.
        assertEquals(0, ServiceFactory.defaultInstance().getServiceImpl(OpFileApiService.class)
                .deleteFileOrFolder(uploaded, "Main text", 0).getCode());
        navigate(100);
        waitFor(() -> item("chapter-1.pdf") != null && item("away-notes.txt") == null);
    }

    /** Uploads into the collect folders of other libraries are listed in that library and folder: a typesetting file, a print attachment. */
    @Test
    void uploadsAreListedInTheLibraryAndFolderTheyWentInto() throws Exception {
        File dir = Files.createTempDirectory("uploads").toFile();
        // Two folder ids; the later wait finds 1021 under the production library's Main text and
        // 1092 under the print attachments' Cover.
        for (long folder : new long[]{1021, 1092}) {
            // Each file is named after its folder id, for example 1021.txt.
            File file = new File(dir, folder + ".txt");
            Files.writeString(file.toPath(), "uploaded into folder " + folder);
            UploadResourceTask task = fx(() -> {
                // The task is built and submitted on the FX thread, through the same TaskEvent the
                // client uses to submit uploads.
                UploadResourceTask t = new UploadResourceTask(dir, "Main text", new ArrayList<>(List.of(
                        new UploadTaskResource(file.length(), file, false, file.getName(), ""))), new UploadMaterialTaskParam(100, "Main text", folder, 1, 0));
                EventBus.getInstance().fireEvent(new TaskEvent(TaskEvent.SUBMIT_UPLOAD_TASK, t));
                return t;
            });
            // Each upload must finish before the next one starts and before the reload.
            waitFor(() -> task.getTaskState() == TaskState.UPLOAD_FINISHED);
        }
        navigate(100);
        waitFor(() -> item("制作文件库/Main text/1021.txt") != null && item("印刷附件库/Cover/1092.txt") != null);

        // the book's files stay as the other tests expect them
        for (String name : List.of("1021.txt", "1092.txt")) {
            // Both files are deleted with the component name Main text.
            assertEquals(0, ServiceFactory.defaultInstance().getServiceImpl(OpFileApiService.class)
                    .deleteFileOrFolder(item(name).getValue().getId(), "Main text", 0).getCode());
        }
        navigate(100);
        // After the deletes, the print-attachment library is no longer listed at all.
        waitFor(() -> item("chapter-1.pdf") != null && item("1021.txt") == null && item("印刷附件库") == null);
    }

    /** Files linked from a share folder on the collect page (关联共享文件) are the book's files as uploads are: listed, and downloaded as the share files. */
    @Test
    void filesLinkedFromAShareFolderAreListedAndDownloadedAsTheShareFiles() throws Exception {
        // Opens the typesetting collect page for book 100 and component 200, Main text.
        Platform.runLater(() -> EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.TYPESETTING_FILE_COLLECT,
                new CollectController.CollectParam(100, 200, "Main text", NodeType.TYPESETTINGFILE))));
        Map<UIMode, Node> pages = field(mainController(main), "uiModeNodeMap");
        waitFor(() -> fx(() -> pages.get(UIMode.TYPESETTING_FILE_COLLECT) != null && pages.get(UIMode.TYPESETTING_FILE_COLLECT).getScene() != null));
        Node collect = fx(() -> pages.get(UIMode.TYPESETTING_FILE_COLLECT));
        CollectController collector = (CollectController) collect.getProperties().get(FXMLHelper.CONTROLLER_KEY);
        TreeView<BookFsApiJson> folders = field(collector, "bookFsTreeView");
        waitFor(() -> fx(() -> find(folders.getRoot(), "Main text") != null));
        fx(() -> {
            folders.getSelectionModel().select(find(folders.getRoot(), "Main text"));
            return null;
        });
        Button link = fx(() -> (Button) collect.lookup("#shareContacFiletButton"));
        // The link-share button is used only once it is both visible and enabled.
        waitFor(() -> fx(() -> link.isVisible() && !link.isDisabled()));
        pressLater(link);
        Stage dialog = dialog("选择共享文件夹");
        TreeTableView<UploadFileShareDirJson> shares = fx(() -> (TreeTableView<UploadFileShareDirJson>) dialog.getScene().lookup("#shareDirTreeTableView"));
        // The share tree fills asynchronously, so the test waits until its root has children.
        waitFor(() -> fx(() -> shares.getRoot() != null && !shares.getRoot().getChildren().isEmpty()));
        // The first share folder is ticked, and the test waits until its children have finished
        // loading.
        ShareFileCheckBoxTreeItem top = fx(() -> (ShareFileCheckBoxTreeItem) shares.getRoot().getChildren().get(0));
        tick(shares, top);
        waitFor(() -> fx(() -> !top.isLoading() && !top.getChildren().isEmpty()));
        pressLater(button(dialog, ButtonType.OK));
        // the task list links the share folder into Main text; its end reloads the collect page
        ListView<Task<?>> finished = fx(() -> (ListView<Task<?>>) main.getScene().lookup("#finishedTaskList"));
        // The share link has finished once a task in the finished list reaches
        // SHARE_CONTACT_FINISHED.
        waitFor(() -> fx(() -> finished.getItems().stream().anyMatch(t -> t.getTaskState() == TaskState.SHARE_CONTACT_FINISHED)));
        // The reload is over once the 稿件共享 folder appears and the controller's loading property is
        // false.
        waitFor(() -> fx(() -> find(folders.getRoot(), "稿件共享") != null && !((BooleanProperty) field(collector, "loading")).get()));

        // 返回 to the download page, which lists the linked files in the folder they went into
        fire(fx(() -> (Button) collect.lookup("#closeButton")));
        waitFor(() -> fx(() -> page.getScene() != null));
        // A linked file sits under 稿件共享 and then its share folder's name.
        String notes = "制作文件库/Main text/稿件共享/Harbour notes/notes.txt";
        waitFor(() -> item(notes) != null);
        tick(tree, item(notes));
        fire(button("下载"));
        File fetched = new File(downloads, "Tides of the Northern Sea/" + notes);
        // The expected bytes come from the server's own share file, read through its private
        // shareFile method.
        Method shareFile = server.getState().collect.getClass().getDeclaredMethod("shareFile", int.class, String.class, String.class);
        shareFile.setAccessible(true);
        byte[] shared = Files.readAllBytes(((File) shareFile.invoke(server.getState().collect, 1, "Harbour notes", "notes.txt")).toPath());
        // The downloaded file must match the share file byte for byte.
        waitFor(() -> fetched.isFile() && Arrays.equals(Files.readAllBytes(fetched.toPath()), shared));

        // the book's files stay as the other tests expect them
        assertEquals(0, ServiceFactory.defaultInstance().getServiceImpl(OpFileApiService.class)
                .deleteFileOrFolder(item("稿件共享").getValue().getId(), "Main text", 0).getCode());
        navigate(100);
        waitFor(() -> item("chapter-1.pdf") != null && item("稿件共享") == null);
    }

    /** Chooses the menu item later, as its action waits in a dialog. */
    private static void fireLater(MenuItem item) {
        Platform.runLater(item::fire);
    }

    /** As a book row's 下载 does. */
    private static void navigate(int bookId) throws Exception {
        // Posted to the FX thread without waiting; callers then wait for the tree themselves.
        Platform.runLater(() -> EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.BOOK_RESOURCE_DOWNLOAD,
                new BookResourceDownloadParam(bookId, ""), UIMode.BOOK_RESOURCE_DOWNLOAD.toString())));
    }

    private static Button button(String text) throws Exception {
        // Takes the first button on the page with this text; the assertion names the text when no
        // button has it.
        Button button = fx(() -> (Button) page.lookupAll(".button").stream().filter(b -> text.equals(((Button) b).getText()))
                .findFirst().orElse(null));
        assertNotNull(button, text);
        return button;
    }

    /** The confirmation with that text. */
    private static Stage confirm(String text) throws Exception {
        return waitForStage(s -> s.getScene().getRoot() instanceof DialogPane
                && text.equals(((DialogPane) s.getScene().getRoot()).getContentText()));
    }

    private static MenuItem menuItem(String menuId, String text) throws Exception {
        // Throws when the menu has no item with this text.
        return fx(() -> ((MenuButton) page.lookup("#" + menuId)).getItems().stream().filter(i -> text.equals(i.getText()))
                .findFirst().get());
    }

    /** Opens the menu, which asks the stand-in for the marks, and tells whether the item is then disabled. */
    private static boolean disabledWhenShown(String menuId, MenuItem item) throws Exception {
        // Showing, reading and hiding happen in one FX call, so the check sees the state that
        // showing the menu set.
        return fx(() -> {
            MenuButton menu = (MenuButton) page.lookup("#" + menuId);
            menu.show();
            boolean disabled = item.isDisable();
            menu.hide();
            return disabled;
        });
    }

    /** The tree item of that name, or at that path of names ("制作文件库/Main text"), or null. */
    private static TreeItem<BookFsApiJson> item(String path) throws Exception {
        return fx(() -> {
            TreeItem<BookFsApiJson> item = tree.getRoot();
            // Each name is searched under the match for the one before it, and a null match stays
            // null; for example, "制作文件库/Main text" finds the library and then Main text inside it.
            // A single name searches the whole tree.
            for (String name : path.split("/")) {
                item = find(item, name);
            }
            return item;
        });
    }

    /**
     * Depth-first, checking the item itself before its children and returning the first match;
     * items with no value, such as the root, never match.
     */
    private static TreeItem<BookFsApiJson> find(TreeItem<BookFsApiJson> item, String name) {
        if (item == null) {
            return null;
        }
        if (item.getValue() != null && name.equals(item.getValue().getName())) {
            return item;
        }
        for (TreeItem<BookFsApiJson> child : item.getChildren()) {
            TreeItem<BookFsApiJson> found = find(child, name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static TreeTableColumn<BookFsApiJson, ?> column(String text) throws Exception {
        return fx(() -> tree.getColumns().stream().filter(c -> text.equals(c.getText())).findFirst().get());
    }

    /** The value the column shows for the row of that name. */
    private static Object cell(String column, String name) throws Exception {
        TreeTableColumn<BookFsApiJson, ?> col = column(column);
        TreeItem<BookFsApiJson> item = item(name);
        // getCellData gives the value the column computes for the item, whether or not that row is
        // on screen.
        return fx(() -> col.getCellData(item));
    }

    /** Fires the link of that text in the row of the named file or folder. */
    private static void fireLink(String text, String row) throws Exception {
        // The link is looked up again after the wait, and it is fired later because its action may
        // open a window that waits.
        waitFor(() -> link(text, row) != null);
        Hyperlink link = link(text, row);
        Platform.runLater(link::fire);
    }

    /** A visible link of that text in the cells of the named row, or null. */
    private static Hyperlink link(String text, String row) throws Exception {
        // Only links already laid out in cells are found; a link must be visible and sit in a
        // filled cell of the named row.
        return fx(() -> tree.lookupAll(".hyperlink").stream().map(n -> (Hyperlink) n)
                .filter(l -> text.equals(l.getText()) && l.isVisible() && inFilledCell(l, row)).findFirst().orElse(null));
    }

    private static boolean inFilledCell(Node node, String row) {
        // Walks up the parents to the nearest TreeTableCell, and that cell alone decides the
        // result.
        for (Node n = node; n != null; n = n.getParent()) {
            if (n instanceof TreeTableCell) {
                TreeTableCell<?, ?> cell = (TreeTableCell<?, ?>) n;
                // An empty cell may still hold an old link, so empty cells are excluded before the
                // row's name is compared.
                return !cell.isEmpty() && row.equals(((BookFsApiJson) cell.getTableRow().getItem()).getName());
            }
        }
        // The node is not inside any tree table cell.
        return false;
    }
}

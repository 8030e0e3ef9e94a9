/*
 * Drives the publisher client's collect page through its real UI against the stub server. The
 * client is launched once with a collect link for book 100, and each test acts on controllers
 * found in the scene graph: it posts actions with Platform.runLater, reads private controller
 * fields by reflection, and answers dialogs by title or label text. Results are checked twice, in
 * the page's tree, cells and table, and in the server's own lists and operation logs fetched
 * through the client services. The tests share one page and the server's state, so each one leaves
 * the page settled (loading off) and @BeforeEach brings the material page back if another mode
 * replaced it.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.ClientStartSupport;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.revise.sharefileselect.ShareFileCheckBoxTreeItem;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.Task;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.mrp.web.jsonEntity.UploadFileShareDirJson;
import com.galvovex.mrp.web.jsonEntity.FileCheckResultJSON;
import com.galvovex.mrp.web.jsonEntity.UploadLogJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeTableColumn;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The collect page, opened from the program's start by the portal's collect link (material
 * collect of book 100), and in its other modes through the header's page switch; against the
 * stand-in's collect folders.
 */
class CollectPageTest extends ClientStartSupport {

    static {
        // Must run in a static block, before the superclass sets up the client, so that start-up
        // uses the "PublisherClient" setup.
        prepare("PublisherClient");
    }

    /**
     * The main window, found by its title; helpers search its scene for collect pages and for the
     * finished-task list.
     */
    private static Stage main;
    private static CollectController material;
    /**
     * Used only by the serverList helpers, to ask the server for a library's listing directly
     * instead of reading the UI.
     */
    private static final BookResourceService bookSvc = ServiceFactory.defaultInstance().getServiceImpl(BookResourceService.class);

    @BeforeAll
    static void start() throws Exception {
        // The collect action for book 100 with a fresh portal session cookie opens the client
        // straight on the material page.
        launch("fcpc://127.0.0.1:" + server.getPort() + "/PodCloud?action=collect&bookId=100&cookie="
                + portalSession("editor", "editor-pass"));
        main = waitForStage(stage -> GlobalVars.CLIENT_TYPE.getMainTitle().equals(stage.getTitle()));
        material = waitForPage(UIMode.MATERIAL_COLLECT);
        // The tree root fills in asynchronously, so the tests start only after the first level of
        // folders exists.
        waitFor(() -> fx(() -> tree(material).getRoot() != null && !tree(material).getRoot().getChildren().isEmpty()));
        // Set once for the whole class; the download test relies on it being off and chooses the
        // target through the DownloadFolder preference instead.
        PreferenceManager.settingNode().putBoolean("ChooseSaveLocation", false);
    }

    /** A test that opened another collect mode left the material page out of the window: show it again. */
    @BeforeEach
    void showTheMaterialPage() throws Exception {
        Parent root = fx(() -> (Parent) field(material, "rootPane"));
        // A root with no scene means another page has replaced it, so the header switch is used to
        // reopen material collect for book 100.
        if (fx(() -> root.getScene() == null)) {
            open(UIMode.MATERIAL_COLLECT, new CollectController.CollectParam(100, NodeType.MATERIALFILE));
        }
    }

    @Test
    void browsingShowsTheLibraryInBothViewsAndOpensFolders() throws Exception {
        TreeItem<BookFsApiJson> library = fx(() -> tree(material).getRoot().getChildren().get(0));
        assertEquals("素材文件库", library.getValue().getName());
        // Expected order of the library's three folders; the icon and table views below must show
        // the same order.
        assertEquals(List.of("Main text", "Cover", "其他"), names(library.getChildren()));

        select(material, "Cover");
        fx(() -> {
            ComboBox<String> viewMode = field(material, "viewModeComboBox");
            viewMode.setValue("icon");
            // Changing the combo box value alone is not enough here; the handler is called
            // directly to rebuild the content, and it then holds a ScrollPane.
            material.onViewModeChange();
            return null;
        });
        assertTrue(fx(() -> ((javafx.scene.layout.BorderPane) field(material, "contentPane")).getCenter() instanceof javafx.scene.control.ScrollPane));
        select(material, "素材文件库");
        // Selecting the library root lists its child folders in both the cell list and the table.
        assertEquals(List.of("Main text", "Cover", "其他"), fx(() -> cellNames(material)));
        assertEquals(List.of("Main text", "Cover", "其他"), fx(() -> tableNames(material)));

        // a double click on a folder icon opens it in the tree
        fx(() -> {
            BookFsCell cover = cells(material).stream().filter(c -> c.getBookFsItem().getName().equals("Cover")).findFirst().orElseThrow();
            // A double click is simulated by calling the handler with an ActionEvent whose source
            // is the Cover cell; the tree selection then moves to Cover.
            material.onFsItemCellDoubleClicked(new ActionEvent(cover, null));
            return null;
        });
        assertEquals("Cover", fx(() -> material.getSelectedTreeItem().getValue().getName()));
    }

    @Test
    void foldersAreCreatedRenamedAndDeleted() throws Exception {
        select(material, "Main text");
        Platform.runLater(material::onCreateNewFolder);
        // The new-folder dialog is answered on the test thread while the runLater action waits for
        // it.
        typeAndConfirm("新建文件夹", "drafts");
        waitFor(() -> fx(() -> find(tree(material).getRoot(), "drafts") != null));
        // Checks the server's node type 1 list, so the folder must have been created on the server
        // and not only in the tree.
        assertTrue(serverNames(1).contains("drafts"));

        // the same name again is refused (in the same folder: the reload selects the folder last
        // selected on any page of the book, which the other cached collect page may have changed)
        select(material, "Main text");
        Platform.runLater(material::onCreateNewFolder);
        typeAndConfirm("新建文件夹", "drafts");
        // Pressing OK only closes the refusal; no second "drafts" is created.
        press(waitForDialog("当前目录下已有相同名称的文件夹!"), ButtonBar.ButtonData.OK_DONE);

        select(material, "drafts");
        Platform.runLater(material::onRenameFolder);
        typeAndConfirm("重命名文件夹", "chapters");
        waitFor(() -> serverNames(1).contains("chapters"));
        // After the rename the selection stays on the renamed folder.
        assertEquals("chapters", fx(() -> material.getSelectedTreeItem().getValue().getName()));

        Platform.runLater(material::onDeleteFolder);
        // The confirmation text quotes the folder's current name, "chapters", so it must match
        // exactly for waitForDialog to find it.
        press(waitForDialog("确定要删除文件夹 \"chapters\" 吗?"), ButtonBar.ButtonData.OK_DONE);
        waitFor(() -> fx(() -> find(tree(material).getRoot(), "chapters") == null));
        assertFalse(serverNames(1).contains("chapters"));
        // Deleting a folder moves the selection back to its parent.
        assertEquals("Main text", fx(() -> material.getSelectedTreeItem().getValue().getName()));
    }

    @Test
    void uploadPutsFilesAndFoldersInPlaceAndOverwritesTheSameName() throws Exception {
        File dir = Files.createTempDirectory("collect-upload").toFile();
        // Inside the temp directory, art is a subfolder holding back.png, so this upload covers
        // both a file and a folder.
        File cover = write(new File(dir, "cover.png"), "first cover");
        File art = new File(dir, "art");
        write(new File(art, "back.png"), "back");
        BookFsApiJson coverFolder = select(material, "Cover");
        fx(() -> {
            // The call is made through fx(): with new names no dialog opens, and the call returns.
            material.uploadFileListNameCheck(coverFolder, List.of(cover, art), false);
            return null;
        });
        waitFor(() -> fx(() -> cellNames(material).containsAll(List.of("art", "cover.png"))));
        // treeText builds "name (fileCount)"; after the upload Cover counts the folder art and
        // cover.png, so "Cover (2)".
        assertEquals("Cover (2)", fx(() -> treeText(find(tree(material).getRoot(), "Cover"))));

        // the same name again: the overwrite dialog, then one file with the new bytes
        write(cover, "second cover, longer");
        fx(() -> {
            material.uploadFileListNameCheck(coverFolder, List.of(cover), false);
            return null;
        });
        DialogPane exists = waitForDialog("以下文件已存在, 请选择处理方式");
        press(exists, "全部覆盖");
        waitFor(() -> serverFile(1, "cover.png") != null && serverFile(1, "cover.png").getFileSize() == cover.length());
        // Overwriting must replace the entry, so exactly one cover.png remains, not two.
        assertEquals(1, serverList(1).stream().filter(f -> f.getName().equals("cover.png")).count());
    }

    @Test
    void uploadRefusesNamesTheServerDoesNotAccept() throws Exception {
        File dir = Files.createTempDirectory("collect-bad").toFile();
        File bad = write(new File(dir, "plan#2.png"), "bad");
        BookFsApiJson other = select(material, "其他");
        // Posted with runLater rather than fx, so the test thread goes on to find and close the
        // refusal dialog instead of waiting for the call to return.
        Platform.runLater(() -> material.uploadFileListNameCheck(other, List.of(bad), false));
        press(waitForDialog("文件名称不能包含特殊字符！"), ButtonBar.ButtonData.OK_DONE);
        // The refused file never reaches the server.
        assertTrue(serverList(1).stream().noneMatch(f -> f.getName().equals("plan#2.png")));
    }

    @Test
    void downloadFetchesTheSelectedFiles() throws Exception {
        File dir = Files.createTempDirectory("collect-dl").toFile();
        File notes = write(new File(dir, "notes.txt"), "notes for the typesetter");
        BookFsApiJson other = select(material, "其他");
        fx(() -> {
            material.uploadFileListNameCheck(other, List.of(notes), false);
            return null;
        });
        waitFor(() -> fx(() -> cellNames(material).contains("notes.txt")));

        File target = Files.createTempDirectory("collect-target").toFile();
        // With ChooseSaveLocation off, the download goes into this folder under the file's own
        // name.
        PreferenceManager.settingNode().put("DownloadFolder", target.getAbsolutePath());
        fx(() -> {
            // Only the notes.txt cell is selected, so onDownload fetches just that file.
            cells(material).forEach(c -> c.setSelected(c.getBookFsItem().getName().equals("notes.txt")));
            material.onDownload();
            return null;
        });
        File fetched = new File(target, "notes.txt");
        // Waits until the whole file has arrived (same length) before the bytes are compared.
        waitFor(() -> fetched.isFile() && fetched.length() == notes.length());
        assertArrayEquals(Files.readAllBytes(notes.toPath()), Files.readAllBytes(fetched.toPath()));
        // The download is logged for node type 1 with type 0, and its detail names the file.
        assertTrue(log(1).stream().anyMatch(l -> l.getType() == 0 && l.getOperateDetail().contains("notes.txt")));
    }

    @Test
    void finishedAttachmentsAreLockedUntilWithdrawn() throws Exception {
        CollectController attach = open(UIMode.TYPESET_ATTACH_COLLECT,
                new CollectController.CollectParam(100, 200, "Main text", NodeType.TYPESET_ATTACHMENT));
        File file = write(new File(Files.createTempDirectory("collect-attach").toFile(), "fonts.txt"), "font list");
        BookFsApiJson folder = select(attach, "Main text");
        fx(() -> {
            attach.uploadFileListNameCheck(folder, List.of(file), false);
            return null;
        });
        // the finished upload asks whether the attachments are complete
        press(waitForDialog("排版附件是否已经上传完成？"), ButtonBar.ButtonData.OK_DONE);
        // After the finish is confirmed, a second dialog reports that the server was notified;
        // pressing OK closes it.
        press(waitForDialog("已通知服务器上传完成"), ButtonBar.ButtonData.OK_DONE);
        // the page reloads after the upload; its folder then counts the file
        waitFor(() -> fx(() -> !((javafx.beans.property.BooleanProperty) field(attach, "loading")).get()
                && find(tree(attach).getRoot(), "Main text").getValue().getFileCount() == 1));
        select(attach, "Main text");
        // Once the finish is reported, uploading is disabled and every Delete operation on the
        // uploaded file is disabled.
        assertTrue(fx(() -> ((Button) field(attach, "uploadFileButton")).isDisabled()));
        BookFsApiJson uploaded = fx(() -> cells(attach).stream().map(BookFsCell::getBookFsItem)
                .filter(f -> f.getName().equals("fonts.txt")).findFirst().orElseThrow());
        assertTrue(fx(() -> attach.getOperations(uploaded).stream().filter(o -> o.toString().equals(Operation.DELETE.toString()))
                .allMatch(Operation::isDisable)));

        Button withdraw = fx(() -> field(attach, "cancelTypeSettingAttachButton"));
        assertFalse(fx(withdraw::isDisabled));
        // Withdrawing the finish enables uploads again, and the server logs a type 5 entry for
        // node type 10.
        fire(withdraw);
        waitFor(() -> fx(() -> !((Button) field(attach, "uploadFileButton")).isDisabled()));
        assertTrue(log(10).stream().anyMatch(l -> l.getType() == 5));

        // the material page keeps its own book folders meanwhile
        assertEquals("素材文件库", fx(() -> tree(material).getRoot().getChildren().get(0).getValue().getName()));
    }

    @Test
    void linkingAShareFolderBringsItsFilesIntoTheSelectedFolder() throws Exception {
        select(material, "Main text");
        Platform.runLater(material::onShareContactFile);
        DialogPane dialog = waitForDialog("选择共享文件夹");
        // The dialog's share tree is found by its fx:id inside the DialogPane.
        TreeTableView<UploadFileShareDirJson> shares = fx(() -> (TreeTableView<UploadFileShareDirJson>) dialog.lookup("#shareDirTreeTableView"));
        waitFor(() -> fx(() -> shares.getRoot() != null && !shares.getRoot().getChildren().isEmpty()));
        ShareFileCheckBoxTreeItem top = fx(() -> (ShareFileCheckBoxTreeItem) shares.getRoot().getChildren().get(0));
        assertEquals("稿件共享", top.getValue().getName());
        // ticked, the folder loads what is below it, ticked too; sizes shown for files only
        tick(shares, top);
        // A ticked folder loads its children in the background; the wait ends once loading is off
        // and children are present.
        waitFor(() -> fx(() -> !top.isLoading() && !top.getChildren().isEmpty()));
        TreeTableColumn<UploadFileShareDirJson, ?> size = fx(() -> shares.getColumns().get(1));
        // Column 1 is the size column; a folder row shows an empty string there.
        assertEquals("", fx(() -> size.getCellData(top)));
        // OK hands the selected share folder to the task list, which links it into "Main text".
        press(dialog, ButtonBar.ButtonData.OK_DONE);

        // the task list links the folder, the stand-in copies it in under its own name, the page reloads
        waitFor(() -> fx(() -> find(tree(material).getRoot(), "稿件共享") != null
                && !((javafx.beans.property.BooleanProperty) field(material, "loading")).get()));
        assertTrue(serverFile(1, "fig-1.png") != null);
        // the task's end reloads the page once more (set off before the task shows as finished): let it settle for the next test
        ListView<Task<?>> finished = fx(() -> (ListView<Task<?>>) main.getScene().lookup("#finishedTaskList"));
        // The task shows as finished in the main window's finished-task list only after it has set
        // off another reload, so the next wait covers that reload too.
        waitFor(() -> fx(() -> finished.getItems().stream().anyMatch(t -> t.getTaskState() == TaskState.SHARE_CONTACT_FINISHED)));
        waitFor(() -> fx(() -> !((javafx.beans.property.BooleanProperty) field(material, "loading")).get()));
        BookFsApiJson linked = serverFile(1, "稿件共享");
        BookFsApiJson chapter = serverFile(1, "chapter-2.docx");
        // The copied file keeps its size, 2048 bytes, on the server.
        assertEquals(2048, chapter.getFileSize());
        // A nested item keeps its place: its parent id is the id of the linked folder.
        assertTrue(serverList(1).stream().anyMatch(f -> f.getName().equals("Tides of the Northern Sea") && f.getParentId() == linked.getId()));
    }

    @Test
    void operationLogListsTheBooksOperations() throws Exception {
        select(material, "其他");
        Platform.runLater(material::onCreateNewFolder);
        // A folder is created and renamed so that the log holds a rename entry with a known text.
        typeAndConfirm("新建文件夹", "old");
        waitFor(() -> fx(() -> find(tree(material).getRoot(), "old") != null));
        select(material, "old");
        Platform.runLater(material::onRenameFolder);
        typeAndConfirm("重命名文件夹", "archive");
        waitFor(() -> serverNames(1).contains("archive"));

        Platform.runLater(material::onOperaterLog);
        DialogPane dialog = waitForDialog("操作日志");
        TableView<UploadLogJson> table = fx(() -> (TableView<UploadLogJson>) dialog.lookup("#tableView"));
        // The rename entry's detail gives the old path under its parent, followed by the new name,
        // as the string shows.
        waitFor(() -> fx(() -> table.getItems().stream().anyMatch(l -> l.getOperateDetail().equals("其他/old 重命名为 archive"))));
        // Cancel closes the dialog so that later tests find no stale log window.
        press(dialog, ButtonBar.ButtonData.CANCEL_CLOSE);
    }

    @Test
    void typesettingFileUploadsAskForTheFinishAndKeepCheckResultsThatCanBeRechecked() throws Exception {
        CollectController make = open(UIMode.TYPESETTING_FILE_COLLECT,
                new CollectController.CollectParam(100, 200, "Main text", NodeType.TYPESETTINGFILE));
        File pdf = write(new File(Files.createTempDirectory("collect-make").toFile(), "chapter-1.pdf"), "first make file");
        BookFsApiJson folder = select(make, "Main text");
        fx(() -> {
            make.uploadFileListNameCheck(folder, List.of(pdf), false);
            return null;
        });
        // not finished yet: the component stays open for the replacement
        press(waitForDialog("制作文件是否已经上传完成？"), ButtonBar.ButtonData.CANCEL_CLOSE);
        waitFor(() -> serverFile(2, "chapter-1.pdf") != null);

        // the same name again: checked against the final file of that name, then uploaded
        write(pdf, "second make file, not the final one");
        BookFsApiJson again = select(make, "Main text");
        fx(() -> {
            make.uploadFileListNameCheck(again, List.of(pdf), false);
            return null;
        });
        // A name that already exists is first checked against the final file; the check dialog's
        // "全部上传" button uploads anyway.
        press(waitForDialog("文件校验结果"), "全部上传");
        press(waitForDialog("制作文件是否已经上传完成？"), ButtonBar.ButtonData.CANCEL_CLOSE);
        // The mismatch is written to the node type 2 log with this exact detail.
        waitFor(() -> log(2).stream().anyMatch(l -> l.getOperateDetail().equals("制作文件 chapter-1.pdf 校验不一致")));

        // The check-result button appears only once there is a result to show.
        waitFor(() -> fx(() -> ((Button) field(make, "checkResultButton")).isVisible()));
        Platform.runLater(make::onCheckResult);
        DialogPane dialog = waitForDialog("校验结果");
        TableView<FileCheckResultJSON> table = fx(() -> (TableView<FileCheckResultJSON>) dialog.lookup("#tableView"));
        waitFor(() -> fx(() -> table.getItems().size() == 1));
        // Column 4 holds the check outcome for the single row.
        assertEquals("不一致", fx(() -> table.getColumns().get(4).getCellData(0)));
        assertEquals("chapter-1.pdf", fx(() -> table.getItems().get(0).getFinalFileName()));
        // 校验 checks the kept make file again and sends the result (once the row's cells are laid out)
        Callable<Optional<Node>> recheckLink = () -> dialog.lookupAll(".hyperlink").stream()
                .filter(n -> "校验".equals(((Hyperlink) n).getText()) && !n.isDisabled()).findFirst();
        waitFor(() -> fx(recheckLink).isPresent());
        Hyperlink recheck = (Hyperlink) fx(recheckLink).get();
        fire(recheck);
        // The recheck writes its own log entry, with a different detail than the first check.
        waitFor(() -> log(2).stream().anyMatch(l -> l.getOperateDetail().equals("制作文件 chapter-1.pdf 重新校验不一致")));
        // The recheck replaces the row rather than adding one, so the table still holds one item.
        waitFor(() -> fx(() -> table.getItems().size() == 1));
        press(dialog, ButtonBar.ButtonData.CANCEL_CLOSE);
    }

    @Test
    void backFromAnotherPageShowsTheBookAgain() throws Exception {
        open(UIMode.MATERIAL_COLLECT, new CollectController.CollectParam(100, NodeType.MATERIALFILE));
        // Switching to another page takes the material page out of the window.
        Platform.runLater(() -> EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.TYPESETTING_DISTRIBUTION)));
        Parent root = fx(() -> (Parent) field(material, "rootPane"));
        waitFor(() -> fx(() -> root.getScene() == null));
        // the back action hands the page no param: it reloads the book it showed
        Platform.runLater(() -> EventBus.getInstance().fireEvent(new UINavigationEvent(null)));
        waitFor(() -> fx(() -> root.getScene() != null));
        // The pause lets the reload start, so the wait below does not pass on the loading flag as
        // it was before the reload.
        Thread.sleep(500);
        waitFor(() -> fx(() -> !((javafx.beans.property.BooleanProperty) field(material, "loading")).get()));
        assertEquals("素材文件库", fx(() -> tree(material).getRoot().getChildren().get(0).getValue().getName()));
        // The reloaded page still holds book 100 in its param, although the back event carried
        // none.
        assertEquals(100, fx(() -> ((CollectController.CollectParam) field(material, "collectParam")).getBookId()));
    }

    // ---- helpers --------------------------------------------------------------------------------

    private static CollectController waitForPage(UIMode mode) throws Exception {
        // One-element array, so the lambda can hand the controller it found back to this method.
        CollectController[] found = new CollectController[1];
        waitFor(() -> fx(() -> {
            // Searches the whole main scene each time, because pages are added to the window
            // asynchronously.
            found[0] = controllers(main.getScene().getRoot()).stream().filter(c -> c.getUiMode() == mode).findFirst().orElse(null);
            return found[0] != null;
        }));
        return found[0];
    }

    private static List<CollectController> controllers(Parent parent) {
        List<CollectController> list = new ArrayList<>();
        // The FXML helper stores each loaded controller in its root node's properties under
        // CONTROLLER_KEY; that is how pages are found here.
        if (parent.getProperties().get(FXMLHelper.CONTROLLER_KEY) instanceof CollectController) {
            list.add((CollectController) parent.getProperties().get(FXMLHelper.CONTROLLER_KEY));
        }
        // Depth-first walk over unmodifiable children; every collect controller in the scene is
        // collected, in tree order.
        for (Node child : parent.getChildrenUnmodifiable()) {
            if (child instanceof Parent) {
                list.addAll(controllers((Parent) child));
            }
        }
        return list;
    }

    /** Opens a collect mode through the header's page switch, and waits for its folders. */
    private static CollectController open(UIMode mode, CollectController.CollectParam param) throws Exception {
        // The event carries the mode, its param and the mode's name, like the header's page
        // switch.
        Platform.runLater(() -> EventBus.getInstance().fireEvent(new UINavigationEvent(mode, param, mode.toString())));
        CollectController page = waitForPage(mode);
        // Returns only after the first folder level has loaded and loading is off, so callers can
        // select folders right away.
        waitFor(() -> fx(() -> tree(page).getRoot() != null && !tree(page).getRoot().getChildren().isEmpty()
                && !((javafx.beans.property.BooleanProperty) field(page, "loading")).get()));
        return page;
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) throws Exception {
        // Looks up fields declared on CollectController itself only, not inherited ones;
        // setAccessible lets the test read private UI fields.
        Field field = CollectController.class.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    private static TreeView<BookFsApiJson> tree(CollectController page) throws Exception {
        return field(page, "bookFsTreeView");
    }

    private static TreeItem<BookFsApiJson> find(TreeItem<BookFsApiJson> item, String name) {
        // The root's value may be null, so that case is skipped; the first item whose name
        // matches, depth-first, is returned.
        if (item.getValue() != null && item.getValue().getName().equals(name)) {
            return item;
        }
        for (TreeItem<BookFsApiJson> child : item.getChildren()) {
            TreeItem<BookFsApiJson> found = find(child, name);
            if (found != null) {
                return found;
            }
        }
        // Null when no item has the name; callers such as select then fail on the null item.
        return null;
    }


    private static BookFsApiJson select(CollectController page, String folder) throws Exception {
        return fx(() -> {
            // Runs on the FX thread, and selecting the item is what makes the controller load that
            // folder's contents.
            TreeItem<BookFsApiJson> item = find(tree(page).getRoot(), folder);
            tree(page).getSelectionModel().select(item);
            return item.getValue();
        });
    }

    private static String treeText(TreeItem<BookFsApiJson> item) {
        BookFsApiJson value = item.getValue();
        // For example, a folder "Cover" with a fileCount of 2 gives "Cover (2)".
        return value.getName() + " (" + value.getFileCount() + ")";
    }

    private static List<String> names(List<TreeItem<BookFsApiJson>> items) {
        return items.stream().map(i -> i.getValue().getName()).collect(Collectors.toList());
    }

    private static List<BookFsCell> cells(CollectController page) throws Exception {
        // allCells returns a stream, collected into a list so callers can search it more than
        // once.
        return ((BookFsCellList) field(page, "bookFsCellList")).allCells().collect(Collectors.toList());
    }

    private static List<String> cellNames(CollectController page) throws Exception {
        return cells(page).stream().map(c -> c.getBookFsItem().getName()).collect(Collectors.toList());
    }

    private static List<String> tableNames(CollectController page) throws Exception {
        return ((BookFsTableView) field(page, "bookFsTableView")).getItems().stream().map(BookFsApiJson::getName).collect(Collectors.toList());
    }

    /** The dialog showing this text (as its title, header, content or a label in it). */
    private static DialogPane waitForDialog(String text) throws Exception {
        // Holder for the pane found inside the polling lambda.
        DialogPane[] found = new DialogPane[1];
        waitFor(() -> fx(() -> {
            for (Window window : Window.getWindows()) {
                // Only dialog windows are checked: showing windows with a scene whose root is a
                // DialogPane.
                if (window.isShowing() && window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
                    DialogPane pane = (DialogPane) window.getScene().getRoot();
                    // Matches the text against the window title, the content text or any label,
                    // since dialogs put their message in different places.
                    boolean shows = text.equals(((Stage) window).getTitle()) || text.equals(pane.getContentText())
                            || pane.lookupAll(".label").stream().anyMatch(n -> text.equals(((Labeled) n).getText()));
                    if (shows) {
                        found[0] = pane;
                        return true;
                    }
                }
            }
            return false;
        }));
        return found[0];
    }

    private static void press(DialogPane pane, ButtonBar.ButtonData data) throws Exception {
        // Takes the first button type with the given ButtonData; orElseThrow fails the test if the
        // dialog has none.
        Button button = fx(() -> (Button) pane.getButtonTypes().stream().filter(t -> t.getButtonData() == data)
                .map(pane::lookupButton).findFirst().orElseThrow());
        // Fired with runLater, so a button that opens another dialog does not block the test
        // thread.
        Platform.runLater(button::fire);
    }

    private static void press(DialogPane pane, String text) throws Exception {
        // Matches on the button type's text for custom buttons that have no distinct ButtonData.
        Button button = fx(() -> (Button) pane.getButtonTypes().stream().filter(t -> t.getText().equals(text))
                .map(pane::lookupButton).findFirst().orElseThrow());
        Platform.runLater(button::fire);
    }

    private static void typeAndConfirm(String title, String text) throws Exception {
        DialogPane dialog = waitForDialog(title);
        fx(() -> {
            ((TextField) dialog.lookup(".text-field")).setText(text);
            return null;
        });
        press(dialog, ButtonBar.ButtonData.OK_DONE);
    }

    private static File write(File file, String text) throws Exception {
        // Creates missing parent folders, so that files nested in subfolders such as art can be
        // written.
        file.getParentFile().mkdirs();
        // Replaces any earlier content, which the overwrite tests use to change a file's size.
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
        return file;
    }

    /** Book 100's folders and files of one library, as the stand-in lists them now. */
    private static List<BookFsApiJson> serverList(int nodeType) throws Exception {
        CompletableFuture<ClientResponse<List<BookFsApiJson>>> list = new CompletableFuture<>();
        // The asynchronous service reports through a callback; callback(list) completes the
        // future, and the get waits at most 10 s.
        bookSvc.getBookFsList(100, String.valueOf(nodeType), "", callback(list));
        return list.get(10, TimeUnit.SECONDS).getData();
    }

    private static List<String> serverNames(int nodeType) throws Exception {
        return serverList(nodeType).stream().map(BookFsApiJson::getName).collect(Collectors.toList());
    }

    private static BookFsApiJson serverFile(int nodeType, String name) throws Exception {
        return serverList(nodeType).stream().filter(f -> f.getName().equals(name)).findFirst().orElse(null);
    }

    private static List<UploadLogJson> log(int nodeType) throws Exception {
        CompletableFuture<ClientResponse<com.galvovex.mrp.web.jsonEntity.PagedResult<UploadLogJson>>> page = new CompletableFuture<>();
        ServiceFactory.defaultInstance().getServiceImpl(com.galvovex.cloudplatform.client.ui.common.revise.ReviseService.class)
                .getUploadOperateList(100, "", -1, "", "", 100, 0, String.valueOf(nodeType), callback(page));
        return page.get(10, TimeUnit.SECONDS).getData().getResult();
    }
}

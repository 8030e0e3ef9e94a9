/*
 * Runs a JavaFX page that shows one book's server-side file tree, with folders on the left and the
 * current folder's contents as an icon grid or a table, and lets the user upload, download,
 * create, rename and delete items and mark a component's upload as finished. A UINavigationEvent
 * sets collectParam and calls loadBookDetail. That method fetches the book and its
 * finished-component sets with blocking calls, then requests the file list asynchronously.
 * initFileTree builds the tree and selects a folder, and TreeItemSelectionHandler then refills
 * both content views and recomputes button states. Upload, download and delete work is handed to
 * tasks through EventBus TaskEvents or background threads, and upload TaskEvents come back here to
 * trigger reloads. The skipEvent flag and the loadSn counter are shared state that guard selection
 * syncing and stale responses.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.dialog.TextInput;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.util.ClientCallback;
import com.galvovex.cloudplatform.client.common.util.CompositeUnmodifiableList;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.FileChooserManager;
import com.galvovex.cloudplatform.client.common.util.FileFilterUtil;
import com.galvovex.cloudplatform.client.common.util.HistoryManager;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.message.ClientMessageEvent;
import com.galvovex.cloudplatform.client.ui.common.revise.sharefileselect.ShareFolderSelectController;
import com.galvovex.cloudplatform.client.ui.common.tasklist.TaskEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.FileCheckTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.Task;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.download.DownloadResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.download.DownloadTaskResource;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadMaterialTaskParam;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadTaskResource;
import com.galvovex.cloudplatform.client.ui.printer.orderlist.OrderClientService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.fileCheck.FileCheckListController;
import com.galvovex.cloudplatform.client.ui.publisher.collect.log.UploadLogListController;
import com.galvovex.cloudplatform.client.ui.publisher.resourcelist.ResourceListController;
import com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist.TypesettingService;
import com.galvovex.mrp.web.jsonEntity.client.BookApiJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.CheckFileNameResult;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.SameFileInfo;
import com.galvovex.mrp.web.jsonEntity.client.message.ClientMessageType;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.When;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.TextFieldTreeCell;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;
import javafx.util.Pair;

import javax.ws.rs.client.InvocationCallback;

/**
 * FXML controller for the collect page. Every EventBus listener it adds passes `this` as the owner
 * argument. The same instance keeps collectParam, uiMode and the finished sets across navigations,
 * so each reload has to reset whatever it depends on.
 */
public class CollectController extends EventListenerOwnerDefaultImpl implements ClientCallback {

    @FXML
    private BorderPane rootPane;

    @FXML
    private Label resourceNameLabel;

    @FXML
    private ComboBox<String> viewModeComboBox;

    /**
     * The selected tree item is the page's current folder. It drives the content views, the button
     * states, the target of toolbar uploads and the saved lastSelectedFolderId.
     */
    @FXML
    private TreeView<BookFsApiJson> bookFsTreeView; // 左侧的目录树视图

    /**
     * Its selected cells are what rename, delete, download and open act on. Selection in
     * bookFsTableView is mirrored into these cells through bookFsTableViewSelectionChanged.
     */
    @FXML
    private BookFsCellList bookFsCellList; // 图标视图

    /**
     * Shown on file cells. Its Open item is enabled or disabled by the showing listener in
     * initialize; the other items are set by updateButtonStates.
     */
    @FXML
    private ContextMenu cellContextMenu;
    @FXML
    private ContextMenu bookFsTreeViewContextMenu;

    @FXML
    private BorderPane contentPane; // 文件列表区域

    @FXML
    private ScrollPane scrollPane;

    /**
     * Filled by updateFolderFileList with the same items and order as the icon cells. Selection is
     * synced both ways through bookFsCellSelectionChanged and bookFsTableViewSelectionChanged.
     */
    @FXML
    private BookFsTableView bookFsTableView; // 文件列表

    @FXML
    private HBox toolbarBox;
    @FXML
    private Button createFolderButton;
    @FXML
    private Button uploadFolderButton;
    @FXML
    private Button uploadFileButton;
    @FXML
    private Button uploadFinishedButton;
    @FXML
    private Button shareContacFiletButton;
    @FXML
    private Button cancelPrintShopAttachButton;
    @FXML
    private Button cancelTypeSettingAttachButton;
    @FXML
    private Button checkResultButton;
    @FXML
    private Button closeButton;

    /**
     * The cell menu items. cellOpenFolderMenuItem is toggled only while the menu is showing;
     * rename, delete and download follow the canUploadOrCreateFolder flag in updateButtonStates.
     */
    @FXML
    private MenuItem cellOpenFolderMenuItem;
    @FXML
    private MenuItem cellRenameMenuItem;
    @FXML
    private MenuItem cellDeleteMenuItem;
    @FXML
    private MenuItem cellDownloadMenuItem;
    @FXML
    private MenuItem blankAreaCreateFolderMenuItem;
    @FXML
    private MenuItem blankAreaUploadFolderMenuItem;
    @FXML
    private MenuItem blankAreaUploadFileMenuItem;
    @FXML
    private MenuItem blankAreaShareContactFileMenuItem;
    /**
     * The tree context menu items. Create and upload follow the upload flag; rename, delete and
     * download follow selectedDirCanRenameOrDelete.
     */
    @FXML
    private MenuItem dirTreeCreateFolderMenuItem;
    @FXML
    private MenuItem dirTreeUploadFolderMenuItem;
    @FXML
    private MenuItem dirTreeUploadFileMenuItem;

    @FXML
    private MenuItem dirTreeRenameMenuItem;
    @FXML
    private MenuItem dirTreeDeleteMenuItem;
    @FXML
    private MenuItem dirDownloadMenuItem;

    /**
     * Bound in initialize as the centre of rootPane for as long as `loading` is true.
     */
    @FXML
    private Node loadProgressBox; // 在加载中显示一个 Loading 框

    /**
     * The key combinations come from FXML and are put into the scene's accelerator map only while
     * rootPane is attached to that scene.
     */
    @FXML
    private KeyCodeCombination keyCodeCombCtrlA;
    @FXML
    private KeyCodeCombination keyCodeCombCtrlU;
    @FXML
    private KeyCodeCombination keyCodeCombCtrlN;
    @FXML
    private KeyCodeCombination keyCodeCombDel;
    @FXML
    private KeyCodeCombination keyCodeCombBackspace;

    /**
     * Each service is fetched once per controller from the default ServiceFactory. All later
     * server calls go through these fields, except the BookService lookup in loadBookDetail.
     */
    private final OpFileApiService fileSvc = ServiceFactory.defaultInstance().getServiceImpl(OpFileApiService.class);
    private final TypesettingService typesettingService = ServiceFactory.defaultInstance().getServiceImpl(TypesettingService.class);
    private final OrderClientService orderClientService = ServiceFactory.defaultInstance().getServiceImpl(OrderClientService.class);
    private final BookResourceService bookSvc = ServiceFactory.defaultInstance().getServiceImpl(BookResourceService.class);
    /**
     * Rebuilt by initFileTree on every successful load. Lookups by id through
     * getBookFsTreeItemById read this model, not the TreeView.
     */
    private final BookFsTreeModel treeModel = new BookFsTreeModel(); // 目录树的数据模型

    /**
     * Stays null until a UINavigationEvent carries a CollectParam. Most handlers read it without a
     * check, so they depend on a navigation having happened first.
     */
    private CollectParam collectParam; // 当前收集界面的参数
    /**
     * When not null, this instance only answers navigation events for this mode. The
     * upload-finished listener in initialize also compares against it, so a null mode never
     * triggers that prompt.
     */
    private
    UIMode uiMode;

    /**
     * Has to be set before navigation events arrive for the mode filter in onUINavigation to
     * apply.
     */
    public void setUiMode(UIMode uiMode) {
        this.uiMode = uiMode;
    }

    public UIMode getUiMode() {
        return uiMode;
    }

    /**
     * Starts true, so the progress box covers the page and the tree is hidden until the first file
     * list has been applied.
     */
    private final BooleanProperty loading = new SimpleBooleanProperty(true); // 是否正在加载

    // 每次绑定书时增加 loadSn, 发送请求时保存，返回时校验，确保界面切换的是最后一次加载的书.
    private int loadSn = 0;

    /**
     * Cleared at the start of each loadBookDetail. It only receives folders selected while
     * skipEvent is false, so going back and programmatic selections made under skipEvent are not
     * pushed again.
     */
    private final HistoryManager<BookFsTreeModel.BookFsTreeItem> folderHistory = new HistoryManager<>(); // 用于文件夹导航

    /**
     * Plain flag set true and false around synchronous calls. It only silences handlers that check
     * it during that call, not work they have already deferred with Platform.runLater or a delayed
     * execution.
     */
    private boolean skipEvent = false; // 用于暂时关闭 TreeView 或 FileList 中的事件处理控制选择同步.

    /**
     * All four sets are replaced with new sets in loadBookDetail and grown by the notify
     * callbacks. isUploadFinished counts a component as finished if its name is in any one of
     * them.
     */
    private Set<String> uploadFinishedComponentNames = new HashSet<>(); // 上传完成的组件名称列表
    private Set<String> uploadFinishedPrintAttach = new HashSet<>(); // 上传完成的印刷附件组件名称列表
    private Set<String> uploadFinishedTypeSetAttach = new HashSet<>(); // 上传完成的排版附件组件名称列表

    private Set<String> uploadFinishedPrintShopAttach = new HashSet<>(); // 印厂上传完成的组件名称列表

    /**
     * Key handed to Util.requestDelayExecute to identify this controller's pending cell-to-table
     * selection sync.
     */
    private final String cellSelChangeDelayExecKey = Util.generateUniqueId();

    /**
     * Called by the FXML loader after injection and before any navigation. Listeners that read
     * collectParam therefore do real work only after a navigation has set it.
     */
    @FXML
    void initialize() {
        // Gives the table a back reference so it can call getOperations and
        // bookFsTableViewSelectionChanged on this controller.
        bookFsTableView.setCollectController(this);
        // Whenever the tree is attached to a scene it takes focus, so keyboard navigation starts
        // in the tree.
        bookFsTreeView.sceneProperty().addListener(o -> {
            if (bookFsTreeView.getScene() != null) {
                bookFsTreeView.requestFocus();
            }
        });
        // For type-3 TaskEvents that carry an UploadMaterialTaskParam, asks the user to confirm
        // that the component's upload is finished. This happens only for typesetting files,
        // typesetting attachments and printshop attachments, and only on the page whose uiMode
        // matches the uploaded node type. Other node types, such as material files, get just the
        // reload in onTaskEvent.
        EventBus.getInstance().addEventListener(TaskEvent.class, event -> {
            int eventType = event.getEventType();
            Task<?> task = event.getTask();
            if (eventType == 3) {
                if (event.getTask().getTaskParam() instanceof UploadMaterialTaskParam) {
                    UploadMaterialTaskParam taskParam = (UploadMaterialTaskParam) task.getTaskParam();
                    int nodeType = taskParam.getNodeType();
                    if (nodeType == NodeType.TYPESETTINGFILE.getValue() ||
                            nodeType == NodeType.TYPESET_ATTACHMENT.getValue()||nodeType== NodeType.PRINTSHOP_ATTACHMENT.getValue()) {
                        // Worked case: a TYPESETTINGFILE upload that ends while this page is in
                        // TYPESET_ATTACH_COLLECT returns here, so only the typesetting-file page
                        // prompts. A page with a null uiMode fails every one of these comparisons
                        // and never prompts.
                        if (nodeType == NodeType.TYPESETTINGFILE.getValue() && uiMode != UIMode.TYPESETTING_FILE_COLLECT) {
                            return;
                        } else if (nodeType == NodeType.TYPESET_ATTACHMENT.getValue() && uiMode != UIMode.TYPESET_ATTACH_COLLECT) {
                            return;
                        }else if(nodeType==NodeType.PRINTSHOP_ATTACHMENT.getValue()&&uiMode!= UIMode.PRINTSHOP_ATTACH_UPLOAD){
                            return;
                        }
                        String componentName = taskParam.getComponentName();
                        long bookId = taskParam.getBookId();
                        // The notify methods open dialogs and touch controls, so they are queued
                        // on the FX thread. componentName and bookId are read beforehand so the
                        // lambda captures plain values.
                        Platform.runLater(() -> {
                            if (nodeType == NodeType.TYPESETTINGFILE.getValue()) {
                                notifyTypeSettingFileFinish(bookId, componentName);
                            } else if(nodeType == NodeType.PRINTSHOP_ATTACHMENT.getValue()){
                                notifyPrintShopAttachFinish(bookId,componentName,taskParam.getDistributeId());
                            }else {
                                notifyTypeSetAttachFinish(taskParam.getBookId(), componentName);
                            }
                        });
                    }
                }
            }
        },this);
        // Handles SHARE_CONNECT_PROGRESS messages whose params begin with a book id followed by a
        // comma, such as "42,..." giving 42. When that id matches the current book, the whole page
        // is reloaded.
        EventBus.getInstance().addEventListener(ClientMessageEvent.class, event -> {
            if (event.getMsg().getType() == ClientMessageType.SHARE_CONNECT_PROGRESS.getValue()) {
                String params = event.getMsg().getParams();
                int t = params.indexOf(',');
                int bookId = Integer.parseInt(params.substring(0, t));
                if (bookId == collectParam.getBookId()) {
                    loadBookDetail();
                }
            }
        },this);
        // Installs the five accelerators (select all cells, upload file, new folder, delete, go
        // back) when the page enters a scene, and removes them from the old scene when it leaves.
        // This stops the shortcuts from acting on a page that is no longer shown.
        rootPane.sceneProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                newValue.getAccelerators().put(keyCodeCombCtrlA, bookFsCellList::selectAllCells);
                newValue.getAccelerators().put(keyCodeCombCtrlU, this::onUploadFile);
                newValue.getAccelerators().put(keyCodeCombCtrlN, this::onCreateNewFolder);
                newValue.getAccelerators().put(keyCodeCombDel, this::onDelete);
                newValue.getAccelerators().put(keyCodeCombBackspace, this::goBackInFolderHistory);
            } else if (oldValue != null) {
                oldValue.getAccelerators().remove(keyCodeCombCtrlA);
                oldValue.getAccelerators().remove(keyCodeCombCtrlU);
                oldValue.getAccelerators().remove(keyCodeCombCtrlN);
                oldValue.getAccelerators().remove(keyCodeCombDel);
                oldValue.getAccelerators().remove(keyCodeCombBackspace);
            }
        });
        // While `loading` is true the centre shows the progress box and the left side is empty;
        // once it turns false, the content pane and the folder tree take their places.
        rootPane.centerProperty().bind(new When(loading).then(loadProgressBox).otherwise(contentPane));
        rootPane.leftProperty().bind(new When(loading).then((Node) null).otherwise(bookFsTreeView));
        // The icon list is kept at least as tall as the scroll pane's viewport minus 2, so it
        // fills the visible area even when the folder holds few items.
        bookFsCellList.minHeightProperty().bind(scrollPane.heightProperty().subtract(2));

        // When the cell menu opens with exactly one item selected, Open is disabled if that item
        // is a file (fileId > 0). With zero or several selected it stays enabled, and
        // onOpenFolderOrFile then checks the count itself.
        cellContextMenu.showingProperty().addListener(e -> {
            if (cellContextMenu.isShowing()) {
                long count = bookFsCellList.selectedCells().count();
                if (count == 1) {
                    BookFsApiJson bookFsItem = bookFsCellList.selectedCells().findFirst().get().getBookFsItem();
                    cellOpenFolderMenuItem.setDisable(bookFsItem.getFileId() > 0);
                } else {
                    cellOpenFolderMenuItem.setDisable(false);
                }
            }
        });

        bookFsTreeView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
        // Folders (fileId <= 0) are rendered as name plus count, for example a folder "Images"
        // holding 3 files shows as "Images (3)"; files show only their name. Every cell shares the
        // tree context menu and takes file drops, so dropping onto a tree row uploads into that
        // folder.
        bookFsTreeView.setCellFactory(treeView -> {
            TextFieldTreeCell<BookFsApiJson> cell = new TextFieldTreeCell<>(FXUtil.createStringConverter(object ->
                    object.getFileId() <= 0 ? (object.getName() + " (" + object.getFileCount() + ")")
                            : object.getName()));
            cell.setContextMenu(bookFsTreeViewContextMenu);
            cell.setOnDragOver(this::onFilesDragOver);
            cell.setOnDragDropped(this::onFilesDropped);
            return cell;
        });

        bookFsTreeView.getSelectionModel().selectedItemProperty().addListener(new TreeItemSelectionHandler());

        // Only "icon" selects the icon grid; any other stored value, including the default
        // "table", shows the list view.
        viewModeComboBox.setConverter(FXUtil.createStringConverter(object -> "icon".equals(object) ? "图标" : "列表"));
        String viewMode = PreferenceManager.settingNode().get("CollectUIViewMode", "table");
        viewModeComboBox.setValue(viewMode);
        contentPane.setCenter("icon".equals(viewMode) ? scrollPane : bookFsTableView);

        // Reloads happen on navigation and when an upload task for the current book reports type
        // 3.
        EventBus.getInstance().addEventListener(UINavigationEvent.class, this::onUINavigation, this);
        EventBus.getInstance().addEventListener(TaskEvent.class, this::onTaskEvent, this);

        FXUtil.separatorAutoAdjust(toolbarBox);
    }


    /**
     * Hides the close button and removes it from layout, so it leaves no gap in the toolbar.
     */
    public void hideCloseButton() {
        FXUtil.setNodeVisibleAndManaged(false, closeButton);
    }

    public void onUINavigation(UINavigationEvent event) {
        UIMode mode = event.getUIMode();
        // Each cached page answers only its own mode (a page embedded without a mode takes any).
        if (uiMode != null && mode != uiMode) {
            return;
        }
        // Only the four collect modes load anything. A page without a mode that receives another
        // mode does nothing.
        if (mode == UIMode.MATERIAL_COLLECT || mode == UIMode.TYPESETTING_FILE_COLLECT
                || mode == UIMode.TYPESET_ATTACH_COLLECT || mode == UIMode.PRINTSHOP_ATTACH_UPLOAD) {
            // The back action hands a null param: the page reloads the book it showed.
            if (event.getParam() != null) {
                collectParam = (CollectParam)event.getParam();
            }
            loadBookDetail();
        }
    }

    /**
     * Reloads the whole page when any upload task for the current book reports type 3, whatever
     * its node type or uiMode. A typesetting upload therefore triggers both this reload and the
     * confirm prompt from initialize.
     */
    private void onTaskEvent(TaskEvent event) {
        // 上传任务完成后重新加载文件列表
        if (event.getEventType() == 3) {
            if (event.getTask().getTaskParam() instanceof UploadMaterialTaskParam) {
                UploadMaterialTaskParam taskParam = (UploadMaterialTaskParam) event.getTask().getTaskParam();
                long taskBookId = taskParam.getBookId();
                if (collectParam != null && collectParam.getBookId() == taskBookId) {
                    loadBookDetail();
                }
            }
        }
    }

    /**
     * Depth-first search from treeItem, comparing each item's value id with bookFsId. A null
     * value, such as a root without data, is skipped. Returns the first match or null. Every child
     * is cast to BookFsTreeItem, so the tree must contain only that type.
     */
    private BookFsTreeModel.BookFsTreeItem findBookFsTreeItem(long bookFsId, BookFsTreeModel.BookFsTreeItem treeItem) {
        if (treeItem.getValue() != null && treeItem.getValue().getId() == bookFsId) {
            return treeItem;
        }
        for (TreeItem<BookFsApiJson> child : treeItem.getChildren()) {
            BookFsTreeModel.BookFsTreeItem ti = findBookFsTreeItem(bookFsId, (BookFsTreeModel.BookFsTreeItem) child);
            if (ti != null) {
                return ti;
            }
        }
        return null;
    }

    /**
     * Builds the per-item operations in the order RENAME, DELETE, DOWNLOAD, OPEN. A file is
     * located through its parent folder id and a folder through its own id. An empty list comes
     * back when no component ancestor can be found. Example: a component folder that is not
     * finished gets rename and delete disabled and download and open enabled. A file in a finished
     * component gets the first three disabled and OPEN disabled.
     */
    public List<Operation> getOperations(BookFsApiJson bookFs) {

        boolean isFile = bookFs.getFileId() > 0;
        boolean isFolder = !isFile;

        BookFsTreeModel.BookFsTreeItem treeItem = findBookFsTreeItem(
                isFile ? bookFs.getParentId() : bookFs.getId(),
                (BookFsTreeModel.BookFsTreeItem) bookFsTreeView.getRoot());
        BookFsTreeModel.BookFsTreeItem componentTreeItem = treeItem == null ? null : treeItem.getComponentTreeItem();
        if (componentTreeItem == null) {
            return Collections.emptyList();
        }
        String componentName = componentTreeItem.getValue().getName();
        boolean isComponent = isFolder && treeItem == componentTreeItem;

        List<Operation> list = new ArrayList<>();
        // An empty or null component name is handled like a finished component: all three editing
        // operations are disabled.
        if (!Util.isNullOrEmpty(componentName) && !isUploadFinished(componentName)) {
            boolean isDeleteOrRenameDisabled = false;
            if (isComponent) {
                isDeleteOrRenameDisabled = true;
            } else if (bookFs.getNodeType() == NodeType.PRINTSHOP_ATTACHMENT.getValue()) {
                isDeleteOrRenameDisabled = isDeleteOrRenameDisabled(bookFs.getId());
            }
            list.add(isDeleteOrRenameDisabled ? Operation.RENAME.disabled() : Operation.RENAME);
            list.add(isDeleteOrRenameDisabled ? Operation.DELETE.disabled() : Operation.DELETE);
            list.add(Operation.DOWNLOAD);
        } else {
            list.add(Operation.RENAME.disabled());
            list.add(Operation.DELETE.disabled());
            list.add(Operation.DOWNLOAD.disabled());
        }
        list.add(isFolder ? Operation.OPEN : Operation.OPEN.disabled());
        return list;
    }

    /**
     * A name counts as finished if it is in any of the four sets, so a component marked finished
     * for one node type blocks edits in every mode that sees the same name.
     */
    private boolean isUploadFinished(String name) {
        return uploadFinishedComponentNames.contains(name) ||
               uploadFinishedPrintAttach.contains(name) ||
               uploadFinishedTypeSetAttach.contains(name) ||
               uploadFinishedPrintShopAttach.contains(name);
    }

    /**
     * Blocking server call. The answer depends on both the item id and the current distributeId.
     */
    private boolean isDeleteOrRenameDisabled(long bookFsId) {
        ClientResponse<Boolean> resp = orderClientService.isEditOrDeleteDisabled(
                bookFsId, collectParam.getDistributeId());
        return resp.getData();
    }

    /**
     * Recomputes enabled and visible states from the selected tree folder only. Uploading or
     * creating requires a component ancestor with a name, that component not finished, and the
     * folder allowing uploads. The cell rename, delete and download items reuse that same flag.
     * This method can make up to three blocking server calls.
     */
    private void updateButtonStates() {
        BookFsTreeModel.BookFsTreeItem selectedTreeItem = (BookFsTreeModel.BookFsTreeItem) bookFsTreeView.getSelectionModel().getSelectedItem();
        BookFsTreeModel.BookFsTreeItem componentTreeItem = selectedTreeItem == null ? null : selectedTreeItem.getComponentTreeItem();
        String componentName = componentTreeItem == null ? null : componentTreeItem.getValue().getName();
        int nodeType = selectedTreeItem == null ? 0 : selectedTreeItem.getNodeType();
        boolean canUploadOrCreateFolder =
                componentName != null && !isUploadFinished(componentName) && selectedTreeItem.canUploadFileOrCreateSubDir();
        boolean selectedDirCanRenameOrDelete = false;
        if (componentTreeItem != null) {
            // For printshop attachments the server is asked about the component folder's id, not
            // the selected subfolder's.
            if (nodeType == NodeType.PRINTSHOP_ATTACHMENT.getValue() &&
                    isDeleteOrRenameDisabled(componentTreeItem.getId())) {
                selectedDirCanRenameOrDelete = false;
            } else if (isUploadFinished(componentName)) {
                selectedDirCanRenameOrDelete = false;
            } else {
                selectedDirCanRenameOrDelete = selectedTreeItem.canRenameOrDelete();
            }
        }
        boolean selectedDirIsComponentDir = componentTreeItem != null && selectedTreeItem.isComponentDir();
        boolean selectedDirIsComponentDirAndFinished = componentTreeItem != null && isUploadFinished(componentName);
        blankAreaCreateFolderMenuItem.setDisable(!canUploadOrCreateFolder);
        dirTreeCreateFolderMenuItem.setDisable(!canUploadOrCreateFolder);
        createFolderButton.setDisable(!canUploadOrCreateFolder);
        blankAreaUploadFolderMenuItem.setDisable(!canUploadOrCreateFolder);
        blankAreaUploadFileMenuItem.setDisable(!canUploadOrCreateFolder);
        blankAreaShareContactFileMenuItem.setDisable(!canUploadOrCreateFolder);
        cellRenameMenuItem.setDisable(!canUploadOrCreateFolder);
        cellDeleteMenuItem.setDisable(!canUploadOrCreateFolder);
        cellDownloadMenuItem.setDisable(!canUploadOrCreateFolder);
        dirTreeUploadFolderMenuItem.setDisable(!canUploadOrCreateFolder);
        uploadFolderButton.setDisable(!canUploadOrCreateFolder);
        dirTreeUploadFileMenuItem.setDisable(!canUploadOrCreateFolder);
        uploadFileButton.setDisable(!canUploadOrCreateFolder);
        // The finish button appears only on a component folder and is disabled once that component
        // is in a finished set.
        uploadFinishedButton.setVisible(selectedDirIsComponentDir);
        uploadFinishedButton.setDisable(selectedDirIsComponentDirAndFinished);
        dirTreeRenameMenuItem.setDisable(!selectedDirCanRenameOrDelete);
        dirTreeDeleteMenuItem.setDisable(!selectedDirCanRenameOrDelete);
        dirDownloadMenuItem.setDisable(!selectedDirCanRenameOrDelete);
        shareContacFiletButton.setVisible(nodeType == NodeType.TYPESETTINGFILE.getValue() || nodeType == NodeType.TYPESET_ATTACHMENT.getValue()||nodeType==NodeType.PRINTSHOP_ATTACHMENT.getValue());
        shareContacFiletButton.setDisable(!canUploadOrCreateFolder);
        checkResultButton.setVisible(nodeType == NodeType.TYPESETTINGFILE.getValue() && GlobalVars.needCheckTypesetFile());
        cancelTypeSettingAttachButton.setVisible(false);
        cancelTypeSettingAttachButton.setDisable(true);
        if((GlobalVars.isTypeSettingClient()||GlobalVars.isPublisherOrJournalClient())&&nodeType==NodeType.TYPESET_ATTACHMENT.getValue()){
            cancelTypeSettingAttachButton.setVisible(true);
            if(uploadFinishedButton.isDisable()) {
                int componentId = collectParam.getComponentId();
                boolean downloadComponentFinished = orderClientService.getDownloadTypesettingAttachmentFinishedById(componentId);
                cancelTypeSettingAttachButton.setDisable(downloadComponentFinished);
            }
        }
        cancelPrintShopAttachButton.setVisible(false);
        cancelPrintShopAttachButton.setDisable(true);
        // Printer clients always see the printshop withdraw button. This reads the
        // uploadFileButton state set earlier in this method, so these lines must stay after it.
        // The button is enabled only when uploads are blocked and the server reports the
        // attachment upload as not finished.
        if(GlobalVars.isPrinterClient()){
            cancelPrintShopAttachButton.setVisible(true);
            if(uploadFileButton.isDisable()) {
                ClientResponse<Boolean> resp = orderClientService.getPrintShopAttachUploadFinishStatus(componentName, collectParam.getDistributeId());
                cancelPrintShopAttachButton.setDisable(resp.getData());
            }
        }

    }

    /**
     * skipEvent keeps the selection handler from pushing the previous folder onto history again.
     * The handler still refreshes the views and buttons.
     */
    private void goBackInFolderHistory() {
        if (folderHistory.canGoBack()) {
            BookFsTreeModel.BookFsTreeItem prevFolderTreeItem = folderHistory.goBack();
            skipEvent = true;
            bookFsTreeView.getSelectionModel().select(prevFolderTreeItem);
            skipEvent = false;
        }
    }

    public BookFsTreeModel.BookFsTreeItem getSelectedTreeItem() {
        return (BookFsTreeModel.BookFsTreeItem) bookFsTreeView.getSelectionModel().getSelectedItem();
    }

    /**
     * Rebuilds the icon cells and then the table from getFolderAndFiles, so both views list the
     * same items in the same order. Clearing the selection first leaves nothing selected in the
     * new folder.
     */
    private void updateFolderFileList(BookFsTreeModel.BookFsTreeItem parentFolderTreeItem) {
        // 文件夹中的文件和子文件夹
        bookFsCellList.clearAllCells();
        bookFsCellList.clearSelection();
        CompositeUnmodifiableList<BookFsTreeModel.BookFsTreeItem> folderAndFiles = parentFolderTreeItem.getFolderAndFiles();
        for (BookFsTreeModel.BookFsTreeItem childTreeItem: folderAndFiles) {
            BookFsCell fileCell = new BookFsCell(childTreeItem.getValue(), this);
            bookFsCellList.getChildren().add(fileCell);
        }
        // For list view
        bookFsTableView.setBookFsList(
                folderAndFiles.stream().map(TreeItem::getValue).collect(Collectors.toList()));
    }

    private BookFsTreeModel.BookFsTreeItem getBookFsTreeItemById(long id) {
        return treeModel.getBookFsTreeItemById(id);
    }

    /**
     * Shows the loading state, then makes blocking calls for the book and for each requested node
     * type's finished names. It then sends the file-list request asynchronously. If the book
     * request fails, loading is turned off and the previous tree stays as it was.
     */
    private void loadBookDetail() {
        folderHistory.clear();
        loading.set(true);
        BookService bookService = ServiceFactory.defaultInstance().getServiceImpl(BookService.class);
        ClientResponse<BookApiJson> bookResp = bookService.getMediaInfo(collectParam.getBookId());
        if (bookResp == null || bookResp.getCode() != 0 || bookResp.getData() == null) {
            loading.set(false);
            return;
        }
        BookApiJson book = bookResp.getData();
        resourceNameLabel.setText(book.getName());
        resourceNameLabel.getTooltip().setText(book.getName());
        NodeType[] nodeTypes = collectParam.getNodeTypes();
        // New sets are created on each load, so names finished for a previously shown book do not
        // carry over.
        uploadFinishedComponentNames = new HashSet<>();
        uploadFinishedPrintAttach = new HashSet<>();
        uploadFinishedTypeSetAttach = new HashSet<>();
        uploadFinishedPrintShopAttach = new HashSet<>();
        // A TYPESETTINGFILE request fills uploadFinishedComponentNames. TYPESET_ATTACHMENT and
        // PRINTSHOP_ATTACHMENT each add to that set and to their own set. PRINT_ATTACHMENT fills
        // only uploadFinishedPrintAttach.
        for (NodeType nodeType : nodeTypes) {
            if (nodeType == NodeType.TYPESETTINGFILE) {
                ClientResponse<List<String>> resp = bookSvc.getUploadFinishedComponentNames(collectParam.getBookId());
                if (resp != null && resp.getCode() == 0 && resp.getData() != null) {
                    uploadFinishedComponentNames.addAll(resp.getData());
                }
            } else if (nodeType == NodeType.TYPESET_ATTACHMENT) {
                ClientResponse<List<String>> resp = bookSvc.getAttachUploadFinishedComponentNames(collectParam.getBookId());
                if (resp != null && resp.getCode() == 0 && resp.getData() != null) {
                    uploadFinishedComponentNames.addAll(resp.getData());
                }
                ClientResponse<List<String>> resp1 = bookSvc.getUploadFinishedTypeSetAttach(collectParam.getBookId());
                if (resp1 != null && resp1.getCode() == 0 && resp1.getData() != null) {
                    uploadFinishedTypeSetAttach.addAll(resp1.getData());
                }
            } else if (nodeType == NodeType.PRINTSHOP_ATTACHMENT) {
                ClientResponse<List<String>> resp = bookSvc.getPrintShopAttachUploadFinishedComponentNames(collectParam.getBookId(),collectParam.getDistributeId());
                if (resp != null && resp.getCode() == 0 && resp.getData() != null) {
                    uploadFinishedComponentNames.addAll(resp.getData());
                }
                ClientResponse<List<String>> resp1 = bookSvc.getUploadFinishedPrintShopAttach(collectParam.getBookId(),collectParam.getDistributeId());
                if (resp1 != null && resp1.getCode() == 0 && resp1.getData() != null) {
                    uploadFinishedPrintShopAttach.addAll(resp1.getData());
                }
            } else if (nodeType == NodeType.PRINT_ATTACHMENT) {
                ClientResponse<List<String>> resp = bookSvc.getUploadFinishedPrintAttach(collectParam.getBookId());
                if (resp != null && resp.getCode() == 0 && resp.getData() != null) {
                    uploadFinishedPrintAttach.addAll(resp.getData());
                }
            }
        }
        // Bumps the field and keeps a local copy for the callback to compare. Example: loads A
        // then B get 1 and 2; if A's response arrives after B started, 1 != 2 and it is dropped.
        int loadSn = ++this.loadSn;
        InvocationCallback<ClientResponse<List<BookFsApiJson>>> callback = new InvocationCallback<ClientResponse<List<BookFsApiJson>>>() {

            @Override
            public void failed(Throwable e) {
                e.printStackTrace();
                FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(rootPane), "加载目录结构失败!");
            }

            @Override
            public void completed(ClientResponse<List<BookFsApiJson>> bookFsResp) {
                if (loadSn != CollectController.this.loadSn) {
                    return;
                }
                initFileTree(bookFsResp);
            }
        };
        // A distributeId of 0 asks for the book's tree filtered by the node type values joined
        // with commas, plus the component name. Any other value asks for that printshop order's
        // attachment tree.
        if(collectParam.getDistributeId()==0) {
            StringJoiner nodeTypesJoiner = new StringJoiner(",");
            for (NodeType nodeType : nodeTypes) {
                nodeTypesJoiner.add(String.valueOf(nodeType.getValue()));
            }
            String nodeTypesStr = nodeTypesJoiner.toString();
            bookSvc.getBookFsList(book.getId(), nodeTypesStr, collectParam.getComponentName(), callback);
        }else {
            bookSvc.getPrintShopAttachmentsBookFsList(book.getId(),collectParam.getDistributeId(), callback);
        }
    }

    /**
     * A failed or empty response clears both content views, recomputes buttons and ends loading,
     * leaving the old tree root in place. A successful one rebuilds the model, selects a folder
     * and then ends loading.
     */
    private void initFileTree(ClientResponse<List<BookFsApiJson>> bookFsResp) {
        // 更新目录文件树
        if (bookFsResp != null && bookFsResp.getCode() == 0 && !Util.isNullOrEmpty(bookFsResp.getData())) {
            treeModel.initTreeModel(bookFsResp.getData());
            BookFsTreeModel.BookFsTreeItem rootTreeItem = treeModel.getRoot();
            // Replacing the root clears the selection and fires the handler with null. Without
            // skipEvent, the handler would queue a reselect of the old folder from the discarded
            // tree.
            skipEvent = true;
            bookFsTreeView.setRoot(rootTreeItem);
            skipEvent = false;

            // Priority order: the first top-level folder, then collectParam's folderId if above 0,
            // otherwise the saved lastSelectedFolderId if above 0. Example: folderId 0, saved id
            // 57, and no item 57 in the new tree gives row 0.
            long selectFolderId = 0;

            // 默认选中第一个目录
            if (!rootTreeItem.getChildren().isEmpty()) {
                selectFolderId = ((BookFsApiJson)rootTreeItem.getChildren().get(0).getValue()).getId();
            }
            // 优先选中指定的文件夹
            if (collectParam.getFolderId() > 0) {
                selectFolderId = collectParam.getFolderId();
            } else {
                // 否则选中上次操作的文件夹
                Preferences resNode = PreferenceManager.resourceNode(collectParam.getBookId());
                // Typesetting clients store the last folder per component instead of per book.
                // This must match the node used by TreeItemSelectionHandler, or the saved folder
                // is never found.
                if (GlobalVars.isTypeSettingClient()) {
                    resNode = PreferenceManager.typeSettingFileNode(collectParam.getComponentId());
                }
                long lastSelectedFolderId = resNode.getLong("lastSelectedFolderId", -1);
                if (lastSelectedFolderId > 0) {
                    selectFolderId = lastSelectedFolderId;
                }
            }

            BookFsTreeModel.BookFsTreeItem folderTreeItem = getBookFsTreeItemById(selectFolderId);
            if (folderTreeItem != null) {
                // Selecting fires TreeItemSelectionHandler, which builds the cells. This must
                // happen before the bookFsId lookup below, which searches those cells.
                bookFsTreeView.getSelectionModel().select(folderTreeItem);
            } else if (!rootTreeItem.getChildren().isEmpty()) {
                bookFsTreeView.getSelectionModel().select(0);
            }

            // 选中指定的文件或文件夹
            if (collectParam.getBookFsId() > 0) {
                bookFsCellList.findCellByBookFsId(collectParam.getBookFsId())
                              .ifPresent(cell -> cell.setSelected(true));
            }

            // Turned off last, so the content pane is already filled when it replaces the progress
            // box.
            loading.set(false);
        } else {
            // error handling
            bookFsTableView.getItems().clear();
            bookFsCellList.clearAllCells();
            bookFsCellList.clearSelection();
            updateButtonStates();
            loading.set(false);
        }
    }

    /**
     * Moves the tree selection to the double-clicked item when its id resolves to a tree item,
     * which makes it the current folder. Ids with no tree item do nothing.
     */
    @FXML
    void onFsItemCellDoubleClicked(ActionEvent e) {
        BookFsApiJson bookFsItem = ((BookFsCell)e.getSource()).getBookFsItem();
        TreeItem<BookFsApiJson> folderTreeItem = getBookFsTreeItemById(bookFsItem.getId());
        if (folderTreeItem != null) {
            bookFsTreeView.getSelectionModel().select(folderTreeItem);
        }
    }

    /**
     * Uploads the chosen directory into the current folder. The chooser remembers the directory's
     * parent for next time.
     */
    @FXML
    void onUploadFolder() {
        BookFsTreeModel.BookFsTreeItem selectedFolderTreeItem = getSelectedTreeItem();
        if (selectedFolderTreeItem != null) {
            BookFsApiJson selectedFolderFsItem = selectedFolderTreeItem.getValue();
            DirectoryChooser dirChooser = FileChooserManager.getInstance().getDirChooser("UploadDirChooser");
            dirChooser.setTitle("上传文件夹");
            File selectedFolder = dirChooser.showDialog(rootPane.getScene().getWindow());
            if (selectedFolder != null) {
                FileChooserManager.getInstance().setInitialDirectory("UploadDirChooser", selectedFolder.getParentFile());
                List<File> folderList = new ArrayList<>();
                folderList.add(selectedFolder);
                uploadFileListNameCheck(selectedFolderFsItem, folderList, false);
            }
        }
    }

    /**
     * Lets the user pick several files with a remembered extension filter and directory, then
     * sends them through the same name checks as folder and drop uploads.
     */
    @FXML
    void onUploadFile() {
        BookFsTreeModel.BookFsTreeItem selectedFolderTreeItem = getSelectedTreeItem();
        if (selectedFolderTreeItem != null) {
            BookFsApiJson selectedFolderFsItem = selectedFolderTreeItem.getValue();

            FileChooser.ExtensionFilter extensionFilter = FileChooserManager.getInstance().getInitialExtensionFilter(
                    "UploadExtensionFilter",
                    FileChooserManager.ALL_EF,
                    FileChooserManager.TYPOGRAPHY_EF,
                    FileChooserManager.PICTURE_EF,
                    FileChooserManager.OFFICE_EF,
                    FileChooserManager.TEXT_EF,
                    FileChooserManager.ALL_EF);

            FileChooser fileChooser = FileChooserManager.getInstance().getFileChooser(
                    "UploadFileChooser",
                    extensionFilter,
                    FileChooserManager.TYPOGRAPHY_EF,
                    FileChooserManager.PICTURE_EF,
                    FileChooserManager.OFFICE_EF,
                    FileChooserManager.TEXT_EF,
                    FileChooserManager.ALL_EF);
            fileChooser.setTitle("上传文件");
            fileChooser.setSelectedExtensionFilter(extensionFilter);
            List<File> selectedFiles = fileChooser.showOpenMultipleDialog(rootPane.getScene().getWindow());
            if (selectedFiles != null && !selectedFiles.isEmpty()) {
                FileChooserManager.getInstance().setInitialDirectory("UploadFileChooser", selectedFiles.get(0).getParentFile());
                FileChooserManager.getInstance().setInitialExtensionFilter("UploadExtensionFilter", fileChooser.getSelectedExtensionFilter());
                uploadFileListNameCheck(selectedFolderFsItem, selectedFiles, false);
            }
        }
    }

    @FXML
    void onDownload() {
        downLoad(false);
    }

    /**
     * leftOrRight true is the tree menu path: it downloads the selected tree folder and counts the
     * items currently listed, so an empty folder opens no chooser. false downloads the selected
     * cells and counts them.
     */
    private void downLoad(boolean leftOrRight) {
        // 选择目录, 下载选中的文件列表/文件夹

        BookFsTreeModel.BookFsTreeItem selectedFolderTreeItem = getSelectedTreeItem();
        selectedFolderTreeItem.getFolderAndFiles();

        long selCount;
        if (leftOrRight) {
            // 目录树: 按当前目录下的项数判断
            selCount = bookFsCellList.getChildren().size();

        } else {
            // 文件列表: 按选中的项数判断
            selCount = bookFsCellList.selectedCells().count();
        }

        List<BookFsApiJson> bookFsList = new ArrayList<>();
        if (leftOrRight) {
            // 下载目录树中选中的目录
            ObservableList<TreeItem<BookFsApiJson>> treeItems = bookFsTreeView.getSelectionModel().getSelectedItems();
            for (TreeItem treeItem : treeItems) {
                BookFsApiJson json = (BookFsApiJson) treeItem.getValue();
                bookFsList.add(json);
            }

        } else {
            bookFsList = bookFsCellList.selectedCells().map(BookFsCell::getBookFsItem).collect(Collectors.toList());
        }

        if (selCount > 0) {

            File dir = ResourceListController.chooseDownloadDir(rootPane.getScene().getWindow());
            if (dir != null) {
                startDownload(bookFsList, dir);
            }
        }

    }

    @FXML
    void onDownloadFolder() {
        downLoad(true);
    }

    /**
     * Items with fileId < 0 are treated as folders. They get a local directory named "name", then
     * "name(1)", "name(2)" while a directory of that name exists, and their contents are collected
     * under display path "/name". Anything else, including fileId 0, goes straight to
     * collectDownloadResources.
     */
    private void startDownload(List<BookFsApiJson> bookFsList, File dir) {
        List<DownloadTaskResource> resources = new ArrayList<>();
        for (BookFsApiJson bookFsItem : bookFsList) {
            if (bookFsItem.getFileId() < 0) {
                File file = new File(dir, bookFsItem.getName());
                int i = 0;
                while (file.exists() && file.isDirectory()) {
                    file = new File(dir, bookFsItem.getName() + "(" + (++i) + ")");

                }
                BookFsTreeModel.BookFsTreeItem folderTreeItem = getBookFsTreeItemById(bookFsItem.getId());
                for (BookFsTreeModel.BookFsTreeItem childTreeItem : folderTreeItem.getFolderAndFiles()) {
                    collectDownloadResources(file, "/" + bookFsItem.getName(), childTreeItem.getValue(), resources);
                }
            } else {
                collectDownloadResources(dir, "", bookFsItem, resources);
            }
            // With no component in collectParam, the component is looked up by the selected
            // folder's name, and the first node type picks which download-finished report is sent.
            // A folder named 其他 only reports for printshop attachments, with component id -1.
            // These reports are sent once per item, before the empty check below.
            if (collectParam.getComponentId() == 0) {
                long bookId = collectParam.getBookId();
                BookFsTreeModel.BookFsTreeItem selectedFolderTreeItem = getSelectedTreeItem();
                String comName = selectedFolderTreeItem.getValue().getName();
                if (!comName.equals("其他")) {
                    NodeType nodeType = collectParam.getNodeTypes()[0];
                    int componentId = orderClientService.getComponentIdByBookIdAndComName(comName, bookId);
                    if (nodeType == NodeType.TYPESET_ATTACHMENT) {
                        bookSvc.downloadTypesettingAttachmentFinished(componentId);
                    } else if (nodeType == NodeType.PRINTSHOP_ATTACHMENT) {
                        bookSvc.downloadPrintShopAttachmentFinished(componentId, collectParam.getDistributeId(), bookFsItem.getId());
                    } else {
                        bookSvc.downloadComponentFinished(componentId);
                    }
                } else {
                    if (selectedFolderTreeItem.getComponentTreeItem().getNodeType() == NodeType.PRINTSHOP_ATTACHMENT.getValue()) {
                        bookSvc.downloadPrintShopAttachmentFinished(-1, collectParam.getDistributeId(), bookFsItem.getId());
                    }

                }
            }
            // With a known component id, the same reports are made directly. For printshop
            // attachments the selected folder named 其他 again reports component -1.
            if (collectParam.getComponentId() > 0) {
                NodeType nodeType = collectParam.getNodeTypes()[0];
                if (nodeType == NodeType.TYPESET_ATTACHMENT) {
                    bookSvc.downloadTypesettingAttachmentFinished(collectParam.getComponentId());
                } else if (nodeType == NodeType.PRINTSHOP_ATTACHMENT) {
                    BookFsTreeModel.BookFsTreeItem selectedFolderTreeItem = getSelectedTreeItem();
                    String comName = selectedFolderTreeItem.getValue().getName();
                    if (comName.equals("其他")) {
                        bookSvc.downloadPrintShopAttachmentFinished(-1, collectParam.getDistributeId(), bookFsItem.getId());
                    } else {
                        bookSvc.downloadPrintShopAttachmentFinished(collectParam.getComponentId(), collectParam.getDistributeId(), bookFsItem.getId());
                    }

                } else {
                    bookSvc.downloadComponentFinished(collectParam.getComponentId());
                }
            }
        }

        // When no file was gathered, the user is told to upload first and no task is created; the
        // server reports above have already been sent.
        if (resources.isEmpty()) {
            FXUtil.showAlert(Alert.AlertType.INFORMATION, FXUtil.getWindow(rootPane), "没有文件，请先上传文件");
            return;
        }

        // The task is labelled with the selected folder's full path, prefixed by the book name,
        // for example "Book/Assets/Images".
        String rootDisplayName = getBookFsItemFullPath(getSelectedTreeItem().getValue());

        DownloadResourceTask task = new DownloadResourceTask(rootDisplayName, resources, dir);
        EventBus.getInstance().fireEvent(new TaskEvent(1, task));
        // Downloads change the server state that the withdraw buttons depend on, so states are
        // recomputed once the task has been handed off.
        updateButtonStates();
    }

    /**
     * Recursively adds one DownloadTaskResource per file below bookFsItem, keeping local and
     * display paths side by side. A file whose local name already exists gets a counter before the
     * extension: "a.pdf" becomes "a1.pdf", then "a2.pdf". A name without a dot becomes "readme1".
     * Subfolders reuse their name with no counter.
     */
    private void collectDownloadResources(File dir, String displayPath, BookFsApiJson bookFsItem, List<DownloadTaskResource> downloadItems) {
        String bookFsItemName = bookFsItem.getName();
        if (bookFsItem.getFileId() > 0) { // 文件
            File file = new File(dir, bookFsItemName);
            int i = 0;
            while (file.exists() && !file.isDirectory()) {
                int dotIndex = bookFsItemName.lastIndexOf(".");
                String name = dotIndex < 0 ? bookFsItemName + (++i)
                        : bookFsItemName.substring(0, dotIndex) + (++i) + bookFsItemName.substring(dotIndex);
                file = new File(dir, name);
            }
            // Creates the local parent directories up front so the download task can write each
            // file into an existing folder.
            file.getParentFile().mkdirs();
            downloadItems.add(new DownloadTaskResource(
                    -1L,
                    bookFsItem.getId(),
                    bookFsItem.getFileSize(),
                    bookFsItem.getMD5(),
                    file,
                    displayPath + "/" + bookFsItemName));
        } else { // 文件夹
            BookFsTreeModel.BookFsTreeItem folderTreeItem = getBookFsTreeItemById(bookFsItem.getId());

            File subDir = new File(dir, bookFsItemName);
            String subDirDispPath = displayPath + "/" + bookFsItemName;
            for (BookFsTreeModel.BookFsTreeItem childFileTreeItem : folderTreeItem.getFolderAndFiles()) {
                collectDownloadResources(subDir, subDirDispPath, childFileTreeItem.getValue(), downloadItems);
            }
        }
    }

    /**
     * 上传文件列表时先进行文件名字检查
     *
     * @param parentFolderItem 上传的目标文件夹
     * @param files 要上传的文件或文件夹
     * @param isDragUpload 是否为拖拽上传
     */
    void uploadFileListNameCheck(BookFsApiJson parentFolderItem, List<File> files, boolean isDragUpload) {
        //检测文件夹是否可以上传
        if (dirTreeUploadFileMenuItem.isDisable() && !isDragUpload) {
            // The disabled state of dirTreeUploadFileMenuItem, set by updateButtonStates, is the
            // permission check. Only calls with isDragUpload true skip it.
            FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "本目录下不允许直接上传文件或文件夹,请上传到子目录中!");
            return;
        }
        //检测是否为合法的文件夹上传
        List<Pair<String, File>> uploadList = new ArrayList<>();
        // Validates every file before anything is uploaded. A bad folder, a bad name or a zip
        // holding disallowed types stops the whole batch with an alert. An empty check string
        // means the file passed.
        for (File file : files) {
            if (file.isDirectory()) {
                String checkName = FileFilterUtil.folderFileNameCheck(file, false);
                if (!checkName.isEmpty()) {
                    FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "上传文件夹包含" + checkName + "类型的不合法文件，请选择符合标准的文件夹");
                    return;
                }
            }
            File parent = file.getParentFile();
            // Keys are made relative to the parent, so they keep the top-level name. Choosing
            // folder x/photos holding a.jpg gives key "photos/a.jpg"; a single file x/a.jpg gives
            // "a.jpg". Backslashes become '/'.
            Path rootPath = parent == null ? file.toPath() : parent.toPath();
            String fileName = file.getName();
            String fileNameCheck = FileFilterUtil.fileNameCheck(fileName);
            if (!fileNameCheck.isEmpty()) {
                FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "上传文件包含" + fileNameCheck + "类型的不合法文件，请选择符合标准的文件");
                return;
            }
            if (FileFilterUtil.isZipFile(fileName)) {
                //检验压缩包里面是否包含非法文件类型
                List<String> result = new ArrayList<>(16);
                String zipFileItemsTypeCheck = FileFilterUtil.zipFileItemsTypeCheck(file, result);
                if (!result.isEmpty()) {
                    FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "上传文件包含" + zipFileItemsTypeCheck + "类型的不合法文件，请选择符合标准的文件");
                    return;
                }
            }
            // Files.walk on a plain file yields just that file, so files and folders share this
            // path. An IOException is printed and the loop moves on to the next file.
            try {
                Files.walk(file.toPath())
                        .filter(path -> Files.isRegularFile(path))
                        .map(path -> new Pair<>(rootPath.relativize(path).toString().replace('\\', '/'), path.toFile()))
                        .collect(Collectors.toCollection(() -> uploadList));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        //文件名相同时, 需要质检则先校验文件再弹出校验结果框, 否则弹出文件已存在处理框
        List<String> fileNames = uploadList.stream().map(Pair::getKey).collect(Collectors.toList());
        //获取服务器上已存在的同名文件和文件md5列表
        ClientResponse<CheckFileNameResult> uploadSameFileNameRes =
                bookSvc.getSameFileNames(parentFolderItem.getId(), collectParam.getComponentName(), fileNames);
        CheckFileNameResult checkFileNameResult = uploadSameFileNameRes.getData();
        List<String> uploadSameFileNameList = checkFileNameResult.getExistPaths();
        boolean delteBtnDisable = !checkFileNameResult.isPrinterDeleteOtherFile();

        ClientResponse<Boolean> valid = bookSvc.getFileNameValid(fileNames);
        boolean needFileCheck = GlobalVars.needCheckTypesetFile();
        Map<String, String> finalFileMD5 = checkFileNameResult.getSameFileInfos();
        List<Pair<String, SameFileInfo>> result = new ArrayList<>();
        // When the server rejects the names, only the special-character alert is shown and nothing
        // is uploaded.
        if (valid.getData()) {
            if (uploadSameFileNameList != null && uploadSameFileNameList.size() > 0) {

                //重复文件的情况下
                if (parentFolderItem.getNodeType() == NodeType.TYPESETTINGFILE.getValue() && needFileCheck) {
                    //统计pdf、ps以外文件的大小, 并校验同名文件
                    long filesSize = uploadList.stream().filter(pair -> !pair.getKey().toLowerCase().endsWith(".pdf") && !pair.getKey().toLowerCase().endsWith(".ps")
                    ).mapToLong(pair -> pair.getValue().length()).sum();
                    List<Pair<String, File>> sameFiles = uploadList.stream().filter(pair -> uploadSameFileNameList.contains(pair.getKey().substring(pair.getKey().lastIndexOf("/") + 1)))
                            .collect(Collectors.toList());
                    FileCheckTask fileCheckTask = new FileCheckTask(filesSize, sameFiles, finalFileMD5, result);
                    CommonProgressDialog progressDialog = new CommonProgressDialog(rootPane.getScene().getWindow(), "文件校验", fileCheckTask);
                    progressDialog.show();
                    try {
                        Thread thread = new Thread(fileCheckTask);
                        thread.start();
                        // join waits for the check thread to finish, so `result` is complete
                        // before the results dialog reads it.
                        thread.join();
                        showFileCheckResultDialog(parentFolderItem, uploadList, delteBtnDisable, result, finalFileMD5);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    showDialog(parentFolderItem, uploadSameFileNameList, uploadList, delteBtnDisable);
                }
            } else {
                //不存在重复文件的情况下直接上传
                startUpload(parentFolderItem, uploadList, null);
            }
        } else {
            FXUtil.showAlert(Alert.AlertType.INFORMATION, rootPane.getScene().getWindow(), "文件名称不能包含特殊字符！");
        }
    }

    /**
     * Offers overwrite all, overwrite selected, or cancel. Both overwrite buttons are disabled
     * when the server says the printer may not delete other files. Overwrite selected drops every
     * upload whose full relative key is in the not-selected list; cancel uploads nothing.
     */
    private void showDialog(BookFsApiJson parentFolderItem, List<String> sameFileNameList, List<Pair<String, File>> uploadList, boolean delteBtnDisable) {

        UploadFileNameCheck uploadFileNameCheck = new UploadFileNameCheck(sameFileNameList, "以下文件已存在, 请选择处理方式", true);
        DialogBuilder
                .create()
                .title("文件已存在")
                .content(uploadFileNameCheck)
                .button(
                        new ButtonType("全部覆盖"), false, false, delteBtnDisable, DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER,
                        event -> {

                            startUpload(parentFolderItem, uploadList, null);

                        })
                .button(
                        new ButtonType("覆盖选择项"), false, false, delteBtnDisable, DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER,
                        event -> {
                            List<String> unSelectList = uploadFileNameCheck.getNotSelectedFilePaths();
                            List<Pair<String, File>> newUploadList = uploadList.stream().filter(
                                    pair -> !(unSelectList.contains(pair.getKey()))).collect(Collectors.toList());

                            startUpload(parentFolderItem, newUploadList, null);
                        })
                .button(
                        new ButtonType("取消上传", ButtonBar.ButtonData.CANCEL_CLOSE), true, true, false,
                        DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER,
                        null)
                .build()
                .showInWindow(rootPane.getScene().getWindow());
    }

    /**
     * Same three-way choice after a quality check. "Upload selected" also removes each unselected
     * name from sameFileInfoMap, so the task receives MD5 entries only for files it actually
     * uploads.
     */
    public void showFileCheckResultDialog(BookFsApiJson parentFolderItem, List<Pair<String, File>> uploadList,
                                          boolean delteBtnDisable, List<Pair<String, SameFileInfo>> sameFileNameList, Map<String, String> sameFileInfoMap) {

        UploadFileCheckResult uploadFileCheckResult = new UploadFileCheckResult(sameFileNameList, "请选择处理方式", true);
        DialogBuilder
                .create()
                .title("文件校验结果")
                .content(uploadFileCheckResult)
                .button(
                        new ButtonType("全部上传"), false, false, delteBtnDisable, DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER,
                        event -> {
                            startUpload(parentFolderItem, uploadList, sameFileInfoMap);

                        })
                .button(
                        new ButtonType("上传选择项"), false, false, delteBtnDisable, DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER,
                        event -> {
                            List<String> unSelectList = uploadFileCheckResult.tableView.getUnSelectedFilePaths();
                            List<Pair<String, File>> newUploadList = uploadList.stream().filter(
                                    pair -> !(unSelectList.contains(pair.getKey()))).collect(Collectors.toList());
                            for (String name : unSelectList) {
                                if (sameFileInfoMap.containsKey(name)) {
                                    sameFileInfoMap.remove(name);
                                }
                            }

                            startUpload(parentFolderItem, newUploadList, sameFileInfoMap);
                        })
                .button(
                        new ButtonType("取消上传", ButtonBar.ButtonData.CANCEL_CLOSE), true, true, false,
                        DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER,
                        null)
                .build()
                .showInWindow(rootPane.getScene().getWindow());
    }
    /**
     * Does nothing for an empty list. Otherwise it builds one resource per file, using its
     * relative key as both paths, and fires a type-0 TaskEvent. The UploadMaterialTaskParam
     * carries book, component name, folder id, folder node type, distributeId and the MD5 map. It
     * returns with later TaskEvents and decides which listeners in initialize and onTaskEvent
     * react.
     */
    private void startUpload(BookFsApiJson folderItem, List<Pair<String, File>> fileList, Map<String, String> sameFileInfoMap) {
        // 启动上传任务
        if (fileList.isEmpty()) {
            return;
        }
        // The component name comes from the target folder's component ancestor in the current tree
        // model, so the folder must belong to the loaded tree.
        BookFsTreeModel.BookFsTreeItem treeItem = treeModel.getBookFsTreeItemById(folderItem.getId());
        BookFsTreeModel.BookFsTreeItem componentTreeItem = treeItem.getComponentTreeItem();

        List<UploadTaskResource> uploadResList = new ArrayList<>();

        for (Pair<String, File> pathFilePair : fileList) {
            File aFile = pathFilePair.getValue();
            String path = pathFilePair.getKey();
            UploadTaskResource res = new UploadTaskResource(
                    aFile.length(), aFile,
                    false,
                    path, path);

            uploadResList.add(res);
        }

        UploadResourceTask task = new UploadResourceTask(
                fileList.get(0).getValue().getParentFile(),
                fileList.get(0).getValue().getParentFile().getAbsolutePath(),
                uploadResList,
                new UploadMaterialTaskParam(
                        collectParam.getBookId(),
                        componentTreeItem.getValue().getName(),
                        folderItem.getId(),
                        folderItem.getNodeType(),
                        collectParam.getDistributeId(),
                        sameFileInfoMap));

        EventBus.getInstance().fireEvent(new TaskEvent(0, task));
    }

    private String checkFileName(String text) {
        return checkFsItemName(false, text);
    }

    private String checkFolderName(String text) {
        return checkFsItemName(true, text);
    }

    /**
     * Returns null when the name is valid, otherwise the message to show. Both kinds reject null,
     * empty, and any of the nine characters in illegalChars. Files also reject a leading dot:
     * ".hidden" fails as a file name but passes as a folder name.
     */
    private String checkFsItemName(boolean folder, String text) {
        if (folder) {
            if (text == null || text.equals("")) {
                return "请输入文件夹名称";
            }

            String illegalChars = "\\/:*?\"<>|";
            for (int i = 0; i < illegalChars.length(); i++) {
                if (text.contains(illegalChars.substring(i, i + 1))) {
                    return "文件夹名称不能包含以下字符 " + illegalChars;
                }
            }
        } else { // 文件
            if (text == null || text.equals("")) {
                return "请输入文件名称";
            }

            String illegalChars = "\\/:*?\"<>|";
            for (int i = 0; i < illegalChars.length(); i++) {
                if (text.contains(illegalChars.substring(i, i + 1))) {
                    return "文件名称不能包含以下字符 " + illegalChars;
                }
            }

            if (text.startsWith(".")) {
                return "文件名称不能以\".\"开头";
            }
        }

        return null;
    }

    /**
     * Creates the folder on the server under the selected folder with that folder's node type,
     * then reloads the whole page. The reload reselects the saved lastSelectedFolderId, usually
     * the folder the user was in, unless collectParam names a folderId. Code -2 reports a name
     * clash; other failure codes show nothing.
     */
    @FXML
    void onCreateNewFolder() {
        // 在所选择的当前目录下创建一个新文件夹
        BookFsTreeModel.BookFsTreeItem selectedFolderTreeItem = getSelectedTreeItem();

        if (selectedFolderTreeItem != null) {
            TextInput input = new TextInput("名称:", "", "", "", true, this::checkFolderName);
            DialogBuilder
                    .create()
                    .title("新建文件夹")
                    .content(input)
                    .okCancelButton(DialogBuilder.HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER,
                            event -> {
                                String newName = input.getInput();
                                newName = newName.trim();
                                ClientResponse<BookFsApiJson> resp = fileSvc.createFolder(
                                        newName,
                                        collectParam.getBookId(),
                                        selectedFolderTreeItem.getValue().getId(),
                                        selectedFolderTreeItem.getValue().getNodeType(),
                                        collectParam.getDistributeId());
                                if (resp != null && resp.getCode() == 0) {
                                    loadBookDetail();
                                } else if (resp != null && resp.getCode() == -2) {
                                    FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "当前目录下已有相同名称的文件夹!");
                                }
                            })
                    .build()
                    .showInWindow(rootPane.getScene().getWindow());
        }
    }

    /**
     * Renames the selected tree folder when canRenameOrDelete allows it. On success the name is
     * changed in place and the tree item and matching cell are refreshed, without a reload. The
     * component name is passed so the server can scope the rename.
     */
    @FXML
    void onRenameFolder() {
        // 更改树中的选中目录名
        BookFsTreeModel.BookFsTreeItem selectedTreeItem = (BookFsTreeModel.BookFsTreeItem) bookFsTreeView.getSelectionModel().getSelectedItem();
        if (selectedTreeItem == null) {
            return;
        }
        BookFsTreeModel.BookFsTreeItem componentTreeItem = selectedTreeItem.getComponentTreeItem();
        String comName = componentTreeItem.getValue().getName();
        if (!selectedTreeItem.canRenameOrDelete()) {
            return;
        }
        BookFsApiJson bookFsItem = selectedTreeItem.getValue();
        TextInput input = new TextInput("新名称:", "", "", bookFsItem.getName(), true, this::checkFolderName);
        DialogBuilder
                .create()
                .title("重命名文件夹")
                .content(input)
                .okCancelButton(DialogBuilder.HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER,
                        event -> {
                            String newName = input.getInput();
                            newName = newName.trim();
                            ClientResponse<String> resp = fileSvc.renameFileOrFolder(bookFsItem.getId(), newName, comName, collectParam.getDistributeId());
                            if (resp != null && resp.getCode() == 0) {
                                bookFsItem.setName(newName);
                                selectedTreeItem.update();
                                bookFsCellList.findCellByBookFsId(bookFsItem.getId())
                                              .ifPresent(BookFsCell::updateBookFsCellName);
                            } else if (resp != null && resp.getCode() == -2) {
                                FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "当前目录下已有相同名称的文件夹!");
                            }
                        })
                .build()
                .showInWindow(rootPane.getScene().getWindow());
    }

    /**
     * Acts only when exactly one item is selected and it is a folder. It reuses whatever handler
     * the cell list has as its double-click action, with that cell as the event source.
     */
    @FXML
    void onOpenFolderOrFile() {
        long selCount = bookFsCellList.selectedCells().count();
        BookFsApiJson bookFsItem = bookFsCellList.selectedCells().findFirst().get().getBookFsItem();
        BookFsCell sourceCell = bookFsCellList.findCellByBookFsId(bookFsItem.getId()).get();
        if (sourceCell.isFolderCell() && selCount == 1) {
            EventHandler<ActionEvent> eventHandler = bookFsCellList.onCellDoubleClickedProperty().get();
            if (eventHandler != null) {
                eventHandler.handle(new ActionEvent(sourceCell, bookFsCellList));
            }
        }
    }

    /**
     * Works on a single selected cell. For files the extension is split off and shown as a fixed
     * suffix, so the user edits only the stem. The OK button's filter consumes the click to keep
     * the dialog open on invalid input or a changed extension. A server error lets the dialog
     * close after the alert.
     */
    @FXML
    void onRename() {
        // 编辑选中的文件或文件夹名
        long selCount = bookFsCellList.selectedCells().count();
        if (selCount == 1) {
            BookFsTreeModel.BookFsTreeItem selectedTreeItem = (BookFsTreeModel.BookFsTreeItem) bookFsTreeView.getSelectionModel().getSelectedItem();
            BookFsTreeModel.BookFsTreeItem componentTreeItem = selectedTreeItem.getComponentTreeItem();
            String comName = componentTreeItem.getValue().getName();
            BookFsApiJson bookFsItem = bookFsCellList.selectedCells().findFirst().get().getBookFsItem();
            TextInput input;
            String oldFileExt;
            boolean isFolder = bookFsItem.getFileId() <= 0;
            String type = isFolder ? "文件夹" : "文件";
            String oldFileName = bookFsItem.getName();

            if (isFolder) {
                input = new TextInput("新名称:", "", "", bookFsItem.getName(), true, this::checkFolderName);
                oldFileExt = "";
            } else {
                oldFileExt = Util.getFileExt(oldFileName, true);
                String fileNameWithoutExt = oldFileName.substring(0, oldFileName.length() - oldFileExt.length());
                input = new TextInput("新名称:", "", oldFileExt, fileNameWithoutExt, true, this::checkFileName);
            }

            Window ownerWindow = rootPane.getScene().getWindow();
            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.initOwner(ownerWindow);
            dialog.setTitle("重命名" + type);
            dialog.getDialogPane().setContent(input);

            dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

            dialog.setOnShown(event -> {
                input.defaultNode().requestFocus();
            });

            Button okButton = (Button) dialog.getDialogPane().lookupButton(ButtonType.OK);
            okButton.addEventFilter(ActionEvent.ACTION, event -> {
                if (input.doValidate()) {
                    // The extension is derived again from the combined name and compared with the
                    // old one, so the stem cannot change what getFileExt reads as the extension.
                    String newName = input.getInput() + oldFileExt;
                    if (!isFolder && !Util.getFileExt(newName, true).equals(oldFileExt)) {
                        FXUtil.showAlert(Alert.AlertType.ERROR, ownerWindow, "不能修改文件扩展名!");
                        event.consume();
                        return;
                    }
                    ClientResponse<String> resp = fileSvc.renameFileOrFolder(bookFsItem.getId(), newName, comName, collectParam.getDistributeId());
                    if (resp != null && resp.getCode() == 0) {
                        bookFsItem.setName(newName);
                        // Files may have no tree item, so the tree refresh is skipped when the
                        // lookup returns null. The table row is updated only when the matching
                        // cell exists.
                        BookFsTreeModel.BookFsTreeItem bookFsTreeItem = treeModel.getBookFsTreeItemById(bookFsItem.getId());
                        if (bookFsTreeItem != null) {
                            bookFsTreeItem.update();
                        }
                        bookFsCellList.findCellByBookFsId(bookFsItem.getId())
                                      .ifPresent(cell -> {
                                          bookFsTableView.updateBookFs(bookFsItem);
                                          cell.updateBookFsCellName();
                                      });
                    } else if (resp != null && resp.getCode() == -2) {
                        FXUtil.showAlert(Alert.AlertType.ERROR, ownerWindow, "当前目录下已有相同名称的" + type + "!");
                    } else {
                        FXUtil.showAlert(Alert.AlertType.ERROR, ownerWindow, "重命名" + type + "失败!");
                    }
                } else {
                    event.consume();
                }
            });
            dialog.show();
        }
    }

    /**
     * Deletes the selected tree folder after confirmation on a background thread. A progress
     * dialog is shown with a 500 delay. On success the folder is removed from the model and its
     * parent is selected, which refreshes the views through the selection handler; counts are then
     * recalculated.
     */
    @FXML
    void onDeleteFolder() {
        // 删除文件夹树中的选中目录及其所有文件和文件夹
        BookFsTreeModel.BookFsTreeItem selectedTreeItem = getSelectedTreeItem();
        if (selectedTreeItem == null) {
            return;
        }
        if (!selectedTreeItem.canRenameOrDelete()) {
            return;
        }
        BookFsTreeModel.BookFsTreeItem componentTreeItem = selectedTreeItem.getComponentTreeItem();
        String componentName = componentTreeItem.getValue().getName();
        BookFsApiJson folderFsItem = selectedTreeItem.getValue();

        boolean r = FXUtil.showConfirm(rootPane.getScene().getWindow(),
                "确定要删除文件夹 \"" + folderFsItem.getName() + "\" 吗?");
        if (r) {
            List<BookFsApiJson> filesAndFoldersToDelete = Collections.singletonList(folderFsItem);
            DeleteFileOrFolderTask task = new DeleteFileOrFolderTask(filesAndFoldersToDelete, componentName, collectParam.getDistributeId());
            task.setOnSucceeded(event -> {
                treeModel.removeTreeItemById(folderFsItem.getId());
                BookFsTreeModel.BookFsTreeItem parentTreeItem = treeModel.getBookFsTreeItemById(folderFsItem.getParentId());
                bookFsTreeView.getSelectionModel().select(parentTreeItem);
                updateFileCount();
            });
            CommonProgressDialog progressDialog = new CommonProgressDialog(FXUtil.getWindow(rootPane), "删除文件夹", task);
            progressDialog.delayedShow(500);
            new Thread(task).start();
        }
    }

    /**
     * Deletes every selected cell after a confirmation that names one item or gives the count, for
     * example "确定要删除选中的 3 项吗?". Only the items the task returns as removed are taken out of the
     * model and both views.
     */
    @SuppressWarnings("unchecked")
    @FXML
    void onDelete() {
        // 删除选中的文件和目录
        long selCount = bookFsCellList.selectedCells().count();
        if (selCount > 0) {
            BookFsTreeModel.BookFsTreeItem selectedTreeItem = getSelectedTreeItem();
            BookFsTreeModel.BookFsTreeItem componentTreeItem = selectedTreeItem.getComponentTreeItem();
            String componentName = componentTreeItem.getValue().getName();
            String msg;
            if (selCount == 1) {
                BookFsApiJson bookFsItem = bookFsCellList.selectedCells().findFirst().get().getBookFsItem();
                msg = "确定要删除" + (bookFsItem.getFileId() > 0 ? "文件" : "文件夹") + " \"" +
                        bookFsItem.getName() + "\" 吗?";
            } else {
                msg = "确定要删除选中的 " + selCount + " 项吗?";
            }
            boolean r = FXUtil.showConfirm(rootPane.getScene().getWindow(), msg);
            if (r) {
                List<BookFsApiJson> filesAndFoldersToDelete = bookFsCellList.selectedCells()
                        .map(BookFsCell::getBookFsItem).collect(Collectors.toList());

                DeleteFileOrFolderTask task = new DeleteFileOrFolderTask(filesAndFoldersToDelete, componentName, collectParam.getDistributeId());
                task.setOnSucceeded(event -> {
                    List<BookFsApiJson> removedFileAndFolders = (List<BookFsApiJson>) task.getValue();
                    for (BookFsApiJson fileOrFolder : removedFileAndFolders) {
                        treeModel.removeTreeItemById(fileOrFolder.getId());
                    }

                    bookFsCellList.removeBookFsList(removedFileAndFolders);
                    bookFsTableView.removeBookFsList(removedFileAndFolders);
                    updateFileCount();
                });
                CommonProgressDialog progressDialog = new CommonProgressDialog(FXUtil.getWindow(rootPane), "删除", task);
                progressDialog.delayedShow(500);
                new Thread(task).start();
            }
        }
    }

    /**
     * Recounts the whole tree from the root after deletions change file totals.
     */
    private void updateFileCount() {
        updateFileCount(treeModel.getRoot());
    }

    /**
     * Post-order: children are counted first, then a folder's count is its subfolders' counts plus
     * its direct files. Example: folder A with 2 files and a subfolder B with 3 files gives B 3
     * and A 5.
     */
    @SuppressWarnings("unchecked")
    private void updateFileCount(BookFsTreeModel.BookFsTreeItem treeItem) {
        // 递归更新所有文件夹
        ObservableList<TreeItem<BookFsApiJson>> children = treeItem.getChildren();
        for (TreeItem<BookFsApiJson> child : children) {
            updateFileCount((BookFsTreeModel.BookFsTreeItem) child);
        }
        int fileCount = 0;
        for (TreeItem<BookFsApiJson> child : children) {
            fileCount += child.getValue().getFileCount();
        }
        ObservableList<BookFsTreeModel.BookFsTreeItem> files = treeItem.getFiles();
        fileCount += files.size();
        setFileCount(treeItem, fileCount);
    }

    /**
     * A root whose value is null is skipped.
     */
    private void setFileCount(BookFsTreeModel.BookFsTreeItem treeItem, int fileCount) {
        BookFsApiJson fileItem = treeItem.getValue();
        if (fileItem != null) {
            int oldFileCount = fileItem.getFileCount();
            if (oldFileCount != fileCount) {
                fileItem.setFileCount(fileCount);
                // Setting the same object again would not notify listeners, so the value is
                // cleared and set back to make the tree cell redraw "name (count)".
                treeItem.setValue(null); // trigger refresh
                treeItem.setValue(fileItem);
            }
        }
    }

    /**
     * Walks up through parent ids until a parentId <= 0 or a parent missing from the model, then
     * puts the book name in front. Example: folder Images under Assets in book Math gives
     * "Math/Assets/Images".
     */
    private String getBookFsItemFullPath(BookFsApiJson bookFsItem) {
        LinkedList<String> pathElements = new LinkedList<>();
        while (bookFsItem != null) {
            pathElements.addFirst(bookFsItem.getName());
            if (bookFsItem.getParentId() <= 0) {
                bookFsItem = null;
            } else {
                TreeItem<BookFsApiJson> parentTreeItem = getBookFsTreeItemById(bookFsItem.getParentId());
                bookFsItem = parentTreeItem == null ? null : parentTreeItem.getValue();
            }
        }

        pathElements.addFirst(resourceNameLabel.getText());

        StringJoiner sj = new StringJoiner("/", "", "");
        for (String pathEle : pathElements) {
            sj.add(pathEle);
        }
        return sj.toString();
    }

    /**
     * Dropping on the cell list targets the current folder. Dropping on a tree row targets that
     * row, which is also selected and expanded so its contents show during the drag. Empty tree
     * rows and other sources accept nothing.
     */
    @SuppressWarnings("unchecked")
    @FXML
    void onFilesDragOver(DragEvent event) {
        BookFsTreeModel.BookFsTreeItem targetFolderTreeItem;
        if (event.getSource() instanceof BookFsCellList) {
            targetFolderTreeItem = getSelectedTreeItem();
        } else if (event.getSource() instanceof TreeCell) {
            targetFolderTreeItem = (BookFsTreeModel.BookFsTreeItem) ((TreeCell<BookFsApiJson>) event.getSource()).getTreeItem();
            if (targetFolderTreeItem != null) {
                bookFsTreeView.getSelectionModel().select(targetFolderTreeItem);
                if (!targetFolderTreeItem.isExpanded()) {
                    targetFolderTreeItem.setExpanded(true);
                }
            }
        } else {
            return;
        }
        if (targetFolderTreeItem != null) {
            FXUtil.acceptFileDrop(event);
        }
    }

    /**
     * Uploads dropped files into the target folder through uploadFileListNameCheck, with
     * isDragUpload false, so the same permission check applies. The drop is marked completed even
     * when the dragboard held no files.
     */
    @SuppressWarnings("unchecked")
    @FXML
    void onFilesDropped(DragEvent event) {
        BookFsTreeModel.BookFsTreeItem targetFolderTreeItem;
        if (event.getSource() instanceof BookFsCellList) {
            targetFolderTreeItem = getSelectedTreeItem();
        } else if (event.getSource() instanceof TreeCell) {
            targetFolderTreeItem = (BookFsTreeModel.BookFsTreeItem) ((TreeCell<BookFsApiJson>) event.getSource()).getTreeItem();
        } else {
            return;
        }
        if (targetFolderTreeItem != null) {
            BookFsApiJson selectedFolderFsItem = targetFolderTreeItem.getValue();
            Dragboard db = event.getDragboard();
            if (db.hasContent(DataFormat.FILES)) {
                List<File> fileList = (List<File>)db.getContent(DataFormat.FILES);
                uploadFileListNameCheck(selectedFolderFsItem, fileList, false);
            }

            event.setDropCompleted(true);
            event.consume();
        }
    }

    @FXML
    void onGoBack() {
        EventBus.getInstance().fireEvent(new UINavigationEvent(null));
    }

    public long getBookId() {
        return collectParam.getBookId();
    }

    /**
     * Opens the upload log dialog for this book and its node types. It also passes whether the
     * page is in material-collect mode.
     */
    @FXML
    void onOperaterLog() {
        // 打开上传日志显示对话框
        long bookId = collectParam.getBookId();

        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(getClass(), "/fxml/publisher/UploadLogList.fxml");
        UploadLogListController controller = (UploadLogListController) result.getController();
        controller.setBookId(bookId, collectParam.getNodeTypes(), uiMode == UIMode.MATERIAL_COLLECT);
        controller.showDialog(rootPane.getScene().getWindow());
    }

    /**
     * Reads componentName directly; the outer class may use CollectParam's private fields.
     */
    @FXML
    void onCheckResult() {
        // 打开质检结果显示对话框
        long bookId = collectParam.getBookId();

        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(getClass(), "/fxml/publisher/FileCheckList.fxml");
        FileCheckListController controller = (FileCheckListController) result.getController();
        controller.setParam(bookId, collectParam.componentName);
        controller.showDialog(rootPane.getScene().getWindow());
    }

    /**
     * Dispatches on the node type of the selected folder's component ancestor, not the selected
     * folder itself. Each notify method asks for confirmation first. Other node types do nothing.
     */
    @FXML
    void onUploadFinished() {
        long bookId = collectParam.getBookId();

        BookFsTreeModel.BookFsTreeItem selectedTreeItem = (BookFsTreeModel.BookFsTreeItem) bookFsTreeView.getSelectionModel().getSelectedItem(); // 当前选中的目录
        BookFsTreeModel.BookFsTreeItem componentTreeItem = selectedTreeItem.getComponentTreeItem(); // 所属组件目录
        if (componentTreeItem != null) {
            String componentName = componentTreeItem.getValue().getName();
            int nodeType = componentTreeItem.getNodeType();
            if (nodeType == NodeType.MATERIALFILE.getValue()) {
                notifyMaterialFinish(bookId, componentName);
            } else if (nodeType == NodeType.TYPESETTINGFILE.getValue()) {
                notifyTypeSettingFileFinish(bookId, componentName);
            } else if(nodeType == NodeType.PRINTSHOP_ATTACHMENT.getValue()){
                notifyPrintShopAttachFinish(bookId, componentName,collectParam.getDistributeId());
            }else if (nodeType == NodeType.TYPESET_ATTACHMENT.getValue()) {
                notifyTypeSetAttachFinish(bookId, componentName);
            } else if (nodeType == NodeType.PRINT_ATTACHMENT.getValue()) {
                notifyPrintAttachFinish(bookId, componentName);
            }
        }
    }

    /**
     * Each notify method follows the same pattern: confirm, then an asynchronous server call. Code
     * 0 adds the name to the matching finished set, rebuilds the file list and recomputes buttons,
     * which blocks further uploads to the component. Any other code shows the server's message.
     */
    private void notifyPrintAttachFinish(long bookId, String componentName) {
        Window window = FXUtil.getWindow(rootPane);
        if (!FXUtil.showConfirm(window, "印刷附件是否已经上传完成？")) {
            return;
        }
        bookSvc.notifyPrintAttachFinish(bookId, componentName, NodeType.PRINT_ATTACHMENT.getValue(), new InvocationCallback<ClientResponse<String>>() {

            @Override
            public void failed(Throwable e) {
                FXUtil.showAlert(Alert.AlertType.ERROR,window,"操作处理失败，请联系技术人员！");
            }

            @Override
            public void completed(ClientResponse<String> resp) {
                if (resp.getCode() == 0) {
                    uploadFinishedPrintAttach.add(componentName);
                    updateFolderFileList(getSelectedTreeItem());
                    updateButtonStates();
                    FXUtil.showAlert(Alert.AlertType.INFORMATION,window,"已通知服务器上传完成");
                } else {
                    FXUtil.showAlert(Alert.AlertType.ERROR,window,resp.getMessage());
                }
            }
        });
    }

    private void notifyTypeSetAttachFinish(long bookId, String componentName) {
        Window window = FXUtil.getWindow(rootPane);
        if (!FXUtil.showConfirm(window, "排版附件是否已经上传完成？")) {
            return;
        }
        bookSvc.notifyTypeSetAttachFinish(bookId, componentName, NodeType.TYPESET_ATTACHMENT.getValue(), new InvocationCallback<ClientResponse<String>>() {

            @Override
            public void failed(Throwable e) {
                FXUtil.showAlert(Alert.AlertType.ERROR,window,"操作处理失败，请联系技术人员！");
            }

            @Override
            public void completed(ClientResponse<String> resp) {
                if (resp.getCode() == 0) {
                    uploadFinishedTypeSetAttach.add(componentName);
                    updateFolderFileList(getSelectedTreeItem());
                    updateButtonStates();
                    FXUtil.showAlert(Alert.AlertType.INFORMATION,window,"已通知服务器上传完成");
                } else {
                    FXUtil.showAlert(Alert.AlertType.ERROR,window,resp.getMessage());
                }
            }
        });
    }

    private void notifyPrintShopAttachFinish(long bookId, String componentName,int distributeId) {
        Window window = FXUtil.getWindow(rootPane);
        if (!FXUtil.showConfirm(window, "印厂附件是否已经上传完成？")) {
            return;
        }
        bookSvc.notifyPrintShopAttachFinish(bookId, componentName,distributeId, NodeType.PRINTSHOP_ATTACHMENT.getValue(), new InvocationCallback<ClientResponse<String>>() {

            @Override
            public void failed(Throwable e) {
                FXUtil.showAlert(Alert.AlertType.ERROR,window,"操作处理失败，请联系技术人员！");
            }

            @Override
            public void completed(ClientResponse<String> resp) {
                if (resp.getCode() == 0) {
                    uploadFinishedPrintShopAttach.add(componentName);
                    updateFolderFileList(getSelectedTreeItem());
                    updateButtonStates();
                    FXUtil.showAlert(Alert.AlertType.INFORMATION,window,"已通知服务器上传完成");
                } else {
                    FXUtil.showAlert(Alert.AlertType.ERROR,window,resp.getMessage());
                }
            }
        });
    }

    /**
     * Unlike the other notify methods, success shows the server's data string as the message.
     */
    private void notifyTypeSettingFileFinish(long bookId, String componentName) {
        Window window = FXUtil.getWindow(rootPane);
        if (!FXUtil.showConfirm(window, "制作文件是否已经上传完成？")) {
            return;
        }
        bookSvc.notifyUploadTypeFileFinish(bookId, componentName, NodeType.TYPESETTINGFILE.getValue(), new InvocationCallback<ClientResponse<String>>() {

            @Override
            public void failed(Throwable e) {
                FXUtil.showAlert(Alert.AlertType.ERROR,window,"通知处理失败，请联系技术人员！");
            }

            @Override
            public void completed(ClientResponse<String> resp) {
                if (resp.getCode() == 0) {
                    uploadFinishedComponentNames.add(componentName);
                    updateFolderFileList(getSelectedTreeItem());
                    updateButtonStates();
                    FXUtil.showAlert(Alert.AlertType.INFORMATION,window,resp.getData());
                } else {
                    FXUtil.showAlert(Alert.AlertType.ERROR,window,resp.getMessage());
                }
            }
        });
    }

    /**
     * Success adds no name to any finished set, so the button states computed here match those
     * before the call until the next reload.
     */
    private void notifyMaterialFinish(long bookId, String componentName) {
        Window window = FXUtil.getWindow(rootPane);
        if (!FXUtil.showConfirm(window, "素材文件是否已经上传完成？")) {
            return;
        }
        bookSvc.notifyMaterialFinish(bookId, componentName, NodeType.MATERIALFILE.getValue(), new InvocationCallback<ClientResponse<String>>() {

            @Override
            public void failed(Throwable e) {
                FXUtil.showAlert(Alert.AlertType.ERROR,window,"操作处理失败，请联系技术人员！");
            }

            @Override
            public void completed(ClientResponse<String> resp) {
                if (resp.getCode() == 0) {
                    updateFolderFileList(getSelectedTreeItem());
                    updateButtonStates();
                    FXUtil.showAlert(Alert.AlertType.INFORMATION,window,"已通知服务器上传完成");
                } else {
                    FXUtil.showAlert(Alert.AlertType.ERROR,window,resp.getMessage());
                }
            }
        });
    }

    /**
     * Opens the shared-folder picker for this book and component. On OK it links the chosen share
     * to the currently selected folder, passing the component name and distributeId.
     */
    @FXML
    void onShareContactFile() {
        // 选择共享文件夹, 确认后与当前选中的文件夹关联
        BookFsTreeModel.BookFsTreeItem selectedFolderTreeItem = getSelectedTreeItem();
        if (selectedFolderTreeItem != null) {
            BookFsTreeModel.BookFsTreeItem componentTreeItem = selectedFolderTreeItem.getComponentTreeItem();
            BookFsApiJson selectedFolderFsItem = selectedFolderTreeItem.getValue();
            FXMLHelper.LoadResult result = FXMLHelper.loadFXML(ShareFolderSelectController.class, "/fxml/revise/ShareFolderSelect.fxml");

            ShareFolderSelectController controller = (ShareFolderSelectController) result.getController();
            controller.setComponentId(collectParam.getComponentId());
            controller.setBookId(collectParam.getBookId());
            controller.setBacthFalg(0);
            controller.loadRootFolder();
            DialogBuilder builder = DialogBuilder.create().resizable(true).title("选择共享文件夹").content(result.getNode());
            builder.okButton(DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER, (event) -> {
                controller.doContact(selectedFolderFsItem, componentTreeItem.getValue().getName(), collectParam.getDistributeId());
            }).cancelButton().build().showInWindow(rootPane.getScene().getWindow());
        }
    }

    /**
     * Asks the server with a blocking call to withdraw the printshop attachment finish for the
     * selected folder's component. On success the page reloads, which refetches the finished sets
     * and re-enables uploads.
     */
    @FXML
    void cancelPrintShopAttach(){
        long bookId = collectParam.getBookId(); // 图书/期刊ID
        int distributed=collectParam.getDistributeId();
        BookFsTreeModel.BookFsTreeItem selectedFolderTreeItem = getSelectedTreeItem();
        BookFsTreeModel.BookFsTreeItem componentTreeItem = selectedFolderTreeItem.getComponentTreeItem();
        if (componentTreeItem != null) {
            boolean finish = bookSvc.withdrawPrintShopAttach(bookId, componentTreeItem.getValue().getName(),distributed);
            if (finish) {
                loadBookDetail();
            } else {
                FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(rootPane), "印厂附件撤回失败");
            }
        }
    }
    /**
     * Withdraws the typesetting attachment finish for collectParam's component id; true reloads
     * the page, false shows an alert.
     */
    @FXML
    void cancelTypeSettingAttach(){
        int componentId = collectParam.getComponentId();
        boolean finish = typesettingService.updateCancelUploadTypeAttachFinished(componentId);
        if(finish){
            loadBookDetail();
        }else {
            FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "排版附件撤回失败");
        }
    }

    /**
     * Navigation argument for the page. The general form takes a component and any number of node
     * types. The printshop form sets one PRINTSHOP_ATTACHMENT type and a distributeId. The
     * single-type form has no component. folderId and bookFsId default to 0, which initFileTree
     * treats as unset. startDownload reads nodeTypes[0], so downloads need at least one node type.
     */
    public static class CollectParam {
        private final long bookId; // 图书/期刊ID
        private final NodeType[] nodeTypes; // 收集的节点类型
        private final int componentId;
        private final String componentName; // 组件名称
        private final int distributeId; // 不为0表示印厂文件上传,通过distributeId区分印厂工单

        private long folderId; // 默认选中的文件夹
        private long bookFsId; // 默认选中的文件或文件夹id

        public CollectParam(long bookId, int componentId, String componentName,NodeType... nodeTypes) {
            this.bookId = bookId;
            this.componentId = componentId;
            this.componentName = componentName;
            this.nodeTypes = nodeTypes;
            this.distributeId=0;
        }

        /**
         * Printshop form: component id 0 and an empty component name, so startDownload resolves
         * the component from the selected folder's name.
         */
        public CollectParam(long bookId,int distributeId) {
            this.bookId = bookId;
            this.distributeId=distributeId;
            this.componentId = 0;
            this.componentName ="";
            this.nodeTypes= new NodeType[]{NodeType.PRINTSHOP_ATTACHMENT};
        }
        public CollectParam(long bookId, NodeType nodeType) {
            this.bookId = bookId;
            this.nodeTypes = new NodeType[]{nodeType};
            this.componentId = 0;
            this.componentName = "";
            this.distributeId=0;
        }

        public int getDistributeId() {
            return distributeId;
        }

        public int getComponentId() {
            return componentId;
        }

        public long getBookId() {
            return bookId;
        }

        public long getFolderId() {
            return folderId;
        }

        public void setFolderId(long folderId) {
            this.folderId = folderId;
        }

        public long getBookFsId() {
            return bookFsId;
        }

        public void setBookFsId(long bookFsId) {
            this.bookFsId = bookFsId;
        }

        public String getComponentName() {
            return componentName;
        }

        /**
         * Returns the stored array itself. loadBookDetail iterates it and startDownload reads its
         * first element.
         */
        public NodeType[] getNodeTypes() {
            return nodeTypes;
        }
    }

    /**
     * Keeps the tree from ending up with no selection and keeps everything else in step with the
     * chosen folder.
     */
    private class TreeItemSelectionHandler implements ChangeListener<TreeItem<BookFsApiJson>> {

        @Override
        public void changed(ObservableValue<? extends TreeItem<BookFsApiJson>> observable,
                            TreeItem<BookFsApiJson> oldValue, TreeItem<BookFsApiJson> newValue) {
            // A null selection outside skipEvent is undone on the next pulse by reselecting the
            // previous item. Deferring it avoids changing the selection from inside its own change
            // notification.
            if (newValue == null) {
                if (!skipEvent) {
                    Platform.runLater(() -> bookFsTreeView.getSelectionModel().select(oldValue));
                }
            } else {
                if (!skipEvent) {
                    folderHistory.addNewItem((BookFsTreeModel.BookFsTreeItem) newValue);
                }
                updateFolderFileList((BookFsTreeModel.BookFsTreeItem) newValue);
                updateButtonStates();
                // The saved id is what initFileTree falls back to on the next load, when
                // collectParam gives no folderId.
                if (newValue.getValue() != null) {
                    Preferences resNode = PreferenceManager.resourceNode(collectParam.getBookId());
                    if (GlobalVars.isTypeSettingClient()) {
                        resNode = PreferenceManager.typeSettingFileNode(collectParam.getComponentId());
                    }
                    resNode.putLong("lastSelectedFolderId", newValue.getValue().getId());
                }
            }
        }
    }

    /**
     * 同步BookFsCellList中的选择到BookFsTableView.
     */
    void bookFsCellSelectionChanged() {
        // Suppressed while the table is pushing its selection into the cells, so the sync does not
        // echo back. Otherwise the table update is requested with a delay of 100 under this
        // controller's key.
        if (!skipEvent) {
            Util.requestDelayExecute(cellSelChangeDelayExecKey, 100, true, () -> {
                bookFsTableView.setSelectedBookFs(bookFsCellList.selectedCells().map(BookFsCell::getBookFsItem));
            });
        }
    }

    /**
     * 由BookFsTableView调用以同步选择到对应的BookFsCell.
     */
    void bookFsTableViewSelectionChanged() {
        // skipEvent is held while each cell's selected state is set from the table. Membership
        // uses the table's selected BookFsApiJson objects, so cells are matched on the same item
        // instances the table holds.
        skipEvent = true;
        ObservableList<BookFsApiJson> selectedItems = bookFsTableView.getSelectionModel().getSelectedItems();
        bookFsCellList.allCells()
                      .forEach(cell -> cell.setSelected(selectedItems.contains(cell.getBookFsItem())));
        skipEvent = false;
    }

    /**
     * Switches the centre between the icon grid and the table and saves the choice under
     * "CollectUIViewMode" for the next initialize.
     */
    @FXML
    void onViewModeChange() {
        String viewMode = viewModeComboBox.getValue();
        contentPane.setCenter("icon".equals(viewMode) ? scrollPane : bookFsTableView);
        PreferenceManager.settingNode().put("CollectUIViewMode", viewMode);
    }

}

/*
 * Drives the proofing-round overview screen for one book component. It loads the component's proof
 * versions into a tab bar, fetches the proof-file records of the selected version asynchronously,
 * and shows each file's pages as a collapsible section in a grid with page-state and file-name
 * filters. Navigation events set the ReviseParam and call reloadAll, which reloads component info,
 * then the version tabs, then the file list; task, page-state, file-status, annotation and
 * client-message events from the EventBus trigger partial reloads. The skipEvent flag mutes
 * listeners while the code itself changes a selection or text. File actions go through the service
 * layer and the EventBus: uploads, batch delete, download with watermarks, font-to-path,
 * authorization and status changes.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.Permission;
import com.galvovex.cloudplatform.client.common.PermissionCheckTool;
import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.control.MultipleItemSelect;
import com.galvovex.cloudplatform.client.common.control.ProgressIndicatorFix;
import com.galvovex.cloudplatform.client.common.control.SearchBox;
import com.galvovex.cloudplatform.client.common.control.SectionGridPane;
import com.galvovex.cloudplatform.client.common.control.SelectLocalFiles;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.image.FilterType;
import com.galvovex.cloudplatform.client.common.image.ImageRegionParam;
import com.galvovex.cloudplatform.client.common.util.ClientCallback;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.FileChooserManager;
import com.galvovex.cloudplatform.client.common.util.FileFilterUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.UserSelectionDialogController;
import com.galvovex.cloudplatform.client.ui.common.event.ComponentStateChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.event.PageStateChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.event.ProofFileStatusChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.BookmarkAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.AnnotationReportCache;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.NativePageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationCache;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileProcessFinishedEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileParam;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileUI;
import com.galvovex.cloudplatform.client.ui.common.font2path.Font2PathService;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.message.ClientMessageEvent;
import com.galvovex.cloudplatform.client.ui.common.page.PageNode;
import com.galvovex.cloudplatform.client.ui.common.pdf.AddWaterMarkToPdfTask;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PdfDownloadSettingController;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PdfPrintSetting;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintSettingController;
import com.galvovex.cloudplatform.client.ui.common.revise.font2path.Font2PathFileSelectController;
import com.galvovex.cloudplatform.client.ui.common.revise.sharefileselect.ShareFileSelectController;
import com.galvovex.cloudplatform.client.ui.common.tasklist.TaskEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskParam;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskResource;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.download.DownloadResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.download.DownloadTaskResource;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.font2path.Font2PathResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.font2path.Font2PathResourceTaskResource;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadProofFileTaskParam;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadTaskResource;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadTypeCompareTaskParam;
import com.galvovex.cloudplatform.client.ui.publisher.bookdetail.BookDetailService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.cloudplatform.client.ui.publisher.collect.UploadFileNameCheck;
import com.galvovex.cloudplatform.client.ui.publisher.resourcelist.ResourceListController;
import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.FileAuthRequestJson;
import com.galvovex.mrp.web.jsonEntity.ReCreatePreviewProgress;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationFilterType;
import com.galvovex.mrp.web.jsonEntity.client.TypesettingSheetApiJson;
import com.galvovex.mrp.web.jsonEntity.client.message.ClientMessageJson;
import com.galvovex.mrp.web.jsonEntity.client.message.ClientMessageType;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;
import com.galvovex.mrp.web.jsonEntity.proof.FilePageStateJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.PreflightState;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.When;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.transform.Transform;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Window;
import javafx.util.Pair;

import javax.ws.rs.client.InvocationCallback;

import netscape.javascript.JSObject;

/**
 * The listeners that initialize registers on the EventBus name this controller as their owner. As
 * a ClientCallback it also receives the actions posted by the web page embedded in the send-back
 * files dialog, through callback and callbackJsObj.
 */
public class ReviseOverviewController extends EventListenerOwnerDefaultImpl implements ClientCallback {

    // 文件折叠状态静态缓存
    private static final Map<Integer, Boolean> fileIdCollapseStateMap = new HashMap<>();

    @FXML
    protected BorderPane reviseOverviewRoot;

    // ToggleButtons
    @FXML
    protected ToggleGroup stateToggleGroup;
    @FXML
    protected ToggleButton stateAllToggleButton;
    @FXML
    protected ToggleButton stateUnProofreadingButton;
    @FXML
    protected ToggleButton statePassedButton;
    @FXML
    protected ToggleButton stateRefusedButton;
    @FXML
    protected ToggleButton preflightToggleButton;

    @FXML
    private Button addRevisionButton;

    @FXML
    protected BorderPane proofVersionSwitchPane;
    /**
     * Each tab carries its ProofVersionJson as user data, and the selected tab defines the current
     * version used by getCurrentVersion and getCurrentVersionId.
     */
    @FXML
    protected TabPane proofVersionSwitcher;//校次切换

    // 除顶部校次切换区域外的主面板
    @FXML
    protected BorderPane mainPane;

    @FXML
    protected HBox pageFilterBox;
    /**
     * Sections are file proof records, items are their pages, and section nodes are FileNode
     * instances; all factories and updaters are wired in initialize.
     */
    @FXML
    protected SectionGridPane<FileProofRecordJson, FilePageJson, FileNode> pageListPane;

    @FXML
    protected VBox noFileMessageBox;
    @FXML
    protected Label noFileMessageLabel;

    @FXML
    protected Hyperlink uploadFileLink;
    @FXML
    protected Hyperlink uploadFoldLink;
    @FXML
    protected Hyperlink uploadShareFilesLink;
    @FXML
    protected Hyperlink reUseFromSendBackFilesLink;

    @FXML
    protected Node loadProgressBox;

    @FXML
    protected HBox pagePreviewPane;
    @FXML
    protected ImageView pageTooltipPreviewImgView;
    @FXML
    protected ProgressIndicatorFix pageTooltipProgressIndicator;

    @FXML
    protected Button batchDeleteFileButton;
    @FXML
    protected Button batchDownloadFileButton;
    @FXML
    protected Button batchFont2PathButton;
    @FXML
    protected Button fileAuthorizationButton;

    @FXML
    protected SearchBox fileNameFilterTextField;
    @FXML
    protected HBox pageLayoutBox;

    @FXML
    protected ReviseOverviewToolbarController toolbarController;

    private final FileService fileService = (FileService) ServiceFactory.defaultInstance().getServiceImpl(FileService.class);
    private final Font2PathService font2PathService = ServiceFactory.defaultInstance().getServiceImpl(Font2PathService.class);
    private final ReviseService reviseService = (ReviseService) ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);

    /**
     * Set to true around changes the controller makes itself (rebuilding tabs, clearing the filter
     * text, re-selecting a toggle), so the listeners on those controls do not start extra loads or
     * recurse.
     */
    private boolean skipEvent = false;

    /**
     * Replaced only by a navigation event that carries a non-null param. Many methods read the
     * component id from it, so it must be set before reloadAll or any file action runs.
     */
    private ReviseParam param;//带进来的参数
    private UIMode uiMode;

    /**
     * Bound in initialize to choose the root's center node, so the progress box shows until the
     * first load ends; the initial value true makes the progress box show first.
     */
    private final BooleanProperty loading = new SimpleBooleanProperty(true);

    /**
     * A key unique to this instance, so the delayed show and hide actions for the hover preview
     * replace one another without touching other controllers' delayed tasks.
     */
    private final String delayExecKey = UUID.randomUUID().toString();
    /**
     * At most one preview loader is kept: it is disposed before a new hover starts loading and
     * again once its image has been set.
     */
    private NativePageBoxImageLoader imageLoader;
    /**
     * Generation counter for asynchronous file loads. Each loadFilesAndPages call increments it
     * and captures the new value, and a response is applied only if the captured value is still
     * current. Example: calls 5 and 6 start, and response 5 arrives after call 6 began; 5 does not
     * equal 6, so it is dropped.
     */
    private int loadSn;
    private long bookId;
    private String bookName;
    private String componentName;
    private int componentState;
    private List<ProofVersionJson> proofVersions;
    private List<FileProofRecordJson> files;
    private BookComponentAuthData bookComponentAuthData;
    /**
     * Recreated by reloadAll. The PageNode subclass reads it through getBookmarkCache on each
     * call, so nodes always see the cache of the latest reload.
     */
    private PageAnnotationCache bookmarkCache = new PageAnnotationCache(PageAnnotationFilterType.ONLY_BOOK_MARK, true);
    /**
     * Cleared for a single record when a report-ready message arrives for the current version, and
     * cleared completely on every reloadAll.
     */
    protected final AnnotationReportCache reportCache = new AnnotationReportCache(10, 11);
    /**
     * Maps a bookfs id to whether it has authorization history. Filled lazily by
     * fileAuthHistoryIsVisible; entries are removed after authorizing or viewing history so the
     * next layout pass queries the server again.
     */
    private final Map<Integer, Boolean> bookFsFileAuthHistoryFlagCache = new HashMap<>();

    /**
     * 设置uiMode
     */
    public void setUiMode(UIMode uiMode) {
        // Must be called before navigation events arrive, because onUINavigation ignores every
        // event whose mode differs from this one.
        this.uiMode = uiMode;
    }

    @FXML
    void initialize() {
        // When the root leaves its scene, all sections are cleared so the rendered nodes drop
        // their image references; they are rebuilt on the next load.
        reviseOverviewRoot.sceneProperty().addListener((InvalidationListener) e -> {
            if (reviseOverviewRoot.getScene() == null) {
                // 离开场景时清空，可以让GridCellPane释放渲染的节点对图片的引用
                pageListPane.clearSections();
            }
        });

        // A user-chosen version tab reloads the files with the name filter cleared. loadRevisions
        // sets skipEvent while it rebuilds the tabs, so its own selection changes do not start a
        // load here.
        proofVersionSwitcher.getSelectionModel().selectedItemProperty().addListener((InvalidationListener) o -> {
            if (!skipEvent) {
                loadFilesAndPages(true);
                updateButtonStates();
            }
        });

        // 加载中显示进度，否则显示校次面板
        reviseOverviewRoot.centerProperty()
                .bind(new When(loading).then(loadProgressBox).otherwise(proofVersionSwitchPane));

        // getPages filters each section's items by the selected state toggle; nodes come from
        // getPageNode and are reused through updatePageNode when the page or file changes.
        pageListPane.setItemFactory(this::getPages);
        pageListPane.setItemNodeFactory(this::getPageNode);
        pageListPane.setItemNodeUpdater(((pageNode, page, file) -> ((PageNode) pageNode).updatePageNode(page, file)));
        pageListPane.setSectionNodeFactory(file -> new FileNode(this, file));
        pageListPane.setSectionNodeUpdater(FileNode::updateFile);

        // The preview image view and the spinner are shown in turn: while the image is null the
        // spinner is visible, and once the image is loaded it replaces the spinner.
        FXUtil.bindVisibleAndManagedProperty(pageTooltipPreviewImgView, pageTooltipPreviewImgView.imageProperty().isNotNull());
        FXUtil.bindVisibleAndManagedProperty(pageTooltipProgressIndicator, pageTooltipPreviewImgView.imageProperty().isNull());

        pageListPane.setOnCellDoubleClicked(event -> openFileByPage((FilePageJson) ((ActionEvent) event).getSource()));

        // Keeps one toggle always selected. If the user clicks the selected toggle, newValue is
        // null, so the old toggle is re-selected under skipEvent to stop this listener from
        // running again. Then the nodes are refreshed so getPages re-filters with the current
        // state. getPages relies on there always being a selected toggle.
        stateToggleGroup.selectedToggleProperty().addListener((ChangeListener<Toggle>) (observable, oldValue, newValue) -> {
            if (skipEvent) {
                return;
            }
            if (newValue == null && oldValue != null) {
                skipEvent = true;
                oldValue.setSelected(true);
                skipEvent = false;
            }
            pageListPane.updateNodes();
        });

        // Debounces typing by 1000 ms under a fixed key, so each keystroke restarts the delay and
        // only the last text triggers updateFileList. loadFilesAndPages clears the text under
        // skipEvent, so that clearing does not schedule a second refresh.
        fileNameFilterTextField.textProperty().addListener((InvalidationListener) o -> {
            if (!skipEvent) {
                Util.requestDelayExecute("ReviseOverviewController_fileNameFilter", 1000, true, this::updateFileList);
            }
        });

        EventBus.getInstance().addEventListener(UINavigationEvent.class, this::onUINavigation, this);
        EventBus.getInstance().addEventListener(PageStateChangedEvent.class, this::onPageStateChange, this);
        EventBus.getInstance().addEventListener(RefreshReviseOverviewEvent.class, this::onRefreshReviseOverview, this);
        EventBus.getInstance().addEventListener(TaskEvent.class, this::onTaskEvent, this);
        EventBus.getInstance().addEventListener(FileProcessFinishedEvent.class, this::onFileProcessFinish, this);
        EventBus.getInstance().addEventListener(PageAnnotationEvent.class, this::onPageAnnotationEvent, this);
        EventBus.getInstance().addEventListener(ClientMessageEvent.class, this::onClientMessageEvent, this);
        EventBus.getInstance().addEventListener(ProofFileStatusChangedEvent.class, this::onProofFileStatusChange, this);
        EventBus.getInstance().addEventListener(ComponentStateChangedEvent.class, this::onComponentStateChange, this);

        FXUtil.separatorAutoAdjust(pageFilterBox);
    }

    /**
     * Filters the last loaded file list by a case-insensitive substring of the trimmed filter
     * text; an empty filter passes the whole list through. Example: the text " Chap " becomes
     * "chap" and keeps "Chapter1.pdf". A null files list is treated as empty, and the result goes
     * through setFilesToPageListPane so collapse states are kept.
     */
    private void updateFileList() {
        List<FileProofRecordJson> fileList = files == null ? Collections.emptyList() : files;
        String filterText = fileNameFilterTextField.getText();
        if (filterText == null) {
            filterText = "";
        }
        filterText = filterText.trim().toLowerCase();

        String filterTextFinal = filterText;
        setFilesToPageListPane(filterText.isEmpty() ? fileList : fileList.stream()
                .filter(f -> f.getBookfsName().toLowerCase().contains(filterTextFinal))
                .collect(Collectors.toList()));
    }

    /**
     * The message params hold "versionId,recordId". Example: for "12,345" the comma is at index 2,
     * giving version 12 and record 345. Nothing happens if there is no comma, if the version is
     * not the one shown, or if the view is out of its scene. The UI work is handed to the FX
     * thread with runLater.
     */
    private void onClientMessageEvent(ClientMessageEvent event) {
        ClientMessageJson msg = event.getMsg();
        int type = msg.getType();
        String params = msg.getParams();
        if (type == ClientMessageType.FILE_PROOF_RECORD_REPORT_READY.getValue()) {
            int t = params.indexOf(',');
            if (t != -1) {
                int proofVersionId = Integer.parseInt(params.substring(0, t));
                int fileProofRecordId = Integer.parseInt(params.substring(t + 1));
                if (proofVersionId == getCurrentVersionId() && reviseOverviewRoot.getScene() != null) {
                    Platform.runLater(() -> {
                        reportCache.clearReports(fileProofRecordId);
                        pageListPane.requestLayout();
                    });
                }
            }
        } else if (type == ClientMessageType.TYPESETTING_REFUSED.getValue()
                || type == ClientMessageType.TYPESETTING_FEEDBACK_MODIFY.getValue()) {
            // For typesetting refused or feedback messages only the part before the comma is used;
            // when it matches the shown version the whole screen reloads, keeping the current tab.
            int t = params.indexOf(',');
            if (t != -1) {
                int proofVersionId = Integer.parseInt(params.substring(0, t));
                if (proofVersionId == getCurrentVersionId() && reviseOverviewRoot.getScene() != null) {
                    Platform.runLater(() -> reloadAll(null));
                }
            }
        }
    }

    /**
     * Only bookmark annotations matter here. A layout pass is requested only if the annotated
     * record is one of the displayed sections, so page nodes redraw their bookmark marks.
     */
    private void onPageAnnotationEvent(PageAnnotationEvent event) {
        PageAnnotation annotation = event.getPageAnnotation();
        if (annotation instanceof BookmarkAnnotation) {
            int fileProofRecordId = annotation.getFileProofRecordId();
            List<FileProofRecordJson> files = pageListPane.getSections();
            if (files != null && files.stream().anyMatch(f -> f.getId() == fileProofRecordId)) {
                pageListPane.requestLayout();
            }
        }
    }

    /**
     * Ignored while the controller is changing its own state. Otherwise it reloads only when the
     * event names the version currently shown; doDeleteFiles relies on this to refresh after
     * deletion.
     */
    private void onRefreshReviseOverview(RefreshReviseOverviewEvent e) {
        if (skipEvent) {
            return;
        }

        int currentRevision = getCurrentVersionId();
        if (e.getProofVersionId() == currentRevision) {
            reloadAll(null);
        }
    }

    /**
     * Events with no new file are ignored. Each displayed section whose bookfs id matches starts a
     * reload without clearing the filter; if several match, loadSn ensures only the latest
     * response is applied.
     */
    private void onFileProcessFinish(FileProcessFinishedEvent event) {
        long bookFsId = event.getBookFsId();
        FileProofRecordJson newFile = event.getNewFile();
        if (newFile == null) {
            return;
        }

        // 自动刷新文件列表
        List<FileProofRecordJson> files = pageListPane.getSections();
        for (FileProofRecordJson file : files) {
            if (file.getBookfsId() == bookFsId) {
                // 加载文件和页面
                loadFilesAndPages(false);
            }
        }

    }

    /**
     * Only upload tasks of the two upload param kinds and event types 3, 4 or 5 are considered.
     * The component and version ids come from whichever param kind the task has, and files reload
     * only for event type 3 and only when both ids match this screen.
     */
    private void onTaskEvent(TaskEvent event) {
        if ((event.getEventType() == 3) || (event.getEventType() == 4)
                || (event.getEventType() == 5)) {
            if ((event.getTask().getTaskParam() instanceof UploadProofFileTaskParam)
                    || (event.getTask().getTaskParam() instanceof UploadTypeCompareTaskParam)) {
                long taskComponentId;
                long taskProofVersion;
                if (event.getTask().getTaskParam() instanceof UploadProofFileTaskParam) {
                    UploadProofFileTaskParam taskParam = (UploadProofFileTaskParam) event.getTask().getTaskParam();
                    taskComponentId = taskParam.getComponentId();
                    taskProofVersion = taskParam.getProofVersionId();
                } else {
                    UploadTypeCompareTaskParam taskParam = (UploadTypeCompareTaskParam) event.getTask().getTaskParam();
                    taskComponentId = taskParam.getComponentId();
                    taskProofVersion = taskParam.getProofVersionId();
                }
                if (param != null && param.getComponentId() == taskComponentId && getCurrentVersionId() == taskProofVersion) {
                    if (event.getEventType() == 3) {
                        loadFilesAndPages(false);
                    }
                }
            }
        }
    }

    /**
     * Navigates only if the user has the revise or the issue permission for this component, and
     * passes the current param along. bookComponentAuthData is set by loadRevisions outside
     * file-compare mode.
     */
    public void goToRevise() {
        if (bookComponentAuthData.revisePermissionCheck() || bookComponentAuthData.issuePermissionCheck()) {
            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE, param));
        }
    }

    public void goToPrintCheck() {
        if (bookComponentAuthData.revisePermissionCheck() || bookComponentAuthData.issuePermissionCheck()) {
            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.PRINT_CHECK, param));
        }
    }

    /**
     * Handles only events for this controller's mode. A non-null param replaces the stored one.
     * The tabs are cleared first, so loadRevisions has no previous selection to reuse and selects
     * the version number given in the param.
     */
    private void onUINavigation(UINavigationEvent event) {
        if (event.getUIMode() != uiMode) {
            return;
        }

        // The back action hands a null param: the view reopens on the component it showed.
        if (event.getParam() != null) {
            param = (ReviseParam) event.getParam();
        }
        toolbarController.setOverviewController(this);
        proofVersions = Collections.emptyList();
        proofVersionSwitcher.getTabs().clear();
        reloadAll(param.getVersionNo());
    }

    /**
     * 各种与文件编辑相关的操作（如上传文件，作废，转曲等等）是否被允许。
     */
    boolean isFileEditActionsEnabled() {
        ProofVersionJson version = getCurrentVersion();
        if (version == null) {
            return false;
        } else if (uiMode == UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE) {
            return true;
        } else if (uiMode == UIMode.REVISE_OVERVIEW_TYPESETTING_TYPESET
                || uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET) {
            if (GlobalVars.isJournalClient()) {
                return componentState != ComponentState.ISSUED.getValue()
                        && componentState != ComponentState.PRINT_PROOF.getValue()
                        && componentState != ComponentState.DELETE.getValue();
            } else {
                int versionStatus = version.getStatus();
                return versionStatus == ComponentState.TYPESETTING.getValue()
                        || versionStatus == ComponentState.BEFORE_TYPESETTING.getValue();
            }
        } else {
            return false;
        }
    }

    /**
     * 文件下载操作是否被允许。
     */
    boolean isFileDownloadsEnabled() {
        // Downloads are allowed whenever a version is selected and its status is not 25.
        ProofVersionJson versionJson = getCurrentVersion();
        return null != versionJson && versionJson.getStatus() != 25;
    }

    /**
     * Reloads the files, keeping the filter text, when the event names any displayed file;
     * changeProofFileStatus fires this event after a successful status change.
     */
    private void onProofFileStatusChange(ProofFileStatusChangedEvent event) {
        if (pageListPane.getSections().stream().anyMatch(file -> event.containsFile(file.getId()))) {
            loadFilesAndPages(false);
        }
    }

    /**
     * Reloads everything, keeping the current tab, when the changed component is the one shown.
     */
    private void onComponentStateChange(ComponentStateChangedEvent event) {
        if (param.getComponentId() == event.getComponentId()) {
            reloadAll(null);
        }
    }

    /**
     * Runs only while the view is in its scene. Each record's change is applied in place to the
     * matching page object of the displayed sections, so no server reload is needed. The inner
     * loop stops at the first page found for a record. One layout pass follows if anything
     * changed, and the state counts are recomputed when the event touches any displayed file.
     */
    private void onPageStateChange(PageStateChangedEvent event) {
        if (reviseOverviewRoot.getScene() != null) {
            boolean needRefresh = false;
            List<PageStateChangedEvent.Record> records = event.getRecords();
            for (PageStateChangedEvent.Record record : records) {
                for (FileProofRecordJson fileProofRecord : pageListPane.getSectionItems().keySet()) {
                    if (fileProofRecord.getId() == record.getFileProofRecordId()) {
                        FilePageJson page = fileProofRecord.getPage(record.getPageNo());
                        if (page != null) {
                            record.applyChangeToPage(page);
                            needRefresh = true;
                            break;
                        }
                    }
                }
            }
            if (needRefresh) {
                pageListPane.requestLayout();
            }

            Set<Integer> fileProofRecordIdSet = getAllFiles().stream().map(FileProofRecordJson::getId)
                    .collect(Collectors.toSet());
            if (event.hasProofFile(fileProofRecordIdSet)) {
                updateStateCounts();
            }
        }
    }

    public ReviseParam getParam() {
        return param;
    }

    @FXML
    protected void onUploadFiles() {
        // A null result means the chooser was cancelled, and nothing is uploaded.
        List<File> selectedFiles = SelectLocalFiles.openSelectProofFilesWindow(reviseOverviewRoot.getScene().getWindow());
        if (selectedFiles != null) {
            uploadFileListNameCheck(selectedFiles, getCurrentVersionId(), false);
        }
    }

    @FXML
    protected void onUploadFolder() {
        // The chosen folder is wrapped in a one-element list and marked as a folder upload;
        // uploadFileListNameCheck and startUpload treat element 0 as the root folder.
        Window window = reviseOverviewRoot.getScene().getWindow();
        File selectedFolder = SelectLocalFiles.openSelectProofFoldersWindow(window);
        if (selectedFolder != null) {
            List<File> folderList = new ArrayList<>();
            folderList.add(selectedFolder);
            uploadFileListNameCheck(folderList, getCurrentVersionId(), true);
        }
    }

    @FXML
    public void onUploadShareFiles() {
        // The component and version must be set on the dialog controller before loadRootFolder.
        // The OK handler runs doUpload, and the dialog hides after the handler returns.
        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(ShareFileSelectController.class,
                "/fxml/revise/ShareFileSelect.fxml");
        ShareFileSelectController controller = (ShareFileSelectController) result.getController();
        controller.setComponentId(getComponentId());
        controller.setProofVersionId(getCurrentVersionId());
        controller.loadRootFolder();
        DialogBuilder.create()
                .resizable(true)
                .title("选择共享文件")
                .content(result.getNode())
                .okButton(DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER, event -> {
                    controller.doUpload();
                })
                .cancelButton()
                .build()
                .showInWindow(reviseOverviewRoot.getScene().getWindow());
    }

    @FXML
    void onReUseFromSendBackFilesCenter() {
        // Needs a selected version. Builds a relative page path carrying the embed flag and the
        // book, component and version ids, and registers this controller as the page's callback so
        // page actions come back through callback and callbackJsObj.
        ProofVersionJson curVersion = getCurrentVersion();
        String pagePath = "/sendBackFilesCenter/filelist.action?embed=true&isOnlySendBackFiles=true&bookId=" + curVersion.getBookId() + "&compId=" + curVersion.getCompId() + "&versionId=" + curVersion.getId();

        WebView webView = new WebView();
        FXUtil.embedWebPage(webView, pagePath, this);
        webView.setPrefWidth(1280);
        webView.setPrefHeight(600);

        DialogBuilder.create()
                .resizable(true)
                .modality(Modality.WINDOW_MODAL)
                .title("退稿中心")
                .content(webView)
                .closeButton()
                .build()
                .showInWindow(FXUtil.getWindow(reviseOverviewRoot));
    }

    @Override
    public void callback(String action) {
        // The embedded page reports a reused file with "file_reused", which reloads the files with
        // the filter cleared; other actions are ignored.
        if ("file_reused".equals(action)) {
            loadFilesAndPages(true);
        }
    }

    @Override
    public void callbackJsObj(String action, JSObject param) {
        // Only the "openfile" action is handled. It reads fileProofRecordId from the JS object and
        // opens that record's detail view in send-back files center mode.
        if ("openfile".equals(action)) {
            openProofFile(param);
        }
    }

    private void openProofFile(JSObject param) {
        Integer fileProofRecordId = (Integer) param.getMember("fileProofRecordId");
        ProofFileUI.showProofFileDetail(UIMode.SEND_BACK_FILES_CENTER, fileProofRecordId);
    }

    /**
     * Checks a selection before uploading. Each plain file's name, or each folder's contents, is
     * checked first, and any invalid type stops the whole upload with an alert. Every input is
     * walked into (name, file) pairs, files of size 0 are dropped, and names the version already
     * holds are filtered out. Names with special characters stop the upload. An IOException while
     * walking one input is printed and the loop continues.
     */
    protected void uploadFileListNameCheck(List<File> files, int proofVersionId, boolean isfolder) {
        List<Pair<String, File>> uploadList = new ArrayList<>();
        for (File file : files) {
            try {
                if (!isfolder) {
                    String fileName = file.getName();
                    String fileNameCheck = FileFilterUtil.reviseOverviewFileNameCheck(fileName);
                    if (!fileNameCheck.isEmpty()) {
                        FXUtil.showAlert(Alert.AlertType.ERROR, reviseOverviewRoot.getScene().getWindow(), "上传文件包含" + fileNameCheck + "类型的不合法文件，请选择符合标准的文件");
                        return;
                    }
                } else {
                    if (file.isDirectory()) {
                        String checkName = FileFilterUtil.folderFileNameCheck(file, true);
                        if (!checkName.isEmpty()) {
                            FXUtil.showAlert(Alert.AlertType.ERROR, reviseOverviewRoot.getScene().getWindow(), "上传文件夹包含" + checkName + "类型的不合法文件，请选择符合标准的文件夹");
                            return;
                        }
                    }
                }
                // Files.walk yields a plain file itself or every regular file under a folder; the
                // collector's supplier returns the shared uploadList, so the results of all inputs
                // build up in one list.
                Files.walk(file.toPath())
                        .filter(filePath -> {
                            return Files.isRegularFile(filePath);
                        })
                        .map(path -> new Pair<>(path.toFile().getName(), path.toFile()))
                        .collect(Collectors.toCollection(() -> {
                            return uploadList;
                        }));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        List<File> emptyFiles = new ArrayList<>();
        // Zero-length files are removed from uploadList. If nothing is left, an information alert
        // lists them and the upload stops; otherwise the user is asked whether to continue.
        // Example: 3 files, one empty, gives a message naming the empty file and asking whether to
        // continue with the other 2.
        for (Iterator it = uploadList.iterator(); it.hasNext(); ) {
            File file = (File) ((Pair) it.next()).getValue();
            if (file.length() == 0) {
                emptyFiles.add(file);
                it.remove();
            }
        }
        if (!emptyFiles.isEmpty()) {
            StringBuilder msg = new StringBuilder("以下文件无法上传(大小为0或已损坏)");
            if (!uploadList.isEmpty()) {
                msg.append(", 要继续上传吗?");
            }
            emptyFiles.forEach((f) -> msg.append('\n').append(f.getPath()));
            if (uploadList.isEmpty()) {
                FXUtil.showAlert(Alert.AlertType.INFORMATION, reviseOverviewRoot.getScene().getWindow(), msg.toString());
                return;
            }
            if (!FXUtil.showConfirm(reviseOverviewRoot.getScene().getWindow(), msg.toString())) {
                return;
            }
        }

        List<String> fileNames = new ArrayList<>();
        for (Pair<String, File> file : uploadList) {
            fileNames.add(file.getValue().getName());
        }
        // The server returns the names that already exist in the target version; newUploadList
        // keeps only pairs whose name (the pair key) is not among them.
        ClientResponse<List<String>> uploadSameFileNameRes = reviseService.getSameNameProofFiles(proofVersionId, fileNames);
        List<String> uploadSameFileNameList = uploadSameFileNameRes.getData();
        List<Pair<String, File>> newUploadList = uploadList.stream().filter(pair -> !uploadSameFileNameList.contains(pair.getKey())).collect(Collectors.toList());
        // 验证文件名称是否含有特殊字符
        ClientResponse<Boolean> valid = reviseService.getFileNameValid(fileNames);
        if (valid.getData()) {
            // If every file is a duplicate, the dialog only has a dismiss button. Otherwise it
            // offers to upload the rest. Example: 5 files with 2 duplicates show those 2 names,
            // and "upload others" sends the remaining 3.
            if (uploadSameFileNameList != null && uploadSameFileNameList.size() > 0) {
                if (uploadSameFileNameList.size() == uploadList.size()) {
                    UploadFileNameCheck uploadFileNameCheck = new UploadFileNameCheck(uploadSameFileNameList, "以下文件因为重名而无法上传，请修改:", false);
                    DialogBuilder.create()
                            .contentMinWidth(350)
                            .title("文件已存在")
                            .content(uploadFileNameCheck)
                            .button(new ButtonType("知道了", ButtonBar.ButtonData.CANCEL_CLOSE), true, true, DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER, null)
                            .build().showInWindow(reviseOverviewRoot.getScene().getWindow());
                } else {
                    UploadFileNameCheck uploadFileNameCheck = new UploadFileNameCheck(uploadSameFileNameList, "以下文件因为重名而无法上传，请选择:", false);
                    DialogBuilder.create()
                            .contentMinWidth(350)
                            .title("文件已存在")
                            .content(uploadFileNameCheck)
                            .button(new ButtonType("上传其他文件", ButtonBar.ButtonData.APPLY), true, false, DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER, event -> {
                                startUpload(files, isfolder, newUploadList);
                            })
                            .button(new ButtonType("取消上传", ButtonBar.ButtonData.CANCEL_CLOSE), false, true, DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER, null)
                            .build().showInWindow(reviseOverviewRoot.getScene().getWindow());
                }
            } else {
                startUpload(files, isfolder, uploadList);
            }
        } else {
            FXUtil.showAlert(Alert.AlertType.INFORMATION, reviseOverviewRoot.getScene().getWindow(), "文件名称不能包含特殊字符！");
        }
    }


    /**
     * A folder upload becomes one task holding every resource, with paths relative to the chosen
     * folder. A file upload becomes one task per file whose extension is a proof type; other files
     * are skipped silently. The param kind depends on whether the mode is file compare, and each
     * task is fired as TaskEvent type 0.
     */
    private void startUpload(List<File> files, boolean isfolder, List<Pair<String, File>> fileList) {
        // 开始上传
        Window window = reviseOverviewRoot.getScene().getWindow();
        if (isfolder) {
            File selectedFolder = files.get(0);
            Path selectedPath = selectedFolder.toPath();
            String rootDisplayName = selectedFolder.getAbsolutePath();
            List<UploadTaskResource> resources = new ArrayList<>();

            for (Pair<String, File> filePair : fileList) {
                Path path = filePair.getValue().toPath();
                String fileRelativePath = selectedPath.relativize(path).toString();
                // The extension is prefixed with "*" so it can be compared with the chooser's
                // extension patterns. A resource is flagged as a typesetting file only if it has a
                // proof extension, no picture extension, and is not tif, tiff, eps or zip.
                // Example: "ch1/a.tif" gives the pattern "*.tif", so the flag is false.
                String ext = "*" + Util.getFileExt(fileRelativePath, true);
                boolean typeSettingFile = FileChooserManager.PROOF_EF.getExtensions().stream().anyMatch(ext::equalsIgnoreCase)
                        && FileChooserManager.FX_PIC_EF.getExtensions().stream().noneMatch(ext::equalsIgnoreCase)
                        && !ext.equalsIgnoreCase("*.tif")
                        && !ext.equalsIgnoreCase("*.tiff")
                        && !ext.equalsIgnoreCase("*.eps")
                        && !ext.equalsIgnoreCase("*.zip");
                // Files.size can fail for one file; that file is left out, with its stack trace
                // printed, and the others still upload.
                try {
                    resources.add(new UploadTaskResource(Files.size(path), path.toFile(), typeSettingFile, fileRelativePath, fileRelativePath));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // If no collected file is a proof file the folder is rejected, so a folder of only
            // images or archives never starts a task.
            if (resources.stream().map(TaskResource::getFile).noneMatch(FileChooserManager.getInstance()::isProofFile)) {
                FXUtil.showAlert(Alert.AlertType.ERROR, window, "选中的目录中不包含校审文件!");
            } else {
                TaskParam taskParam;
                if (uiMode == UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE) {
                    taskParam = new UploadTypeCompareTaskParam(this.param.getComponentId(), getCurrentVersionId());
                } else {
                    taskParam = new UploadProofFileTaskParam(this.param.getComponentId(), getCurrentVersionId());
                }

                UploadResourceTask task = new UploadResourceTask(selectedFolder, rootDisplayName, resources, taskParam);
                EventBus.getInstance().fireEvent(new TaskEvent(0, task));
            }
        } else {
            for (Pair<String, File> filePair : fileList) {
                File file = filePair.getValue();
                String fileName = file.getName();
                String ext = "*" + Util.getFileExt(fileName, true);
                if (FileChooserManager.PROOF_EF.getExtensions().stream().anyMatch(ext::equalsIgnoreCase)) {
                    List<UploadTaskResource> resources = Collections.singletonList(new UploadTaskResource(file.length(), file, true, fileName, fileName));
                    TaskParam taskParam;
                    if (uiMode == UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE) {
                        taskParam = new UploadTypeCompareTaskParam(this.param.getComponentId(), getCurrentVersionId());
                    } else {
                        taskParam = new UploadProofFileTaskParam(this.param.getComponentId(), getCurrentVersionId());
                    }
                    UploadResourceTask task = new UploadResourceTask(file.getParentFile(), file.getParentFile().getAbsolutePath(), resources, taskParam);
                    EventBus.getInstance().fireEvent(new TaskEvent(0, task));
                }
            }
        }
    }


    @FXML
    protected void onCreateRevision() {
        Window window = FXUtil.getWindow(reviseOverviewRoot);
        ReviseParam param = this.param;
        List<ProofVersionJson> revisions = new ArrayList<>();
        for (ProofVersionJson proofVersionJson : this.proofVersions) {
            if (proofVersionJson.getStatus() != ComponentState.ISSUED.getValue()) {
                revisions.add(proofVersionJson);
            }
        }

        ClientResponse<String> checkResp = reviseService.createVersionPreCheck(param.getComponentId());
        if (checkResp != null && checkResp.getCode() == 1) { // 如果未上传文件且用户取消了操作，则终止后续步骤
            if (!FXUtil.showConfirm(window, "当前校次下还没有上传文件，确定要新建校次吗？")) {
                return;
            }
        }

        ClientResponse<String> hasFileInProcess = reviseService.hasFileInProcessByVersion(revisions.get(0).getId());
        if (hasFileInProcess.getCode() == 1) { // 如果还有文件没有处理完成且用户取消了操作，则终止后续步骤
            if (!FXUtil.showConfirm(window, "该校次下还有" + hasFileInProcess.getMessage() + "文件尚在处理中，确定要新建校次吗？")) {
                return;
            }
        }
        FXMLHelper.LoadResult r = FXMLHelper.loadFXML(getClass(), "/fxml/revise/NextProofVersionOptions.fxml");
        NextProofVersionOptionsController nextVersionOptions = (NextProofVersionOptionsController) r.getController();

        // 获取"是否根据设置自动分配校次"配置项的值
        ClientResponse<String> respConfig = reviseService.getVersionAssignConfig();
        // Automatic assignment applies only when the config call succeeds with data "1". Then the
        // next version number of proofVersions' first entry is preset in the dialog if it has one.
        // Otherwise the dialog gets the full version list.
        boolean assignNextVersion = respConfig.getCode() == 0 && respConfig.getData().equals("1");
        if (assignNextVersion) {
            ProofVersionJson latestVersion = proofVersions.get(0);
            String nextVersionNo = latestVersion == null ? null : latestVersion.getNextVersionNo();
            if (!Util.isNullOrEmpty(nextVersionNo)) { // 如果该套书上的校次设有自动分配的下一校次，则把该校次预设到对话框里
                nextVersionOptions.setAssignedNextVersionNo(nextVersionNo);
            } else {
                nextVersionOptions.setProofVersions(proofVersions);
            }
        } else {
            nextVersionOptions.setProofVersions(proofVersions);
        }
        DialogBuilder.create()
                .title("新建校次")
                .content(r.getNode())
                .okCancelButton(DialogBuilder.HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER, event -> {
                    //调用接口，传递校次名称、配置  入库
                    boolean empty = !nextVersionOptions.isNextVersionInheritFiles(); // true: 不继承文件

                    String nextVersionNo = nextVersionOptions.getNextVersionNo();
                    ClientResponse<String> resp = reviseService.createProofVersion(nextVersionNo, empty, param.getComponentId(), uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET);
                    if (resp.getCode() != 0) {
                        FXUtil.showAlert(Alert.AlertType.ERROR, window, resp.getMessage());
                    }
                    reloadAll(nextVersionNo);
                })
                .build()
                .showInWindow(window);

    }

    public int getComponentId() {
        return param.getComponentId();
    }

    public String getComponentName() {
        return componentName;
    }

    public int getComponentState() {
        return componentState;
    }

    public long getBookId() {
        return bookId;
    }

    /**
     * Runs in this order: reset the per-load caches, show progress, load component info, rebuild
     * the version tabs, then start loading files if a version is selected. A null selectVersionNo
     * keeps the currently selected version, because loadRevisions reads it from the existing tabs.
     */
    public void reloadAll(String selectVersionNo) {
        bookFsFileAuthHistoryFlagCache.clear();
        if (bookmarkCache != null) {
            bookmarkCache.dispose();
        }
        bookmarkCache = new PageAnnotationCache(PageAnnotationFilterType.ONLY_BOOK_MARK, true);
        reportCache.clearAllReports();
        loading.setValue(true);
        loadComponentInfo();
        loadRevisions(selectVersionNo);
        if (getCurrentVersionId() > 0) {
            loadFilesAndPages(true);
        }
        updateButtonStates();
        loading.setValue(false);
    }

    private void loadComponentInfo() {
        // On any failure the toolbar names are blanked and the screen is closed through the
        // toolbar. On success the book id, names and state are stored, which the file actions and
        // isFileEditActionsEnabled read later.
        ClientResponse<BookComponentApiJson> resp = reviseService.getComponentById(param.getComponentId());
        if (resp == null || resp.getCode() != 0 || resp.getData() == null) {
            toolbarController.setBookName("");
            toolbarController.setComponentName("");
            toolbarController.onClose();
        } else {
            BookComponentApiJson componentInfo = resp.getData();
            bookId = componentInfo.getBookId();
            bookName = componentInfo.getBookName();
            componentName = componentInfo.getComName();
            componentState = componentInfo.getCompState();

            toolbarController.setBookName(bookName);
            toolbarController.setComponentName(componentName);
        }
    }

    private void updateButtonStates() {
        // Button visibility follows the current version and mode. Delete needs edit rights;
        // font-to-path also needs its permission; authorization needs the mode-specific
        // permission; batch download needs the download permission and isFileDownloadsEnabled.
        toolbarController.updateButtonStatus();

        FXUtil.setNodeVisibleAndManaged(isFileEditActionsEnabled(), batchDeleteFileButton);
        // 批量转曲按钮，取决于是否有转曲权限
        FXUtil.setNodeVisibleAndManaged(PermissionCheckTool.hasFont2pathPermission(uiMode) && isFileEditActionsEnabled(), batchFont2PathButton);
        // 批量文件授权，取决于是否有批量文件授权权限
        FXUtil.setNodeVisibleAndManaged(hasFileAuthorizationPermission(), fileAuthorizationButton);
        FXUtil.setNodeVisibleAndManaged(GlobalVars.hasPermission(Permission.排版_下载) && isFileDownloadsEnabled(), batchDownloadFileButton);
    }

    /**
     * 是否拥有批量文件授权权限
     */
    protected boolean hasFileAuthorizationPermission() {
        // Only the file check and publisher revise modes have a file authorization permission;
        // every other mode returns false. fileAuthHistoryIsVisible also depends on this.
        if (uiMode == UIMode.REVISE_OVERVIEW_FILE_CHECK) {
            return GlobalVars.hasPermission(Permission.出版_资源审查_文件授权);
        } else if (uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE) {
            return GlobalVars.hasPermission(Permission.出版_资源审校_文件授权);
        } else {
            return false;
        }
    }

    /**
     * Finds the displayed section whose page list contains the page; a page in no section does
     * nothing. Only the listed overview modes open the detail view. Their go-back info holds the
     * component and version number so that returning reopens the same version, and it passes the
     * parent mode along.
     */
    public void openFileByPage(FilePageJson filePage) {
        FileProofRecordJson fileProofRecord = null;
        List<FileProofRecordJson> fileProofRecords = pageListPane.getSections();
        for (FileProofRecordJson proofRecord : fileProofRecords) {
            if (proofRecord.getPages().contains(filePage)) {
                fileProofRecord = proofRecord;
                break;
            }
        }

        if (fileProofRecord != null) {
            ProofVersionJson proofVersion = getCurrentVersion();
            ProofFileParam fileParam = new ProofFileParam(uiMode, bookId, param.getComponentId(), proofVersion, fileProofRecord, filePage.getPageNo(), componentState, bookComponentAuthData);
            if (uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE
                    || uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET
                    || uiMode == UIMode.REVISE_OVERVIEW_TYPESETTING_TYPESET
                    || uiMode == UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE
                    || uiMode == UIMode.REVISE_OVERVIEW_PRINT_CHECK
                    || uiMode == UIMode.REVISE_OVERVIEW_FILE_CHECK) {
                ReviseParam goBackParam = new ReviseParam(proofVersion.getCompId(), proofVersion.getVersionNo());
                goBackParam.setParentUIMode(param.getParentUIMode());
                fileParam.setGoBackInfo(uiMode, goBackParam);
                ProofFileUI.showProofFileDetail(fileParam);
            }
        }
    }

    public List<FileProofRecordJson> getAllFiles() {
        return pageListPane.getSections();
    }

    public LinkedHashMap<FileProofRecordJson, List<FilePageJson>> getSelectedFileAndPages() {
        return pageListPane.getSelectedSectionAndItems();
    }

    //获取指定文件下所有页码数据
    public List<FilePageJson> getAllPagesOfFile(FileProofRecordJson file) {
        // Returns the pane's items for the section, or null for a file that is not displayed.
        return pageListPane.getSectionItems().get(file);
    }

    //获取第一个文件
    public FileProofRecordJson getFirstFile() {
        // Throws IndexOutOfBoundsException when no file is displayed.
        return pageListPane.getSections().get(0);
    }

    /**
     * Returns at once when no version is selected. Otherwise it saves the collapse states before
     * clearing the sections, so they can be restored, and requests the records asynchronously.
     * Progress is hidden on failure and on completion. A non-zero code leaves the list empty, and
     * responses from superseded calls are dropped through loadSn. The applied result replaces
     * files and rebuilds the sections on the FX thread.
     */
    public void loadFilesAndPages(boolean clearFilter) {
        int loadSn = ++this.loadSn;
        int currentRevisionId = getCurrentVersionId();
        if (currentRevisionId > 0) {
            saveFileCollapseStates();
            pageListPane.clearSections();
            int pageType = ReviseService.getRequestPageType(uiMode);
            reviseService.getFileProofRecord(currentRevisionId, pageType, new InvocationCallback<ClientResponse<List<FileProofRecordJson>>>() {
                @Override
                public void failed(Throwable e) {
                    Platform.runLater(() -> loading.set(false));
                }

                @Override
                public void completed(ClientResponse<List<FileProofRecordJson>> resp) {
                    Platform.runLater(() -> loading.set(false));
                    if (resp.getCode() == 0) {
                        if (loadSn != ReviseOverviewController.this.loadSn) {
                            return;
                        }

                        Platform.runLater(() -> {
                            if (clearFilter) {
                                // Clearing the filter under skipEvent keeps the text listener from
                                // scheduling a second updateFileList.
                                skipEvent = true;
                                fileNameFilterTextField.setText("");
                                skipEvent = false;
                            }

                            files = resp.getData();
                            // 作废的文件默认折叠
                            for (FileProofRecordJson file : files) {
                                // Cancelled files start collapsed only when no collapse state has
                                // been stored for them, so a user who expanded one keeps it
                                // expanded across reloads.
                                if (file.getFileStatus() == FileProofState.CANCEL.getValue() && !fileIdCollapseStateMap.containsKey(file.getId())) {
                                    fileIdCollapseStateMap.put(file.getId(), true);
                                }
                            }

                            updateFileList();

                            // File-compare mode hides the filter bar and the version switcher's
                            // top area and pads the grid. The other modes refresh the state counts
                            // and show the filter bar only when there are files.
                            if (uiMode == UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE) {
                                noFileMessageLabel.setText("当前没有制作对比文件");
                                mainPane.setCenter(files.isEmpty() ? noFileMessageBox : pageListPane);
                                mainPane.setTop(null);
                                proofVersionSwitchPane.setTop(null);
                                pageListPane.setPadding(new Insets(20, 100, 10, 90));
                            } else {
                                noFileMessageLabel.setText("当前选中的校次中没有文件");
                                updateStateCounts();
                                if (files.isEmpty()) {
                                    mainPane.setTop(null);
                                    mainPane.setCenter(noFileMessageBox);
                                } else {
                                    mainPane.setTop(pageFilterBox);
                                    mainPane.setCenter(pageListPane);
                                }
                            }
                            loading.set(false);
                        });
                    }
                }
            });
        }
    }


    public int getCurrentVersionId() {
        // Returns 0 when no tab is selected or the version has no id; callers test for a value
        // greater than 0 to know a version is loaded.
        ProofVersionJson version = getCurrentVersion();
        return version != null && version.getId() != null ? version.getId() : 0;
    }

    /**
     * The journal client keeps every version. Otherwise a copy is made, so the service's list
     * stays unchanged, and versions in typesetting status are removed in the file check, publisher
     * revise and print check modes; other modes keep all.
     */
    private List<ProofVersionJson> filterVersions(List<ProofVersionJson> revisions) {
        if (GlobalVars.isJournalClient()) {
            return revisions;
        } else {
            List<ProofVersionJson> retList = new ArrayList<>(revisions);
            if (uiMode == UIMode.REVISE_OVERVIEW_FILE_CHECK) {
                retList.removeIf(ver -> ver.getStatus() == ComponentState.TYPESETTING.getValue());
            } else if (uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE) {
                retList.removeIf(ver -> ComponentState.TYPESETTING.getValue() == ver.getStatus());
            } else if (uiMode == UIMode.REVISE_OVERVIEW_PRINT_CHECK) {
                retList.removeIf(ver -> ComponentState.TYPESETTING.getValue() == ver.getStatus());
            }
            return retList;
        }
    }

    private void loadRevisions(String selectVersionNo) {
        // With no requested version, the currently selected tab's version number is kept, so a
        // rebuild reselects the same version. It stays null when there are no tabs yet.
        if (selectVersionNo == null) {
            if (!proofVersionSwitcher.getTabs().isEmpty()) {
                selectVersionNo = getCurrentVersion().getVersionNo();
            }
        }
        // skipEvent stays true while the tabs are cleared and rebuilt, so the tab listener does
        // not load files for each intermediate selection; every exit path resets it.
        skipEvent = true;
        proofVersions = Collections.emptyList();
        proofVersionSwitcher.getTabs().clear();
        List<ProofVersionJson> proofVersionList = null;
        // File-compare mode shows only the single compare version. Other modes first load the
        // component's user data into bookComponentAuthData and fetch the versions only if that
        // call succeeds. An empty or missing list closes the screen with an alert.
        if (uiMode == UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE) {
            ProofVersionJson versionJson = reviseService.getTypeCompareVersion(param.getComponentId()).getData();
            if (versionJson != null) {
                proofVersionList = Collections.singletonList(versionJson);
            }
            mainPane.setTop(null);
        } else {
            ClientResponse<BookComponentJson> resp = reviseService.getTypeSetRelaUsersByCompId(param.getComponentId());
            if (resp.getCode() == 0) {//构造用户权限数据
                bookComponentAuthData = new BookComponentAuthData(resp.getData());
                proofVersionList = reviseService.getProofVersion(param.getComponentId()).getData();
            }
            mainPane.setTop(pageFilterBox);
        }

        if (Util.isNullOrEmpty(proofVersionList)) {
            mainPane.setTop(null);
            mainPane.setCenter(null);
            FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(reviseOverviewRoot),
                    GlobalVars.replaceCustomName("当前${selfDefinedComponent}已不存在，即将返回列表页！"));
            toolbarController.onClose();
            skipEvent = false;
            return;
        }

        proofVersions = filterVersions(proofVersionList);
        for (ProofVersionJson proofVersion : proofVersions) {
            Tab versionTab = new Tab(proofVersion.getVersionNo());
            versionTab.setClosable(false);
            versionTab.setUserData(proofVersion);
            proofVersionSwitcher.getTabs().add(versionTab);
        }
        // Selects the tab whose version number equals the requested one; if none matches, the tab
        // pane keeps whatever selection it made itself.
        if (selectVersionNo != null) {
            for (Tab versionTab : proofVersionSwitcher.getTabs()) {
                ProofVersionJson version = (ProofVersionJson) versionTab.getUserData();
                if (Objects.equals(version.getVersionNo(), selectVersionNo)) {
                    proofVersionSwitcher.getSelectionModel().select(versionTab);
                    break;
                }
            }
        }
        mainPane.setCenter(pageListPane);
        skipEvent = false;
    }

    private void updateStateCounts() {
        // The pending count is derived, not fetched: total minus passed minus refused. Example: 40
        // pages with 25 passed and 5 refused shows 10 pending.
        ReviseStatInfo statInfo = getStatInfo();
        stateAllToggleButton.setText("全部 (" + statInfo.getPageCount() + ")");
        statePassedButton.setText("正确 (" + statInfo.getPassPageCount() + ")");
        stateRefusedButton.setText("错误 (" + statInfo.getErrorPageCount() + ")");
        int unProofPageCount = statInfo.getPageCount() - statInfo.getPassPageCount() - statInfo.getErrorPageCount();
        stateUnProofreadingButton.setText("待审核 (" + unProofPageCount + ")");
        preflightToggleButton.setText("预飞错误 (" + statInfo.getPreflightPageCount() + ")");
    }

    public List<FilePageJson> getPages(FileProofRecordJson file) {
        List<FilePageJson> pages = file.getPages();
        // The state comes from the selected toggle's user data; the toggle listener guarantees a
        // toggle is always selected. In the first filter, when the preflight button is visible and
        // the toggle carries no state, only pages with preflight errors remain. In the second, a
        // null state or ALL keeps every page, and any other state keeps only pages in that state.
        FilePageStateJson state = (FilePageStateJson) stateToggleGroup.getSelectedToggle().getUserData();
        return pages.stream()
                .filter(page -> !preflightToggleButton.isVisible() || state != null || page.getPreflightState() == PreflightState.HAS_ERROR.getValue())
                .filter(page -> state == null || state == FilePageStateJson.ALL || page.getPageState() == state.getValue())
                .collect(Collectors.toList());
    }

    public String getFileName(FileProofRecordJson file) {
        return file.getBookfsName();
    }

    private Node getPageNode(FilePageJson page) {
        // The anonymous subclass gives each node the current mode, the current bookmark cache
        // (read on each call, so it follows reloadAll) and the grid pane.
        PageNode pageNode = new PageNode(page) {
            @Override
            protected UIMode getUIMode() {
                return uiMode;
            }

            @Override
            protected PageAnnotationCache getBookmarkCache() {
                return bookmarkCache;
            }

            @Override
            protected SectionGridPane<FileProofRecordJson, FilePageJson, ?> getPageListPane() {
                return pageListPane;
            }
        };

        // If a preview is already showing, hovering switches it at once and cancels a pending
        // hide. Otherwise the preview appears after 1000 ms. Leaving a node schedules a hide after
        // 500 ms under the same key, so moving to another node within that time replaces the hide
        // with an immediate switch.
        pageNode.setOnMouseEntered(e -> {
            if (pagePreviewPane.isVisible()) {
                Util.cancelDelayExecute(delayExecKey);
                showPagePreview(pageNode);
            } else {
                Util.requestDelayExecute(delayExecKey, 1000, true, () -> showPagePreview(pageNode));
            }
        });
        pageNode.setOnMouseExited(e -> {
            Util.requestDelayExecute(delayExecKey, 500, true, () -> {
                pagePreviewPane.setVisible(false);
                pageTooltipPreviewImgView.setImage(null);
            });
        });

        return pageNode;
    }

    /**
     * The panel is 45% of the root width minus 40 wide and the root height minus 40 high, narrowed
     * to the page's aspect if the panel is relatively wider. The image size comes from the larger
     * of the two scale factors. Example: root 1000x800 gives 410x760; a 600x800 page gives
     * s=max(1.463,1.053)=1.463, so 410x547. A page with no size requests 0x0.
     */
    private void showPagePreview(Node pageNode) {
        pageTooltipPreviewImgView.setImage(null);
        FilePageJson mouseOverPage = ((PageNode) pageNode).getCurrentPage();
        double w = reviseOverviewRoot.getWidth();
        double h = reviseOverviewRoot.getHeight();
        double pw = w * 0.45 - 40;
        double ph = h - 40;
        double pageWidth = mouseOverPage.getWidth();
        double pageHeight = mouseOverPage.getHeight();
        double iw = 0;
        double ih = 0;
        if (pageWidth > 0 && pageHeight > 0) {
            if (pw / ph > pageWidth / pageHeight) {
                pw = pageWidth / pageHeight * ph;
            }

            double sx = pageWidth / pw;
            double sy = pageHeight / ph;
            double s = Math.max(sx, sy);
            iw = pageWidth / s;
            ih = pageHeight / s;
        }

        double x = pageNode.getLayoutX();
        pageTooltipPreviewImgView.setFitWidth(pw);
        pageTooltipPreviewImgView.setFitHeight(ph);
        pagePreviewPane.toFront();
        // Pages in the left half of the root put the preview on the right edge, and pages in the
        // right half put it at x 0, so the preview does not cover the hovered page.
        pagePreviewPane.resizeRelocate(x < w / 2 ? w - pw - 40 : 0, 0, pw + 40, h);
        pagePreviewPane.setVisible(true);

        // A loader still running from an earlier hover is disposed before a new one starts, so at
        // most one preview load is pending.
        if (imageLoader != null) {
            imageLoader.dispose();
            imageLoader = null;
        }
        // The target width and height are rounded to the nearest integer by adding 0.5, e.g. 546.7
        // becomes 547.
        ImageRegionParam imageRegionParam = new ImageRegionParam(FilterType.TriangleFilter,
                0, 0, 1, 1, (int) (iw + 0.5), (int) (ih + 0.5));
        PageBoxImageLoader.PageAndParam pageAndParam = new PageBoxImageLoader.PageAndParam(mouseOverPage, imageRegionParam);

        imageLoader = new NativePageBoxImageLoader(PicUrlUtil.DirType.PREVIEW);
        // The result map is keyed by the same PageAndParam object that was requested; after the
        // image is set the loader is disposed and the field cleared.
        imageLoader.startLoad(pageImageMap -> {
            PageBox.PageImage pageImage = pageImageMap.get(pageAndParam);
            pageTooltipPreviewImgView.setImage(pageImage.getImage());
            imageLoader.dispose();
            imageLoader = null;
        }, 0, pageAndParam);
    }

    protected void moveFileDown(FileProofRecordJson file) {
        // Does nothing for the last file. The server swaps the two records first, and the local
        // list is reordered only on success. Example: [A,B,C] moving A gives index 0 and other B;
        // removing A leaves [B,C], B is at 0, and A goes in at 1, giving [B,A,C].
        int index = files.indexOf(file);
        if (index < files.size() - 1) {
            FileProofRecordJson otherFile = files.get(index + 1);
            ClientResponse<Boolean> resp = reviseService.moveFileProofRecord(file.getId(), otherFile.getId(), false);
            if (resp.getCode() == 0 && resp.getData()) {
                files.remove(file);
                int otherFileIndex = files.indexOf(otherFile);
                files.add(otherFileIndex + 1, file);
                setFilesToPageListPane(files);
            }
        }
    }

    protected void moveFileUp(FileProofRecordJson file) {
        // Does nothing for the first file. Example: [A,B,C] moving C up gives other B; removing C
        // leaves [A,B], B is at 1, and C goes in at 1, giving [A,C,B].
        int index = files.indexOf(file);
        if (index > 0) {
            FileProofRecordJson otherFile = files.get(index - 1);
            ClientResponse<Boolean> resp = reviseService.moveFileProofRecord(file.getId(), otherFile.getId(), true);
            if (resp.getCode() == 0 && resp.getData()) {
                files.remove(file);
                int otherFileIndex = files.indexOf(otherFile);
                files.add(otherFileIndex, file);
                setFilesToPageListPane(files);
            }
        }
    }


    private void setFilesToPageListPane(List<FileProofRecordJson> files) {
        // The order matters: save reads the collapse states of the sections about to be replaced,
        // and restore applies the map to the new ones. Files with no stored state, or false, end
        // up expanded.
        saveFileCollapseStates();
        pageListPane.setSections(files);
        restoreFileCollapseStates();
    }

    private void restoreFileCollapseStates() {
        for (FileProofRecordJson file : pageListPane.getSections()) {
            pageListPane.setSectionCollapsed(file, fileIdCollapseStateMap.get(file.getId()) == Boolean.TRUE);
        }
    }

    private void saveFileCollapseStates() {
        for (FileProofRecordJson file : pageListPane.getSections()) {
            fileIdCollapseStateMap.put(file.getId(), pageListPane.isSectionCollapsed(file));
        }
    }

    @FXML
    void onBatchDownloadFile() {
        // Download offers every file. On the journal client, font-to-path and delete are limited
        // to uncommitted files and authorization to proofread or processing files; other clients
        // have no state limit.
        batchAction("下载", null, this::doDownloadFiles);
    }

    @FXML
    void onFont2PathAllFile() {
        batchAction("转曲", GlobalVars.isJournalClient() ?
                Collections.singletonList(FileProofState.UNCOMMITTED) : null, this::font2PathFiles);
    }

    @FXML
    void onFileAuthorization() {
        batchAction("文件授权", GlobalVars.isJournalClient() ?
                Arrays.asList(FileProofState.PROOFREADED, FileProofState.PROCESSING) : null, this::fileAuthorizations);
    }

    @FXML
    void onBatchDeleteFile() {
        batchAction("删除", GlobalVars.isJournalClient() ?
                Collections.singletonList(FileProofState.UNCOMMITTED) : null, this::doDeleteFiles);
    }

    private void batchAction(String actionName, List<FileProofState> fileStateList, BiConsumer<Window, List<FileProofRecordJson>> action) {
        // Refetches the records synchronously instead of using the displayed sections, so the name
        // filter and page filters do not limit the choice. The optional state list removes files
        // whose status is not listed. Font-to-path, authorization and the rest are told apart by
        // the action name string.
        int pageType = ReviseService.getRequestPageType(uiMode);
        ClientResponse<List<FileProofRecordJson>> resp = reviseService.getFileProofRecord(getCurrentVersionId(), pageType);

        if (resp.getCode() == 0 && resp.getData() != null) {
            List<FileProofRecordJson> files = new ArrayList<>(resp.getData());
            if (fileStateList != null) {
                files.removeIf(f -> !fileStateList.contains(FileProofState.valueOf(f.getFileStatus())));
            }

            if (files.isEmpty()) {
                FXUtil.showAlert(Alert.AlertType.INFORMATION, reviseOverviewRoot.getScene().getWindow(), "没有可以" + actionName + "的文件!");

            } else if (actionName.equals("转曲")) {
                FXMLHelper.LoadResult loadRes = FXMLHelper.loadFXML(getClass(), "/fxml/revise/Font2PathFileSelect.fxml");
                Font2PathFileSelectController controller = (Font2PathFileSelectController) loadRes.getController();
                controller.setOverviewController(this);
                controller.showDialog(reviseOverviewRoot.getScene().getWindow(), files, bookName, componentName);
            } else if (actionName.equals("文件授权")) {
                MultipleItemSelect<FileProofRecordJson> fileSelect = new MultipleItemSelect<>("请选择要授权的文件:");
                fileSelect.addTableColumn("文件名", 250, FileProofRecordJson::getBookfsName);
                fileSelect.addTableColumn("上传时间", 170, file -> file.getCreateTime() == null ? null : Util.DEFAULT_DATE_TIME_FORMAT.get().format(file.getCreateTime().getTime()));

                // The authorization selection lists the records from the response. Afterwards the
                // history flags of those files are dropped and a layout pass asks
                // fileAuthHistoryIsVisible again.
                fileSelect.showDialog(FXUtil.getWindow(reviseOverviewRoot), "文件授权", actionName, resp.getData(), action);
                for (FileProofRecordJson file : resp.getData()) {
                    bookFsFileAuthHistoryFlagCache.remove(file.getBookfsId());
                }
                pageListPane.requestLayout();  // 文件授权后，刷新一下页面，显示出授权历史按钮
            } else {
                MultipleItemSelect<FileProofRecordJson> fileSelect = new MultipleItemSelect<>("请选择要" + actionName + "的文件:");
                fileSelect.addTableColumn("文件名", 500, FileProofRecordJson::getBookfsName);
                fileSelect.showDialog(FXUtil.getWindow(reviseOverviewRoot), actionName + "文件", actionName, files, action);
            }
        } else {
            FXUtil.showAlert(Alert.AlertType.ERROR, reviseOverviewRoot.getScene().getWindow(), "获取文件列表失败！");
        }
    }

    /**
     * The font-to-path service is asked whether any selected file is still unfinished; if so, the
     * request is refused. Otherwise the user confirms overwriting when the first selected file has
     * been converted before, and then the tasks start.
     */
    protected void font2PathFiles(Window ownerWindow, List<FileProofRecordJson> selectedFiles) {
        List<Integer> bookFsIds = new ArrayList<>();
        for (FileProofRecordJson fileProofRecordJson : selectedFiles) {
            bookFsIds.add(fileProofRecordJson.getBookfsId());
        }
        ClientResponse<Boolean> resp = font2PathService.getFont2pathFileFinishByBookFsId(bookFsIds);
        if (resp.getData()) {
            FXUtil.showAlert(Alert.AlertType.ERROR, ownerWindow, "存在未转曲完成的文件，请等待！");
        } else {
            if (font2PathService.getIsFont2pathFileByBookFsId(selectedFiles.get(0).getBookfsId())) {
                if (FXUtil.showConfirm(ownerWindow,
                        "注：再次转曲后文件将覆盖上次转曲后文件!")) {
                    runFont2path(selectedFiles);
                }
            } else {
                runFont2path(selectedFiles);
            }
        }
    }

    private void runFont2path(List<FileProofRecordJson> selectedFiles) {
        // One task id and one change-log id are fetched once and shared by every file's task. Each
        // file gets its own task, fired as TaskEvent type 16, and its listener reloads the whole
        // screen on the FX thread when that task reaches the finished state.
        ClientResponse<Integer> resp = font2PathService.getFont2PathTaskId();
        ClientResponse<Integer> response = font2PathService.getBookChangeLogId();
        for (FileProofRecordJson fileProofRecordJson : selectedFiles) {
            Font2PathResourceTaskResource resource = new Font2PathResourceTaskResource(fileProofRecordJson.getBookfsId(), resp.getData(), null, "/" + fileProofRecordJson.getBookfsName());
            List<Font2PathResourceTaskResource> resources = new ArrayList<>();
            resources.add(resource);
            String rootDisplayName = bookName + File.separator + componentName;
            Font2PathResourceTask task = new Font2PathResourceTask(rootDisplayName, resources, null, false, "font2path", fileProofRecordJson.getCompId(), 1, response.getData());

            task.taskStateProperty().addListener((ChangeListener<TaskState>) (observable, oldState, newState) -> {
                if (newState == TaskState.FONT_2_PATH_FINISH) {
                    Platform.runLater(() -> reloadAll(null));
                }
            });
            EventBus.getInstance().fireEvent(new TaskEvent(16, task));
        }
    }

    protected void fileAuthorizations(Window ownerWindow, List<FileProofRecordJson> selectedFiles) {
        FXMLHelper.LoadResult fxmlLoadResult = FXMLHelper.loadFXML(UserSelectionDialogController.class, "/fxml/revise/UserSelectionDialog.fxml");
        UserSelectionDialogController controller = (UserSelectionDialogController) fxmlLoadResult.getController();

        int versionId = getCurrentVersionId();

        // The dialog is prefilled with the union of the users already authorized on each selected
        // file; a failed lookup adds nothing for that file.
        List<Integer> authorizedUserIdList = new ArrayList<>();
        for (FileProofRecordJson file : selectedFiles) {
            ClientResponse<List<Integer>> resp = fileService.getAuthorizedUserIds(file.getBookfsId());
            if (resp != null && resp.getCode() == 0 && resp.getData() != null) {
                authorizedUserIdList.addAll(resp.getData());
            }
        }

        // The callback returns FALSE for an empty selection, for a failed or missing server
        // response, or for an exception, each after an alert, and TRUE on success; the result goes
        // back to the dialog.
        controller.showDialog(ownerWindow, "被授权人选择", "授权", true, authorizedUserIdList, selectedUserIdList -> {
            Window window = FXUtil.getWindow(fxmlLoadResult.getNode());
            try {
                if (selectedUserIdList.isEmpty()) {
                    FXUtil.showAlert(Alert.AlertType.ERROR, window, "请选择要授权的用户！");
                    return Boolean.FALSE;
                }

                FileAuthRequestJson request = new FileAuthRequestJson();
                request.setProofVersionId(versionId);
                request.setBookFsIdList(selectedFiles.stream().map(fileProofRecordJson -> (long) fileProofRecordJson.getBookfsId()).collect(Collectors.toList()));
                request.setUserIdList(selectedUserIdList);
                ClientResponse<String> resp = fileService.setFileAuth(request);
                if (resp == null || resp.getCode() != 0) {
                    FXUtil.showAlert(Alert.AlertType.ERROR, window, "授权操作失败!");
                    return Boolean.FALSE;
                }
                return Boolean.TRUE;
            } catch (Exception e) {
                e.printStackTrace();
                FXUtil.showAlert(Alert.AlertType.ERROR, window, "操作失败!");
                return Boolean.FALSE;
            }
        });

        for (FileProofRecordJson file : selectedFiles) {
            bookFsFileAuthHistoryFlagCache.remove(file.getBookfsId());
        }
        pageListPane.requestLayout();  // 文件授权后，刷新一下页面，显示出授权历史按钮
    }

    // 显示授权历史对话框
    protected void fileAuthorizationHistory(FileProofRecordJson fileProofRecord) {
        // After the history dialog the file's cached flag is dropped, so a layout pass hides the
        // history button if the last authorization was revoked.
        FXMLHelper.LoadResult loadRes = FXMLHelper.loadFXML(getClass(), "/fxml/revise/FileAuthorizationHistory.fxml");
        FileAuthorizationHistoryController controller = (FileAuthorizationHistoryController) loadRes.getController();
        controller.setOverviewController(this);
        controller.showDialog(FXUtil.getWindow(reviseOverviewRoot), fileProofRecord);

        bookFsFileAuthHistoryFlagCache.remove(fileProofRecord.getBookfsId());
        pageListPane.requestLayout(); // 取消授权后，刷新一下页面，隐藏授权历史按钮
    }

    /**
     * A null setting means the settings dialog was cancelled. The typesetting sheet and the bookfs
     * lists of the current and archive nodes must all load; otherwise nothing happens. The chosen
     * directory is remembered as the chooser's initial folder, and a root folder named from the
     * sheet fields is created inside it.
     */
    protected void doDownloadFiles(Window ownerWindow, List<FileProofRecordJson> selectedFiles) {
        FXMLHelper.LoadResult fxmlLoadResult = FXMLHelper.loadFXML(PrintSettingController.class, "/fxml/print/PdfDownloadSetting.fxml");
        PdfDownloadSettingController downloadSettingController = (PdfDownloadSettingController) fxmlLoadResult.getController();
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filePageMap = new LinkedHashMap<>();
        for (FileProofRecordJson file : selectedFiles) {
            filePageMap.put(file, file.getPages());
        }

        ProofVersionJson proofVersion = getCurrentVersion();
        PdfPrintSetting pdfPrintSetting = downloadSettingController.showPdfPrintSettingDialog(reviseOverviewRoot.getScene().getWindow(), proofVersion, filePageMap);
        if (pdfPrintSetting == null) {
            return;
        }

        BookDetailService bookDetailService = (BookDetailService) ServiceFactory.defaultInstance().getServiceImpl(BookDetailService.class);
        com.galvovex.cloudplatform.client.ui.common.resinfo.FileService fileService =
                ServiceFactory.defaultInstance().getServiceImpl(com.galvovex.cloudplatform.client.ui.common.resinfo.FileService.class);
        ClientResponse<TypesettingSheetApiJson> typesettingSheetResp = bookDetailService.getTypeSetInfoByBookComponentId(proofVersion.getCompId());
        ClientResponse<List<BookFsApiJson>> curVerBookFsListResp =
                fileService.getBookfsListByNodeTypeAndCompList(bookId, NodeType.CUR_PROOF_FILE.getValue(), Collections.singletonList(componentName));
        ClientResponse<List<BookFsApiJson>> archiveVerBookFsListResp =
                fileService.getBookfsListByNodeTypeAndCompList(bookId, NodeType.FINISHED_FILE_ARCHIVE.getValue(), Collections.singletonList(componentName));
        if (typesettingSheetResp != null && typesettingSheetResp.getCode() == 0
                && curVerBookFsListResp != null && curVerBookFsListResp.getCode() == 0
                && archiveVerBookFsListResp != null && archiveVerBookFsListResp.getCode() == 0) {
            TypesettingSheetApiJson typesettingSheet = typesettingSheetResp.getData();
            List<BookFsApiJson> bookFsListOfCurVersion = curVerBookFsListResp.getData();
            List<BookFsApiJson> bookFsListOfArchiveVersion = archiveVerBookFsListResp.getData();
            File dir = ResourceListController.chooseDownloadDir(reviseOverviewRoot.getScene().getWindow());
            if (dir != null) {
                FileChooserManager.getInstance().setInitialDirectory("DownloadOrderChooser", dir);
                String bookName = ResourceListController.replaceIllegalChars(this.bookName);
                String isbn = typesettingSheet.getISBN();
                String additionCode = typesettingSheet.getAdditionCode();
                String bookNumber = typesettingSheet.getBookNumber();
                String bookEdition = typesettingSheet.getBookEdition();
                String additionName = typesettingSheet.getTopicNum();
                String printTimes = null;
                String fileName = ResourceListController.downloadFileNameReplace(bookName, isbn, additionCode, bookNumber, bookEdition, additionName, printTimes);
                File rootDir = new File(dir, fileName);
                rootDir.mkdirs();

                ArrayList<DownloadTaskResource> downloadResList = new ArrayList<>();
                for (FileProofRecordJson proofFile : selectedFiles) {
                    // A record's bookfs entry is looked up in the current-version list first and
                    // then in the archive list; records found in neither are not downloaded.
                    BookFsApiJson bookFs = bookFsListOfCurVersion.stream()
                            .filter(b -> b.getId() == proofFile.getBookfsId())
                            .findFirst()
                            .orElse(bookFsListOfArchiveVersion.stream()
                                    .filter(b -> b.getId() == proofFile.getBookfsId())
                                    .findFirst()
                                    .orElse(null));
                    if (bookFs != null) {
                        File file = new File(rootDir, proofFile.getBookfsName());
                        DownloadTaskResource res = new DownloadTaskResource(-1, proofFile.getBookfsId(), bookFs.getFileSize(), bookFs.getMD5(), file, proofFile.getBookfsName());
                        downloadResList.add(res);
                    }
                }
                // After each resource is downloaded, a watermark is stamped on it when page info
                // or a QR code was requested. pageLayoutBox is first shifted by the negative of
                // its scene offset so it sits at the scene origin while rendering. The watermark
                // task runs inside this method, and its 0..1 progress is reported in 10000 steps,
                // e.g. 0.37 becomes 3700.
                DownloadResourceTask downloadResTask = new DownloadResourceTask(bookName + File.separator + componentName, downloadResList, rootDir) {
                    @Override
                    protected void postProcessResource(DownloadTaskResource resource) {
                        super.postProcessResource(resource);
                        if (pdfPrintSetting.isPrintPageInfo() || pdfPrintSetting.isPrintQrCode()) {
                            FileProofRecordJson proofFile = findProofFileByBookFsId(selectedFiles, resource.getBookFsId());

                            Platform.runLater(() -> {
                                pageLayoutBox.setTranslateX(0);
                                pageLayoutBox.setTranslateY(0);
                                Transform transform = pageLayoutBox.getLocalToSceneTransform();
                                pageLayoutBox.setTranslateX(-transform.getTx());
                                pageLayoutBox.setTranslateY(-transform.getTy());
                            });

                            AddWaterMarkToPdfTask task = new AddWaterMarkToPdfTask(resource.getFile(), proofVersion, proofFile, pdfPrintSetting, pageLayoutBox);
                            updateTaskState(TaskState.DOWNLOAD_ADDING_WATER_MARK);
                            task.progressProperty().addListener((ChangeListener<Number>) (observable, oldValue, newValue) -> updateProgress((long) (newValue.doubleValue() * 10000), 10000));
                            task.run();
                        }
                    }
                };
                EventBus.getInstance().fireEvent(new TaskEvent(1, downloadResTask));
            }
        }
    }

    private FileProofRecordJson findProofFileByBookFsId(List<FileProofRecordJson> files, long bookFsId) {
        // Returns null when no selected file has that bookfs id.
        return files.stream().filter(f -> f.getBookfsId() == bookFsId).findFirst().orElse(null);
    }

    private void doDeleteFiles(Window ownerWindow, List<FileProofRecordJson> selectedFiles) {
        // Deletion is asynchronous. Success fires a refresh event for the version, which
        // onRefreshReviseOverview handles by reloading if that version is still shown. For more
        // than 100 files an extra notice says the deletion may take minutes.
        if (FXUtil.showConfirm(ownerWindow, "您确定要删除选中的" + selectedFiles.size() + "个文件吗?")) {
            List<Integer> ids = selectedFiles.stream()
                    .map(FileProofRecordJson::getId)
                    .collect(Collectors.toList());
            int versionId = getCurrentVersionId();
            reviseService.deleteOriginalFile(versionId, ids, new InvocationCallback<ClientResponse<String>>() {

                @Override
                public void completed(ClientResponse<String> resp) {
                    if (resp.getCode() == 0) {
                        EventBus.getInstance().fireEvent(new RefreshReviseOverviewEvent(versionId));
                    } else {
                        FXUtil.showAlert(Alert.AlertType.ERROR, ownerWindow, "删除失败！");
                    }
                }

                @Override
                public void failed(Throwable arg0) {
                    FXUtil.showAlert(Alert.AlertType.ERROR, ownerWindow, "删除失败！");
                }
            });

            if (ids.size() > 100) {
                FXUtil.showAlert(Alert.AlertType.INFORMATION, ownerWindow, "已发送文件删除通知，这个过程可能需要几分钟，请您稍等！");
            }
        }
    }

    protected void deleteFile(FileProofRecordJson file) {
        // After the user confirms, the single record is deleted asynchronously; success reloads
        // the files with the filter cleared, and failure shows an alert naming the file.
        if (FXUtil.showConfirm(reviseOverviewRoot.getScene().getWindow(), "确认要删除文件：\"" + file.getBookfsName() + "\"？")) {
            int versionId = getCurrentVersionId();
            reviseService.deleteOriginalFile(versionId, Collections.singletonList(file.getId()), new InvocationCallback<ClientResponse<String>>() {
                @Override
                public void completed(ClientResponse<String> resp) {
                    if (resp.getCode() == 0) {
                        loadFilesAndPages(true);
                    } else {
                        FXUtil.showAlert(Alert.AlertType.ERROR, reviseOverviewRoot.getScene().getWindow(), "删除\"" + file.getBookfsName() + "\"失败！");
                    }
                }

                @Override
                public void failed(Throwable arg0) {
                    FXUtil.showAlert(Alert.AlertType.ERROR, reviseOverviewRoot.getScene().getWindow(), "删除\"" + file.getBookfsName() + "\"失败！");
                }
            });
        }
    }

    /**
     * Only the first tab can be closed, and only when adding and deleting is enabled. The close
     * request is consumed so the tab stays, and onDeleteRevision runs later on the FX thread and
     * rebuilds the tabs if deletion succeeds.
     */
    public void setAddDeleteRevisionEnabled(boolean addDeleteRevisionEnabled) {
        FXUtil.setNodeVisibleAndManaged(addDeleteRevisionEnabled, addRevisionButton);
        proofVersionSwitcher.getTabs().forEach(tab -> tab.setClosable(false));
        if (addDeleteRevisionEnabled && !proofVersionSwitcher.getTabs().isEmpty()) {

            Tab firstTab = proofVersionSwitcher.getTabs().get(0);
            firstTab.setClosable(true);
            firstTab.setOnCloseRequest(event -> {
                event.consume();
                Platform.runLater(this::onDeleteRevision);
            });
        }
    }

    public BookComponentAuthData getBookComponentAuthData() {
        return bookComponentAuthData;
    }

    protected void reCreatePdfPreview(FileProofRecordJson file) {
        // The recreation runs on a new thread, and the progress dialog is shown with showAndWait
        // on the FX thread. A successful result that carries an error message is still shown as an
        // error alert.
        Window ownerWindow = FXUtil.getWindow(reviseOverviewRoot);
        if (FXUtil.showConfirm(ownerWindow, "确认要重新生成 \"" + file.getBookfsName() + "\" 文件的预览图？")) {
            ReCreatePreviewTask task = new ReCreatePreviewTask(file.getBookfsId(), file.getBookfsName());
            CommonProgressDialog progressDialog = new CommonProgressDialog(ownerWindow, "重新生成预览图", task, false, false);
            task.setOnSucceeded(event -> {
                ReCreatePreviewProgress result = task.getValue();
                if (result != null && result.getErrorMessage() != null) {
                    FXUtil.showAlert(Alert.AlertType.ERROR, ownerWindow, result.getErrorMessage());
                }
            });
            task.setOnFailed(event -> {
                FXUtil.showAlert(Alert.AlertType.ERROR, ownerWindow, "重新生成预览图处理出错!");
                task.getException().printStackTrace();
            });

            new Thread(task).start();

            progressDialog.showAndWait();
        }
    }


    /**
     * 弹出备注展示对话框
     */
    protected void lookRemarkLinkAction(FileProofRecordJson file, String actionName) {
        RemarkInputController.showRemarkDisplayDialog(FXUtil.getWindow(reviseOverviewRoot), actionName, file);
    }

    /**
     * 弹出备注输入对话框
     */
    protected void remarkLinkAction(FileProofRecordJson file, String actionName) {
        RemarkInputController.showRemarkInputDialog(FXUtil.getWindow(reviseOverviewRoot), actionName, file, () -> loadFilesAndPages(false));
    }

    /**
     * 排版提交
     */
    protected void submitProofFile(FileProofRecordJson file) {
        toolbarController.typesetSubmitProofFilesToRevise(file);
    }

    /**
     * ${fileName} in the prompt is replaced with the quoted file name. The service gets a
     * one-element id list, and success fires a status-changed event, which makes
     * onProofFileStatusChange reload the files.
     */
    private void changeProofFileStatus(FileProofState newStatus, FileProofRecordJson file, String actionName,
                                       String promptText, Function<List<Integer>, ClientResponse<Integer>> changeStatusFunc) {
        Window window = FXUtil.getWindow(reviseOverviewRoot);
        if (FXUtil.showConfirm(window, promptText.replace("${fileName}", " \"" + file.getBookfsName() + "\" "))) {
            ClientResponse<Integer> resp = changeStatusFunc.apply(Collections.singletonList(file.getId()));
            if (resp != null && resp.getCode() == 0) {
                EventBus.getInstance().fireEvent(new ProofFileStatusChangedEvent(file.getId(), newStatus));
            } else {
                FXUtil.showAlert(Alert.AlertType.ERROR, window, actionName + "失败!");
            }
        }
    }

    /**
     * 标记为已处理
     */
    protected void setProofFileProcessed(FileProofRecordJson file) {
        changeProofFileStatus(FileProofState.PROCESSED, file, "标记为已处理", "您确定要把文件 ${fileName} 标记为已处理吗?",
                reviseService::processedPeriodicalVersion);
    }

    /**
     * 撤回签发
     */
    protected void revokeProofFile(FileProofRecordJson file) {
        changeProofFileStatus(FileProofState.PROOFREADED, file, "撤回签发", "您确定要把文件 ${fileName} 撤回签发吗?",
                reviseService::comfirmRevocationPeriodicalVersion);
    }

    /**
     * 还原
     */
    protected void restoreProofFile(FileProofRecordJson file) {
        changeProofFileStatus(FileProofState.PROOFREADED, file, "还原", "您确定要还原文件 ${fileName} 吗?",
                reviseService::restorePeriodicalVersion);
    }

    /**
     * 退稿
     */
    protected void sendBackProofFile(FileProofRecordJson file) {
        changeProofFileStatus(FileProofState.SENDBACK, file, "退稿", "您确定要把文件 ${fileName} 退稿吗?",
                reviseService::sendBackPeriodicalVersion);
    }

    /**
     * 作废
     */
    protected void cancelProofFile(FileProofRecordJson file) {
        changeProofFileStatus(FileProofState.CANCEL, file, "作废", "您确定要作废文件 ${fileName} 吗?",
                reviseService::cancelPeriodicalVersion);
    }

    /**
     * 反馈
     */
    protected void feedbackProofFile(FileProofRecordJson file) {
        toolbarController.reviseFeedbackProofFiles(file);
    }

    /**
     * 签发
     */
    protected void issueProofFile(FileProofRecordJson file) {
        changeProofFileStatus(FileProofState.ISSUED, file, "签发", "您确定要签发文件 ${fileName} 吗?",
                reviseService::comfirmPeriodicalVersion);
    }

    public ProofVersionJson getCurrentVersion() {
        // Returns null when no tab is selected, e.g. before the first load or after loadRevisions
        // found no versions.
        Tab versionTab = proofVersionSwitcher.getSelectionModel().getSelectedItem();
        return versionTab == null ? null : (ProofVersionJson) versionTab.getUserData();
    }

    public List<ProofVersionJson> getProofVersions() {
        // A read-only view over the current list; loadRevisions replaces the list instead of
        // changing it.
        return Collections.unmodifiableList(proofVersions);
    }

    /**
     * The file count covers every loaded file. On the journal client the pages of cancelled and
     * sent-back files are not counted. Example: files of 10 and 4 pages with the second cancelled
     * give 14 pages elsewhere and 10 on the journal client. Pages neither passed nor refused count
     * only toward the total.
     */
    public ReviseStatInfo getStatInfo() {
        ReviseStatInfo reviseStatInfo = new ReviseStatInfo();
        reviseStatInfo.setFileCount(files == null ? 0 : files.size());
        int pageCount = 0;
        int passPageCount = 0;
        int errorPageCount = 0;
        int preflightErrorPageCount = 0;
        boolean isJournalClient = GlobalVars.isJournalClient();
        if (files != null) {
            for (FileProofRecordJson file : files) {
                if (isJournalClient && (file.getFileStatus() == FileProofState.CANCEL.getValue()
                        || file.getFileStatus() == FileProofState.SENDBACK.getValue())) {
                    continue; // 期刊客户端下作废和退稿的文件不统计页数
                }

                List<FilePageJson> pages = file.getPages();
                pageCount += pages.size();
                for (FilePageJson page : pages) {
                    if (page.getPageState() == FilePageStateJson.PASSED.getValue()) {
                        ++passPageCount;
                    } else if (page.getPageState() == FilePageStateJson.REFUSED.getValue()) {
                        ++errorPageCount;
                    }
                    if (page.getPreflightState() == PreflightState.HAS_ERROR.getValue()) {
                        ++preflightErrorPageCount;
                    }
                }
            }
        }
        reviseStatInfo.setPageCount(pageCount);
        reviseStatInfo.setPassPageCount(passPageCount);
        reviseStatInfo.setErrorPageCount(errorPageCount);
        reviseStatInfo.setPreflightPageCount(preflightErrorPageCount);
        return reviseStatInfo;
    }

    public UIMode getUIMode() {
        return uiMode;
    }

    /**
     * Without the authorization permission the button is always hidden. Otherwise the server is
     * asked once per bookfs id, and a failed or missing response is cached as false until the
     * entry is removed.
     */
    protected boolean fileAuthHistoryIsVisible(int bookFsId) {
        if (!hasFileAuthorizationPermission()) {
            return false;
        }

        Boolean b = bookFsFileAuthHistoryFlagCache.get(bookFsId);
        if (b == null) {
            // 查询文件是否有授权记录，并缓存结果
            ClientResponse<Boolean> resp = fileService.hasFileAuthRecords(bookFsId, getCurrentVersionId());
            b = resp != null && resp.getCode() == 0 && resp.getData();
            bookFsFileAuthHistoryFlagCache.put(bookFsId, b);
        }
        return b;
    }

    /**
     * Works on the first version that is not issued. The original round names are refused
     * outright. Otherwise the server must report the version deletable (it is not when files were
     * uploaded), the user must confirm, and a successful deletion rebuilds the screen.
     */
    public void onDeleteRevision() {
        List<ProofVersionJson> revisions = new ArrayList<>();
        for (ProofVersionJson proofVersionJson : this.proofVersions) {
            if (proofVersionJson.getStatus() != ComponentState.ISSUED.getValue()) {
                revisions.add(proofVersionJson);
            }
        }

        if (revisions.isEmpty()) {
            return;
        }

        ProofVersionJson firstVersion = revisions.get(0);
        if (firstVersion.getVersionNo().equals("一校一次") || firstVersion.getVersionNo().equals("一校")) {
            FXUtil.showAlert(Alert.AlertType.WARNING, reviseOverviewRoot.getScene().getWindow(), "原始校次不能删除！");
            return;
        }
        boolean canDelete = reviseService.canDeleteVersion(firstVersion.getId());
        if (canDelete) {
            if (FXUtil.showConfirm(FXUtil.getWindow(reviseOverviewRoot), "确定要删除" + firstVersion.getVersionNo() + "吗?")) {
                boolean success = reviseService.deleteVersion(firstVersion.getId());
                if (success) {
                    reloadAll(null);
                } else {
                    FXUtil.showAlert(Alert.AlertType.ERROR, reviseOverviewRoot.getScene().getWindow(), "删除校次失败！");
                }
            }
        } else {
            FXUtil.showAlert(Alert.AlertType.WARNING, reviseOverviewRoot.getScene().getWindow(), "该校次下已上传文件，请删除文件后再次删除校次！");
        }
    }

    /**
     * Runs on a background thread started by reCreatePdfPreview and drives the progress dialog
     * through updateProgress and updateMessage.
     */
    class ReCreatePreviewTask extends Task<ReCreatePreviewProgress> {
        private final int bookFsId;
        private final String bookFsName;

        public ReCreatePreviewTask(int bookFsId, String bookFsName) {
            this.bookFsId = bookFsId;
            this.bookFsName = bookFsName;
        }

        @Override
        protected ReCreatePreviewProgress call() {
            ClientResponse<String> resp = reviseService.reCreatePdfPreview(bookFsId);
            if (resp != null && resp.getCode() == 0) {
                updateProgress(0, 100);
                updateMessage("正在重新生成 \"" + bookFsName + "\" 文件的预览图...");
                String taskUid = resp.getData();
                while (!isCancelled()) {
                    Util.sleep(2, TimeUnit.SECONDS);
                    ClientResponse<ReCreatePreviewProgress> progressResp = reviseService.getReCreatePreviewProgress(taskUid);

                    if (progressResp != null && progressResp.getCode() == 0) {
                        ReCreatePreviewProgress data = progressResp.getData();
                        int progress = data.getProgress();
                        String errMsg = data.getErrorMessage();

                        if (errMsg != null) {
                            return data;
                        }

                        if (progress == 100) {
                            updateProgress(100, 100);
                            Util.sleep(1, TimeUnit.SECONDS);
                            return data;
                        } else {
                            updateProgress(progress, 100);
                        }
                    }
                }
                return null;
            } else {
                ReCreatePreviewProgress err = new ReCreatePreviewProgress();
                err.setErrorMessage("提交重新生成预览图请求失败!");
                return err;
            }
        }
    }
}

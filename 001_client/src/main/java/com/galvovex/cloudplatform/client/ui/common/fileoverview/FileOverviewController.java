package com.galvovex.cloudplatform.client.ui.common.fileoverview;

import com.galvovex.cloudplatform.client.common.ActionStateChecker;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PermissionCheckTool;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.control.SideBarLayout;
import com.galvovex.cloudplatform.client.common.control.SideBarPane;
import com.galvovex.cloudplatform.client.common.control.UploadDownloadProgressDialog;
import com.galvovex.cloudplatform.client.common.control.WindowButtonsController;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.eventhandler.WindowDragHandler;
import com.galvovex.cloudplatform.client.common.eventhandler.WindowResizeHandler;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.FileChooserManager;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.event.ComponentStateChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.event.PageStateChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.event.ProofFileStatusChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationTargetPage;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.BookmarkAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AnnotationAdjustTool;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.PageBoxAnnotationTool;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationCache;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBoxMeasureTool;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.AnnotationToolActivateParam;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.AnnotationToolBoxId;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.cloudplatform.client.ui.common.filepageview.toptoolbar.ProofFileToolbarController;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.page.PageAnnotationSupport;
import com.galvovex.cloudplatform.client.ui.common.page.PageAnnotationTool;
import com.galvovex.cloudplatform.client.ui.common.pdf.DownloadPdfFileUtil;
import com.galvovex.cloudplatform.client.ui.common.print.AbstractPrintTask;
import com.galvovex.cloudplatform.client.ui.common.print.PdfPrinting;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PdfPrintSetting;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PdfPrintSettingController;
import com.galvovex.cloudplatform.client.ui.common.revise.BookComponentAuthData;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.cloudplatform.client.ui.common.tasklist.TaskEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadMaterialTaskParam;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadTaskResource;
import com.galvovex.cloudplatform.client.ui.publisher.collect.BookResourceService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.cloudplatform.client.ui.publisher.collect.OpFileApiService;
import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationFilterType;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.beans.property.DoubleProperty;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;
import javafx.stage.Window;

import javax.ws.rs.client.InvocationCallback;

/**
 * 查看文件概览
 */
public class FileOverviewController extends EventListenerOwnerDefaultImpl implements PageAnnotationSupport {

    /**
     * Keys for the five view modes; viewMode holds one of them, and every switch and equals check
     * in this class compares against these constants, so a new mode must be added to each dispatch
     * below.
     */
    public static final String VIEW_MODE_EMPTY = "EMPYT";
    public static final String VIEW_MODE_PAGE_OVERVIEW = "PAGE_OVERVIEW";
    public static final String VIEW_MODE_ONE_PAGE = "ONE_PAGE_VIEW";
    public static final String VIEW_MODE_TWO_PAGE = "TWO_PAGE_VIEW";
    public static final String VIEW_MODE_JOINT_PAGE = "JOINT_PAGE_VIEW";

    /**
     * Lower size limits handed to the resize controls in initialize; they take effect only on
     * non-Mac systems, where those controls are installed.
     */
    public static final int WINDOW_MIN_WIDTH = 1135;
    public static final int WINDOW_MIN_HEIGHT = 600;

    /**
     * The page-turn button boxes sit inside contentPane next to the views, and showContent keeps
     * them visible in the one-page, two-page and joint views.
     */
    @FXML
    HBox prevPageButtonBox;
    @FXML
    HBox nextPageButtonBox;
    @FXML
    Button prevPageButton;
    @FXML
    Button nextPageButton;
    /**
     * Toolbar controller that receives the view mode, page count, page-number text and
     * button-state refreshes from this class and provides the scale property the page views are
     * bound to.
     */
    @FXML
    FileOverviewToolbarController toolbarController;
    /**
     * Holds every view node plus the page-turn boxes; showContent decides visibility by comparing
     * each child with the node to show.
     */
    @FXML
    StackPane contentPane;
    @FXML
    Node emptyView;
    @FXML
    Label emptyViewMessageLabel;
    @FXML
    Node pageOverview;
    @FXML
    PageOverviewController pageOverviewController;
    @FXML
    Node onePageView;
    @FXML
    OnePageViewController onePageViewController;
    @FXML
    Node twoPageView;
    @FXML
    TwoPageViewController twoPageViewController;
    @FXML
    Node jointPageView;
    /**
     * The joint view reuses the two-page controller type, so the two-page and joint branches in
     * this class differ only in which instance they call.
     */
    @FXML
    TwoPageViewController jointPageViewController;

    /**
     * 校样文件列表
     */
    @FXML
    ListView<FileProofRecordJson> fileList;
    @FXML
    SideBarPane sideBarPane;
    @FXML
    BorderPane rootPane;
    @FXML
    HBox headerPane;
    @FXML
    Label fileNameLabel;
    @FXML
    Node fileAndPageInfo;
    @FXML
    FileAndPageInfoController fileAndPageInfoController;
    @FXML
    WindowButtonsController windowButtonsController;

    /**
     * The seven navigation keys come from FXML; bindKeyCombinations maps Page Down, Down and Right
     * to the next-page action, Page Up, Up and Left to the previous-page action, and Esc to the
     * page overview.
     */
    @FXML
    KeyCodeCombination keyCodeCombPage_Down;
    @FXML
    KeyCodeCombination keyCodeCombPage_Up;
    @FXML
    KeyCodeCombination keyCodeCombUp;
    @FXML
    KeyCodeCombination keyCodeCombDown;
    @FXML
    KeyCodeCombination keyCodeCombLeft;
    @FXML
    KeyCodeCombination keyCodeCombRight;
    @FXML
    KeyCodeCombination keyCodeCombEsc;

    /**
     * 页面标注类型的快捷键
     */
    private final List<KeyCombination> annotationShortCuts = new ArrayList<>();

    /**
     * Two caches split the same annotation data: one excludes bookmarks and one holds only
     * bookmarks; both are handed out through the PageAnnotationSupport getters.
     */
    private final PageAnnotationCache pageAnnotationCache = new PageAnnotationCache(PageAnnotationFilterType.NO_BOOK_MARK, true);
    private final PageAnnotationCache pageBookmarkCache = new PageAnnotationCache(PageAnnotationFilterType.ONLY_BOOK_MARK, true);

    /**
     * Cleanup callbacks collected through addDisposeAction and run in registration order by
     * dispose.
     */
    private final List<Runnable> disposeActions = new ArrayList<>();

    /**
     * Package-visible measure tool; switchToViewMode and the annotation methods deactivate it so
     * measurements do not stay attached to page boxes of a view that is no longer in front.
     */
    final PageBoxMeasureTool measureTool = new PageBoxMeasureTool();

    /**
     * 页面标注工具
     */
    private final PageBoxAnnotationTool annotationTool = new PageBoxAnnotationTool();

    /**
     * 页面标注调整工具
     */
    private final AnnotationAdjustTool annotationAdjustTool = new AnnotationAdjustTool();

    /**
     * Starts as EMPTY and is changed only by switchToViewMode, which updates it before any
     * navigation so gotoPages and showContent see the new mode.
     */
    private String viewMode = VIEW_MODE_EMPTY;

    private FileOverviewParam fileOverviewParam;

    /**
     * Null until onComponentAndProofVersionSelected runs; updateSideBar dereferences it, so file
     * selection must come after a version has been chosen.
     */
    private ComponentAndProofVersion currentComponentAndProofVersion;
    /**
     * Cleared on every version selection and filled only when the typesetting-user lookup returns
     * code 0, so it can stay null after a failed lookup.
     */
    private BookComponentAuthData currentComponentAuthData;

    /**
     * 当前版本
     */
    ProofVersionJson getCurrentProofVersion() {
        // currentComponentAndProofVersion is set by onComponentAndProofVersionSelected. Before
        // that (no version to choose) these getters give null, so the toolbar hides its buttons.
        return currentComponentAndProofVersion == null ? null : currentComponentAndProofVersion.getProofVersion();
    }

    /**
     * 当前部件
     */
    BookComponentApiJson getCurrentComponent() {
        return currentComponentAndProofVersion == null ? null : currentComponentAndProofVersion.getComponent();
    }

    /**
     * 获取部件授权信息
     */
    BookComponentAuthData getCurrentComponentAuthData() {
        // May return null; callers such as the annotation permission check receive it as is.
        return currentComponentAuthData;
    }

    /**
     * Stores the window parameters and configures the info panel for the UI mode; the parameter
     * object must be non-null, since its UI mode is read at once.
     */
    public void setParam(FileOverviewParam fileOverviewParam) {
        this.fileOverviewParam = fileOverviewParam;

        // 校样文件信息
        UIMode uiMode = fileOverviewParam.getUiMode();
        // Example: PRINTSHEET_LIST or PRINT_DISTRIBUTION shows part 64 and hides 128 and 256;
        // FILE_DOWNLOAD or TYPESETTING_DISTRIBUTION hides all three; any other mode hides 64 and
        // shows 128 and 256.
        boolean isPrintDistribute = uiMode == UIMode.PRINTSHEET_LIST
                || uiMode == UIMode.PRINT_DISTRIBUTION;
        boolean isFileDownloadOrTypeSettingDistribute = uiMode == UIMode.FILE_DOWNLOAD
                || uiMode == UIMode.TYPESETTING_DISTRIBUTION;
        fileAndPageInfoController.setPartVisible(64, isPrintDistribute);
        fileAndPageInfoController.setPartVisible(128,
                !isPrintDistribute && !isFileDownloadOrTypeSettingDistribute);
        fileAndPageInfoController.setPartVisible(256,
                !isPrintDistribute && !isFileDownloadOrTypeSettingDistribute);

        // The toolbar gets its back-reference here, before the view mode is pushed to it below.
        toolbarController.setFileOverviewController(this);

        // 显示书名
        fileNameLabel.setText(fileOverviewParam.getBookName());
        // On a fresh controller this sends EMPTY, so the toolbar starts in the empty-view state.
        toolbarController.updateViewMode(viewMode);
    }

    // 在场景上绑定或解绑快捷键
    private void bindKeyCombinations(Scene scene, boolean bind) {
        if (bind) {
            scene.getAccelerators().put(keyCodeCombPage_Down, this::onNextPageBtnClicked);
            scene.getAccelerators().put(keyCodeCombPage_Up, this::onPrevPageBtnClicked);
            scene.getAccelerators().put(keyCodeCombUp, this::onPrevPageBtnClicked);
            scene.getAccelerators().put(keyCodeCombDown, this::onNextPageBtnClicked);
            scene.getAccelerators().put(keyCodeCombLeft, this::onPrevPageBtnClicked);
            scene.getAccelerators().put(keyCodeCombRight, this::onNextPageBtnClicked);
            // Esc returns to the page overview from any mode; switchToViewMode returns at once if
            // the overview is already shown.
            scene.getAccelerators().put(keyCodeCombEsc, () -> switchToViewMode(VIEW_MODE_PAGE_OVERVIEW));

            bindPageAnnotationShortCuts(scene);
        } else {
            scene.getAccelerators().remove(keyCodeCombPage_Down);
            scene.getAccelerators().remove(keyCodeCombPage_Up);
            scene.getAccelerators().remove(keyCodeCombUp);
            scene.getAccelerators().remove(keyCodeCombDown);
            scene.getAccelerators().remove(keyCodeCombLeft);
            scene.getAccelerators().remove(keyCodeCombRight);
            scene.getAccelerators().remove(keyCodeCombEsc);

            // 解绑页面标注快捷键
            for (KeyCombination keyComb : annotationShortCuts) {
                scene.getAccelerators().remove(keyComb);
            }
        }
    }

    /**
     * 绑定页面标注的快捷键
     */
    private void bindPageAnnotationShortCuts(Scene scene) {
        // Clearing first keeps the list equal to the combinations registered on the current scene,
        // so a later unbind removes exactly those.
        annotationShortCuts.clear();

        // Each annotation type with a shortcut that is neither empty nor the placeholder "无" gets
        // an accelerator; pressing it calls toggleAnnotationTool with no toolbox id.
        for (AnnotationType type : AnnotationType.values()) {
            String shortCut = type.getShortCut();
            if (!Util.isNullOrEmpty(shortCut) && !"无".equals(shortCut)) {
                KeyCombination keyComb = createKeyCodeComb(shortCut);
                annotationShortCuts.add(keyComb);

                // Pressing the same shortcut twice turns the tool off again, because
                // toggleAnnotationTool deactivates when the active type equals the requested one.
                scene.getAccelerators().put(keyComb, () -> toggleAnnotationTool(null, type));
            }
        }
    }

    /**
     * 将快捷键中的 ⌘ ⌃ ⌥ ⇧ 符号替换为 KeyCombination 可识别的修饰键名称
     */
    private KeyCombination createKeyCodeComb(String shortCut) {
        // Only the four symbol characters are rewritten; for example a shortcut written as ⌃+B
        // becomes Ctrl+B, which KeyCombination.valueOf can parse.
        shortCut = shortCut.replace("⌘", "Meta");
        shortCut = shortCut.replace("⌃", "Ctrl");
        shortCut = shortCut.replace("⌥", "Alt");
        shortCut = shortCut.replace("⇧", "Shift");

        // KeyCombination.valueOf throws IllegalArgumentException for text it cannot parse, which
        // would stop bindPageAnnotationShortCuts before the remaining types are bound.
        return KeyCombination.valueOf(shortCut);
    }

    /**
     * FXML calls this after injection and before setParam, so nothing here may read
     * fileOverviewParam directly; the cell factory below reads it only when cells are created.
     */
    @FXML
    void initialize() {
        // Dragging the header bar moves the window.
        new WindowDragHandler().installOnNode(headerPane, true);

        if (!Util.isMac()) {
            // 安装窗口缩放控件，右下角（位置 7）显示缩放手柄图标
            WindowResizeHandler.createAndInstallDefaultResizeControls(rootPane,
                    WINDOW_MIN_WIDTH, WINDOW_MIN_HEIGHT, handlerPosition -> {
                        // Handle sizes by position: positions 0 to 4 get a 3×3 area, position 7
                        // (bottom-right) a 15×15 area, and every other position 5×5.
                        if (handlerPosition == 3 || handlerPosition == 1
                                || handlerPosition == 0 || handlerPosition == 2
                                || handlerPosition == 4) {
                            return new Dimension2D(3, 3);
                        }else if (handlerPosition == 7) {
                            return new Dimension2D(15, 15);
                        }
                        return new Dimension2D(5, 5);
                    }, (handlerPosition) -> {
                        // Only position 7 gets a visible grip image, padded 5 px from the right
                        // and bottom edges; requireNonNull throws if the image resource cannot be
                        // found.
                        if (handlerPosition == 7) {
                            BorderPane g = new BorderPane();
                            g.setPadding(new Insets(0, 5, 5, 0));
                            g.setCenter(new ImageView(new Image(Objects.requireNonNull(getClass().getResourceAsStream("/images/control/resize_handle.png")))));
                            return g;
                        }
                        return new Pane();
                    });
        } else {
            // Mac 上隐藏窗口按钮
            windowButtonsController.setMinimizeButtonVisible(false);
            windowButtonsController.setMaximizeButtonVisible(false);
            windowButtonsController.setCloseButtonVisible(false);
        }

        // Each child view controller gets a reference back to this controller.
        pageOverviewController.setFileOverviewController(this);
        onePageViewController.setFileOverviewController(this);
        twoPageViewController.setFileOverviewController(this);
        jointPageViewController.setFileOverviewController(this);

        // 绑定快捷键
        rootPane.sceneProperty().addListener((observable, oldScene, newScene) -> {
            // When the root pane joins a scene its accelerators are bound there; when it leaves,
            // newScene is null and the bindings are removed from the old scene.
            if (newScene != null) {
                bindKeyCombinations(newScene, true);
            } else {
                bindKeyCombinations(oldScene, false);
            }
        });

        // The factory reads fileOverviewParam when each cell is built, so setParam must have run
        // before the list shows cells.
        fileList.setCellFactory(listView -> {
            FileListCell fileListCell = new FileListCell(fileOverviewParam.getUiMode());
            return fileListCell;
        });
        // Central reaction to a new file selection: the page count and overview file are updated
        // first, then pages are chosen for the current mode, then the side bar and toolbar buttons
        // are refreshed.
        fileList.getSelectionModel().selectedItemProperty().addListener((observable, oldVal, newVal) -> {
            FileProofRecordJson selectedFile = getSelectedFile();
            toolbarController.setPageCount(selectedFile == null ? 0 : selectedFile.getPages().size());
            pageOverviewController.setCurrentFile(selectedFile);

            if (selectedFile == null) {
                switchToViewMode(VIEW_MODE_EMPTY);
            } else {
                // The first file selected in the empty state opens the one-page view;
                // switchToViewMode then goes to the file's first page.
                if (VIEW_MODE_EMPTY.equals(viewMode)) {
                    switchToViewMode(VIEW_MODE_ONE_PAGE);
                } else if (VIEW_MODE_ONE_PAGE.equals(viewMode)) {
                    gotoPages(1);
                } else {
                    // In the two-page, joint and overview modes the first pair is recomputed; with
                    // the top page on the right getPagePairNo(1) gives [0, 1] and gotoPages drops
                    // page 0, otherwise it gives [1, 2].
                    int[] pageNos = getPagePairNo(1);
                    gotoPages(pageNos[0], pageNos[1]);
                }
            }

            if (selectedFile == null) {
                fileAndPageInfo.setVisible(false);
            } else {
                fileAndPageInfo.setVisible(true);
                // updateSideBar reads currentComponentAndProofVersion, which is set before
                // updateFileList can fill the list.
                updateSideBar();
            }

            toolbarController.updateButtonStates();
        });

        // Listeners are registered with this controller as their owner through
        // EventListenerOwnerDefaultImpl.
        EventBus.getInstance().addEventListener(PageAnnotationEvent.class, this::onPageAnnotationEvent,this);
        EventBus.getInstance().addEventListener(PageStateChangedEvent.class, this::onPageStateChange,this);
        EventBus.getInstance().addEventListener(ProofFileStatusChangedEvent.class, this::onProofFileStatusChange,this);
        EventBus.getInstance().addEventListener(ComponentStateChangedEvent.class,this::onComponentStateChange,this);

        // 隐藏侧边栏中的部分信息
        fileAndPageInfoController.setPartVisible(1, false);
        fileAndPageInfoController.setPartVisible(2, false);
        fileAndPageInfoController.setPartVisible(16, false);
        fileAndPageInfoController.setPartVisible(16, false);
        fileAndPageInfoController.setPageAnnotationSupport(this);

        // Restores the side-bar widths and fold state under the same preference keys that
        // saveViewLayout writes.
        loadViewLayout();
    }

    /**
     * Pushes UI mode, component state, authorization data (possibly null), version, file and
     * selected pages to the info panel; it needs a chosen component and version and throws if none
     * is set.
     */
    private void updateSideBar() {
        ProofVersionJson version = getCurrentProofVersion();
        FileProofRecordJson file = getSelectedFile();
        fileAndPageInfoController.setCurrentProofVersionFileAndPages(fileOverviewParam.getUiMode(),
                currentComponentAndProofVersion.getComponent().getCompState(),
                currentComponentAuthData,
                version, file, getSelectedPages());
    }

    /**
     * Returns [left, right] for the spread containing curPageNo; with the top page on the right
     * odd pages sit on the right, otherwise even pages do. Example: topPageRight true gives 5 →
     * [4, 5] and 4 → [4, 5]; false gives 5 → [5, 6] and 4 → [3, 4]. Results may fall outside the
     * file (0 or count + 1); gotoPages drops them.
     */
    int[] getPagePairNo(int curPageNo) {
        boolean topPageRight = isTopPageRight();

        int leftPageNo, rightPageNo;

        // 根据首页是否在右侧，计算当前页所在的左右页码
        if ((topPageRight && curPageNo % 2 == 1) || (!topPageRight && curPageNo % 2 == 0)) {
            // 当前页为右页
            rightPageNo = curPageNo;
            leftPageNo = curPageNo - 1;
        } else {
            // 当前页为左页
            leftPageNo = curPageNo;
            rightPageNo = curPageNo + 1;
        }

        return new int[]{leftPageNo, rightPageNo};
    }

    /**
     * Shows the view for the given mode, carrying the current page across; calling it with the
     * mode already active does nothing, so focus and scale bindings stay as they are.
     */
    void switchToViewMode(String newViewMode) {
        // 如果页面视图模式没发生变化，就没必要继续走逻辑了
        if (Objects.equals(viewMode, newViewMode)) {
            return;
        }

        // The mode is stored before any navigation, because gotoPages and showContent dispatch on
        // viewMode.
        this.viewMode = newViewMode;
        toolbarController.updateViewMode(newViewMode);

        // The measure tool holds page boxes from the old view, so it is turned off before the view
        // changes.
        if (measureTool.isActivated()) {
            measureTool.deActivate();
        }

        // 先去掉之前双向绑定到缩放面板上的缩放属性
        DoubleProperty scaleProp = toolbarController.getScaleProperty();
        // All three views are unbound before one is bound again, so the toolbar zoom drives only
        // the view being shown.
        onePageViewController.scaleProperties().forEach(scaleProp::unbindBidirectional);
        twoPageViewController.scaleProperties().forEach(scaleProp::unbindBidirectional);
        jointPageViewController.scaleProperties().forEach(scaleProp::unbindBidirectional);

        List<FilePageJson> selectedPages = getSelectedPages();
        FileProofRecordJson selectedFile = getSelectedFile();
        List<FilePageJson> allPagesOfSelectedFile = selectedFile == null ? null : selectedFile.getPages();

        // 切换到指定视图前，判断是否有当前页选择页，如有要依据当前页来切换各个视图
        int curPageNo = -1;
        // The current page is the first selected page, or else the file's first page; it stays -1
        // when no file or no pages exist, and then no navigation happens.
        if (!selectedPages.isEmpty()) {
            curPageNo = selectedPages.get(0).getPageNo();
        } else if (allPagesOfSelectedFile != null && !allPagesOfSelectedFile.isEmpty()) {
            // 如果还没有选择页，则以第一页作为当前页
            curPageNo = allPagesOfSelectedFile.get(0).getPageNo();
        }

        // Empty and overview modes only change visibility; the page modes first navigate to the
        // current page or its spread, then bind zoom, show, focus and refresh the view.
        switch (newViewMode) {
            case VIEW_MODE_EMPTY -> {
                showContent(emptyView);
            }
            case VIEW_MODE_PAGE_OVERVIEW -> {
                showContent(pageOverview);

                pageOverview.requestFocus();
            }
            case VIEW_MODE_ONE_PAGE -> {
                if (curPageNo != -1) {
                    gotoPages(curPageNo);
                }

                // Binding happens after gotoPages, so the new selection is in place when the scale
                // properties link to the toolbar.
                onePageViewController.scaleProperties().forEach(scaleProp::bindBidirectional);
                showContent(onePageView);

                onePageView.requestFocus();
                onePageViewController.requestUpdatePageView(true);
            }
            case VIEW_MODE_TWO_PAGE, VIEW_MODE_JOINT_PAGE -> {
                if (curPageNo != -1) {
                    int[] pageNos = getPagePairNo(curPageNo);
                    gotoPages(pageNos[0], pageNos[1]);
                }

                // 当前如果是双页面视图或联合页面视图，则都切换到指定页的页面
                if (newViewMode.equals(VIEW_MODE_TWO_PAGE)) {
                    twoPageViewController.scaleProperties().forEach(scaleProp::bindBidirectional);
                    showContent(twoPageView);

                    twoPageView.requestFocus();
                    twoPageViewController.requestUpdatePageView(true);
                } else {
                    jointPageViewController.scaleProperties().forEach(scaleProp::bindBidirectional);
                    showContent(jointPageView);

                    jointPageView.requestFocus();
                    jointPageViewController.requestUpdatePageView(true);
                }
            }
        }
    }

    /**
     * Shows node and hides the other children; it reads viewMode, already updated by
     * switchToViewMode, to decide whether the page-turn boxes stay visible.
     */
    private void showContent(Node node) {
        contentPane.getChildren().forEach(n -> {
            if (n == node) {
                n.setVisible(true);
            } else {
                // 单页、双页和联合视图下同时显示翻页按钮
                if (!viewMode.equals(VIEW_MODE_EMPTY) && !viewMode.equals(VIEW_MODE_PAGE_OVERVIEW)) {
                    // In the page views the two page-turn boxes remain visible over the shown
                    // view; every other non-target child is hidden.
                    n.setVisible(n == prevPageButtonBox || n == nextPageButtonBox);
                } else {
                    n.setVisible(false);
                }
            }
        });
    }


    FileOverviewParam getFileOverviewParam() {
        return fileOverviewParam;
    }

    /**
     * Called when a component and proof version are chosen: it stores them, fetches the
     * component's typesetting users synchronously, then reloads the file list, which selects the
     * first file and triggers the selection listener.
     */
    void onComponentAndProofVersionSelected(ComponentAndProofVersion componentAndProofVersion) {
        currentComponentAndProofVersion = componentAndProofVersion;
        currentComponentAuthData = null;

        ProofVersionJson curVersion = componentAndProofVersion.getProofVersion();
        ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
        ClientResponse<BookComponentJson> resp = reviseService.getTypeSetRelaUsersByCompId(curVersion.getCompId());
        // Authorization data and toolbar buttons are refreshed only on code 0; the file list is
        // reloaded in either case.
        if (resp.getCode() == 0) {
            currentComponentAuthData = new BookComponentAuthData(resp.getData());

            toolbarController.updateButtonStates();
        }

        updateFileList();
    }

    private void updateFileList() {
        ClientResponse<List<FileProofRecordJson>> filesResp;
        ProofVersionJson currentProofVersion = getCurrentProofVersion();
        // The printer client lists files by version id and distribution id; every other client
        // asks the revise service with a page type derived from the UI mode.
        if (GlobalVars.isPrinterClient()) {
            FileService fileService = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);
            // 印厂客户端按版本和分发id获取文件列表
            filesResp = fileService.getFilesByVersionIdAndDistributeId(currentProofVersion.getId(), fileOverviewParam.getDistributeId());
        } else {
            ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);

            int pageType = ReviseService.getRequestPageType(fileOverviewParam.getUiMode());
            filesResp = reviseService.getFileProofRecord(currentProofVersion.getId(), pageType);
        }

        // A null response or a non-zero code leaves the list empty instead of showing stale files.
        if (filesResp != null && filesResp.getCode() == 0) {
            fileList.getItems().setAll(filesResp.getData());

            // Selecting index 0 fires the selection listener, which opens or refreshes the page
            // views for that file.
            if (!fileList.getItems().isEmpty()) {
                fileList.getSelectionModel().select(0);
                emptyViewMessageLabel.setText("");
            } else {
                // With no files the selection may not change, so the listener would not fire; the
                // empty view is therefore switched to here.
                emptyViewMessageLabel.setText("暂未上传文件");
                switchToViewMode(VIEW_MODE_EMPTY);
            }
        } else {
            // Clearing the items also clears the selection, so the selection listener sees no
            // selected file.
            fileList.getItems().clear();
        }
    }

    /**
     * 获取上一页
     */
    FilePageJson getPrevPage(FilePageJson page) {
        // Page order is kept by the overview controller, so neighbours are looked up there.
        return pageOverviewController.getPrevPage(page);
    }

    /**
     * 获取下一页
     */
    FilePageJson getNextPage(FilePageJson page) {
        return pageOverviewController.getNextPage(page);
    }

    /**
     * Toggles the measure tool: if it is active it is turned off; otherwise every PageBox inside
     * the visible content children becomes its initial measure target.
     */
    void toggleMeasure() {
        boolean measureModeActivated = measureTool.isActivated();
        if (measureModeActivated) {
            measureTool.deActivate();
        } else {
            // 找到当前可见的界面，并取出里面的所有 PageBox，用作度量工具的初始度量对象
            List<Node> children = contentPane.getChildren();
            for (Node node : children) {
                if (node.isVisible()) {
                    // lookupAll with "PageBox" matches nodes by type selector, i.e. nodes whose
                    // class simple name is PageBox; children without any are skipped, and if none
                    // is found the tool stays inactive.
                    Set<Node> pageBoxSet = node.lookupAll("PageBox");
                    if (!pageBoxSet.isEmpty()) {
                        List<PageBox> pageBoxes = pageBoxSet.stream().map(p -> (PageBox) p).collect(Collectors.toList());
                        measureTool.activate(pageBoxes);
                    }
                }
            }
        }
    }

    /**
     * 通知当前视图检查是否需要重新加载高清图片
     */
    public void updateShowHiResPageImage() {
        // Only the three page views react; in the empty and overview modes this does nothing.
        switch (viewMode) {
            case VIEW_MODE_ONE_PAGE -> {
                onePageViewController.updateShowHiResPageImage();
            }
            case VIEW_MODE_TWO_PAGE -> {
                twoPageViewController.updateShowHiResPageImage();
            }
            case VIEW_MODE_JOINT_PAGE -> {
                jointPageViewController.updateShowHiResPageImage();
            }
        }
    }


    /**
     * Fit-to-window is forwarded to the active page view and ignored in the empty and overview
     * modes.
     */
    public void onMatchWindowBtnClicked() {
        switch (viewMode) {
            case VIEW_MODE_ONE_PAGE -> {
                onePageViewController.onMatchWindowBtnClicked();
            }
            case VIEW_MODE_TWO_PAGE -> {
                twoPageViewController.onMatchWindowBtnClicked();
            }
            case VIEW_MODE_JOINT_PAGE -> {
                jointPageViewController.onMatchWindowBtnClicked();
            }
        }
    }

    /**
     * Fit-to-width follows the same dispatch as fit-to-window.
     */
    public void onMatchWindowWidthBtnClicked() {
        switch (viewMode) {
            case VIEW_MODE_ONE_PAGE -> {
                onePageViewController.onMatchWindowWidthBtnClicked();
            }
            case VIEW_MODE_TWO_PAGE -> {
                twoPageViewController.onMatchWindowWidthBtnClicked();
            }
            case VIEW_MODE_JOINT_PAGE -> {
                jointPageViewController.onMatchWindowWidthBtnClicked();
            }
        }
    }

    /**
     * Selects pages by 1-based position in the selected file's page list (page n is element n - 1)
     * and updates the toolbar text and side bar; it throws NullPointerException when no file is
     * selected.
     */
    void gotoPages(int... pageNos) {
        FileProofRecordJson selectedFile = getSelectedFile();
        if (selectedFile == null) {
            throw new NullPointerException();
        }

        List<FilePageJson> allPagesOfSelectedFile = selectedFile.getPages();
        switch (viewMode) {
            case VIEW_MODE_ONE_PAGE -> {
                // 定位到单页视图指定页
                if (pageNos[0] < 1 || pageNos[0] > allPagesOfSelectedFile.size()) {
                    // One-page mode uses only the first number and throws when it is outside
                    // 1..page count.
                    throw new IndexOutOfBoundsException();
                }

                FilePageJson onePage = allPagesOfSelectedFile.get(pageNos[0] - 1);
                pageOverviewController.setSelectedPages(onePage);
                toolbarController.setPageNos(String.valueOf(pageNos[0]));

                onePageViewController.requestUpdatePageView(false);
            }
            case VIEW_MODE_TWO_PAGE, VIEW_MODE_JOINT_PAGE -> {
                // 定位到双页/联合视图指定页
                // 超出页码范围的页码会被忽略
                List<FilePageJson> pages = new ArrayList<>();
                // Out-of-range numbers are dropped in the two-page and joint modes: with 9 pages,
                // [9, 10] selects page 9 and sets the toolbar text to "9", and [0, 1] selects page
                // 1 only.
                StringJoiner pageNoJoiner = new StringJoiner(",");
                for (int pageNo : pageNos) {
                    if (pageNo >= 1 && pageNo <= allPagesOfSelectedFile.size()) {
                        pages.add(allPagesOfSelectedFile.get(pageNo - 1));
                        pageNoJoiner.add(String.valueOf(pageNo));
                    }
                }

                pageOverviewController.setSelectedPages(pages.toArray(new FilePageJson[0]));
                toolbarController.setPageNos(pageNoJoiner.toString());

                if (viewMode.equals(VIEW_MODE_TWO_PAGE)) {
                    twoPageViewController.requestUpdatePageView(false);
                } else {
                    jointPageViewController.requestUpdatePageView(false);
                }
            }
            // The overview mode only updates the toolbar text from the valid numbers; the page
            // selection is left unchanged, and the empty mode changes nothing apart from the side
            // bar.
            case VIEW_MODE_PAGE_OVERVIEW -> {
                StringJoiner sj = new StringJoiner(",");
                for (int pageNo : pageNos) {
                    if (pageNo >= 1 && pageNo <= allPagesOfSelectedFile.size()) {
                        sj.add(String.valueOf(pageNo));
                    }
                }
                toolbarController.setPageNos(sj.toString());
            }
        }

        // The side bar is refreshed in every mode, so it always matches the latest selection.
        updateSideBar();
    }

    /**
     * 上翻一页或两页
     */
    public void onPrevPageBtnClicked() {
        // Steps back one page or one spread; with no file it does nothing, and with no selection
        // it starts from the first page.
        FileProofRecordJson selectedFile = getSelectedFile();
        if (selectedFile == null) {
            return;
        }

        List<FilePageJson> allPagesOfSelectedFile = selectedFile.getPages();
        List<FilePageJson> selectedPages = getSelectedPages();
        if (selectedPages.isEmpty()) {
            selectedPages = Collections.singletonList(allPagesOfSelectedFile.get(0));
        }

        int curPageNo = selectedPages.get(0).getPageNo();
        // getPageNo is treated as the 1-based position that gotoPages expects; the overview and
        // empty modes fall through both branches and do nothing.
        if (viewMode.equals(VIEW_MODE_ONE_PAGE)) {
            if (curPageNo > 1) {
                gotoPages(curPageNo - 1);
            }
        } else if (viewMode.equals(VIEW_MODE_TWO_PAGE) || viewMode.equals(VIEW_MODE_JOINT_PAGE)) {
            // Example: spread [4, 5] has current page 4 and moves to [2, 3]; from [2, 3] it moves
            // to [0, 1], where gotoPages keeps only page 1; from page 1 there is no move.
            if (curPageNo > 1) {
                gotoPages(curPageNo - 2, curPageNo - 1);
            }
        }
    }

    /**
     * 下翻一页或两页
     */
    public void onNextPageBtnClicked() {
        // Steps forward one page or one spread; the start page is chosen the same way as in
        // onPrevPageBtnClicked.
        FileProofRecordJson selectedFile = getSelectedFile();
        if (selectedFile == null) {
            return;
        }

        List<FilePageJson> allPagesOfSelectedFile = selectedFile.getPages();
        List<FilePageJson> selectedPages = getSelectedPages();
        if (selectedPages.isEmpty()) {
            selectedPages = Collections.singletonList(allPagesOfSelectedFile.get(0));
        }

        int curPageNo = selectedPages.get(0).getPageNo();

        int pageCount = allPagesOfSelectedFile.size();
        if (viewMode.equals(VIEW_MODE_ONE_PAGE)) {
            if (curPageNo < pageCount) {
                gotoPages(curPageNo + 1);
            }
        } else if (viewMode.equals(VIEW_MODE_TWO_PAGE) || viewMode.equals(VIEW_MODE_JOINT_PAGE)) {
            // The spread is recomputed from the first selected page, so a spread reduced to one
            // page still advances by two.
            int[] pageNos = getPagePairNo(curPageNo);

            int leftPageNo = pageNos[0];
            int rightPageNo = pageNos[1];

            // Example with 9 pages and the top page on the left: current page 7 gives spread [7,
            // 8] and moves to [9, 10], where only page 9 is kept; from 9 the spread [9, 10] would
            // lead to 11 and 12, both beyond 9, so nothing happens.
            if (leftPageNo + 2 <= pageCount || rightPageNo + 2 <= pageCount) {
                gotoPages(leftPageNo + 2, rightPageNo + 2);
            }
        }
    }

    /**
     * The trim-box setting belongs to the one-page view only, so the getter and setter go to that
     * controller.
     */
    void setShowTrimBox(boolean show) {
        onePageViewController.setShowTrimBox(show);
    }

    boolean isShowTrimBox() {
        return onePageViewController.isShowTrimBox();
    }

    /**
     * Hands the print confirmation the selected file and pages as a map with at most one entry,
     * empty when nothing is selected.
     */
    public void onPrint() {
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selectedFileAndPages = getSelectedFilesAndPages();
        ProofFileToolbarController.printConfirm(rootPane.getScene().getWindow(),
                fileOverviewParam.getUiMode(),
                selectedFileAndPages, getCurrentProofVersion());
    }

    // 打印PDF文件
    public void onPrintPdf() {
        // Prints selected pages of the selected file as PDF, with an error alert when no page is
        // selected.
        FileProofRecordJson selectedFile = getSelectedFile();
        List<FilePageJson> selectedPages = getSelectedPages();

        Window owner = rootPane.getScene().getWindow();

        if (selectedPages.isEmpty()) {
            FXUtil.showAlert(Alert.AlertType.ERROR, owner, "请选择要打印的页面!");
            return;
        }

        List<FilePageJson> allPagesOfFile = selectedFile.getPages();
        // Annotations are collected for all pages of the file and keyed by page, while only the
        // selected page numbers are printed.
        Map<FilePageJson, List<String>> pageAnnotationsMap = AbstractPrintTask.getPrintPageAnnotations(getCurrentProofVersion(), selectedFile, allPagesOfFile);
        allPagesOfFile.get(0).getFileId();
        List<Integer> printPageNoList = selectedPages.stream().map(FilePageJson::getPageNo).collect(Collectors.toList());

        // A null setting means the dialog was cancelled, so nothing is downloaded or printed.
        PdfPrintSetting setting = PdfPrintSettingController.showPdfPrintSettingDialog(owner, selectedFile.getBookfsName());
        if (setting != null) {
            PdfPrinting.downloadAndPrint(owner, setting, selectedFile, printPageNoList, pageAnnotationsMap);
        }
    }

    List<FilePageJson> getSelectedPages() {
        return pageOverviewController.getSelectedPages();
    }

    /**
     * Reports false when no file is selected, so spreads then put odd pages on the left.
     */
    boolean isTopPageRight() {
        FileProofRecordJson selectedFile = getSelectedFile();
        return selectedFile != null && selectedFile.getTopPageRight();
    }

    /**
     * Changes the selected file's top-page side in the loaded record and re-navigates so spreads
     * are recomputed. Example: with page 4 current, switching to top-page-left gives [3, 4], and
     * switching to top-page-right gives [4, 5].
     */
    void updateTopPagePosition(boolean topPageRight) {
        FileProofRecordJson selectedFile = getSelectedFile();
        if (selectedFile != null) {
            selectedFile.setTopPageRight(topPageRight);

            List<FilePageJson> selectedPages = getSelectedPages();
            if (!selectedPages.isEmpty()) {
                int curPageNo = selectedPages.get(0).getPageNo();

                if (VIEW_MODE_ONE_PAGE.equals(viewMode)) {
                    gotoPages(curPageNo);
                } else {
                    int[] pageNos = getPagePairNo(curPageNo);
                    gotoPages(pageNos[0], pageNos[1]);
                }
            }
        }
    }

    FileProofRecordJson getSelectedFile() {
        return fileList.getSelectionModel().getSelectedItem();
    }

    /**
     * A LinkedHashMap keeps insertion order for the print dialog; it holds the selected file only
     * when it also has selected pages.
     */
    LinkedHashMap<FileProofRecordJson, List<FilePageJson>> getSelectedFilesAndPages() {
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selectedFilesAndPages = new LinkedHashMap<>();
        FileProofRecordJson selFile = getSelectedFile();
        List<FilePageJson> selPages = getSelectedPages();
        if (selFile != null && !selPages.isEmpty()) {
            selectedFilesAndPages.put(selFile, selPages);
        }
        return selectedFilesAndPages;
    }

    String getViewMode() {
        return viewMode;
    }

    /**
     * Defaults apply when no layout has been saved: left bar 250, right bar 300, neither folded.
     */
    private void loadViewLayout() {
        Preferences settingNode = PreferenceManager.settingNode().node("FileOverviewLayout");
        SideBarLayout sideBarLayout = sideBarPane.getSideBarLayout();

        sideBarLayout.setLeftSideBarWidth(settingNode.getDouble("leftSideBarWidth", 250));
        sideBarLayout.setRightSideBarWidth(settingNode.getDouble("rightSideBarWidth", 300));
        sideBarLayout.setLeftSideBarFolded(settingNode.getBoolean("leftSideBarFolded", false));
        sideBarLayout.setRightSideBarFolded(settingNode.getBoolean("rightSideBarFolded", false));
    }

    /**
     * Writes the current side-bar layout under the same node and keys that loadViewLayout reads,
     * so both must be changed together.
     */
    void saveViewLayout() {
        SideBarLayout sideBarLayout = sideBarPane.getSideBarLayout();

        Preferences settingNode = PreferenceManager.settingNode().node("FileOverviewLayout");
        settingNode.putDouble("leftSideBarWidth", sideBarLayout.getLeftSideBarWidth());
        settingNode.putDouble("rightSideBarWidth", sideBarLayout.getRightSideBarWidth());
        settingNode.putBoolean("leftSideBarFolded", sideBarLayout.isLeftSideBarFolded());
        settingNode.putBoolean("rightSideBarFolded", sideBarLayout.isRightSideBarFolded());
    }

    /**
     * 大版比对操作
     */
    void onPlateCompare(BookComponentApiJson component) {
        // Compares the selected proof file's PDF with plate files the user picks; it stops with an
        // alert when no file is selected or another comparison window is open.
        FileProofRecordJson file = getSelectedFile();
        if (file == null) {
            FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "请选择要对比的文件");
            return;
        }

        if (PlateCompareUtil.checkIfCompareProcessAlreadyRunning()) {
            FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "请先关闭已经打开的大版对比界面!");
            return;
        }

        // The "PrintShopPlateFile" key stores the chooser's last directory, updated below from the
        // first chosen file.
        FileChooser fileChooser = FileChooserManager.getInstance().getFileChooser("PrintShopPlateFile",
                FileChooserManager.PRINTER_SHOP_PLATE_EF, FileChooserManager.PRINTER_SHOP_PLATE_EF);
        fileChooser.setTitle("选择大版文件");

        List<File> plateFiles = fileChooser.showOpenMultipleDialog(rootPane.getScene().getWindow());
        if (plateFiles == null || plateFiles.isEmpty()) {
            return;
        }

        FileChooserManager.getInstance().setInitialDirectory("PrintShopPlateFile", plateFiles.get(0).getParentFile());

        // 先获取校样文件的PDF（本地不存在则下载），再进行大版对比
        int bookFsId = file.getBookfsId();
        // The PDF is identified by the file's book-fs id and the first page's file id.
        int fileId = file.getPages().get(0).getFileId();
        File pdfFile = DownloadPdfFileUtil.getPdfFile(bookFsId, fileId, false);
        // If the PDF is not yet local it is downloaded on a background thread with a progress
        // dialog that appears only if the download takes longer than 500 ms; the comparison starts
        // when the task succeeds.
        if (!pdfFile.exists()) {
            Task<?> downloadTask = DownloadPdfFileUtil.createDownloadPdfFileTask(pdfFile, bookFsId, fileId, false);
            CommonProgressDialog progressDialog = new CommonProgressDialog(rootPane.getScene().getWindow(), "大版对比", downloadTask);
            progressDialog.delayedShow(500);

            new Thread(downloadTask).start();
            downloadTask.setOnSucceeded(event -> {
                // After a successful comparison afterCompareProcess offers the upload; on failure
                // onCompareFail shows the error text.
                PlateCompareUtil.doCompare(pdfFile, plateFiles, () -> afterCompareProcess(component, plateFiles), this::onCompareFail);
            });
        } else {
            PlateCompareUtil.doCompare(pdfFile, plateFiles, () -> afterCompareProcess(component, plateFiles), this::onCompareFail);
        }

    }

    private void onCompareFail(String errorMessage) {
        FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), errorMessage);
    }

    /**
     * Asks whether to submit the plate files to the publisher, with "否" preselected; only a
     * confirmed dialog with "是" selected goes on to fetch the attachment folders and upload.
     */
    private void afterCompareProcess(BookComponentApiJson component, List<File> plateFiles) {
        ToggleGroup group = new ToggleGroup();
        RadioButton yesBtn = new RadioButton("是");
        RadioButton noBtn = new RadioButton("否");
        noBtn.setSelected(true);

        group.getToggles().addAll(yesBtn, noBtn);
        VBox box = new VBox(10, new Label("是否将该大版文件提交给出版单位？"), new HBox(10, yesBtn, noBtn));
        box.setPadding(new Insets(20));
        boolean r = FXUtil.showConfirm(rootPane.getScene().getWindow(), null, box);
        if (!r || !yesBtn.isSelected()) {
            return;
        }

        // 获取印厂附件目录列表，再上传大版文件
        BookResourceService bookResSvc = ServiceFactory.defaultInstance().getServiceImpl(BookResourceService.class);
        // The folder list comes back asynchronously; a null response or a non-zero code ends the
        // process without a message, and a transport failure shows an upload-failed alert.
        bookResSvc.getPrintShopAttachmentsBookFsList(fileOverviewParam.getBookId(),
                fileOverviewParam.getDistributeId(),
                new InvocationCallback<ClientResponse<List<BookFsApiJson>>>() {
                    @Override
                    public void completed(ClientResponse<List<BookFsApiJson>> resp) {
                        List<BookFsApiJson> bookFsList = resp == null || resp.getCode() != 0 ? null : resp.getData();
                        if (bookFsList != null) {
                            uploadPlateFiles(bookFsList, component, plateFiles);
                        }
                    }

                    @Override
                    public void failed(Throwable throwable) {
                        throwable.printStackTrace();
                        FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "上传大版文件失败!");
                    }
                });

    }


    /**
     * Uploads the plate files into a plate-file folder under the component's folder; it stops
     * quietly when the component folder is missing and stops after the alert from
     * findOrCreatePlateFolder when the folder cannot be created.
     */
    private void uploadPlateFiles(List<BookFsApiJson> bookFsList, BookComponentApiJson component, List<File> plateFiles) {
        BookFsApiJson componentBookFs = findComponentBookFs(bookFsList, component.getComName());
        if (componentBookFs == null) {
            return;
        }

        BookFsApiJson plateFolderBookFs = findOrCreatePlateFolder(componentBookFs, bookFsList);
        if (plateFolderBookFs == null) {
            return;
        }

        List<UploadTaskResource> resList = new ArrayList<>();
        for (File plateFile : plateFiles) {
            String path = plateFile.getName();
            // Each file is uploaded by its bare name, used as both the relative and the target
            // path, so all files land flat in the target folder.
            UploadTaskResource res = new UploadTaskResource(plateFile.length(), plateFile, false, path, path);
            resList.add(res);
        }

        // The first file's parent directory serves as the upload base directory.
        File plateFileDir = plateFiles.get(0).getParentFile();
        UploadResourceTask uploadTask = new UploadResourceTask(plateFileDir, plateFileDir.getAbsolutePath(), resList,
                new UploadMaterialTaskParam(fileOverviewParam.getBookId(), component.getComName(),
                        plateFolderBookFs.getId(), NodeType.PRINTSHOP_ATTACHMENT.getValue(),
                        fileOverviewParam.getDistributeId()));

        // The progress dialog appears only if the upload takes longer than 200 ms.
        UploadDownloadProgressDialog progressDialog = new UploadDownloadProgressDialog(rootPane.getScene().getWindow(), "上传大版文件");
        progressDialog.setTask(uploadTask);
        progressDialog.delayedShow(200);

        // The upload task is handed out through the event bus in a TaskEvent rather than started
        // here.
        EventBus.getInstance().fireEvent(new TaskEvent(0, uploadTask));
    }

    // 查找大版文件目录，不存在则创建
    private BookFsApiJson findOrCreatePlateFolder(BookFsApiJson componentBookFs, List<BookFsApiJson> bookFsList) {
        // An existing child of the component folder named "大版文件" is reused; otherwise the folder
        // is created through the file API.
        for (BookFsApiJson bookFs : bookFsList) {
            if (bookFs.getParentId() == componentBookFs.getId() && "大版文件".equals(bookFs.getName())) {
                return bookFs;
            }
        }

        // 如果没有找到就创建一个新的
        OpFileApiService fileSvc = ServiceFactory.defaultInstance().getServiceImpl(OpFileApiService.class);
        try {
            ClientResponse<BookFsApiJson> resp = fileSvc.createFolder("大版文件", componentBookFs.getBookId(),
                    componentBookFs.getId(), NodeType.PRINTSHOP_ATTACHMENT.getValue(),
                    fileOverviewParam.getDistributeId());
            if (resp != null && resp.getCode() == 0) {
                return resp.getData();
            }

            // A failed or empty response is turned into an exception so it shares the catch
            // block's alert and null result with call errors.
            throw new IOException();
        } catch (Exception e) {
            FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "创建大版文件目录失败!");
            return null;
        }
    }

    // 从BookFsApiJson列表中查找部件目录
    private BookFsApiJson findComponentBookFs(List<BookFsApiJson> bookFsList, String componentName) {
        // 从BookFsApiJson列表里面查找到根目录
        BookFsApiJson root = null;
        // The root is the first entry whose parent id is zero or negative; without one no
        // component folder can be found.
        for (BookFsApiJson bookFs : bookFsList) {
            if (bookFs.getParentId() <= 0) {
                root = bookFs;
                break;
            }
        }

        // 如果找到根目录，再查找根目录下的部件目录
        if (root != null) {
            // Returns the first direct child of the root whose name equals the component name, or
            // null if there is none.
            for (BookFsApiJson bookFs : bookFsList) {
                // 找到了部件目录
                if (bookFs.getParentId() == root.getId() && bookFs.getName().equals(componentName)) {
                    return bookFs;
                }
            }
        }

        return null;
    }

    /**
     * Reacts only to bookmark annotations on the selected file, re-laying out the page list so its
     * bookmark icons are redrawn; other annotation types are ignored here.
     */
    private void onPageAnnotationEvent(PageAnnotationEvent event) {
        PageAnnotation annotation = event.getPageAnnotation();
        if (annotation instanceof BookmarkAnnotation) {
            // 收到书签变更的通知，刷新界面上的书签图标
            int fileProofRecordId = annotation.getFileProofRecordId();
            FileProofRecordJson selectedFile = getSelectedFile();
            if (selectedFile != null && selectedFile.getId() == fileProofRecordId) {
                pageOverviewController.pageListPane.requestLayout();
            }
        }
    }

    /**
     * Applies page-state changes to pages already loaded, but only while the window is in a scene.
     */
    private void onPageStateChange(PageStateChangedEvent event) {
        // 这里需要判断一下当前界面是否已经显示
        if (rootPane.getScene() != null) {
            boolean needRefresh = false;
            List<PageStateChangedEvent.Record> records = event.getRecords();
            for (PageStateChangedEvent.Record record : records) {
                for (FileProofRecordJson fileProofRecord : fileList.getItems()) {
                    // Each record changes at most one page: the first listed file with the
                    // matching id that has the page number; the break then moves on to the next
                    // record.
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

            // The page list is re-laid out once after all records, and only if at least one page
            // changed.
            if (needRefresh) {
                pageOverviewController.pageListPane.requestLayout();
            }

            // 如果对应信息部分可见，则页面状态变化时刷新界面
            if (fileAndPageInfoController.isPartVisible(1)) {
                fileAndPageInfoController.updatePageProofStateInfo();
            }
        }
    }

    /**
     * Copies the new status onto every listed file the event names; toolbar and side bar refresh
     * only when the changed file is the selected one.
     */
    private void onProofFileStatusChange(ProofFileStatusChangedEvent event) {
        for (FileProofRecordJson file : fileList.getItems()) {
            if (event.containsFile(file.getId())) {
                file.setFileStatus(event.getNewFileStatus().getValue());
                if (file == getSelectedFile()) {
                    toolbarController.updateButtonStates();
                    updateSideBar();
                }
            }
        }
    }

    /**
     * The toolbar is told of every component state change; buttons and side bar refresh only when
     * the selected file belongs to that component.
     */
    private void onComponentStateChange(ComponentStateChangedEvent event) {
        toolbarController.onComponentStateChange(event);

        for (FileProofRecordJson file : fileList.getItems()) {
            if (file.getCompId()==event.getComponentId()){
                if (file==getSelectedFile()){
                    toolbarController.updateButtonStates();
                    updateSideBar();
                }
            }
        }
    }
    //--------------------------------------------- 以下是页面标注功能相关的实现 PageAnnotationSupport ---------------------------------------------

    @Override
    public List<PageAnnotation> getAnnotationsOfTarget(PageAnnotationCache cache, String target) {
        // Returns the given cache's annotations for all selected pages, in selection order; the
        // target argument is not used. In the empty mode, or with no file or no selected pages, it
        // returns the immutable empty list.
        if (!viewMode.equals(VIEW_MODE_EMPTY)) {
            FileProofRecordJson file = getSelectedFile();
            List<FilePageJson> pages = getSelectedPages();

            if (file != null && !pages.isEmpty()) {
                List<PageAnnotation> annotations = new ArrayList<>();

                for (FilePageJson page : pages) {
                    annotations.addAll(cache.getPageAnnotations(page));
                }

                return annotations;
            }
        }
        return Collections.emptyList();
    }

    @Override
    public boolean hasAnnotationAddOrEditPermission() {
        // Permission depends only on the UI mode from the window parameters.
        return PermissionCheckTool.hasPageAnnotationPermission(fileOverviewParam.getUiMode());
    }

    /**
     * Turns off the measure, annotation and adjust tools, each only if it is active.
     */
    @Override
    public void deActivateTools() {
        if (measureTool.isActivated()) {
            measureTool.deActivate();
        }
        if (annotationTool.isActivated()) {
            annotationTool.deActivate();
        }
        if (annotationAdjustTool.isActivated()) {
            annotationAdjustTool.deActivate();
        }
    }

    @Override
    public PageAnnotationCache getPageBookmarkCache() {
        return pageBookmarkCache;
    }

    @Override
    public PageAnnotationCache getPageAnnotationCache() {
        return pageAnnotationCache;
    }

    /**
     * Toggles the drawing tool for annotationType. It requires a page view with a version, file
     * and page box, plus a component, and an ActionStateChecker result that is visible and
     * enabled; otherwise nothing happens. The toolbox id is not used.
     */
    @Override
    public void toggleAnnotationTool(AnnotationToolBoxId toolBoxId, AnnotationType annotationType) {
        AnnotationToolActivateParam param = getAnnotationToolActivateParam();
        if (param == null) {
            return;
        }

        BookComponentApiJson currentComponent = getCurrentComponent();
        ProofVersionJson proofVersion = param.getProofVersion();
        FileProofRecordJson file = param.getFileProofRecord();

        UIMode uiMode = fileOverviewParam.getUiMode();
        if (currentComponent != null && file != null) {
            int componentState = currentComponent.getCompState();
            int proofVersionStatus = proofVersion == null ? -1 : proofVersion.getStatus();
            int fileStatus = file.getFileStatus();
            ActionStateChecker checker = new ActionStateChecker(uiMode, componentState, proofVersionStatus, fileStatus);
            ActionStateChecker.ActionState checkResult = checker.checkAnnotationAction(getCurrentComponentAuthData());
            if (!checkResult.isVisible() || checkResult.isDisable()) {
                // 当前不能进行页面标注，直接返回，不激活相关功能
                return;
            }
        } else {
            return;
        }

        // Same type while active means switch off; a different type deactivates the old tool and
        // continues to activate the new one.
        if (annotationTool.isActivated()) {
            AnnotationType oldAnnotationType = annotationTool.getAnnotationType();
            annotationTool.deActivate();

            if (oldAnnotationType == annotationType) {
                return;
            }
        }

        // The measure and adjust tools are turned off before drawing starts.
        if (measureTool.isActivated()) {
            measureTool.deActivate();
        }

        if (annotationAdjustTool.isActivated()) {
            annotationAdjustTool.deActivate();
        }

        // createAnnotation may give null, in which case no tool is activated; otherwise the new
        // annotation starts as a non-cancelled top-level annotation bound to the selected file.
        PageAnnotation pageAnnotation = annotationType.createAnnotation();
        if (pageAnnotation != null) {
            pageAnnotation.setReplyTo(0);
            pageAnnotation.setCancelled(false);
            pageAnnotation.setFileProofRecordId(param.getFileProofRecord().getId());
            annotationTool.activate(pageAnnotation, param.getPageBox(), param.getTargetPage(), false);
        }
    }

    /**
     * Works as a toggle: an active drawing tool is simply turned off and annotationToRedraw is
     * ignored; otherwise the tool is activated on that annotation with the final flag true, unlike
     * the false used for new annotations.
     */
    @Override
    public void redrawAnnotation(AnnotationToolBoxId toolBoxId, PageAnnotation annotationToRedraw) {
        boolean annotationToolActivated = annotationTool.isActivated();
        if (annotationToolActivated) {
            annotationTool.deActivate();
        } else {
            AnnotationToolActivateParam param = getAnnotationToolActivateParam();
            if (param == null) {
                return;
            }

            if (measureTool.isActivated()) {
                measureTool.deActivate();
            }

            if (annotationAdjustTool.isActivated()) {
                annotationAdjustTool.deActivate();
            }

            annotationTool.activate(annotationToRedraw, param.getPageBox(), param.getTargetPage(), true);
        }
    }

    /**
     * Activates the adjust tool on the annotation's own page box; the activation parameters serve
     * only to require a page view with a version and file.
     */
    @Override
    public void adjustAnnotation(AnnotationToolBoxId toolBoxId, PageAnnotation annotationToAdjust) {
        AnnotationToolActivateParam param = getAnnotationToolActivateParam();
        if (param == null) {
            return;
        }

        if (annotationAdjustTool.isActivated()) {
            annotationAdjustTool.deActivate();
        }

        if (measureTool.isActivated()) {
            measureTool.deActivate();
        }

        if (annotationTool.isActivated()) {
            annotationTool.deActivate();
        }

        annotationAdjustTool.activate(annotationToAdjust, annotationToAdjust.getPageBox());
    }

    @Override
    public void exportPageAnnotationReport(AnnotationToolBoxId toolBoxId) {
        // Exports the annotation report for the selected pages of the selected file; the version
        // number is empty when no version is set.
        FileProofRecordJson fileProofRecord = getSelectedFile();
        ProofVersionJson proofVersion = getCurrentProofVersion();
        if (fileProofRecord == null) {
            return;
        }

        String versionNo = proofVersion == null ? "" : proofVersion.getVersionNo();

        List<ResourceFilePage> currentPages = getAnnotationReportCurrentPages();
        PageAnnotationTool.exportPageAnnotationReport(FXUtil.getWindow(rootPane), versionNo, fileProofRecord, currentPages, null);
    }

    private List<ResourceFilePage> getAnnotationReportCurrentPages() {
        // Each selected page is cast to ResourceFilePage, which requires FilePageJson objects to
        // be of that type.
        return getSelectedPages().stream().map(p->(ResourceFilePage) p).collect(Collectors.toList());
    }

    @Override
    public void addSchemaChangeListener(Consumer<String> schemaChangeListener) {
    }

    @Override
    public void addAnnotationToolTypeChangeListener(Consumer<AnnotationType> annotationTypeChangeListener) {
        // Each call adds another listener to the tool's type property; none are removed here.
        annotationTool.annotationTypePropertyProperty().addListener((observable, oldType, newType) -> {
            annotationTypeChangeListener.accept(newType);
        });
    }

    @Override
    public String getCurrentSchemaName() {
        // Schema names exist only for the three page views; the empty and overview modes give an
        // empty string.
        switch (viewMode) {
            case VIEW_MODE_ONE_PAGE -> {
                return "OnePageView";
            }
            case VIEW_MODE_TWO_PAGE -> {
                return "TwoPageView";
            }
            case VIEW_MODE_JOINT_PAGE ->  {
                return "JointPageView";
            }
            default -> {
                return "";
            }
        }
    }

    @Override
    public void addDisposeAction(Runnable disposeAction) {
        // Actions are stored in order and run only when dispose is called.
        disposeActions.add(disposeAction);
    }

    public void dispose() {
        // Runs every registered action in registration order; the list is kept afterwards.
        disposeActions.forEach(Runnable::run);
    }

    /**
     * Collects what an annotation tool needs from the current view: in one-page mode the target is
     * the top page, in two-page and joint modes the target follows the mouse position. It returns
     * null in the empty and overview modes, or when the page box, version or file is missing.
     */
    private AnnotationToolActivateParam getAnnotationToolActivateParam() {
        ProofVersionJson curVersion = getCurrentProofVersion();
        FileProofRecordJson selectedFile = getSelectedFile();

        PageBox pageBox = null;
        AnnotationTargetPage targetPage = null;
        if (viewMode.equals(VIEW_MODE_ONE_PAGE)) {
            pageBox = onePageViewController.getPageBox();
            targetPage = AnnotationTargetPage.TOP_PAGE;
        } else if (viewMode.equals(VIEW_MODE_TWO_PAGE) || viewMode.equals(VIEW_MODE_JOINT_PAGE)) {
            pageBox = viewMode.equals(VIEW_MODE_TWO_PAGE) ? twoPageViewController.getPageBox() : jointPageViewController.getPageBox();
            targetPage = AnnotationTargetPage.BASED_ON_MOUSE_POSITION;
        }

        if (pageBox != null && curVersion != null && selectedFile != null) {
            return new AnnotationToolActivateParam(pageBox, curVersion, selectedFile, targetPage);
        }

        return null;
    }
}

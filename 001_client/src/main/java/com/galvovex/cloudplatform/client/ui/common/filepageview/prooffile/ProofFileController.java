/*
 * Runs one proofing window for a single proof file. It shows the file's pages in one of four
 * switchable views (single page, two pages, joint pages, contrast) and keeps the side bars,
 * toolbar, page list, shortcuts and annotation tools in step with the current view. FXML calls
 * initialize first, then setParam stores the ProofFileParam, selects the single-page view,
 * registers event-bus listeners and fills the state-filtered page list. After that, selecting a
 * page in the list drives the toolbar page number, the view's content controller and the info side
 * bar. Bus events about reprocessing, page states, file status and component state all update the
 * same shared fileParam. Each method here that activates the measure, annotation or
 * annotation-adjust tool first deactivates the other two, and dispose releases the listeners,
 * views and caches.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.galvovex.cloudplatform.client.common.ActionStateChecker;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PermissionCheckTool;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.SideBarPane;
import com.galvovex.cloudplatform.client.common.control.WindowButtonsController;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.event.EventListenerRegistration;
import com.galvovex.cloudplatform.client.common.eventhandler.WindowDragHandler;
import com.galvovex.cloudplatform.client.common.eventhandler.WindowResizeHandler;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.event.ComponentStateChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.event.PageStateChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.event.ProofFileStatusChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.fileoverview.FileAndPageInfoController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationSettingChangeEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationTargetPage;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AnnotationAdjustTool;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.PageBoxAnnotationTool;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.ContentController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.ContrastMode;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.ContrastOverview;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.ContrastUIOptions;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.ContrastViewController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.OnePageViewController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationCache;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBoxMeasureTool;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.TwoPageViewController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.ComparePageListController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PageCompareTarget;
import com.galvovex.cloudplatform.client.ui.common.filepageview.toptoolbar.ProofFileToolbarController;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.page.PageAnnotationSupport;
import com.galvovex.cloudplatform.client.ui.common.page.PageAnnotationTool;
import com.galvovex.cloudplatform.client.ui.common.page.PageReviseTool;
import com.galvovex.cloudplatform.client.ui.common.revise.PageBookmarkTool;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationFilterType;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;
import com.galvovex.mrp.web.jsonEntity.pageCompare.CompareRects;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParams;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParamsSet;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareParams;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareParamsSet;
import com.galvovex.mrp.web.jsonEntity.proof.FilePageStateJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.Window;

/**
 * 单个差错或校对版的版式页面视图管理器
 * 目前支持的视图方式有单页视图，双页视图，连页视图和比较视图。视图方式可以随时切换。
 */
public class ProofFileController extends EventListenerOwnerDefaultImpl implements PageCompareTarget, PageAnnotationSupport {

    /**
     * Used both as the limits for the custom resize areas and as the root pane's minimum size, so
     * the window can't be dragged smaller than the layout allows.
     */
    private static final int WINDOW_MIN_WIDTH = 950;
    private static final int WINDOW_MIN_HEIGHT = 300;

    /**
     * Null until setParam runs. Page selection, the bus listeners, the side bar updates and most
     * actions dereference it, so none of them may run before setParam.
     */
    private ProofFileParam fileParam;

    /**
     * Injected from the included toolbar FXML. setParam gives it this controller and the page
     * count, and the bus listeners ask it to refresh its button states.
     */
    @FXML
    private ProofFileToolbarController toolbarController;
    @FXML
    private FileAndPageInfoController fileAndPageSideBarController;
    @FXML
    private ContrastProofInfoAreaController contrastProofInfoAreaController;
    /**
     * Public root of the window. It supplies the owner window for dialogs, the scene that receives
     * the accelerators, and the subtree searched for autoAlignButton.
     */
    @FXML
    public BorderPane rootPane;

    /**
     * The visibility of these four page-list context menu items is recomputed from the toolbar
     * each time the menu opens (see onCellContextMenuShowing).
     */
    @FXML
    private MenuItem pageRecombineMenuItem;
    @FXML
    private MenuItem rightMenuItem;
    @FXML
    private MenuItem errorMenuItem;
    @FXML
    private MenuItem addBookmarkMenuItem;

    @FXML
    private Label fileNameLabel;
    @FXML
    private HBox headerPane;
    @FXML
    private SideBarPane sideBarPane;

    /**
     * Left side bar for the single, two-page and joint views. The contrast view swaps in
     * compareSideBar instead.
     */
    @FXML
    private BorderPane pageListPane;
    /**
     * Holds the selected page. Its selection listener, registered in initBindings, is what redraws
     * the view, so navigation methods only change the selection here.
     */
    @FXML
    private FileMenuPageList pageList;
    /**
     * The listener in initialize casts each toggle's userData to FilePageStateJson, so every
     * toggle in this group must carry one.
     */
    @FXML
    private ToggleGroup stateToggleGroup;
    @FXML
    private ToggleButton stateUnProofreadingButton;
    @FXML
    private ToggleButton statePassedButton;
    @FXML
    private ToggleButton stateRefusedButton;

    /**
     * Right side bar of the contrast view. attributeScrollPane takes this place in the other
     * views.
     */
    @FXML
    private Control contrastProofInfoArea;
    @FXML
    private ScrollPane attributeScrollPane;
    /**
     * Left side bar of the contrast view. setSchema sets its divider only the first time, and
     * contrastModeChanged adds contrastOverview to it.
     */
    @FXML
    private SplitPane compareSideBar;
    @FXML
    private ContrastOverview contrastOverview;
    @FXML
    private ComparePageListController comparePageListController;
    @FXML
    private WindowButtonsController windowButtonsController;
    /**
     * Looked up once when the controller is built. loadPageList uses it to query the file's
     * processing status.
     */
    private final FileService fileSvc = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);

    /**
     * The four views are compared by identity throughout. Several methods
     * (updateFileAndPageInfoSideBar, getCurrentFileAndPageList, getAnnotationReportCurrentPages)
     * treat any schema other than the first three as the contrast view. Each instance owns its
     * content controller and side bar layout.
     */
    public final ViewSchema onePageView = new ViewSchema("OnePageView", false, false, this);
    public final ViewSchema twoPageView = new ViewSchema("TwoPageView", false, true, this);
    public final ViewSchema jointPageView = new ViewSchema("JointPageView", false, true, this);
    public final ViewSchema contrastView = new ViewSchema("ContrastView", false, true, this);

    // 当前的视图方式
    private final ObjectProperty<ViewSchema> schema = new SimpleObjectProperty<>(null);

    // 当前可见的页面列表。比如在“全部”按钮，“正确”按钮, “待审核”按钮，“错误”按钮之间切换的时候，此数组发生变化
    private final FilteredList<FilePageJson> visiblePages = new FilteredList<>(FXCollections.observableArrayList());

    /**
     * Tools shared by all views. setSchema deactivates them when the view changes, because they
     * are attached to the old view's page boxes.
     */
    public final PageBoxMeasureTool measureTool = new PageBoxMeasureTool();
    public final PageBoxAnnotationTool annotationTool = new PageBoxAnnotationTool();
    public final AnnotationAdjustTool annotationAdjustTool = new AnnotationAdjustTool();

    /**
     * Exposed through the PageAnnotationSupport getters and released in dispose.
     */
    private final PageAnnotationCache pageAnnotationCache = new PageAnnotationCache(PageAnnotationFilterType.NO_BOOK_MARK, true); // 此组件的批注
    private final PageAnnotationCache pageBookmarkCache = new PageAnnotationCache(PageAnnotationFilterType.ONLY_BOOK_MARK, true); // 此组件的书签

    /**
     * Filled through addDisposeAction and run in insertion order as the first step of dispose.
     */
    private final List<Runnable> disposeActions = new ArrayList<>();

    /**
     * Assigned once by initBindings (called from setParam). dispose removes all five without null
     * checks, so dispose assumes setParam ran.
     */
    private EventListenerRegistration eventReg1, eventReg2, eventReg3, eventReg4, eventReg5;

    // 双页视图/双页视图-连页模式下，是否在前后页之间同步二次分栏的比例。
    private boolean splitPageViewSync = true;
    /**
     * Each call to setSplitPageViewSync runs every listener in this list, even when the value did
     * not change. Listeners are never removed.
     */
    private final List<Runnable> splitPageViewSyncChangeListeners = new ArrayList<>();

    // 版式比较界面，是否竖向分栏比较。
    // 如果为false，就是左右分栏比较
    private boolean verticalSplit = PreferenceManager.settingNode().getBoolean("PageCompareVerticalSplit", false);
    /**
     * Each call to setVerticalSplit runs every listener in this list. The flag itself starts from,
     * and is saved back to, the "PageCompareVerticalSplit" preference.
     */
    private final List<Runnable> verticalSplitChangeListeners = new ArrayList<>();

    /**
     * Injected from FXML and installed as scene accelerators by bindKeyCombinations whenever
     * rootPane enters a scene. They are removed again when it leaves.
     */
    @FXML
    private KeyCodeCombination keyCodeCombPage_Down;
    @FXML
    private KeyCodeCombination keyCodeCombPage_Up;
    @FXML
    private KeyCodeCombination keyCodeCombUp;
    @FXML
    private KeyCodeCombination keyCodeCombDown;
    @FXML
    private KeyCodeCombination keyCodeCombLeft;
    @FXML
    private KeyCodeCombination keyCodeCombRight;
    @FXML
    private KeyCodeCombination keyCodeCombCtrlR;
    @FXML
    private KeyCodeCombination keyCodeCombCtrlE;

    @FXML
    private KeyCodeCombination keyCodeCombBackspace;

    /**
     * The annotation accelerators currently installed on the scene. They are kept so they can be
     * removed exactly when the shortcuts are rebuilt or the scene is detached.
     */
    private final List<KeyCombination> annotationShortCuts = new ArrayList<>();

    /**
     * Called by the FXML loader after injection and before setParam. It sets up window dragging
     * and resizing, binds the side bar's centre to the current view, installs the state filter,
     * the compare-list callbacks and the scene hook that adds and removes the accelerators.
     */
    @FXML
    void initialize() {
        // The header strip becomes the handle for moving the undecorated window.
        new WindowDragHandler().installOnNode(headerPane, true);
        // Except when Util.isMac() is true, custom resize areas are installed. The first lambda
        // sizes the area for each position number and the second supplies the node drawn in it.
        if (!Util.isMac()) {
            // 按拖动区域位置编号决定拖动区域大小，位置7（右下角）显示缩放手柄
            WindowResizeHandler.createAndInstallDefaultResizeControls(
                    rootPane, WINDOW_MIN_WIDTH, WINDOW_MIN_HEIGHT,
                    position -> {
                        // Positions 0 to 4 get 3x3 areas, position 7 a 15x15 area holding the
                        // handle image, and every other position 5x5.
                        if (position == 3
                                || position == 1
                                || position == 0
                                || position == 2
                                || position == 4) return new Dimension2D(3, 3);
                        else if (position == 7) return new Dimension2D(15, 15);
                        else return new Dimension2D(5, 5);
                    },
                    position -> {
                        if (position == 7) {
                            BorderPane g = new BorderPane();
                            g.setPadding(new Insets(0, 5, 5, 0));
                            // requireNonNull makes a missing handle image fail at once with a
                            // NullPointerException instead of building an empty ImageView.
                            g.setCenter(new ImageView(new Image(Objects.requireNonNull(
                                    getClass().getResourceAsStream("/images/control/resize_handle.png")))));
                            return g;
                        } else return new Pane();
                    }
            );
        } else {
            // When Util.isMac() is true, no resize areas are installed and all three custom window
            // buttons are hidden.
            windowButtonsController.setMinimizeButtonVisible(false);
            windowButtonsController.setMaximizeButtonVisible(false);
            windowButtonsController.setCloseButtonVisible(false);
        }
        rootPane.setMinWidth(WINDOW_MIN_WIDTH);
        rootPane.setMinHeight(WINDOW_MIN_HEIGHT);

        // The binding re-evaluates on every schema change, so setSchema swapping the schema also
        // swaps the centre node. The centre is null while no schema is set.
        sideBarPane.centerContentProperty().bind(Bindings.createObjectBinding(
                () -> schema.get() == null ? null : schema.get().getContentNode(), schema));

        // The predicate is replaced on each toggle change, which makes the FilteredList re-filter
        // at once. No selected toggle counts as ALL. For example, selecting the toggle whose
        // userData is PASSED keeps only pages whose getPageState() equals PASSED.getValue().
        stateToggleGroup.selectedToggleProperty()
                .addListener((ChangeListener<Toggle>) (observable, oldVal, newVal) ->
                        visiblePages.setPredicate(page -> {
                            FilePageStateJson state = newVal == null ? FilePageStateJson.ALL : (FilePageStateJson) newVal.getUserData();
                            return state == FilePageStateJson.ALL || page.getPageState() == state.getValue();
                        }));

        // Each callback acts only while the current view's controller is a ContrastViewController,
        // and does nothing otherwise. schema must already be set, which setParam guarantees.
        comparePageListController.setPageSelectCallback(new ComparePageListController.ComparePageSelectionCallback() {
            @Override
            public void onPagePairSelected(ResourceFilePage leftPage, ResourceFilePage rightPage) {
                ContentController contentController = schema.get().getContentController();
                if (contentController instanceof ContrastViewController) {
                    // Pixel comparison stores parameters per page pair, so they are reloaded for
                    // the new pair. Text comparison instead recomputes the differences for the new
                    // pages.
                    if (getContrastMode().isPixelMode()) {
                        // 像素模式下，需要加载该页对应的像素比较参数
                        ((ContrastViewController) contentController).loadCompareParams();
                    } else {
                        // 文本模式下，需要重新计算页对比
                        ((ContrastViewController) contentController).updateDiffTextList();
                    }
                    // Only after the parameters or differences are refreshed is a redraw
                    // requested, and the info area on the right is updated for the new pair.
                    contentController.requestUpdatePageView(false);
                    ProofVersionJson leftProofVersion = getLeftProofVersion();
                    ProofVersionJson rightProofVersion = getRightProofVersion();
                    Object leftFile = getLeftFile();
                    Object rightFile = getRightFile();
                    updateContrastPageAttributes(leftProofVersion, rightProofVersion, leftFile, rightFile, leftPage, rightPage);
                }
            }

            @Override
            public void onPagePairSelected(ResourceFilePage leftPage, ResourceFilePage rightPage, Runnable afterAnimation) {
                ContentController contentController = schema.get().getContentController();
                if (contentController instanceof ContrastViewController) {
                    contentController.updatePageViewImmediately(false);

                    ProofVersionJson leftProofVersion = getLeftProofVersion();
                    ProofVersionJson rightProofVersion = getRightProofVersion();
                    Object leftFile = getLeftFile();
                    Object rightFile = getRightFile();
                    updateContrastPageAttributes(leftProofVersion, rightProofVersion, leftFile, rightFile, leftPage, rightPage);

                    afterAnimation.run();
                }
            }

            // Forwards the delay unchanged so the compare list can throttle updates of the
            // difference mask.
            @Override
            public void requestUpdateDiffMask(int delay) {
                ContentController contentController = schema.get().getContentController();
                if (contentController instanceof ContrastViewController) {
                    ((ContrastViewController) contentController).requestUpdateDiffMask(delay);
                }
            }

            @Override
            public void updateDiffTextList() {
                ContentController contentController = schema.get().getContentController();
                if (contentController instanceof ContrastViewController) {
                    ((ContrastViewController) contentController).updateDiffTextList();
                }
            }
        });

        // Accelerators are added to a new scene. When the root is detached (new value null), they
        // are removed from the scene it left.
        rootPane.sceneProperty().addListener((ChangeListener<Scene>) (observable, oldValue, newValue) -> {
            if (newValue != null) {
                bindKeyCombinations(newValue, true);
            } else {
                bindKeyCombinations(oldValue, false);
            }
        });
    }

    /**
     * Must be called once, after initialize. The toolbar gets the page count before
     * setSchema(onePageView) wires its scale property. Listeners are registered before
     * loadPageList fills the list, so the deferred first selection reaches the selection listener.
     * The side bar is refreshed last, once all parts have their controllers.
     */
    public void setParam(ProofFileParam fileParam) {
        this.fileParam = fileParam;
        fileNameLabel.setText(fileParam.getStageTitle());
        toolbarController.setFileController(this);
        toolbarController.setPageCount(fileParam.getFileJson().getPages().size());
        setSchema(onePageView);
        initBindings();
        pageList.setFileController(this);
        // setPartVisible takes numeric part identifiers. Parts 64 and 8 start hidden, and the next
        // two calls make parts 512 and 1024 depend on the UI mode, the client type and the proof
        // version's status.
        fileAndPageSideBarController.setPartVisible(64, false); // 默认都不显示
        fileAndPageSideBarController.setPageAnnotationSupport(this);
        contrastProofInfoAreaController.setFileController(this);
        comparePageListController.setFileController(this);
        loadPageList();
        fileAndPageSideBarController.setPartVisible(8, false); // 默认都不显示
        // Part 512 is shown only in REVISE_OVERVIEW_FILE_CHECK mode. Part 1024 needs a publisher
        // or journal client and a proof version whose status is PROOFREADING.
        fileAndPageSideBarController.setPartVisible(512, fileParam.getUiMode() == UIMode.REVISE_OVERVIEW_FILE_CHECK);
        fileAndPageSideBarController.setPartVisible(1024,
                GlobalVars.isPublisherOrJournalClient()
                        && fileParam.getProofVersionJson() != null
                        && fileParam.getProofVersionJson().getStatus() == ComponentState.PROOFREADING.getValue());
        updateFileAndPageInfoSideBar();
    }

    /**
     * Routes by view. The single view passes the selected page, and the two-page and joint views
     * pass the pair from getCurrentFileAndPageList to the file and page side bar. Any other view
     * sends the compared files and pages to the contrast info area instead.
     */
    private void updateFileAndPageInfoSideBar() {
        ProofVersionJson version = this.fileParam.getProofVersionJson();
        ViewSchema curSchema = getSchema();
        if (curSchema == onePageView) {
            fileAndPageSideBarController.setCurrentProofVersionFileAndPages(fileParam.getUiMode(), fileParam.getComponentState(), fileParam.getBookComponentAuthData(), version, fileParam.getFileJson(), Collections.singletonList(getSelectedPage()));
        } else if (curSchema == twoPageView || curSchema == jointPageView) {
            List<FileAndPage> curFileAndPages = getCurrentFileAndPageList();
            // Either page can be null at the start or end of the visible list, because getPrevPage
            // and getNextPage return null there.
            FilePageJson leftPage = (FilePageJson) curFileAndPages.get(0).getPage();
            FilePageJson rightPage = (FilePageJson) curFileAndPages.get(1).getPage();
            fileAndPageSideBarController.setCurrentProofVersionFileAndPages(fileParam.getUiMode(), fileParam.getComponentState(), fileParam.getBookComponentAuthData(), version, fileParam.getFileJson(), Arrays.asList(leftPage, rightPage));
        } else {
            ProofVersionJson leftProofVersion = getLeftProofVersion();
            ProofVersionJson rightProofVersion = getRightProofVersion();
            Object leftFile = getLeftFile();
            Object rightFile = getRightFile();
            ResourceFilePage leftPage = getLeftPage();
            ResourceFilePage rightPage = getRightPage();
            updateContrastPageAttributes(leftProofVersion, rightProofVersion, leftFile, rightFile, leftPage, rightPage);
        }
    }

    /**
     * Replaces the FilteredList's source instead of the list itself, so the active state filter
     * stays applied to the new pages. The counts are taken over all pages, not only the visible
     * ones.
     */
    private void loadPageList() {
        ((ObservableList<FilePageJson>) visiblePages.getSource()).setAll(fileParam.getFileJson().getPages());
        pageList.setPages(visiblePages);
        updateStateNumbers();
        // The initial selection waits for the side bar's next layout pass. The page number from
        // the param is selected only if the current filter shows it.
        sideBarPane.addOneOffLayoutCallback(() -> {
            FilePageJson page = pageList.getPageByPageNo(fileParam.getPageNo());
            if (page != null) {
                pageList.setSelectedPage(page);
            }
        });

        // The status query runs later on the FX thread. A response with a non-zero code starts
        // polling for this bookFsId.
        Platform.runLater(() -> {
            long bookFsId = fileParam.getBookFsId();
            ClientResponse<FileProofRecordJson> resp = fileSvc.getFileProcessStatus(bookFsId);
            if (resp.getCode() != 0) {
                PollFileStatusTask.startPoll(bookFsId, 0, null);
            }
        });
    }

    public ProofFileToolbarController getToolbarController() {
        return toolbarController;
    }

    /**
     * setParam calls this once. Each of the five bus listeners is registered with this controller
     * as owner, and the fields keep the registrations that dispose removes. The selection listener
     * at the end is what turns a page selection into a redraw.
     */
    private void initBindings() {
        eventReg1 = EventBus.getInstance().addEventListener(FileProcessFinishedEvent.class, event -> {
            // Only reprocessing of this window's bookFsId that produced a new file is handled.
            // Other files' events are ignored.
            if (event.getBookFsId() == fileParam.getBookFsId()
                    && event.getNewFile() != null) {
                // A reprocessed file replaces the whole page list and jumps to page 1; if page 1
                // is hidden by the current filter, the first visible page is selected instead.
                fileParam.setFileJson(event.getNewFile());
                ((ObservableList<FilePageJson>) visiblePages.getSource()).setAll(fileParam.getFileJson().getPages());
                // The page list is given the filtered view again after its source was replaced,
                // before a page is selected.
                pageList.setPages(visiblePages);
                if (visiblePages.stream().anyMatch(page -> page.getPageNo() == 1)) {
                    gotoPage(1);
                } else if (!visiblePages.isEmpty()) {
                    pageList.setSelectedPage(visiblePages.get(0));
                }
                // The counts and side bar are refreshed after the selection so they reflect the
                // new file's pages.
                updateStateNumbers();
                updateFileAndPageInfoSideBar();
            }
        }, this);

        // Works in two parts. Records for this window's file are applied to the pages in the list.
        // Then the pages shown in the contrast view, which may belong to another file, are checked
        // separately.
        eventReg2 = EventBus.getInstance().addEventListener(PageStateChangedEvent.class, event -> {
            FileProofRecordJson file = fileParam.getFileJson();
            if (file != null) {
                boolean needRefresh = false;
                List<PageStateChangedEvent.Record> records = event.getRecords();
                FilePageJson page;
                for (PageStateChangedEvent.Record record : records) {
                    // Every record for this file in the event is applied to its page and marks
                    // the list for refresh.
                    if (record.getFileProofRecordId() == file.getId()) {
                        needRefresh = true;
                        // A record marks the list for refresh even when the list can't find its
                        // page.
                        page = pageList.getPageByPageNo(record.getPageNo());
                        if (page != null) {
                            record.applyChangeToPage(page);
                        }
                    }
                }
                if (needRefresh) {
                    pageList.refresh();
                    updateStateNumbers();
                    fileAndPageSideBarController.updatePageProofStateInfo();
                }
            }

            // Runs in every view, but getLeftPage and getRightPage return null unless the contrast
            // view is current, so outside it nothing is applied here.
            boolean contrastModePageAttrNeedUpdate = false;
            // Assumes the contrast schema's controller is a ContrastViewController. Every other
            // cast of it in this class makes the same assumption.
            ContrastViewController contrastViewController = (ContrastViewController) contrastView.getContentController();
            ProofVersionJson leftProofVersion = contrastViewController.getLeftProofVersion();
            Object leftFile = getLeftFile();
            ResourceFilePage leftPage = getLeftPage();
            FilePageJson p1;
            // Only FilePageJson pages carry a file proof record id to match records against. Other
            // ResourceFilePage types on either side are left untouched.
            if (leftProofVersion != null && leftPage != null && (leftPage instanceof FilePageJson)) {
                p1 = (FilePageJson) leftPage;
                PageStateChangedEvent.Record record = event.getRecordByFileProofIdAndPageNo(p1.getFileProofRecordId(), leftPage.getPageNo());
                if (record != null) {
                    record.applyChangeToPage(p1);
                    contrastModePageAttrNeedUpdate = true;
                }
            }
            ProofVersionJson rightProofVersion = contrastViewController.getRightProofVersion();
            Object rightFile = getRightFile();
            ResourceFilePage rightPage = getRightPage();
            if (rightProofVersion != null && rightPage != null && (rightPage instanceof FilePageJson)) {
                FilePageJson p2 = (FilePageJson) rightPage;
                PageStateChangedEvent.Record record = event.getRecordByFileProofIdAndPageNo(p2.getFileProofRecordId(), rightPage.getPageNo());
                if (record != null) {
                    record.applyChangeToPage(p2);
                    contrastModePageAttrNeedUpdate = true;
                }
            }
            if (contrastModePageAttrNeedUpdate) {
                updateContrastPageAttributes(leftProofVersion, rightProofVersion, leftFile, rightFile, leftPage, rightPage);
            }

        }, this);

        // When annotation settings change, the old annotation accelerators are removed and rebuilt
        // from the current shortcut strings. Without a scene nothing happens, because attaching to
        // a scene binds them fresh.
        eventReg3 = EventBus.getInstance().addEventListener(AnnotationSettingChangeEvent.class, event -> {
            Scene scene = rootPane.getScene();
            if (scene != null) {
                for (KeyCombination keyComb : annotationShortCuts) {
                    scene.getAccelerators().remove(keyComb);
                }
                bindPageAnnotationShortCuts(scene);
            }
        }, this);

        // The new status is written into the shared file JSON, so the toolbar and side bar read it
        // when they refresh.
        eventReg4 = EventBus.getInstance().addEventListener(ProofFileStatusChangedEvent.class, event -> {
            FileProofRecordJson file = fileParam.getFileJson();
            if (file != null && event.containsFile(file.getId())) {
                file.setFileStatus(event.getNewFileStatus().getValue());
                toolbarController.updateButtonStates();
                updateFileAndPageInfoSideBar();
            }
        }, this);

        // Matched by component id. The new state is stored in fileParam, which the toolbar and the
        // annotation permission checks read.
        eventReg5 = EventBus.getInstance().addEventListener(ComponentStateChangedEvent.class, event -> {
            if (this.fileParam.getComponentId() == event.getComponentId()) {
                fileParam.setComponentState(event.getNewComponentState());
                toolbarController.updateButtonStates();
                updateFileAndPageInfoSideBar();
            }
        }, this);

        // oldValue == null marks the first selection, which is passed to requestUpdatePageView.
        // The file's suffix name is copied onto the page before anything renders it.
        pageList.selectedPageProperty().addListener((ChangeListener<FilePageJson>) (observable, oldValue, newValue) -> {
            // A state filter with no pages clears the selection: the view keeps its page.
            if (newValue == null) return;
            newValue.setSuffixName(fileParam.getFileJson().getSuffixName());
            toolbarController.setPageNo(newValue.getPageNo());
            schema.get().getContentController().requestUpdatePageView(oldValue == null);
            updateFileAndPageInfoSideBar();
            journalVersionSetFileStatusToProcessed(newValue);
        });
    }

    // 期刊客户端下，满足条件时将退回的文件状态设为已处理
    private void journalVersionSetFileStatusToProcessed(FilePageJson page) {
        // Runs on every page selection but acts only when all four conditions hold. On success the
        // fired ProofFileStatusChangedEvent reaches eventReg4, which sets the file to PROCESSED,
        // so later selections fail the RETURNED check and make no further call.
        FileProofRecordJson file = fileParam.getFileJson();
        if (GlobalVars.isJournalClient()
                && fileParam.getUiMode() == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET
                && file.getFileStatus() == FileProofState.RETURNED.getValue()
                && page.getPageState() == 3) {
            ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
            ClientResponse<Integer> resp = reviseService.processedPeriodicalVersion(Collections.singletonList(file.getId()));
            // A null response or non-zero code leaves the status RETURNED, so the next matching
            // selection repeats the request.
            if (resp != null && resp.getCode() == 0) {
                EventBus.getInstance().fireEvent(new ProofFileStatusChangedEvent(file.getId(), FileProofState.PROCESSED));
            }
        }
    }

    /**
     * Context-menu entry. The toolbar performs the recombination.
     */
    @FXML
    void onPageRecombine() {
        toolbarController.onPageRecombine();
    }

    /**
     * Marks only the selected page as passed, through a one-entry map of this file to that page.
     * Nothing happens with no selection. keyCodeCombCtrlR triggers it too.
     */
    @FXML
    void onRightBtnClicked() {
        FilePageJson page = getSelectedPage();
        if (page == null) return;
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages = new LinkedHashMap<>();
        filesAndPages.put(fileParam.getFileJson(), Collections.singletonList(page));
        PageReviseTool.passPages(FXUtil.getWindow(rootPane), filesAndPages);
    }

    /**
     * Same single-page map as onRightBtnClicked, but the page is refused. keyCodeCombCtrlE
     * triggers it too.
     */
    @FXML
    void onErrorBtnClicked() {
        FilePageJson page = getSelectedPage();
        if (page == null) return;
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages = new LinkedHashMap<>();
        filesAndPages.put(fileParam.getFileJson(), Collections.singletonList(page));
        PageReviseTool.refusePages(FXUtil.getWindow(rootPane), filesAndPages);
    }

    /**
     * Adds a bookmark to the selected page only. Nothing happens with no selection.
     */
    @FXML
    void onAddBookmark() {
        FilePageJson page = getSelectedPage();
        if (page == null) return;
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages = new LinkedHashMap<>();
        filesAndPages.put(fileParam.getFileJson(), Collections.singletonList(page));
        PageBookmarkTool.addBookmark(FXUtil.getWindow(rootPane), filesAndPages);
    }

    /**
     * Moves through the visible, filtered pages. The two-page and joint views step back two pages
     * so the spread moves as a whole, or one page when only one precedes. For example, with
     * visible pages 1 to 5: selection 4 goes to 2, and selection 2 goes to 1. Nothing happens at
     * the first page or with no selection.
     */
    public void onPrevPageBtnClicked() {
        FilePageJson selectedPage = pageList.getSelectedPage();
        if (selectedPage != null) {
            FilePageJson prevPage = getPrevPage(selectedPage);
            if (prevPage != null) {
                if (schema.get() == twoPageView || schema.get() == jointPageView) {
                    FilePageJson prevPrevPage = getPrevPage(prevPage);
                    if (prevPrevPage != null) {
                        pageList.setSelectedPage(prevPrevPage);
                    } else {
                        pageList.setSelectedPage(prevPage);
                    }
                } else {
                    pageList.setSelectedPage(prevPage);
                }
            }
        }
    }

    /**
     * Mirror of onPrevPageBtnClicked. With visible pages 1 to 5 in a two-page view, selection 3
     * goes to 5 and selection 4 goes to 5, because no page follows 5.
     */
    public void onNextPageBtnClicked() {
        FilePageJson selectedPage = pageList.getSelectedPage();
        if (selectedPage != null) {
            FilePageJson nextPage = getNextPage(selectedPage);
            if (nextPage != null) {
                if (schema.get() == twoPageView || schema.get() == jointPageView) {
                    FilePageJson nextNextPage = getNextPage(nextPage);
                    if (nextNextPage != null) {
                        pageList.setSelectedPage(nextNextPage);
                    } else {
                        pageList.setSelectedPage(nextPage);
                    }
                } else {
                    pageList.setSelectedPage(nextPage);
                }
            }
        }
    }

    /**
     * Needs rootPane to be in a scene, since it takes the owner window from it.
     */
    public void showMsg(String text) {
        Window owner = rootPane.getScene().getWindow();
        FXUtil.showAlert(Alert.AlertType.INFORMATION, owner, text);
    }

    public ProofFileParam getFileParam() {
        return fileParam;
    }

    /**
     * Adds or removes the same fixed set of accelerators plus the current annotation shortcuts, so
     * a scene never keeps stale entries after detaching. Arrow keys go to whichever schema is
     * current at the time of the key press, with a null event.
     */
    private void bindKeyCombinations(Scene scene, boolean bind) {
        if (bind) {
            scene.getAccelerators().put(keyCodeCombPage_Down, this::onNextPageBtnClicked);
            scene.getAccelerators().put(keyCodeCombPage_Up, this::onPrevPageBtnClicked);
            scene.getAccelerators().put(keyCodeCombUp, () -> getSchema().onUpBtnPressed(null));
            scene.getAccelerators().put(keyCodeCombDown, () -> getSchema().onDownBtnPressed(null));
            scene.getAccelerators().put(keyCodeCombLeft, () -> getSchema().onLeftBtnPressed(null));
            scene.getAccelerators().put(keyCodeCombRight, () -> getSchema().onRightBtnPressed(null));
            scene.getAccelerators().put(keyCodeCombCtrlR, this::onRightBtnClicked);
            scene.getAccelerators().put(keyCodeCombCtrlE, this::onErrorBtnClicked);
            // Backspace acts only in the contrast view. It fires the button with id
            // autoAlignButton if that button is somewhere under rootPane, and otherwise does
            // nothing.
            scene.getAccelerators().put(keyCodeCombBackspace, () -> {
                if (getSchema() == contrastView) {
                    Button autoAlignButton = (Button) rootPane.lookup("#autoAlignButton");
                    if (autoAlignButton != null) {
                        autoAlignButton.fire();
                    }
                }
            });

            bindPageAnnotationShortCuts(scene);
        } else {
            scene.getAccelerators().remove(keyCodeCombPage_Down);
            scene.getAccelerators().remove(keyCodeCombPage_Up);
            scene.getAccelerators().remove(keyCodeCombUp);
            scene.getAccelerators().remove(keyCodeCombDown);
            scene.getAccelerators().remove(keyCodeCombLeft);
            scene.getAccelerators().remove(keyCodeCombRight);
            scene.getAccelerators().remove(keyCodeCombCtrlR);
            scene.getAccelerators().remove(keyCodeCombCtrlE);
            scene.getAccelerators().remove(keyCodeCombBackspace);
            for (KeyCombination keyComb : annotationShortCuts) {
                scene.getAccelerators().remove(keyComb);
            }
        }
    }

    // 绑定批注的快捷键
    private void bindPageAnnotationShortCuts(Scene scene) {
        // The list is cleared so it matches exactly what this call installs. Callers must remove
        // the previous entries from the scene first, as the settings listener does.
        annotationShortCuts.clear();
        for (AnnotationType type : AnnotationType.values()) {
            String shortCut = type.getShortCut();
            // Annotation types whose shortcut is empty or the literal "无" get no accelerator.
            if (!Util.isNullOrEmpty(shortCut) && !"无".equals(shortCut)) {
                KeyCombination keyComb = createKeyCodeComb(shortCut);
                annotationShortCuts.add(keyComb);
                // The toolbox id passed is null, which the single, two-page and joint branches of
                // getAnnotationToolActivateParam never read.
                scene.getAccelerators().put(keyComb, () -> toggleAnnotationTool(null, type));
            }
        }
    }

    /**
     * Swaps the modifier glyphs for the names KeyCombination.valueOf parses. For example, "⇧+A"
     * becomes "Shift+A".
     */
    private KeyCombination createKeyCodeComb(String shortCut) {
        shortCut = shortCut.replace("⌘", "Meta");
        shortCut = shortCut.replace("⌃", "Ctrl");
        shortCut = shortCut.replace("⌥", "Alt");
        shortCut = shortCut.replace("⇧", "Shift");
        return KeyCombination.valueOf(shortCut);
    }

    /**
     * Only the selected page is printed, even when a two-page view shows two. The map is empty
     * without a param or a selection.
     */
    public LinkedHashMap<FileProofRecordJson, List<FilePageJson>> getPrintPage() {
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> result = new LinkedHashMap<>();
        if (getFileParam() != null && getSelectedPage() != null) {
            result.put(getFileParam().getFileJson(), Collections.singletonList(getSelectedPage()));
        }
        return result;
    }

    public void onMatchWindowBtnClicked(ActionEvent e) {
        schema.get().getContentController().onMatchWindowBtnClicked();
    }

    public void onMatchWindowWidthBtnClicked(ActionEvent e) {
        schema.get().getContentController().onMatchWindowWidthBtnClicked();
    }

    /**
     * Comes straight from the page list and is null whenever the state filter has cleared the
     * selection.
     */
    public FilePageJson getSelectedPage() {
        return pageList.getSelectedPage();
    }

    public List<FilePageJson> getAllPages() {
        return pageList.getAllPages();
    }

    /**
     * Counts over all pages of the file, not the filtered ones, so switching filters never changes
     * the numbers. Pages in other states count nowhere. For example, states PASSED, PASSED,
     * REFUSED give "正确：2", "待审核：0", "错误：1".
     */
    public void updateStateNumbers() {
        int passed = 0;
        int refused = 0;
        int unProofreading = 0;

        if (fileParam.getFileJson() != null) {
            List<FilePageJson> pages = fileParam.getFileJson().getPages();
            for (FilePageJson page : pages) {
                int pageState = page.getPageState();
                if (pageState == FilePageStateJson.PASSED.getValue()) {
                    passed++;
                } else if (pageState == FilePageStateJson.REFUSED.getValue()) {
                    refused++;
                } else if (pageState == FilePageStateJson.UNPROOFREADING.getValue()) {
                    unProofreading++;
                }
            }
        }

        statePassedButton.setText("正确：" + passed);
        stateUnProofreadingButton.setText("待审核：" + unProofreading);
        stateRefusedButton.setText("错误：" + refused);
    }

    public ViewSchema getSchema() {
        return schema.get();
    }

    /**
     * The order matters. The old view drops its images and any active tool first. Setting the
     * property swaps the centre node through the binding in initialize and fires schema listeners.
     * The side bars, layout and scale bindings are then moved to the new view, and the redraw
     * waits for the next layout pass.
     */
    public void setSchema(ViewSchema newSchema) {
        ViewSchema oldSchema = schema.get();
        if (oldSchema != null) {
            oldSchema.getContentController().clearImageViews();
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

        this.schema.set(newSchema);
        if (newSchema == contrastView) {
            sideBarPane.setLeftSideBar(compareSideBar);
            sideBarPane.setRightSideBar(contrastProofInfoArea);
            // The divider is set once per side bar, tracked by a key in its properties, so that
            // the lower pane gets about 200 px. With a height of 800 this gives 1 - 0.25 = 0.75.
            // Before layout, a height of 0 gives negative infinity, which is clamped to 0.
            if (compareSideBar.getProperties().get("dividerPosInited") == null) {
                compareSideBar.setDividerPositions(Math.min(1, Math.max(0, 1 - 200 / sideBarPane.getHeight())));
                compareSideBar.getProperties().put("dividerPosInited", true);
            }
        } else {
            sideBarPane.setLeftSideBar(pageListPane);
            sideBarPane.setRightSideBar(attributeScrollPane);
        }


        // The toolbar's zoom is bound both ways to every scale property of the visible controller.
        // The old bindings are undone first so the toolbar stops driving a hidden view.
        DoubleProperty scaleProp = toolbarController.getScaleProperty();
        if (oldSchema != null) {
            sideBarPane.getSideBarLayout().unbindBidirectional(oldSchema.getSideBarLayout());
            oldSchema.getContentController().scaleProperties().forEach(scaleProp::unbindBidirectional);
        }
        // copyFrom runs before the binding so the side bar takes on the layout stored for the new
        // view.
        sideBarPane.getSideBarLayout().copyFrom(newSchema.getSideBarLayout());
        sideBarPane.getSideBarLayout().bindBidirectional(newSchema.getSideBarLayout());
        newSchema.getContentController().scaleProperties().forEach(scaleProp::bindBidirectional);
        // Runs after layout so the contrast list can scroll to a measured position. A pair is
        // chosen from the selected page only when the view really changed. The redraw is requested
        // in every case.
        sideBarPane.addOneOffLayoutCallback(() -> {
            if (schema.get().getContentController() instanceof ContrastViewController) {
                if (oldSchema != newSchema) {
                    FilePageJson selectedPage = getSelectedPage();
                    comparePageListController.selectPagePairByPage(selectedPage);
                }
                comparePageListController.scrollToCurrentSelection();
            }
            newSchema.getContentController().requestUpdatePageView(true);
        });

        // Skipped on the first call from setParam, which refreshes the side bar itself once
        // everything is wired.
        if (oldSchema != null) {
            pageList.refresh();
            updateFileAndPageInfoSideBar();
        }
    }

    public ObjectProperty<ViewSchema> schemaProperty() {
        return schema;
    }

    /**
     * Saves the layout of all four views, not only the current one.
     */
    public void saveViewLayout() {
        onePageView.saveLayout();
        twoPageView.saveLayout();
        jointPageView.saveLayout();
        contrastView.saveLayout();
    }

    public boolean selectPrevPagePair() {
        return comparePageListController.selectPrevPagePair();
    }

    public boolean selectNextPagePair() {
        return comparePageListController.selectNextPagePair();
    }

    /**
     * indexOf searches the filtered list. A page that is hidden gives -1, and -2 fails the bounds
     * test, so the result is null, exactly as for the first page.
     */
    public FilePageJson getPrevPage(FilePageJson page) {
        int index = visiblePages.indexOf(page);
        if (index - 1 >= 0) {
            return visiblePages.get(index - 1);
        } else {
            return null;
        }
    }

    /**
     * Returns null both for the last visible page and for a page the filter hides.
     */
    public FilePageJson getNextPage(FilePageJson page) {
        int index = visiblePages.indexOf(page);
        if (index != -1 && index + 1 < visiblePages.size()) {
            return visiblePages.get(index + 1);
        } else {
            return null;
        }
    }

    /**
     * The page number must be visible under the current filter, otherwise findFirst().get() throws
     * NoSuchElementException. The file-processed listener checks this with anyMatch before
     * calling.
     */
    public void gotoPage(int pageNo) {
        pageList.setSelectedPage(
                visiblePages.stream().filter(page -> page.getPageNo() == pageNo).findFirst().get());
    }

    public ContrastOverview getContrastOverview() {
        return contrastOverview;
    }

    /**
     * Null outside the contrast view, so callers can use a null page to tell they are not
     * comparing.
     */
    @Override
    public ResourceFilePage getRightPage() {
        if (schema.get() == contrastView) {
            return comparePageListController.getRightPage();
        } else {
            return null;
        }
    }

    @Override
    public ResourceFilePage getLeftPage() {
        if (schema.get() == contrastView) {
            return comparePageListController.getLeftPage();
        } else {
            return null;
        }
    }

    /**
     * Unlike getRightPage, this reads the contrast controller in every view, so the compared file
     * stays known after leaving the contrast view.
     */
    public FileProofRecordJson getRightFile() {
        ContentController controller = contrastView.getContentController();
        if (controller instanceof ContrastViewController) {
            ContrastViewController contrastViewController = (ContrastViewController) controller;
            return contrastViewController.getRightFile();
        } else {
            return null;
        }
    }

    // 左侧对比文件，如果是本版的话，则是FileProofRecordJson类型的；如果是其他版的话，则是BookFsApiJson类型的
    public Object getLeftFile() {
        ContentController controller = contrastView.getContentController();
        if (controller instanceof ContrastViewController) {
            ContrastViewController contrastViewController = (ContrastViewController) controller;
            return contrastViewController.getLeftFile();
        } else {
            return null;
        }
    }

    /**
     * Like getRightFile, this ignores which view is current.
     */
    public ProofVersionJson getRightProofVersion() {
        ContentController controller = contrastView.getContentController();
        if (controller instanceof ContrastViewController) {
            ContrastViewController contrastViewController = (ContrastViewController) controller;
            return contrastViewController.getRightProofVersion();
        } else {
            return null;
        }
    }

    public ProofVersionJson getLeftProofVersion() {
        ContentController controller = contrastView.getContentController();
        if (controller instanceof ContrastViewController) {
            ContrastViewController contrastViewController = (ContrastViewController) controller;
            return contrastViewController.getLeftProofVersion();
        } else {
            return null;
        }
    }

    /**
     * Delegated without checking the view, so the compare list's pages are returned in any view.
     */
    @Override
    public List<ResourceFilePage> getLeftPages() {
        return comparePageListController.getLeftPages();
    }

    @Override
    public List<ResourceFilePage> getRightPages() {
        return comparePageListController.getRightPages();
    }

    /**
     * Turns the measure tool off if it is on. Otherwise it stops the annotation tools and attaches
     * the measure tool to every PageBox node found in the current view by type selector. With no
     * page boxes the tool stays off.
     */
    public void toggleMeasure() {
        if (measureTool.isActivated()) {
            measureTool.deActivate();
        } else {
            if (annotationTool.isActivated()) {
                annotationTool.deActivate();
            }
            if (annotationAdjustTool.isActivated()) {
                annotationAdjustTool.deActivate();
            }
            Set<Node> pageBoxSet = getSchema().getContentNode().lookupAll("PageBox");
            if (!pageBoxSet.isEmpty()) {
                List<PageBox> pageBoxes = pageBoxSet.stream().map(p -> (PageBox) p).collect(Collectors.toList());
                measureTool.activate(pageBoxes);
            }
        }
    }

    /**
     * Only the current view is told to switch image resolution.
     */
    public void updateShowHiResPageImage() {
        schema.get().getContentController().updateShowHiResPageImage();
    }

    /**
     * Gives up silently when no page box, file or proof version is available, or when the action
     * checker hides or disables annotation for this mode, component state, version status and file
     * status. Pressing the same type again while it is active switches the tool off. A different
     * type replaces it.
     */
    @Override
    public void toggleAnnotationTool(AnnotationToolBoxId annotationToolBoxId, AnnotationType annotationType) {
        AnnotationToolActivateParam param = getAnnotationToolActivateParam(annotationToolBoxId);
        if (param == null) {
            return;
        }
        ProofVersionJson proofVersion = param.getProofVersion();
        FileProofRecordJson file = param.getFileProofRecord();

        UIMode uiMode = fileParam.getUiMode();
        int componentState = fileParam.getComponentState();
        // -1 stands for "no proof version" in the checker's input. In the non-contrast views a
        // param always carries a version, so -1 can only come from the contrast controller.
        int proofVersionStatus = proofVersion == null ? -1 : proofVersion.getStatus();
        int fileStatus = file.getFileStatus();
        ActionStateChecker checker = new ActionStateChecker(uiMode, componentState, proofVersionStatus, fileStatus);
        ActionStateChecker.ActionState checkResult = checker.checkAnnotationAction(fileParam.getBookComponentAuthData());
        if (!checkResult.isVisible() || checkResult.isDisable()) {
            return;
        }

        // The old type is read before deactivating, because deactivation may clear it.
        if (annotationTool.isActivated()) {
            AnnotationType oldAnnotationType = annotationTool.getAnnotationType();
            annotationTool.deActivate();
            if (oldAnnotationType == annotationType) {
                return;
            }
        }
        if (measureTool.isActivated()) {
            measureTool.deActivate();
        }
        if (annotationAdjustTool.isActivated()) {
            annotationAdjustTool.deActivate();
        }
        // createAnnotation may return null. In that case the tool stays off, since any previous
        // annotation tool was already deactivated.
        PageAnnotation pageAnnotation = annotationType.createAnnotation();
        if (pageAnnotation != null) {
            // A fresh annotation is top-level (replyTo 0), not cancelled, and tied to the file of
            // the page being annotated.
            pageAnnotation.setReplyTo(0);
            pageAnnotation.setCancelled(false);
            pageAnnotation.setFileProofRecordId(param.getFileProofRecord().getId());
            annotationTool.activate(pageAnnotation, param.getPageBox(), param.getTargetPage(), false);
        }
    }

    /**
     * Acts as a toggle. While the annotation tool is active this only deactivates it. Otherwise it
     * starts the tool on the existing annotation, passing true as the last argument where
     * toggleAnnotationTool passes false.
     */
    @Override
    public void redrawAnnotation(AnnotationToolBoxId annotationToolBoxId, PageAnnotation annotation) {
        boolean annotationToolActivated = annotationTool.isActivated();
        if (annotationToolActivated) {
            annotationTool.deActivate();
        } else {
            AnnotationToolActivateParam param = getAnnotationToolActivateParam(annotationToolBoxId);
            if (param == null) {
                return;
            }
            if (measureTool.isActivated()) {
                measureTool.deActivate();
            }
            if (annotationAdjustTool.isActivated()) {
                annotationAdjustTool.deActivate();
            }
            annotationTool.activate(annotation, param.getPageBox(), param.getTargetPage(), true);
        }
    }

    /**
     * The param only gates the call. The adjust tool is attached to the annotation's own page box,
     * and all three tools are stopped first, so re-adjusting restarts cleanly.
     */
    @Override
    public void adjustAnnotation(AnnotationToolBoxId annotationToolBoxId, PageAnnotation annotation) {
        AnnotationToolActivateParam param = getAnnotationToolActivateParam(annotationToolBoxId);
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
        annotationAdjustTool.activate(annotation, annotation.getPageBox());
    }

    /**
     * The contrast view delegates to its controller. The single view targets the top page and
     * needs one to be shown. The two-page and joint views target the page under the mouse. The
     * result is null unless a page box, a proof version and a file are all present, so without a
     * proof version in fileParam no annotation tool starts outside the contrast view.
     */
    private AnnotationToolActivateParam getAnnotationToolActivateParam(AnnotationToolBoxId annotationToolBoxId) {
        if (schema.get() == contrastView) {
            ContrastViewController contrastViewController = (ContrastViewController) contrastView.getContentController();
            return contrastViewController.getAnnotationToolActivateParam(annotationToolBoxId);
        } else {
            PageBox pageBox = null;
            ProofVersionJson proofVersion = fileParam.getProofVersionJson();
            FileProofRecordJson fileProofRecord = null;
            AnnotationTargetPage targetPage = null;
            if (schema.get() == onePageView) {
                pageBox = ((OnePageViewController) onePageView.getContentController()).getPageBox();
                targetPage = AnnotationTargetPage.TOP_PAGE;
                FilePageJson topPage = (FilePageJson) pageBox.getTopPage();
                if (topPage != null) {
                    fileProofRecord = fileParam.getFileJson();
                }
            } else if (schema.get() == twoPageView || schema.get() == jointPageView) {
                pageBox = ((TwoPageViewController) schema.get().getContentController()).getPageBox();
                targetPage = AnnotationTargetPage.BASED_ON_MOUSE_POSITION;
                fileProofRecord = fileParam.getFileJson();
            }

            if (pageBox != null && proofVersion != null && fileProofRecord != null) {
                return new AnnotationToolActivateParam(pageBox, proofVersion, fileProofRecord, targetPage);
            } else {
                return null;
            }
        }
    }

    /**
     * The stored flag also decides how getCurrentFileAndPageList pairs pages. Only the two-page
     * and joint views redraw, since only they show pairs.
     */
    public void updateTopPagePosition(boolean selected) {
        getFileParam().setTopPageRight(selected);
        if (schema.getValue() == twoPageView || schema.getValue() == jointPageView) {
            schema.getValue().getContentController().requestUpdatePageView(false);
        }
    }

    public void uploadAppendixes() {
        PageReviseTool.uploadAppendixes(FXUtil.getWindow(rootPane), fileParam.getFileJson().getId(), getSelectedPage());
    }

    /**
     * Picks the target page from the current view. One file with two pages (a two-page spread, or
     * the same file on both sides in the contrast view) shows a menu under the button to choose
     * left or right. One page goes straight to the action. Zero or two files pass null.
     */
    public void uploadAppendixesOrTakingPicture(boolean upload, Button button) {
        Window window = FXUtil.getWindow(button);
        int fileProofRecordId = fileParam.getFileJson().getId();
        Consumer<FilePageJson> action = upload
                ? (p -> PageReviseTool.uploadAppendixes(window, fileProofRecordId, p))
                : (p -> PageReviseTool.takePictures(window, fileProofRecordId, p));

        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages = getSelectedFilesAndPages();
        if (filesAndPages.size() == 1) {
            List<FilePageJson> pages = filesAndPages.values().iterator().next();
            if (pages.size() == 2) {
                ContextMenu popupMenu = new ContextMenu();
                MenuItem leftPageMenuItem = new MenuItem(upload ? "上传到左侧页面" : "左侧页面拍照");
                MenuItem rightPageMenuItem = new MenuItem(upload ? "上传到右侧页面" : "右侧页面拍照");
                leftPageMenuItem.setOnAction(event -> action.accept(pages.get(0)));
                rightPageMenuItem.setOnAction(event -> action.accept(pages.get(1)));
                popupMenu.getItems().add(leftPageMenuItem);
                popupMenu.getItems().add(rightPageMenuItem);
                popupMenu.show(button, Side.BOTTOM, 0, 0);
            } else {
                // In a two-page view at the end of the list one side is null and is dropped by
                // getSelectedFilesAndPages, so a single page arrives here.
                action.accept(pages.isEmpty() ? null : pages.get(0));
            }
        } else {
            action.accept(null);
        }
    }

    /**
     * Bound both ways, so folding in the side bar and changing the given properties stay in sync.
     */
    public void bindSideBarFold(BooleanProperty leftSideBarFoldProp, BooleanProperty rightSideBarFoldProp) {
        sideBarPane.getSideBarLayout().leftSideBarFoldedProperty().bindBidirectional(leftSideBarFoldProp);
        sideBarPane.getSideBarLayout().rightSideBarFoldedProperty().bindBidirectional(rightSideBarFoldProp);
    }

    /**
     * The overview is added to the compare side bar the first time any contrast mode change
     * arrives, and only once.
     */
    public void contrastModeChanged(ContrastMode oldMode, ContrastMode newMode) {
        comparePageListController.contrastModeChanged(oldMode, newMode);
        if (!compareSideBar.getItems().contains(contrastOverview)) {
            compareSideBar.getItems().add(contrastOverview);
        }
    }

    @Override
    public ContrastMode getContrastMode() {
        ContrastViewController contrastViewController = (ContrastViewController) contrastView.getContentController();
        return contrastViewController.getContrastMode();
    }

    /**
     * changeFields is a bit mask. When the text bit is set, only the text parameters are saved,
     * even if pixel bits are set too. The compare list and the contrast view are notified in every
     * case.
     */
    @Override
    public void onContrastParamsChange(int changeFields, boolean applyToAllPages) {
        ContrastViewController contrastViewController = (ContrastViewController) contrastView.getContentController();
        // 0x200 为文本比较参数变化，其余位为像素比较参数变化，0x100 为“应用到全部页面”选项变化
        if ((changeFields & 0x200) != 0) {
            saveTextCompareParams();
        } else if ((changeFields & 1) != 0
                || (changeFields & 2) != 0
                || (changeFields & 4) != 0
                || (changeFields & 8) != 0
                || (changeFields & 0x100) != 0) {
            boolean applyToPageOptionChanged = (changeFields & 0x100) != 0;
            savePixelCompareParams(applyToPageOptionChanged, getPixelCompareParams(), applyToAllPages);
            // Switching "apply to all pages" on deletes the pair's page-specific entry, so the
            // view is reloaded to pick up the file-wide parameters.
            if (applyToPageOptionChanged && applyToAllPages) {
                contrastViewController.loadCompareParams();
            }
        }
        comparePageListController.onContrastParamsChange(changeFields, applyToAllPages);
        contrastViewController.onContrastParamsChange(changeFields);
    }

    /**
     * Text parameters are stored per file pair with page numbers 0, 0. Nothing is saved unless
     * both files are known.
     */
    private void saveTextCompareParams() {
        TextCompareParams textCompareParams = getTextCompareParams();
        FileProofRecordJson rightFile = getRightFile();
        Object leftFile = getLeftFile();
        if (rightFile != null && leftFile != null) {
            int rightId = rightFile.getId();
            int leftId;
            int paramType;
            // 参数类型：4 为与本版文件的文本比较，5 为与其他版文件的文本比较
            if (leftFile instanceof FileProofRecordJson) {
                leftId = ((FileProofRecordJson) leftFile).getId();
                paramType = 4;
            } else {
                leftId = (int) ((BookFsApiJson) leftFile).getId();
                paramType = 5;
            }
            try {
                FileCompareParamManager.getInstance().saveFileCompareParams(rightId, leftId, 0, 0, paramType,
                        Util.getObjectMapper().writeValueAsString(textCompareParams));
            } catch (JsonProcessingException e) {
                // A serialisation failure is only printed. Nothing is stored.
                e.printStackTrace();
            }
        }
    }

    /**
     * Needs both files and both pages. When "apply to all pages" has just been switched on, the
     * page-specific entry for this pair is deleted. Otherwise the parameters are saved under the
     * page numbers, or under 0, 0 when they apply to all pages. For example, right page 5 and left
     * page 3 are saved as 5, 3 if the option is off, and as 0, 0 if it is on.
     */
    private void savePixelCompareParams(boolean applyToPageOptionChanged, PixelCompareParams compareParams, boolean applyToAllPages) {
        FileProofRecordJson rightFile = getRightFile();
        Object leftFile = getLeftFile();
        ResourceFilePage leftPage = getLeftPage();
        ResourceFilePage rightPage = getRightPage();
        if (rightFile != null && leftFile != null && leftPage != null && rightPage != null) {
            int rightId = rightFile.getId();
            int leftId;
            if (leftFile instanceof FileProofRecordJson) {
                leftId = ((FileProofRecordJson) leftFile).getId();
            } else {
                leftId = (int) ((BookFsApiJson) leftFile).getId();
            }

            int rightPageNo = rightPage.getPageNo();
            int leftPageNo = leftPage.getPageNo();
            // 参数类型 6 为像素比较参数
            if (applyToPageOptionChanged && applyToAllPages) {
                FileCompareParamManager.getInstance().removeFileCompareParams(rightId, leftId, rightPageNo, leftPageNo,
                        6);
            } else {
                int applyLeftPageNo = applyToAllPages ? 0 : leftPageNo;
                int applyRightPageNo = applyToAllPages ? 0 : rightPageNo;
                try {
                    FileCompareParamManager.getInstance().saveFileCompareParams(rightId, leftId, applyRightPageNo, applyLeftPageNo,
                            6, Util.getObjectMapper().writeValueAsString(compareParams));
                } catch (JsonProcessingException e) {
                    e.printStackTrace();
                }
            }

            // The threshold becomes the saved preference and the static default in both branches,
            // so new comparisons start from the last value used.
            PreferenceManager.settingNode().putFloat("defaultPixelCompareThreshold", compareParams.getThreshold());
            PixelCompareParams.setDefaultThreshold(compareParams.getThreshold());
        }
    }

    public void startPageListCompare() {
        comparePageListController.startPageListCompare();
    }

    public ContrastUIOptions getContrastUIOptions() {
        ContrastViewController controller = (ContrastViewController) contrastView.getContentController();
        return controller.getContrastUIOptions();
    }

    public TextCompareParams getTextCompareParams() {
        ContrastViewController controller = (ContrastViewController) contrastView.getContentController();
        return controller.getTextCompareParams();
    }

    /**
     * The compare rectangles of each file are expanded over that side's page list. A side for
     * which the manager has no rectangles stays null. The left side is passed as old and the right
     * side as new.
     */
    public TextCompareParamsSet getTextCompareParamsSet() {
        TextCompareParams textCompareParams = getTextCompareParams();
        CompareRects leftCompareRects = FileCompareParamManager.getInstance().getFileCompareRects(getLeftFile());
        CompareRects rightCompareRects = FileCompareParamManager.getInstance().getFileCompareRects(getRightFile());

        leftCompareRects = leftCompareRects == null ? null : leftCompareRects.expand(comparePageListController.getLeftPages());
        rightCompareRects = rightCompareRects == null ? null : rightCompareRects.expand(comparePageListController.getRightPages());

        final TextCompareParamsSet paramsSet = new TextCompareParamsSet();
        paramsSet.setParams(textCompareParams);
        paramsSet.setOldCompareRects(leftCompareRects);
        paramsSet.setNewCompareRects(rightCompareRects);
        return paramsSet;
    }

    public PixelCompareParams getPixelCompareParams() {
        ContrastViewController controller = (ContrastViewController) contrastView.getContentController();
        return controller.getCurrentPixelCompareParams();
    }

    /**
     * Expects the left file to be a FileProofRecordJson from this version and both files to be
     * non-null. A left file from another version fails the cast.
     */
    public PixelCompareParamsSet getPixelCompareParamsSet() {
        FileProofRecordJson leftFile = (FileProofRecordJson) getLeftFile(); //获取左侧版式文件
        FileProofRecordJson rightFile = getRightFile(); // 获取右侧版式文件
        return FileCompareParamManager.getInstance().getPixelCompareParams(rightFile.getId(), leftFile.getId());
    }

    /**
     * Adds the window's mode, component state and authorisation data that the info area needs
     * alongside the compared versions, files and pages.
     */
    public void updateContrastPageAttributes(ProofVersionJson leftVersion,
                                             ProofVersionJson rightVersion, Object leftFile,
                                             Object rightFile, ResourceFilePage leftPage,
                                             ResourceFilePage rightPage) {
        contrastProofInfoAreaController.updateContrastPageAttributes(fileParam.getUiMode(), fileParam.getComponentState(),
                fileParam.getBookComponentAuthData(), leftVersion, rightVersion, leftFile, rightFile, leftPage, rightPage);
    }

    @Override
    public PageAnnotationCache getPageAnnotationCache() {
        return pageAnnotationCache;
    }

    @Override
    public PageAnnotationCache getPageBookmarkCache() {
        return pageBookmarkCache;
    }

    /**
     * Depends only on the UI mode, not on the file or page.
     */
    @Override
    public boolean hasAnnotationAddOrEditPermission() {
        return PermissionCheckTool.hasPageAnnotationPermission(fileParam.getUiMode());
    }

    /**
     * The toolbox id picks which side's version and file are reported. The left file is cast, so a
     * left file from another version fails here. Without a file nothing is exported, and a missing
     * version gives an empty version number.
     */
    @Override
    public void exportPageAnnotationReport(AnnotationToolBoxId toolBoxId) {
        ProofVersionJson proofVersion;
        FileProofRecordJson fileProofRecord;
        if (toolBoxId == AnnotationToolBoxId.CONTRAST_LEFT) {
            proofVersion = getLeftProofVersion();
            fileProofRecord = (FileProofRecordJson) getLeftFile();
        } else if (toolBoxId == AnnotationToolBoxId.CONTRAST_RIGHT) {
            proofVersion = getRightProofVersion();
            fileProofRecord = getRightFile();
        } else {
            proofVersion = getFileParam().getProofVersionJson();
            fileProofRecord = getFileParam().getFileJson();
        }
        if (fileProofRecord == null) {
            return;
        }

        List<ResourceFilePage> currentPages = getAnnotationReportCurrentPages();
        String versionNo = proofVersion == null ? "" : proofVersion.getVersionNo();
        PageAnnotationTool.exportPageAnnotationReport(FXUtil.getWindow(rootPane), versionNo, fileProofRecord, currentPages, null);
    }

    /**
     * The listener receives the new schema's name on every later change. It is never removed here.
     */
    @Override
    public void addSchemaChangeListener(Consumer<String> schemaChangeListener) {
        schema.addListener((ChangeListener<ViewSchema>) (observable, oldSchema, newSchema)
                -> schemaChangeListener.accept(newSchema.getName()));
    }

    @Override
    public void addAnnotationToolTypeChangeListener(Consumer<AnnotationType> annotationTypeChangeListener) {
        annotationTool.annotationTypePropertyProperty().addListener((ChangeListener<AnnotationType>) (observable, oldType, newType)
                -> annotationTypeChangeListener.accept(newType));
    }

    /**
     * In the single view the top page is added as is. The two-page and joint views add whichever
     * of the top and bottom pages exist. The contrast view keeps only the sides that show a page
     * of this window's own file.
     */
    private List<ResourceFilePage> getAnnotationReportCurrentPages() {
        List<ResourceFilePage> pages = new ArrayList<>();
        if (schema.get() == onePageView) {
            OnePageViewController onePageViewController = (OnePageViewController) schema.get().getContentController();
            pages.add(onePageViewController.getPageBox().getTopPage());
        } else if (schema.get() == twoPageView || schema.get() == jointPageView) {
            TwoPageViewController onePageViewController = (TwoPageViewController) schema.get().getContentController();
            ResourceFilePage page1 = onePageViewController.getPageBox().getTopPage();
            ResourceFilePage page2 = onePageViewController.getPageBox().getBottomPage();
            if (page1 != null) {
                pages.add(page1);
            }
            if (page2 != null) {
                pages.add(page2);
            }
        } else {
            ResourceFilePage leftPage = getLeftPage();
            ResourceFilePage rightPage = getRightPage();
            if (leftPage instanceof FilePageJson
                    && ((FilePageJson) leftPage).getFileProofRecordId() == fileParam.getFileJson().getId()) {
                pages.add(leftPage);
            }
            if (rightPage instanceof FilePageJson
                    && ((FilePageJson) rightPage).getFileProofRecordId() == fileParam.getFileJson().getId()) {
                pages.add(rightPage);
            }
        }
        return pages;
    }


    /**
     * The compare list is updated before the parameters are reloaded, so loadCompareParams sees
     * the new file pair.
     */
    public void compareFileSelectionChanged() {
        comparePageListController.compareFileSelectionChanged();
        ((ContrastViewController) contrastView.getContentController()).loadCompareParams();
    }

    /**
     * Groups the view's pages by file in display order. Entries with a null file or a page that is
     * not a FilePageJson, including null, are dropped. When both contrast sides show the same
     * file, its two pages end up under one key.
     */
    public LinkedHashMap<FileProofRecordJson, List<FilePageJson>> getSelectedFilesAndPages() {
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selectedFilesAndPages = new LinkedHashMap<>();
        List<FileAndPage> curFilesAndPages = getCurrentFileAndPageList();
        for (FileAndPage filesAndPage : curFilesAndPages) {
            FileProofRecordJson file = filesAndPage.getProofFile();
            ResourceFilePage page = filesAndPage.getPage();
            if (file != null && page instanceof FilePageJson) {
                selectedFilesAndPages.computeIfAbsent(file, key -> new ArrayList<>()).add((FilePageJson) page);
            }
        }
        return selectedFilesAndPages;
    }

    /**
     * Returns two entries in every view except the single view. The selected page must be non-null
     * in the two-page and joint views. With the top page on the right, an odd page is the right
     * half: selecting 3 gives (previous visible page, 3). Selecting 4 gives (4, next visible
     * page). Neighbours come from the filtered list, so they need not be page number plus or minus
     * 1.
     */
    public List<FileAndPage> getCurrentFileAndPageList() {
        ViewSchema curSchema = schema.get();
        if (curSchema == onePageView) {
            FileProofRecordJson file = fileParam.getFileJson();
            FilePageJson page = getSelectedPage();
            return Collections.singletonList(new FileAndPage(file, page));
        } else if (curSchema == twoPageView || curSchema == jointPageView) {
            FileProofRecordJson file = fileParam.getFileJson();
            FilePageJson leftPage, rightPage;
            FilePageJson page = getSelectedPage();
            if ((fileParam.isTopPageRight() && page.getPageNo() % 2 == 1)
                    || (!fileParam.isTopPageRight() && page.getPageNo() % 2 == 0)) {
                rightPage = page;
                leftPage = getPrevPage(page);
            } else {
                leftPage = page;
                rightPage = getNextPage(leftPage);
            }
            return Arrays.asList(new FileAndPage(file, leftPage), new FileAndPage(file, rightPage));
        } else {
            Object leftFile = getLeftFile();
            ResourceFilePage leftPage = getLeftPage();
            FileProofRecordJson rightFile = getRightFile();
            ResourceFilePage rightPage = getRightPage();
            return Arrays.asList(new FileAndPage(leftFile, leftPage), new FileAndPage(rightFile, rightPage));
        }
    }

    // 获取当前显示页面对应的批注
    @Override
    public List<PageAnnotation> getAnnotationsOfTarget(PageAnnotationCache cache, String target) {
        // Each target string is valid only with its view: "default" with the single, two-page and
        // joint views, and "compare_left" and "compare_right" with the contrast view. Any other
        // combination returns the empty list.
        List<PageAnnotation> annotations = Collections.emptyList();
        List<FileAndPage> curFileAndPages = getCurrentFileAndPageList();
        if (!curFileAndPages.isEmpty()) {
            ViewSchema curSchema = getSchema();
            if ("default".equals(target) && curSchema == onePageView) {
                FileProofRecordJson file = curFileAndPages.get(0).getProofFile();
                FilePageJson page = (FilePageJson) curFileAndPages.get(0).getPage();
                if (file != null && page != null) {
                    annotations = cache.getPageAnnotations(page);
                }
            } else if ("default".equals(target) && (curSchema == twoPageView || curSchema == jointPageView)) {
                FileProofRecordJson file = curFileAndPages.get(0).getProofFile();
                FilePageJson leftPage = (FilePageJson) curFileAndPages.get(0).getPage();
                FilePageJson rightPage = (FilePageJson) curFileAndPages.get(1).getPage();
                // A missing side uses page number 0, so the filter matches only the page numbers
                // that are shown.
                int leftPageNo = leftPage == null ? 0 : leftPage.getPageNo();
                int rightPageNo = rightPage == null ? 0 : rightPage.getPageNo();
                if (file != null && (leftPage != null || rightPage != null)) {
                    List<PageAnnotation> fileAnnotations = cache.getProofFileAnnotations(file.getId());
                    if (fileAnnotations != null) {
                        annotations = fileAnnotations.stream()
                                .filter(annotation -> annotation.getPageNo() == leftPageNo || annotation.getPageNo() == rightPageNo)
                                .collect(Collectors.toList());
                    }
                }
            } else if ("compare_left".equals(target) && curSchema == contrastView) {
                FileProofRecordJson file = curFileAndPages.get(0).getProofFile();
                ResourceFilePage page = curFileAndPages.get(0).getPage();
                if (file != null && page instanceof FilePageJson) {
                    annotations = cache.getPageAnnotations((FilePageJson) page);
                }
            } else if ("compare_right".equals(target) && curSchema == contrastView) {
                FileProofRecordJson file = curFileAndPages.get(1).getProofFile();
                ResourceFilePage page = curFileAndPages.get(1).getPage();
                if (file != null && page instanceof FilePageJson) {
                    annotations = cache.getPageAnnotations((FilePageJson) page);
                }
            }
        }
        return annotations;
    }

    // 翻页并返回是否成功
    public boolean turnPage(boolean direction) {
        // The contrast view reports its own success. The other views compare the selection by
        // identity before and after, so reaching the first or last visible page returns false.
        if (getSchema() == contrastView) {
            if (direction) {
                return selectNextPagePair();
            } else {
                return selectPrevPagePair();
            }
        } else {
            FilePageJson oldCurPage = getSelectedPage();
            if (direction) {
                onNextPageBtnClicked();
            } else {
                onPrevPageBtnClicked();
            }
            FilePageJson newCurPage = getSelectedPage();
            return oldCurPage != newCurPage;
        }
    }

    @Override
    public void addDisposeAction(Runnable disposeAction) {
        disposeActions.add(disposeAction);
    }

    @Override
    public String getCurrentSchemaName() {
        // Fails before setParam, since no schema is set until then.
        return schema.get().getName();
    }

    /**
     * Runs the registered dispose actions first, then removes the bus listeners, so no event
     * reaches views or caches that are already released.
     */
    public void dispose() {
        disposeActions.forEach(Runnable::run);
        eventReg1.removeEventListener();
        eventReg2.removeEventListener();
        eventReg3.removeEventListener();
        eventReg4.removeEventListener();
        eventReg5.removeEventListener();
        onePageView.dispose();
        twoPageView.dispose();
        jointPageView.dispose();
        contrastView.dispose();
        pageAnnotationCache.dispose();
        pageBookmarkCache.dispose();
    }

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

    /**
     * Not saved to preferences, unlike the vertical split. Listeners run even when the value is
     * unchanged.
     */
    public void setSplitPageViewSync(boolean sync) {
        this.splitPageViewSync = sync;
        for (Runnable listener : splitPageViewSyncChangeListeners) {
            listener.run();
        }
    }

    public boolean isSplitPageViewSync() {
        return splitPageViewSync;
    }

    public void addSplitPageViewSyncChangeListener(Runnable listener) {
        splitPageViewSyncChangeListeners.add(listener);
    }

    /**
     * Saved at once under "PageCompareVerticalSplit", the key the field reads when the controller
     * is created, so the choice carries over to the next window.
     */
    public void setVerticalSplit(boolean verticalSplit) {
        this.verticalSplit = verticalSplit;
        PreferenceManager.settingNode().putBoolean("PageCompareVerticalSplit", verticalSplit);
        for (Runnable listener : verticalSplitChangeListeners) {
            listener.run();
        }
    }

    public boolean isVerticalSplit() {
        return verticalSplit;
    }

    public void addVerticalSplitChangeListener(Runnable listener) {
        verticalSplitChangeListeners.add(listener);
    }

    @FXML
    void onCellContextMenuShowing() {
        // Recomputed each time the menu opens, because file, component and page state can change
        // between openings. Pass and error share one flag.
        pageRecombineMenuItem.setVisible(toolbarController.isPageRecombineUsable());
        rightMenuItem.setVisible(toolbarController.isPassAndRefuseUsable());
        errorMenuItem.setVisible(toolbarController.isPassAndRefuseUsable());
        addBookmarkMenuItem.setVisible(toolbarController.isAddBookmarkUsable());
    }
}

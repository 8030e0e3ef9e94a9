/*
 * Drives the comparison screen. For each side the user picks a component, a proof version and a
 * file; in material mode the left side instead picks a material document from a tree. The
 * controller fills these lists from the file and revise services and swaps in the split or overlay
 * page view for the chosen ContrastMode. It forwards paging, zoom, diff-location and annotation
 * requests to that view. The selection listeners share the skipSelectEvent flag so that refilling
 * lists in code does not trigger them again. A per-compare-type map records whether a compare has
 * been started; it drives the start button and the diff-text list. getContrastPageView reads
 * fileController, so a file controller must be present before the first mode is set.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.SideBarPane;
import com.galvovex.cloudplatform.client.common.control.TreeBox;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationTargetPage;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.AnnotationToolActivateParam;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.AnnotationToolBoxId;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileCompareParamManager;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileParam;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.FileTypeUtil;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.mrp.web.jsonEntity.BookComponentJson;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;
import com.galvovex.mrp.web.jsonEntity.pageCompare.CompareRects;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageCompareType;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PdfCompareDefectBox;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParams;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareParams;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.prefs.Preferences;

import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.util.Pair;
import javafx.util.StringConverter;

/**
 * 比对模式视图控制器
 */
public class ContrastViewController extends ContentController implements DiffBoxLocateCallback {
    /**
     * Toggle-button arrows: the down arrow shows while the control bar is visible and the up arrow
     * while it is hidden. The up arrow's width and height also place the button in
     * initControlBarToggle.
     */
    private static final Image UP_ARROW_IMG = new Image(SideBarPane.class.getResourceAsStream("/images/control/up_arrow.png"));
    private static final Image DOWN_ARROW_IMG = new Image(SideBarPane.class.getResourceAsStream("/images/control/down_arrow.png"));
    /**
     * Extensions, lower-case and starting with a dot, of material files that may be chosen on the
     * left. Names are lower-cased before the lookup, so "A.DOCX" matches ".docx".
     */
    private static final Set<String> SUPPORT_MATERIAL_FILE_EXT_SET = new HashSet<>();

    static {
        SUPPORT_MATERIAL_FILE_EXT_SET.add(".wps");
        SUPPORT_MATERIAL_FILE_EXT_SET.add(".doc");
        SUPPORT_MATERIAL_FILE_EXT_SET.add(".docx");
    }

    static {
        // 设置默认的像素阈值百分比
        float defaultPixelCompareThreshold = PreferenceManager.settingNode().getFloat("defaultPixelCompareThreshold", 0.5f);
        // This block runs once when the class loads, so a later change to the stored setting is
        // not picked up here. When no value is stored, 0.5 is used.
        PixelCompareParams.setDefaultThreshold(defaultPixelCompareThreshold);
    }

    /**
     * Shown only while the current compare type has not been started; see
     * updateStartCompareButtonState.
     */
    @FXML
    protected Button startCompareButton;
    @FXML
    protected BorderPane contrastRootPane;
    @FXML
    protected ComboBox<BookComponentJson> leftComponentComboBox;
    @FXML
    protected ComboBox<ProofVersionJson> leftProofVersionComboBox;
    @FXML
    protected ComboBox<FileProofRecordJson> leftFileComboBox;
    /**
     * Replaces leftFileComboBox on the left side in material mode; setFilesByProofVersion switches
     * which of the two is visible and managed.
     */
    @FXML
    protected TreeBox<BookFsApiJson> leftMaterialFileTreeBox;
    @FXML
    protected TextField leftPageNoField;
    @FXML
    protected ComboBox<BookComponentJson> rightComponentComboBox;
    @FXML
    protected ComboBox<ProofVersionJson> rightProofVersionComboBox;
    @FXML
    protected ComboBox<FileProofRecordJson> rightFileComboBox;
    @FXML
    protected TextField rightPageNoField;
    /**
     * Nested controller of the included control bar. It holds the pixel and text sub-bars and the
     * compare parameters.
     */
    @FXML
    protected ContrastControlBarController controlBarController;
    @FXML
    protected VBox controlBar;
    @FXML
    private ImageView controlBarToggleButton;
    /**
     * One page view per mode, created lazily by getContrastPageView and kept for later switches
     * back to that mode.
     */
    private final Map<ContrastMode, Node> contrastModeNodeMap = new HashMap<>();
    /** 当前显示的页面对比视图 */
    private ContrastPageView currentPageViewController;
    /**
     * Re-entry guard. While it is true, the selection listeners ignore changes, so lists refilled
     * in code do not start another cascade.
     */
    private boolean skipSelectEvent = false;
    private final FileService fileSvc = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);
    private final ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
    /**
     * Shared zoom value. The current page view's scale properties are bound both ways to it, and
     * scaleProperties exposes it to the caller.
     */
    private final DoubleProperty scaleProp = new SimpleDoubleProperty(1);
    /** 延迟执行的 key */
    private final String delayExecKey = UUID.randomUUID().toString();
    /**
     * Null until setContrastMode is first called; the getters for files and versions return null
     * while it is null.
     */
    private ContrastMode contrastMode = null;
    /** 对比是否已经开始的状态映射表: PageCompareType => Boolean, true 表示已开始对比, false 表示未开始对比 */
    private final Map<PageCompareType, Boolean> compareStartedStatesMap = new HashMap<>();

    /**
     * Loads the FXML for a mode on first use: split modes use SplitContrast, the others
     * OverlayContrast. It configures the new controller once and caches its node. The cache is
     * keyed by mode, so two modes that share an FXML file each get their own instance. If loading
     * fails, null is returned and nothing is cached, so the next call tries again.
     */
    private Node getContrastPageView(ContrastMode contrastMode) {
        return contrastModeNodeMap.computeIfAbsent(contrastMode, key -> {
            String fxmlPath = key.isSplitMode() ? "/fxml/filepageview/content/SplitContrast.fxml" : "/fxml/filepageview/content/OverlayContrast.fxml";
            FXMLHelper.LoadResult loadResult = FXMLHelper.loadFXML(getClass(), fxmlPath);
            if (loadResult != null) {
                ContrastPageView controller = loadResult.getController();
                // Set only at creation: the compare type, file controller, overview and
                // scroll-to-turn-page handler stay fixed for this view instance.
                controller.setPageCompareType(key.getPageCompareType());
                controller.setFileController(fileController);
                controller.setContrastOverview(fileController.getContrastOverview());
                controller.installScrollTurnPageEventHandler(this::doTurnPage);
            }
            return loadResult == null ? null : loadResult.getNode();
        });
    }

    /**
     * Called by FXMLLoader after the fields are injected. It sets up the toggle, the listeners,
     * the display converters and the material tree's filter.
     */
    @FXML
    protected void initialize() {
        initControlBarToggle();
        initComboBoxListeners();
        // Auto-align always acts on whichever page view is current when the callback runs, not the
        // one current at initialization.
        controlBarController.setAutoAlignPageCallback(() -> currentPageViewController.calculatePageAlign());
        StringConverter<BookComponentJson> componentConverter = FXUtil.createStringConverter(BookComponentJson::getComName);
        leftComponentComboBox.setConverter(componentConverter);
        rightComponentComboBox.setConverter(componentConverter);
        StringConverter<ProofVersionJson> versionConverter = FXUtil.createStringConverter(ProofVersionJson::getVersionNo);
        leftProofVersionComboBox.setConverter(versionConverter);
        rightProofVersionComboBox.setConverter(versionConverter);
        StringConverter<BookFsApiJson> materialFileConverter = FXUtil.createStringConverter(BookFsApiJson::getName);
        leftMaterialFileTreeBox.setStringConverter(materialFileConverter);
        StringConverter<FileProofRecordJson> fileConverter = FXUtil.createStringConverter(FileProofRecordJson::getBookfsName);
        leftFileComboBox.setConverter(fileConverter);
        rightFileComboBox.setConverter(fileConverter);
        // Only entries with a positive fileId can be selected. Entries with fileId <= 0 are
        // directory nodes that only group files.
        leftMaterialFileTreeBox.setSelectionFilter(bookFsObj -> bookFsObj.getFileId() > 0);
        leftMaterialFileTreeBox.setPopupMinWidth(400);
        controlBarController.setDiffTextBoxLocateCallback(this);
        // Read once here; unless ShowPageCompareRect is true, a style class on the root hides the
        // compare-rectangle shapes.
        boolean showPageCompareRect = PreferenceManager.settingNode().getBoolean("ShowPageCompareRect", false);
        if (!showPageCompareRect) {
            contrastRootPane.getStyleClass().add("hide_page_compare_rect_shapes");
        }
    }

    /**
     * Shows and hides the control bar with a floating arrow button. It keeps the button placed
     * just above the bar, or at the bottom edge when the bar is hidden. The button appears only
     * while the pointer is near that edge.
     */
    private void initControlBarToggle() {
        // Binding managed to visible makes a hidden bar give its space back to the BorderPane
        // instead of leaving a gap.
        controlBar.managedProperty().bind(controlBar.visibleProperty());
        Preferences settingNode = PreferenceManager.settingNode();
        final boolean showControlBar = settingNode.getBoolean("ShowContrastControlBar", true);
        controlBar.setVisible(showControlBar);
        // The visibility is saved on every change, so the next session starts with the same bar
        // state.
        controlBar.visibleProperty().addListener((observable1, oldValue, newValue) -> settingNode.putBoolean("ShowContrastControlBar", controlBar.isVisible()));
        controlBarToggleButton.imageProperty().bind(Bindings.when(controlBar.visibleProperty()).then(DOWN_ARROW_IMG).otherwise((Image) UP_ARROW_IMG));
        // Centres the button horizontally: for a 1000 px wide pane and a 20 px wide arrow, layoutX
        // = 500 - 10 = 490.
        controlBarToggleButton.layoutXProperty().bind(contrastRootPane.widthProperty().divide(2).subtract(UP_ARROW_IMG.getWidth() / 2));
        // Vertical position: pane height minus the bar height when the bar is visible, otherwise
        // pane height minus the arrow height. For example, height 800 with a visible 120 px bar
        // gives 680; with the bar hidden and a 16 px arrow it gives 784.
        controlBarToggleButton.layoutYProperty().bind(contrastRootPane.heightProperty().subtract(
                Bindings.when(controlBar.visibleProperty()).then(controlBar.heightProperty()).otherwise(0)
        ).subtract(
                Bindings.when(controlBar.visibleProperty()).then(0).otherwise(UP_ARROW_IMG.getHeight())
        ));
        controlBarToggleButton.setOnMouseReleased(event -> controlBar.setVisible(!controlBar.isVisible()));
        // Uses its own key, separate from delayExecKey, so hiding the button never cancels or
        // merges with a page-refresh task.
        String delayKey = Util.generateUniqueId();
        // The toggle area is a 50 px band around the bar's top edge, or around the pane's bottom
        // when the bar is hidden. For example, with the edge at y = 680, a pointer at y = 640 is
        // 40 px away and shows the button.
        contrastRootPane.addEventHandler(MouseEvent.MOUSE_MOVED, event -> {
            double y = contrastRootPane.getHeight();
            if (controlBar.isVisible()) y -= controlBar.getHeight();
            boolean inToggleArea = Math.abs(event.getY() - y) <= 50;
            if (inToggleArea) {
                if (!controlBarToggleButton.isVisible()) {
                    // Cancels a pending hide so the button does not vanish while the pointer is
                    // back in the band.
                    Util.cancelDelayExecute(delayKey);
                    controlBarToggleButton.setVisible(true);
                }
            } else {
                // The existence check stops every mouse move outside the band from requesting the
                // hide again. The hide therefore runs about 2000 ms after the first move outside.
                if (controlBarToggleButton.isVisible() && !Util.isDelayExecuteTaskExist(delayKey)) {
                    Util.requestDelayExecute(delayKey, 2000, true, () -> controlBarToggleButton.setVisible(false));
                }
            }
        });
        // Leaving the pane schedules the same 2000 ms hide, unless one is already pending.
        contrastRootPane.setOnMouseExited(event -> {
            if (!Util.isDelayExecuteTaskExist(delayKey)) {
                Util.requestDelayExecute(delayKey, 2000, true, () -> controlBarToggleButton.setVisible(false));
            }
        });
    }

    /**
     * 定位到差异文本区域
     *
     * @param page 目标文件页面
     * @param defectBox 需要定位的差异文本文本板框
     * @param dpi 页面板框数据的 DPI 值
     * @param maxZoomScale 最大化放大
     * @param oldVersionBlinkBox 老版本的闪烁板框
     * @param newVersionBlinkBox 新版本的闪烁板框
     */
    @Override
    public void locateDiffBox(ResourceFilePage page, PdfCompareDefectBox defectBox, int dpi, boolean maxZoomScale, PdfCompareDefectBox oldVersionBlinkBox, PdfCompareDefectBox newVersionBlinkBox) {
        // Takes the centre of the defect box in its DPI-based pixel units and converts it to
        // 72-per-inch page units. For example, x = 300, w = 100 at 300 dpi gives a centre of 350,
        // and 350 / 300 * 72 = 84.
        double x = defectBox.getX() + defectBox.getW() / 2.0;
        double y = defectBox.getY() + defectBox.getH() / 2.0;
        double pageX = x / dpi * 72;
        double pageY = y / dpi * 72;
        // Centres the view on the page first, then blinks the old- and new-version boxes at that
        // spot.
        currentPageViewController.centerOnPoint(page, new Point2D(pageX, pageY), maxZoomScale);
        currentPageViewController.blinkDiffMarkShapes(oldVersionBlinkBox, newVersionBlinkBox);
    }

    @Override
    public boolean isPageShowing(boolean oldVersion, ResourceFilePage page) {
        return currentPageViewController.isPageShowing(oldVersion, page);
    }

    @Override
    public void disableSplitPageViewSync() {
        // Only the split view keeps the two pages in sync; in overlay mode there is nothing to
        // turn off.
        if (this.currentPageViewController instanceof SplitContrastController) {
            fileController.setSplitPageViewSync(false);
        }
    }

    @Override
    public void selectNextPagePair() {
        // Only when the file controller actually moved to another pair does the diff list jump to
        // its first item. Moving backwards (below) selects the last item, so stepping continues in
        // order across page pairs.
        if (fileController.selectNextPagePair()) {
            controlBarController.textControlBarController.selectFirstDiffItem();
        }
    }

    @Override
    public void selectPrevPagePair() {
        if (fileController.selectPrevPagePair()) {
            controlBarController.textControlBarController.selectLastDiffItem();
        }
    }

    /**
     * 获取当前版本对比种类
     *
     * @return 返回当前的版本对比种类, 若无比对模式则返回像素对比
     */
    private PageCompareType getCurrentPageCompareType() {
        return contrastMode == null ? PageCompareType.PIXEL : contrastMode.getPageCompareType();
    }

    @Override
    public void setFileController(ProofFileController proofFileController) {
        // The superclass stores the controller first, because the lines below read fileController.
        super.setFileController(proofFileController);
        controlBarController.setPageCompareTarget(fileController);
        // If a page view already exists, the overview's navigation and zoom callbacks are pointed
        // at it; otherwise setContrastMode does this later.
        if (this.currentPageViewController != null) {
            fileController.getContrastOverview().setPageBoxNavigationCallback(this.currentPageViewController::onPageBoxNavigation);
            fileController.getContrastOverview().setPageBoxZoomCallback(this.currentPageViewController::onPageBoxZoom);
        }
        // Ties the control bar's cleanup to the file controller's disposal.
        proofFileController.addDisposeAction(controlBarController::dispose);
    }

    /**
     * Installs three change handlers: component, version, and file (the last shared by both file
     * boxes and the material tree). Each resets the started state, updates the start button and
     * schedules a 500 ms refresh. Only the component and version handlers also refill the lists
     * below them.
     */
    private void initComboBoxListeners() {
        ChangeListener<BookComponentJson> componentVersionChangeHandler = (observable, oldValue, newValue) -> {
            // Refilling versions and files below sets other combo box values, which would call
            // these handlers again; the flag makes those nested calls return at once.
            if (!skipSelectEvent) {
                skipSelectEvent = true;
                // The side is chosen by comparing the firing property with the left combo box's
                // property, so one handler serves both sides.
                boolean left = observable == leftComponentComboBox.valueProperty();
                // A component change cascades: first the versions for the component are reloaded,
                // then the files for the newly selected version.
                setProofByComponent(left);
                setFilesByProofVersion(left);
                // Any change of selection marks the current compare type as not started, so the
                // start button shows again.
                compareStartedStatesMap.put(getCurrentPageCompareType(), false);
                updateStartCompareButtonState();
                // All handlers share delayExecKey, so after a burst of changes the compare-file
                // notification and page refresh happen in the delayed task, not at once.
                Util.requestDelayExecute(delayExecKey, 500, true, () -> {
                    fileController.compareFileSelectionChanged();
                    requestUpdatePageView(true);
                });
                // Reset right after the synchronous work; the delayed task runs later with the
                // flag already false.
                skipSelectEvent = false;
            }
        };
        leftComponentComboBox.valueProperty().addListener(componentVersionChangeHandler);
        rightComponentComboBox.valueProperty().addListener(componentVersionChangeHandler);
        ChangeListener<ProofVersionJson> proofVersionChangeHandler = (observable, oldValue, newValue) -> {
            if (!skipSelectEvent) {
                skipSelectEvent = true;
                boolean left = observable == leftProofVersionComboBox.valueProperty();
                setFilesByProofVersion(left);
                compareStartedStatesMap.put(getCurrentPageCompareType(), false);
                updateStartCompareButtonState();
                Util.requestDelayExecute(delayExecKey, 500, true, () -> {
                    fileController.compareFileSelectionChanged();
                    requestUpdatePageView(true);
                });
                skipSelectEvent = false;
            }
        };
        leftProofVersionComboBox.valueProperty().addListener(proofVersionChangeHandler);
        rightProofVersionComboBox.valueProperty().addListener(proofVersionChangeHandler);
        // Typed Object so that the same handler can observe both combo boxes and the tree box's
        // selected-item property.
        ChangeListener<Object> fileChangeHandler = (observable, oldValue, newValue) -> {
            if (!skipSelectEvent) {
                skipSelectEvent = true;
                compareStartedStatesMap.put(getCurrentPageCompareType(), false);
                updateStartCompareButtonState();
                Util.requestDelayExecute(delayExecKey, 500, true, () -> {
                    fileController.compareFileSelectionChanged();
                    requestUpdatePageView(true);
                });
                skipSelectEvent = false;
            }
        };
        leftFileComboBox.valueProperty().addListener(fileChangeHandler);
        rightFileComboBox.valueProperty().addListener(fileChangeHandler);
        leftMaterialFileTreeBox.selectedItemProperty().addListener(fileChangeHandler);
    }

    /**
     * 按所选的板序设定校次
     *
     * @param left 是否设置左侧, 否则设置右侧
     */
    private void setProofByComponent(boolean left) {
        // Clears the side's version and file lists and reloads the versions for the selected
        // component. It selects the last version returned. The caller must make sure a component
        // is selected on that side.
        ComboBox<BookComponentJson> componentComboBox = left ? leftComponentComboBox : rightComponentComboBox;
        ComboBox<ProofVersionJson> versionComboBox = left ? leftProofVersionComboBox : rightProofVersionComboBox;
        ComboBox<FileProofRecordJson> fileComboBox = left ? leftFileComboBox : rightFileComboBox;
        versionComboBox.getItems().clear();
        fileComboBox.getItems().clear();
        // The left side in material mode has no versions. The version box is hidden and unmanaged,
        // and no request is made.
        if (left && contrastMode.isMaterialMode()) {
            // 左侧并且是原稿对比时, 隐藏左侧校次下拉框
            versionComboBox.setVisible(false);
            versionComboBox.setManaged(false);
        } else {
            versionComboBox.setVisible(true);
            versionComboBox.setManaged(true);
            ClientResponse<List<ProofVersionJson>> proofVersionsResp = fileSvc.getProofVersionByComponentId(componentComboBox.getValue().getId());
            // On a null response or a non-zero code an error alert is shown and the version list
            // stays empty.
            if (proofVersionsResp == null || proofVersionsResp.getCode() != 0) {
                FXUtil.showAlert(Alert.AlertType.ERROR, leftProofVersionComboBox.getScene().getWindow(), "没有可进行对比的校次！");
            } else {
                List<ProofVersionJson> proofVersions = null;
                if (proofVersionsResp.getData() != null && !proofVersionsResp.getData().isEmpty()) {
                    // The typesetting client, and the typeset revise-overview mode, see all
                    // versions; in other cases versions whose status equals TYPESETTING are
                    // dropped.
                    if (GlobalVars.isTypeSettingClient() || fileController.getFileParam().getUiMode() == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET) {
                        proofVersions = proofVersionsResp.getData();
                    } else {
                        proofVersions = new ArrayList<>();
                        for (ProofVersionJson proofVersionJson : proofVersionsResp.getData()) {
                            if (proofVersionJson.getStatus() != ComponentState.TYPESETTING.getValue()) {
                                proofVersions.add(proofVersionJson);
                            }
                        }
                    }
                }
                // Selects the last entry: with versions [v1, v2, v3], v3 is selected. An empty or
                // filtered-out list leaves nothing selected.
                if (!Util.isNullOrEmpty(proofVersions)) {
                    versionComboBox.getItems().addAll(proofVersions);
                    versionComboBox.getSelectionModel().selectLast();
                }
            }
        }
    }

    /**
     * Asks for the book's material-file nodes of one component, by component name. It returns the
     * service data, or null when the response is null or has a non-zero code.
     */
    private List<BookFsApiJson> getMaterialFiles(String componentName) {
        ProofFileParam fileParam = fileController.getFileParam();
        long bookId = fileParam.getBookId();
        com.galvovex.cloudplatform.client.ui.common.resinfo.FileService fileService = ServiceFactory.defaultInstance()
                .getServiceImpl(com.galvovex.cloudplatform.client.ui.common.resinfo.FileService.class);
        ClientResponse<List<BookFsApiJson>> resp = fileService.getBookfsListByNodeTypeAndCompList(
                bookId, NodeType.MATERIALFILE.getValue(), Collections.singletonList(componentName));
        if (resp != null && resp.getCode() == 0) {
            return resp.getData();
        }
        return null;
    }

    /**
     * 按所选的校次设定文件
     *
     * @param left 是否设置左侧, 否则设置右侧
     */
    private void setFilesByProofVersion(boolean left) {
        // Clears the side's file list and loads the files of the selected version, or the left
        // material tree in material mode. It then preselects the file closest to the file open in
        // fileController.
        ComboBox<ProofVersionJson> versionComboBox = left ? leftProofVersionComboBox : rightProofVersionComboBox;
        ComboBox<FileProofRecordJson> fileComboBox = left ? leftFileComboBox : rightFileComboBox;
        fileComboBox.getItems().clear();
        boolean materialCompareMode = contrastMode.isMaterialMode();
        // Each call on the left switches between the file combo box and the material tree to match
        // the current mode.
        if (left) {
            leftFileComboBox.setVisible(!materialCompareMode);
            leftFileComboBox.setManaged(!materialCompareMode);
            leftMaterialFileTreeBox.setVisible(materialCompareMode);
            leftMaterialFileTreeBox.setManaged(materialCompareMode);
        }
        if (left && materialCompareMode) {
            // Sets an empty root first, so a failed fetch or a missing component leaves an empty
            // tree instead of the previous component's files.
            leftMaterialFileTreeBox.setRootTreeItem(new TreeItem<BookFsApiJson>());
            BookComponentJson component = leftComponentComboBox.getValue();
            if (component != null) {
                List<BookFsApiJson> materialFiles = getMaterialFiles(component.getComName());
                if (materialFiles != null) {
                    TreeItem<BookFsApiJson> materialDirTreeRoot = createMaterialDirTree(materialFiles);
                    leftMaterialFileTreeBox.setRootTreeItem(materialDirTreeRoot);
                    // Preselects the closest supported material file; this may be null when none
                    // qualifies.
                    BookFsApiJson fileToSel = getFileToSelect(materialFiles);
                    leftMaterialFileTreeBox.setSelectedItem(fileToSel);
                }
            }
        } else {
            ProofVersionJson ver = versionComboBox.getValue();
            if (ver != null) {
                // The page type sent with the request depends on the UI mode of the opened file.
                int pageType = ReviseService.getRequestPageType(fileController.getFileParam().getUiMode());
                ClientResponse<List<FileProofRecordJson>> filesResp = reviseService.getFileProofRecord(ver.getId().intValue(), pageType);
                if (filesResp != null && filesResp.getCode() == 0) {
                    List<FileProofRecordJson> files = filesResp.getData();
                    fileComboBox.getItems().addAll(files);
                    // getFileToSelect returns the current file, the remembered previous-version
                    // file, or the nearest match, in that order of preference.
                    FileProofRecordJson fileToSel = getFileToSelect(ver, files);
                    fileComboBox.setValue(fileToSel);
                }
            }
        }
    }

    /**
     * Builds a tree from a flat list linked by id and parentId. Entries with fileId > 0 are files,
     * and those with unsupported extensions are skipped. Other entries are directories, are always
     * kept, and get the repository icon. The first pass creates the items and the second pass
     * links them.
     */
    private TreeItem<BookFsApiJson> createMaterialDirTree(List<BookFsApiJson> files) {
        Map<Long, TreeItem<BookFsApiJson>> idTreeItemMap = new HashMap<>();
        for (BookFsApiJson file : files) {
            if (file.getFileId() > 0 && !SUPPORT_MATERIAL_FILE_EXT_SET.contains(Util.getFileExt(file.getName(), true).toLowerCase())) {
                continue; // 忽略不支持的素材文件
            }
            TreeItem<BookFsApiJson> fileTreeItem = new TreeItem<>(file);
            idTreeItemMap.put(file.getId(), fileTreeItem);
            if (file.getFileId() <= 0) {
                String iconName = FileTypeUtil.getFileTypePicName("<repo>");
                ImageView icon = new ImageView();
                icon.setPreserveRatio(true);
                icon.setFitHeight(16);
                icon.setImage(new Image(getClass().getResourceAsStream("/images/filetype/" + iconName + ".png")));
                fileTreeItem.setGraphic(icon);
            }
        }
        TreeItem<BookFsApiJson> rootItem = null;
        // An entry whose parent is not in the map becomes the root. If several such entries exist,
        // the last one in the list is returned.
        for (BookFsApiJson file : files) {
            TreeItem<BookFsApiJson> treeItem = idTreeItemMap.get(file.getId());
            TreeItem<BookFsApiJson> parentTreeItem = idTreeItemMap.get(file.getParentId());
            if (treeItem != null) {
                if (parentTreeItem != null) {
                    // Parents are expanded so that the files are visible when the popup opens.
                    parentTreeItem.setExpanded(true);
                    parentTreeItem.getChildren().add(treeItem);
                } else {
                    rootItem = treeItem;
                }
            }
        }
        // A top-level root (parentId <= 0) with exactly one child is skipped. For example, a root
        // with a single folder inside it returns that folder as the root.
        if (rootItem != null && rootItem.getChildren().size() == 1 && rootItem.getValue().getParentId() <= 0L) {
            rootItem = rootItem.getChildren().get(0);
        }
        return rootItem;
    }

    /**
     * Among supported material files, picks the one with the smallest name-and-page-count distance
     * to the open file. The open file's page count is passed for both page-count arguments. It
     * returns null when no supported file exists.
     */
    private BookFsApiJson getFileToSelect(List<BookFsApiJson> files) {
        // 找到一个 pattern 最像当前文件的素材文件
        FileProofRecordJson curFile = fileController.getFileParam().getFileJson();
        String curFileName = curFile.getBookfsName();
        int curFilePageCount = curFile.getPages().size();
        return files.stream().filter(file -> file.getFileId() > 0).filter(file -> SUPPORT_MATERIAL_FILE_EXT_SET.contains(Util.getFileExt(file.getName(), true).toLowerCase())).map(file -> new Pair<>(file, Util.calcFileNameAndPageCountDistance(file.getName(), curFileName, curFilePageCount, curFilePageCount))).min(Comparator.comparingDouble(Pair::getValue)).map(Pair::getKey).orElse(null);
    }

    /**
     * Chooses the file to preselect in three steps. In the open file's own version, it picks the
     * open file by id. In another version, it picks the file recorded for the previous version,
     * when one is recorded (id > 0). Otherwise it picks the file closest by name and page count,
     * which is null only for an empty list.
     */
    private FileProofRecordJson getFileToSelect(ProofVersionJson version, List<FileProofRecordJson> files) {
        ProofVersionJson curVersion = this.fileController.getFileParam().getProofVersionJson();
        FileProofRecordJson curFile = this.fileController.getFileParam().getFileJson();
        // Compares the int values of the ids, so two separate Long objects with the same value
        // still count as equal.
        if (curVersion.getId().intValue() == version.getId().intValue()) {
            // 属于同一校次时, 选中当前打开的文件
            for (FileProofRecordJson file : files) {
                if (file.getId() == curFile.getId()) {
                    return file;
                }
            }
        } else {
            // 不属于同一校次时, 优先选中记录的上一校次对应文件
            int prevVersionId = FileCompareParamManager.getInstance().getPrevVersionFileRecordId(curFile.getId());
            if (prevVersionId > 0) {
                for (FileProofRecordJson file : files) {
                    if (file.getId() == prevVersionId) {
                        return file;
                    }
                }
            }
        }
        // 否则根据名字和页数匹配 pattern 最像当前文件的文件
        String curFileName = curFile.getBookfsName();
        int curFilePageCount = curFile.getPages().size();
        // Fallback: the distance uses each candidate's own page count against the open file's page
        // count.
        return files.stream().map(file -> new Pair<>(file, Util.calcFileNameAndPageCountDistance(file.getBookfsName(), curFileName, file.getPages().size(), curFilePageCount))).min(Comparator.comparingDouble(Pair::getValue)).map(Pair::getKey).orElse(null);
    }

    /**
     * Returns the book's components, or null when the response is null or has a non-zero code.
     */
    private List<BookComponentJson> getComponentsOfCurrentBook() {
        ClientResponse<List<BookComponentJson>> componentsResp = fileSvc.getComponentByBookId(fileController.getFileParam().getBookId());
        if (componentsResp != null && componentsResp.getCode() == 0) {
            return componentsResp.getData();
        }
        return null;
    }

    /**
     * Matches on the opened file's component id; returns null when the book has no such component.
     */
    private BookComponentJson findCurrentComponent(List<BookComponentJson> components) {
        for (BookComponentJson bookComponentJson : components) {
            if (bookComponentJson.getId() == fileController.getFileParam().getComponentId()) {
                return bookComponentJson;
            }
        }
        return null;
    }

    /**
     * 更新图书的板块数据
     */
    private void updateComponents() {
        skipSelectEvent = true;
        leftComponentComboBox.getItems().clear();
        rightComponentComboBox.getItems().clear();
        ProofVersionJson curVersionJson = this.fileController.getFileParam().getProofVersionJson();
        List<BookComponentJson> components = getComponentsOfCurrentBook();
        if (!Util.isNullOrEmpty(components)) {
            BookComponentJson curComponent = findCurrentComponent(components);
            leftComponentComboBox.getItems().addAll(components);
            leftComponentComboBox.getSelectionModel().select(curComponent);
            rightComponentComboBox.getItems().addAll(components);
            rightComponentComboBox.getSelectionModel().select(curComponent);
            // 设定校次
            setProofByComponent(true);
            setProofByComponent(false);
            // In the normal case the right side shows the opened file's version and the left side
            // shows a neighbouring version. In a type-file compare the right side keeps only the
            // current version.
            if (!curVersionJson.getIsTypeFileCompare()) {
                leftComponentComboBox.setVisible(true);
                // 右侧选中当前打开文件所属的校次
                for (ProofVersionJson version : rightProofVersionComboBox.getItems()) {
                    if (version.getId().equals(fileController.getFileParam().getProofVersionJson().getId())) {
                        rightProofVersionComboBox.getSelectionModel().select(version);
                        break;
                    }
                }
                // The left side takes the version before the right one when there is one,
                // otherwise the version after it. For example, with [v1, v2, v3]: right v3 gives
                // left v2, right v1 gives left v2, and a single version v1 gives left v1.
                if (!contrastMode.isMaterialMode()) {
                    // 左侧默认选中与右侧校次相邻的校次
                    ObservableList<ProofVersionJson> proofVersions = leftProofVersionComboBox.getItems();
                    int curIndex = rightProofVersionComboBox.getSelectionModel().getSelectedIndex();
                    ProofVersionJson leftSelVersion = proofVersions.get(curIndex);
                    if (curIndex > 0) {
                        // 左侧校次选择正常上移一个
                        leftSelVersion = proofVersions.get(curIndex - 1);
                    } else if (curIndex < proofVersions.size() - 1) {
                        // 在右侧校次选择已经在最上层时，则把左侧校次选择在其下一个
                        leftSelVersion = proofVersions.get(curIndex + 1);
                    }
                    leftProofVersionComboBox.setValue(leftSelVersion);
                }
            } else {
                // 排版文件对比时, 右侧只保留当前校次
                rightProofVersionComboBox.getItems().setAll(curVersionJson);
                rightProofVersionComboBox.getSelectionModel().selectFirst();
                rightComponentComboBox.setVisible(false);
            }
            // Loaded after both version boxes are set, because the file lists depend on the
            // selected versions.
            setFilesByProofVersion(true);
            setFilesByProofVersion(false);

            fileController.compareFileSelectionChanged();
        } else {
            // Shown when the book's components cannot be loaded or the list is empty.
            FXUtil.showAlert(Alert.AlertType.ERROR, leftProofVersionComboBox.getScene().getWindow(), "没有可进行对比的校次！");
        }
        skipSelectEvent = false;
    }

    /**
     * Unlike selectPrevPagePair and selectNextPagePair above, these buttons only change the page
     * pair and do not move the diff-list selection.
     */
    @FXML
    void onPrevPageBtnClicked() {
        fileController.selectPrevPagePair();
    }

    @FXML
    void onNextPageBtnClicked() {
        fileController.selectNextPagePair();
    }

    @Override
    public void clearImageViews() {
        if (currentPageViewController != null) {
            currentPageViewController.clearImageViews();
        }
    }

    @Override
    public void updatePageView(boolean fitToWindow) {
        // Sets the page labels as "第N页" from each side's current page number, hiding and
        // unmanaging a label when that side has no page. It then redraws the current view.
        ResourceFilePage leftPage = fileController.getLeftPage();
        ResourceFilePage rightPage = fileController.getRightPage();
        leftPageNoField.setText(leftPage == null ? "" : "第" + leftPage.getPageNo() + "页");
        rightPageNoField.setText(rightPage == null ? "" : "第" + rightPage.getPageNo() + "页");
        leftPageNoField.setVisible(leftPage != null);
        leftPageNoField.setManaged(leftPageNoField.isVisible());
        rightPageNoField.setVisible(rightPage != null);
        rightPageNoField.setManaged(rightPageNoField.isVisible());
        currentPageViewController.updatePageView(fitToWindow);
        controlBarController.stopAutoOpacity();
    }

    /**
     * 更新页面主视图和文本差异文本板框图层
     * @param delay 延迟时间 (单位: 毫秒)
     */
    public void requestUpdateDiffMask(int delay) {
        // Delegates to the current page view, which handles the delay itself.
        currentPageViewController.requestUpdateDiffMask(delay);
    }

    /**
     * These getters return the control bar's current options and parameters.
     */
    public ContrastUIOptions getContrastUIOptions() {
        return controlBarController.getContrastUIOptions();
    }

    public TextCompareParams getTextCompareParams() {
        return controlBarController.getTextCompareParams();
    }

    public PixelCompareParams getCurrentPixelCompareParams() {
        return controlBarController.getCurrentPixelCompareParams();
    }

    /**
     * Returns six strings, right side first: right file, right component, right version, then left
     * file, left component and left version. In material mode the left version is the fixed "原稿"
     * label. It returns null if any needed selection on either side is missing.
     */
    public String[] getContrastFileComponentVersionInfo() {
        if (getContrastMode().isMaterialMode()) {
            if (leftMaterialFileTreeBox.getSelectedItem() == null || rightFileComboBox.getValue() == null
                    || leftComponentComboBox.getValue() == null || rightComponentComboBox.getValue() == null
                    || rightProofVersionComboBox.getValue() == null) {
                return null;
            } else {
                BookFsApiJson lefFile = (BookFsApiJson) getLeftFile();
                return new String[]{rightFileComboBox.getValue().getBookfsName(), rightComponentComboBox.getValue().getComName(),
                        rightProofVersionComboBox.getValue().getVersionNo(), lefFile.getName(), leftComponentComboBox.getValue().getComName(), "原稿"};
            }
        }
        if (leftFileComboBox.getValue() == null || rightFileComboBox.getValue() == null
                || leftComponentComboBox.getValue() == null || rightComponentComboBox.getValue() == null
                || leftProofVersionComboBox.getValue() == null || rightProofVersionComboBox.getValue() == null) {
            return null;
        } else {
            return new String[]{rightFileComboBox.getValue().getBookfsName(), rightComponentComboBox.getValue().getComName(),
                    rightProofVersionComboBox.getValue().getVersionNo(), leftFileComboBox.getValue().getBookfsName(),
                    leftComponentComboBox.getValue().getComName(), leftProofVersionComboBox.getValue().getVersionNo()};
        }
    }

    /**
     * Finds the page an annotation tool may act on. The right side is tried first, then the left.
     * A side qualifies when its version is in PROOFREADING or TYPESET_MANAGER_PROOF state, its
     * page is a FilePageJson, and the requested tool box id is null or names that side. It returns
     * null when neither side qualifies.
     */
    public AnnotationToolActivateParam getAnnotationToolActivateParam(AnnotationToolBoxId annotationToolBoxId) {
        PageBox pageBox = null;
        FileProofRecordJson fileProofRecord = null;
        AnnotationTargetPage targetPage = null;
        ProofVersionJson rightVersion = getRightProofVersion();
        ResourceFilePage rightPage = fileController.getRightPage();
        // The right side needs a version and a FilePageJson page.
        if (rightVersion != null && rightPage instanceof FilePageJson) {
            int rightVersionState = rightVersion.getStatus();
            boolean versionInProofState = rightVersionState == ComponentState.PROOFREADING.getValue()
                    || rightVersionState == ComponentState.TYPESET_MANAGER_PROOF.getValue();
            // A null id accepts either side; CONTRAST_RIGHT accepts only this branch.
            if ((annotationToolBoxId == null || annotationToolBoxId == AnnotationToolBoxId.CONTRAST_RIGHT)
                    && versionInProofState) {
                // The overlay view has one page box, and the right page is the top page there. The
                // split view uses its separate right page box.
                if (currentPageViewController instanceof OverlayContrastController) {
                    pageBox = ((OverlayContrastController) currentPageViewController).pageBox;
                    targetPage = AnnotationTargetPage.TOP_PAGE;
                } else {
                    pageBox = ((SplitContrastController) currentPageViewController).rightPageBox;
                    targetPage = AnnotationTargetPage.TOP_PAGE;
                }
                fileProofRecord = getRightFile();
            }
        }
        // The right side is used only when its file is also selected; otherwise the left side is
        // tried.
        if (pageBox != null && fileProofRecord != null) {
            return new AnnotationToolActivateParam(pageBox, rightVersion, fileProofRecord, targetPage);
        }

        // Cleared so that nothing from the right-side attempt leaks into the left-side result.
        pageBox = null;
        fileProofRecord = null;
        targetPage = null;
        ProofVersionJson leftVersion = getLeftProofVersion();
        Object leftFile = getLeftFile();
        ResourceFilePage leftPage = fileController.getLeftPage();
        // The left file must be a proof record, so a material document on the left never
        // qualifies.
        if (leftVersion != null && leftFile instanceof FileProofRecordJson && leftPage instanceof FilePageJson) {
            int leftVersionState = leftVersion.getStatus();
            boolean versionInProofState = leftVersionState == ComponentState.PROOFREADING.getValue()
                    || leftVersionState == ComponentState.TYPESET_MANAGER_PROOF.getValue();
            if ((annotationToolBoxId == null || annotationToolBoxId == AnnotationToolBoxId.CONTRAST_LEFT)
                    && versionInProofState) {
                if (currentPageViewController instanceof OverlayContrastController) {
                    pageBox = ((OverlayContrastController) currentPageViewController).pageBox;
                    // In overlay the left page is the bottom layer; in split view it has its own
                    // page box, which is its top page.
                    targetPage = AnnotationTargetPage.BOTTOM_PAGE;
                } else {
                    pageBox = ((SplitContrastController) currentPageViewController).leftPageBox;
                    targetPage = AnnotationTargetPage.TOP_PAGE;
                }
                fileProofRecord = (FileProofRecordJson) leftFile;
            }
        }
        // fileProofRecord is set together with pageBox in the branch above, so it is present here
        // as well.
        if (pageBox != null) {
            return new AnnotationToolActivateParam(pageBox, leftVersion, fileProofRecord, targetPage);
        }
        return null;
    }

    @Override
    public void onMatchWindowBtnClicked() {
        currentPageViewController.onMatchWindowBtnClicked();
    }

    @Override
    public void onMatchWindowWidthBtnClicked() {
        currentPageViewController.onMatchWindowWidthBtnClicked();
    }

    /**
     * A single property: the shared zoom that follows the current page view through the two-way
     * binding.
     */
    @Override
    public List<DoubleProperty> scaleProperties() {
        return Collections.singletonList(this.scaleProp);
    }

    /**
     * Refreshes the current view. The control bar's diff data is refreshed as well only when a
     * compare has started in text or material mode.
     */
    @Override
    public void updateShowHiResPageImage() {
        currentPageViewController.updateShowHiResPageImage();
        currentPageViewController.updatePageView(false);
        controlBarController.stopAutoOpacity();
        if (isCompareStarted() && (getContrastMode().isTextMode() || getContrastMode().isMaterialMode())) {
            controlBarController.updateShowHiResPageImage();
        }
    }

    public ContrastMode getContrastMode() {
        return contrastMode;
    }

    /**
     * Does nothing when the same mode is passed again. Otherwise it moves the shared zoom to the
     * new view, swaps the centre node and notifies the control bar and the file controller. It
     * redirects the overview callbacks and, when needed, reloads the components, then updates the
     * start button.
     */
    public void setContrastMode(ContrastMode newMode) {
        if (newMode != this.contrastMode) {
            ContrastMode oldMode = this.contrastMode;
            // 首次设置模式, 或在原稿模式与其它模式之间切换时, 需要更新板块数据
            boolean needUpdateComponents = oldMode == null || oldMode.isMaterialMode() != newMode.isMaterialMode();
            this.contrastMode = newMode;
            // Unbinds the old view first, so that it stops following the shared zoom once it is
            // off screen.
            if (this.currentPageViewController != null) {
                this.currentPageViewController.scaleProperties().forEach(prop -> prop.unbindBidirectional(scaleProp));
            }
            Node centerNode = getContrastPageView(newMode);
            this.currentPageViewController = FXMLHelper.getNodeController(centerNode);
            this.currentPageViewController.setFileController(fileController);
            this.contrastRootPane.setCenter(centerNode);
            // Brought to the front again because the new centre node is added after the button.
            this.controlBarToggleButton.toFront();
            this.controlBarController.contrastModeChanged();
            this.fileController.contrastModeChanged(oldMode, newMode);
            // A two-way bind sets each view property to scaleProp's current value, so the new view
            // opens at the zoom the old one had.
            this.currentPageViewController.scaleProperties().forEach(prop -> prop.bindBidirectional(scaleProp));
            this.fileController.getContrastOverview().setPageBoxNavigationCallback(this.currentPageViewController::onPageBoxNavigation);
            this.fileController.getContrastOverview().setPageBoxZoomCallback(this.currentPageViewController::onPageBoxZoom);
            // Runs after the new view is in place, because updateComponents reads contrastMode
            // when it fills the left side.
            if (needUpdateComponents) {
                updateComponents();
            }
            updateStartCompareButtonState();
        }
    }

    /**
     * True only when the current compare type is stored as TRUE; absent, null and false all give
     * false.
     */
    public boolean isCompareStarted() {
        Boolean started = this.compareStartedStatesMap.get(getCurrentPageCompareType());
        return started != null && started;
    }

    private void updateStartCompareButtonState() {
        Boolean started = this.compareStartedStatesMap.get(getCurrentPageCompareType());
        this.startCompareButton.setVisible(started == null || !started);
    }

    /**
     * Checks that both files are chosen and, in text or material mode, that neither has had its
     * text converted to outlines. It then marks the compare as started, clears the old diff shapes
     * and overview mask, and starts comparing the page list.
     */
    @FXML
    void onStartCompare() {
        Object leftFile = getLeftFile();
        Object rightFile = getRightFile();
        if (leftFile == null || rightFile == null) {
            FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(contrastRootPane), "请选择要对比的文件!");
            return;
        }
        if (contrastMode.isMaterialMode() || contrastMode.isTextMode()) {
            if (checkFont2PathFile(leftFile)) return;
            if (checkFont2PathFile(rightFile)) return;
        }
        this.compareStartedStatesMap.put(contrastMode.getPageCompareType(), true);
        updateStartCompareButtonState();
        currentPageViewController.clearDiffShapes();
        currentPageViewController.updateContrastOverviewDiffMask(null, null);
        fileController.startPageListCompare();
    }

    /**
     * Returns true after showing the error alert, so the caller stops. Only proof records are
     * checked; a material document on the left always passes.
     */
    private boolean checkFont2PathFile(Object file) {
        if (file instanceof FileProofRecordJson) {
            FileProofRecordJson leftProofFile = (FileProofRecordJson) file;
            if (leftProofFile.isFont2pathFlag()) {
                String compareTypeName = contrastMode.isTextMode() ? "文字" : "原稿";
                FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(contrastRootPane), "文件 \"" + leftProofFile.getBookfsName() + "\" 已转曲, 无法进行" + compareTypeName + "对比!");
                return true;
            }
        }
        return false;
    }

    @Override
    protected void updateAnnotations() {
        currentPageViewController.updateAnnotations();
    }

    /**
     * Returns the material entry (BookFsApiJson) in material mode, or the selected proof record
     * otherwise. It returns null when no mode is set or nothing is selected.
     */
    public Object getLeftFile() {
        if (contrastMode == null) return null;
        if (contrastMode.isMaterialMode()) {
            TreeItem<BookFsApiJson> selectedItem = leftMaterialFileTreeBox.getSelectedItem();
            return selectedItem == null ? null : selectedItem.getValue();
        } else {
            return leftFileComboBox.getValue();
        }
    }

    public FileProofRecordJson getRightFile() {
        if (contrastMode == null) return null;
        return rightFileComboBox.getValue();
    }

    public ProofVersionJson getLeftProofVersion() {
        if (contrastMode == null) return null;
        return leftProofVersionComboBox.getValue();
    }

    public ProofVersionJson getRightProofVersion() {
        if (contrastMode == null) return null;
        return rightProofVersionComboBox.getValue();
    }

    /**
     * 尝试根据当前的文本对比结果更新文字比对列表
     */
    public void updateDiffTextList() {
        // Does nothing until a compare of the current type has been started.
        if (this.isCompareStarted()) {
            FileProofRecordJson rightFile = getRightFile();
            Object leftFile = getLeftFile();
            // This assumes a right file is selected while the compare is started. Material left
            // files use the material's file id, as the compare job did, and the loaded left page
            // count; an unknown type falls back to 0 for both.
            int newFileId = rightFile.getFileId();
            int newFilePageCount = rightFile.getPages().size();
            List<ResourceFilePage> leftPages = fileController.getLeftPages();
            List<ResourceFilePage> rightPages = fileController.getRightPages();
            int oldFileId, oldFilePageCount;
            if (leftFile instanceof FileProofRecordJson) {
                FileProofRecordJson leftFileRecord = (FileProofRecordJson) leftFile;
                oldFileId = leftFileRecord.getFileId();
                oldFilePageCount = leftFileRecord.getPages().size();
            } else if (leftFile instanceof BookFsApiJson) {
                oldFileId = ((BookFsApiJson) leftFile).getFileId();
                oldFilePageCount = leftPages == null ? 0 : leftPages.size();
            } else {
                oldFileId = 0;
                oldFilePageCount = 0;
            }
            PageCompareType pageCompareType = this.getContrastMode().getPageCompareType();
            String oldProofVersion;
            // In material mode the old-version label is the fixed "原稿" text instead of a version
            // number.
            if (pageCompareType == PageCompareType.MATERIAL) {
                oldProofVersion = "原稿";
            } else {
                ProofVersionJson leftVersion = fileController.getLeftProofVersion();
                oldProofVersion = leftVersion == null ? "" : leftVersion.getVersionNo();
            }
            ProofVersionJson rightVersion = fileController.getRightProofVersion();
            String newProofVersion = rightVersion == null ? "" : rightVersion.getVersionNo();
            // The stored compare rectangles for each file are expanded against that side's loaded
            // pages before the control bar builds the list.
            CompareRects leftCompareRects = FileCompareParamManager.getInstance().getFileCompareRects(leftFile);
            CompareRects rightCompareRects = FileCompareParamManager.getInstance().getFileCompareRects(rightFile);
            leftCompareRects = leftCompareRects == null ? null : leftCompareRects.expand(leftPages);
            rightCompareRects = rightCompareRects == null ? null : rightCompareRects.expand(rightPages);
            controlBarController.loadDiffTextList(leftCompareRects, rightCompareRects, leftPages, rightPages, this.contrastMode.getPageCompareType(), oldProofVersion, newProofVersion, oldFilePageCount, newFilePageCount, oldFileId, newFileId);
        }
    }

    /**
     * Sends the control bar the right proof record's id and the left file's id: a proof record id,
     * the material entry's id, or 0 for anything else. It expects a right file to be selected.
     */
    public void loadCompareParams() {
        int fileProofRecordId = this.getRightFile().getId();
        Object leftFile = this.getLeftFile();
        int otherFileId;
        if (leftFile instanceof FileProofRecordJson) {
            otherFileId = ((FileProofRecordJson) leftFile).getId();
        } else if (leftFile instanceof BookFsApiJson) {
            otherFileId = (int) ((BookFsApiJson) leftFile).getId();
        } else {
            otherFileId = 0;
        }
        controlBarController.loadCompareParams(fileProofRecordId, otherFileId);
    }

    /**
     * 对比参数改变时的回调
     *
     * @param changeFields 表示对比参数改变区域的位标志
     */
    public void onContrastParamsChange(int changeFields) {
        // Checked in order. Bit 0x200 or 0x400: the started state becomes null, the diff shapes
        // and cached text parameters are cleared. Otherwise bit 0x800: the state is reset unless
        // in pixel mode, and the view is redrawn. Otherwise: the view handles the change. For
        // example, 0xA00 takes only the first branch, and 0x900 takes the second.
        if ((changeFields & 0x200) != 0 || (changeFields & 0x400) != 0) {
            this.compareStartedStatesMap.put(getCurrentPageCompareType(), null);
            updateStartCompareButtonState();
            this.currentPageViewController.clearDiffShapes();
            controlBarController.clearTextCompareParamsCache();
        } else if ((changeFields & 0x800) != 0) {
            if (!this.getContrastMode().isPixelMode()) {
                this.compareStartedStatesMap.put(getCurrentPageCompareType(), null);
                updateStartCompareButtonState();
            }
            this.currentPageViewController.clearDiffShapes();
            this.currentPageViewController.updatePageView(false);
        } else {
            this.currentPageViewController.onContrastParamsChange(changeFields);
        }
    }

    /**
     * 单击 "向上" 后的事件回调
     *
     * @param e 事件对象
     */
    @Override
    public void onUpBtnPressed(ActionEvent e) {
        // Up adds to the pixel bar's vertical unit value and down subtracts from it.
        this.controlBarController.pixelControlBarController.addVerticalUnitValue(e);
    }

    /**
     * 单击 "向下" 后的事件回调
     *
     * @param e 事件对象
     */
    @Override
    public void onDownBtnPressed(ActionEvent e) {
        this.controlBarController.pixelControlBarController.subtractVerticalUnitValue(e);
    }

    /**
     * 单击 "向左" 后的事件回调
     *
     * @param e 事件对象
     */
    @Override
    public void onLeftBtnPressed(ActionEvent e) {
        // Left adds to the pixel bar's horizontal unit value and right subtracts from it.
        this.controlBarController.pixelControlBarController.addHorizontalUnitValue(e);
    }

    /**
     * 单击 "向右" 后的事件回调
     *
     * @param e 事件对象
     */
    @Override
    public void onRightBtnPressed(ActionEvent e) {
        this.controlBarController.pixelControlBarController.subtractHorizontalUnitValue(e);
    }

    /** 控制栏显示属性 */
    public BooleanProperty controlBarVisibleProperty() {
        // The live property: setting it shows or hides the bar, and the listener in
        // initControlBarToggle saves the new value.
        return this.controlBar.visibleProperty();
    }
}

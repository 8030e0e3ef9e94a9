/*
 * Drives the top toolbar of the proof-file page view. It wires FXML-injected controls to a
 * ProofFileController and forwards button actions to that controller, to the file and revise
 * services, and to several dialogs. initialize runs first and installs listeners whose bodies read
 * fileController only when they fire. setFileController must follow before the settings menu opens
 * or any button is used, because nearly every handler reads fileController. Schema changes from
 * the controller come back through updateViewModeButtons and updateButtonStates, which re-derive
 * selection, visibility and enabled states from the current view, UI mode and permissions.
 * Printing is split between a static printConfirm, which picks a print task by PrintMode, and
 * initPrintTaskAndRun, which runs that task on its own thread behind a progress dialog.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.toptoolbar;

import com.galvovex.cloudplatform.client.common.ActionStateChecker;
import com.galvovex.cloudplatform.client.common.PermissionCheckTool;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.event.ErrorMessageEvent;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.event.EventListenerRegistration;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationSettingChangeEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationSettingController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.ContrastMode;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.ContrastViewController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.AnnotationToolBoxId;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileParam;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileUI;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ViewSchema;
import com.galvovex.cloudplatform.client.ui.common.main.MainWindowToFrontEvent;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.page.PageAnnotationTool;
import com.galvovex.cloudplatform.client.ui.common.page.PageReviseTool;
import com.galvovex.cloudplatform.client.ui.common.pagerecombine.BookProofFileSelector;
import com.galvovex.cloudplatform.client.ui.common.pagerecombine.CandidateFileSelector;
import com.galvovex.cloudplatform.client.ui.common.pagerecombine.PageRecombineController;
import com.galvovex.cloudplatform.client.ui.common.pagerecombine.PageRecombineSrcFileSelector;
import com.galvovex.cloudplatform.client.ui.common.pdf.PreflightController;
import com.galvovex.cloudplatform.client.ui.common.print.AbstractPrintTask;
import com.galvovex.cloudplatform.client.ui.common.print.EagleRIPPrintTask;
import com.galvovex.cloudplatform.client.ui.common.print.EagleRIPPrintUtil;
import com.galvovex.cloudplatform.client.ui.common.print.Java2DPrintTask;
import com.galvovex.cloudplatform.client.ui.common.print.OSXPostscriptPrintTask;
import com.galvovex.cloudplatform.client.ui.common.print.PdfPrinting;
import com.galvovex.cloudplatform.client.ui.common.print.WindowsNativePrintTask;
import com.galvovex.cloudplatform.client.ui.common.print.WindowsPostscriptDirectToPrinterTask;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PdfPrintSetting;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PdfPrintSettingController;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintMode;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintSetting;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintSettingController;
import com.galvovex.cloudplatform.client.ui.common.revise.PageBookmarkTool;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseParam;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.awt.print.PageFormat;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Window;

import javax.print.PrintService;
import javax.print.attribute.PrintServiceAttributeSet;
import javax.print.attribute.standard.MediaSizeName;
import javax.print.attribute.standard.PrinterName;
import javax.swing.SwingUtilities;

/**
 * This instance is passed as the listener owner when the AnnotationSettingChangeEvent listener is
 * registered in setFileController.
 */
public class ProofFileToolbarController extends EventListenerOwnerDefaultImpl {
    /**
     * Both services are looked up once, when the controller is constructed, and every handler
     * reuses them. fileSvc serves the top-page position, file status and proof record lookups;
     * reviseService supplies the candidate file list for page recombination.
     */
    protected FileService fileSvc = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);
    protected ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);

    @FXML private Button preflightBtn;
    @FXML private Button pageRecombineBtn;
    @FXML private Button printBtn;
    @FXML private Button printPdfBtn;

    @FXML
    protected MenuButton annotationBtn;
    @FXML
    protected Button addBookmarkBtn;
    @FXML protected MenuItem showAnnotationsInSideBarMenuItem;

    @FXML protected MenuItem exportReportMenuItem;

    @FXML private ToggleButton fileOverviewButton;

    @FXML private ToggleButton jointPageOverviewBtn;
    @FXML private ToggleButton twoPageOverviewBtn;
    @FXML private ToggleButton onePageOverviewBtn;

    /**
     * MenuButton that holds the six contrast mode items. It has no selected state of its own, so
     * updateViewModeButtons marks it with a "selected" style class instead.
     */
    @FXML private MenuButton pageCompareBtn;
    @FXML private RadioMenuItem materialSplitContrastBtn;
    @FXML private RadioMenuItem materialOverlayContrastBtn;
    @FXML private RadioMenuItem splitContrastBtn;
    @FXML private RadioMenuItem overlayContrastBtn;
    @FXML private RadioMenuItem textSplitContrastBtn;
    @FXML private RadioMenuItem textOverlayContrastBtn;

    @FXML private FlowPane buttonFlowPane;

    /**
     * Toolbar width in pixels below which the "narrow" style class is applied to buttonFlowPane; a
     * width of exactly 1200 counts as wide.
     */
    private static final double NARROW_TOOLBAR_WIDTH = 1200;

    @FXML private Button searchBtn;

    @FXML protected TextField pageNoTextField;
    @FXML private Label totalPageText;

    @FXML private HBox pageNoBox;

    @FXML private Slider scaleSlider;
    @FXML private Label scaleText;
    @FXML private Tooltip scaleSliderTooltip;
    @FXML private ToggleButton toggleMeasureButton;

    @FXML private MenuButton settingButton;

    @FXML private RadioMenuItem topPagePositionLeftMenuItem;
    @FXML private RadioMenuItem topPagePositionRightMenuItem;
    @FXML private CheckMenuItem showTrimBoxMenuItem;
    @FXML private CheckMenuItem showHiResPreviewImageMenuItem;
    @FXML private CheckMenuItem scrollTurnPageMenuItem;
    @FXML private CheckMenuItem splitPageViewSyncMenuItem;
    @FXML private CheckMenuItem verticalSplitMenuItem;
    @FXML private CheckMenuItem pageCompareRectMenuItem;

    /**
     * Pass, refuse, take-picture and upload-appendix buttons all take one shared verdict from
     * ActionStateChecker in updateButtonStates.
     */
    @FXML private Button passBtn;
    @FXML private Button refuseBtn;
    @FXML private Button takePicBtn;
    @FXML private Button uploadAppendixBtn;

    /**
     * Package-private side bar toggles; the left and right ones are handed to the controller in
     * setFileController.
     */
    @FXML ToggleButton leftSideBarToggleBtn;
    @FXML ToggleButton rightSideBarToggleBtn;
    /**
     * Bound both ways to the contrast view's control bar visibility in setFileController, and
     * shown only in the contrast view.
     */
    @FXML ToggleButton bottomBarToggleBtn;

    protected ProofFileController fileController;

    /**
     * Last page number pushed in through setPageNo; changePageByPageNo writes it back into the
     * text field when the typed value cannot be used.
     */
    public int currentPageNo;

    /**
     * Set only by setPageCount, together with the total-pages label; nothing in this class reads
     * it back.
     */
    public int currentPageCount;

    @FXML void initialize() {
        //处理label的透明度(因为Label的disable属性不会像按钮控件那样自带透明度，所以没法直接用CSS直接设置)
        //目前处理方式是让除scaleText外的Label绑定pageNoTextField的disable属性
        //然后再根据这个状态设置对应的透明度
        buttonFlowPane.getChildren().stream()
            .filter(node -> node instanceof Label)
            .forEach(node -> {
                // Only direct children of buttonFlowPane are checked. scaleText is skipped so the
                // zoom label stays fully opaque while page entry is disabled. Because the style
                // property is bound, a later direct setStyle on these labels would throw, since
                // JavaFX rejects setting a bound property.
                if (scaleText != node) {
                    node.styleProperty().bind(Bindings.createStringBinding(() ->
                        {
                            return pageNoTextField.disableProperty().getValue() == true ? "-fx-opacity:0.4" : "-fx-opacity:1";
                        },
                        pageNoTextField.disableProperty()));
                }
            });

        buttonFlowPane.widthProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue.doubleValue() < NARROW_TOOLBAR_WIDTH) {
                FXUtil.addStyleClassSafe("narrow", buttonFlowPane);
            } else {
                FXUtil.removeStyleClassSafe("narrow", buttonFlowPane);
            }
        });

        //监听滑块大小改变，同步修改提示信息
        scaleSlider.valueProperty().addListener((ov, old_val, new_val) -> {
            // The slider value is a fraction; for example 1.25 becomes "125%" and 0.5 becomes
            // "50%", and the text goes to both the tooltip and the label.
            String scaleStr = String.format("%.0f", new_val.doubleValue() * 100) + "%";
            scaleSliderTooltip.setText("当前比例：" + scaleStr);
            scaleText.setText(scaleStr);
        });

        //监听pageNoTextField文本框的输入，仅当输入是数字的时候才处理
        pageNoTextField.textProperty().addListener((observable, oldValue, newValue) -> {
            // Empty text is let through so the user can clear the field. Any other text that
            // Integer.valueOf rejects, such as letters or a value beyond int range, is replaced by
            // the previous text. A leading sign is accepted, so "-3" passes. Setting the old text
            // re-enters this listener, which then accepts it.
            if (!Util.isNullOrEmpty(newValue)) {
                try {
                    Integer.valueOf(newValue);
                } catch (Exception ex) {
                    pageNoTextField.setText(oldValue);
                }
            }
        });

        //如果直接在pageNoTextField上面按CR回车键，则直接进行处理
        pageNoTextField.setOnAction(e->{
            // Enter commits the typed page number immediately.
            changePageByPageNo();
        });

        //如果失去焦点，也对值进行处理
        pageNoTextField.focusedProperty().addListener(e->{
            // An InvalidationListener on focusedProperty fires on every focus change, gaining as
            // well as losing, so the page number is also applied when the field receives focus.
            changePageByPageNo();
        });

        // Each time the settings menu opens, its items are refreshed from the file parameter, the
        // preferences and the controller, so their state follows changes made elsewhere. This
        // reads fileController, so setFileController must already have been called.
        settingButton.showingProperty().addListener((observable, oldVal, newVal) -> {
            if (newVal) {
                boolean topPageRight = fileController.getFileParam().isTopPageRight();
                if (topPageRight) {
                    topPagePositionRightMenuItem.setSelected(true);
                } else {
                    topPagePositionLeftMenuItem.setSelected(true);
                }

                // Defaults used when a preference is unset: hi-res images and scroll paging are
                // on, while trim box and compare rectangles are off.
                boolean hiResPageImg = PreferenceManager.settingNode().getBoolean("ShowHiResPageImage", true);
                boolean scrollTurnPage = PreferenceManager.settingNode().getBoolean("FilePreviewScrollTurnPage", true);
                boolean splitPageViewSync = fileController.isSplitPageViewSync();
                boolean showTrimBox = PreferenceManager.settingNode().getBoolean("ShowTrimBox", false);
                boolean showPageCompareRect = PreferenceManager.settingNode().getBoolean("ShowPageCompareRect", false);
                boolean verticalSplit = fileController.isVerticalSplit();
                ViewSchema schema = fileController.getSchema();

                // The joint-page view counts as two-page mode for the top-page position items. A
                // schema that matches none of the four views leaves all three flags false.
                boolean onePageMode = schema == fileController.onePageView;
                boolean twoPageMode = schema == fileController.twoPageView || schema == fileController.jointPageView;
                boolean contrastMode = schema == fileController.contrastView;

                showTrimBoxMenuItem.setSelected(showTrimBox);
                showTrimBoxMenuItem.setVisible(onePageMode);

                topPagePositionRightMenuItem.setVisible(twoPageMode);
                topPagePositionLeftMenuItem.setVisible(twoPageMode);

                showHiResPreviewImageMenuItem.setSelected(hiResPageImg);

                scrollTurnPageMenuItem.setSelected(scrollTurnPage);
                splitPageViewSyncMenuItem.setSelected(splitPageViewSync);

                // The wording switches between top/bottom and left/right sync to match the current
                // split orientation.
                splitPageViewSyncMenuItem.setText(verticalSplit ? "上下页面视图同步" : "左右页面视图同步");

                verticalSplitMenuItem.setSelected(verticalSplit);

                pageCompareRectMenuItem.setSelected(showPageCompareRect);

                // The sync and orientation items apply only to a split contrast mode, while the
                // compare-rectangle item is shown for any contrast mode.
                boolean isSplitContrastMode = contrastMode && fileController.getContrastMode().isSplitMode();
                splitPageViewSyncMenuItem.setVisible(isSplitContrastMode);
                verticalSplitMenuItem.setVisible(isSplitContrastMode);
                pageCompareRectMenuItem.setVisible(contrastMode);

                // Runs after all visibility changes so the separators are adjusted against the
                // final set of visible items.
                FXUtil.separatorMenuItemAdjust(settingButton.getItems());
            }
        });

        //初始化标注菜单列表的按钮配置并监听按钮事件
        PageAnnotationTool.initAnnotationMenuItems(annotationBtn, annotationType -> fileController.toggleAnnotationTool(null, annotationType));

        FXUtil.separatorAutoAdjust(buttonFlowPane);
    }

    /**
     * The new position is saved on the server first, and only a response code of 0 updates the
     * view. On any other code the radio selection stays changed until the settings menu next
     * opens, when the showing listener reselects the item from fileController.getFileParam().
     */
    @FXML void onToggleTopPagePosition() {
        boolean onRight = topPagePositionRightMenuItem.isSelected();
        ClientResponse<Boolean> resp = fileSvc.setFileTopPagePosition(fileController.getFileParam().getBookFsId(), onRight);
        if (resp.getCode() == 0) {
            fileController.updateTopPagePosition(onRight);
        }
    }

    /**
     * The preference is stored before the controller is notified, so the new value is already
     * saved when updateShowHiResPageImage runs.
     */
    @FXML void onToggleHiResPageImage() {
        PreferenceManager.settingNode().putBoolean("ShowHiResPageImage", showHiResPreviewImageMenuItem.isSelected());
        fileController.updateShowHiResPageImage();
    }

    /**
     * Only the preference is written here; nothing in this class applies it to the current view.
     */
    @FXML void onToggleScrollTurnPage() {
        PreferenceManager.settingNode().putBoolean("FilePreviewScrollTurnPage", scrollTurnPageMenuItem.isSelected());
    }

    @FXML void onTogglePageViewSync() {
        fileController.setSplitPageViewSync(splitPageViewSyncMenuItem.isSelected());
    }

    /**
     * The choice is saved and applied at once by toggling the "hide_page_compare_rect_shapes"
     * style class on the contrast view's content node. Selecting the item removes the class;
     * clearing it adds the class.
     */
    @FXML void onTogglePageCompareRectShow() {
        Node contrastViewNode = fileController.contrastView.getContentNode();
        PreferenceManager.settingNode().putBoolean("ShowPageCompareRect", pageCompareRectMenuItem.isSelected());
        if (pageCompareRectMenuItem.isSelected()) {
            FXUtil.removeStyleClassSafe("hide_page_compare_rect_shapes", contrastViewNode);
        } else {
            FXUtil.addStyleClassSafe("hide_page_compare_rect_shapes", contrastViewNode);
        }
    }

    @FXML void onToggleSplitOrientation() {
        fileController.setVerticalSplit(verticalSplitMenuItem.isSelected());
    }

    /**
     * Any failure restores the field to currentPageNo: empty text, unparsable text, or an
     * exception thrown by gotoPage. For example, clearing the field and pressing Enter while on
     * page 7 shows 7 again.
     */
    public void changePageByPageNo(){
        try{
            int pageNo = Integer.parseInt(pageNoTextField.getText());//输入的页码
            fileController.gotoPage(pageNo);
        } catch (Exception e) {
            setPageNo(currentPageNo);
        }
    }

    /**
     * Zero or negative page numbers are stored but shown as an empty field.
     */
    public void setPageNo(int pageNo){
        currentPageNo = pageNo;
        pageNoTextField.setText(pageNo >0 ? String.valueOf(pageNo) : "");
    }

    /**
     * Exposes the slider's own value property, a fraction where 1.0 means 100%, so callers can
     * bind to the zoom or listen to it.
     */
    public DoubleProperty getScaleProperty() {
        return scaleSlider.valueProperty();
    }

    /**
     * Steps down to the next lower multiple of 10 percent. The value is first rounded to a whole
     * percent, so 0.874 becomes 87 and then 80, while 80 becomes 70. The result never goes below
     * 10%, so 0.10 stays at 0.10.
     */
    @FXML void onPageScaleReduceBtnClicked() {
        int scale = (int)(scaleSlider.getValue() * 100 + 0.5); //先四舍五入
        double newScale;
        if (scale % 10 == 0) {
            newScale = scale - 10;
        } else {
            newScale = Math.floor(scale / 10.0) * 10; //向下十位取整
        }
        newScale = Math.max(10, newScale);
        scaleSlider.setValue(newScale / 100.0);
    }

    /**
     * Mirror of the reduce step: 87 goes up to 90 and 90 goes to 100. The result is capped at
     * 400%, which is a slider value of 4.0.
     */
    @FXML void onPageScaleEnlargeBtnClicked() {
        int scale = (int)(scaleSlider.getValue() * 100 + 0.5);//先四舍五入
        double newScale;
        if (scale % 10 == 0) {
            newScale = scale + 10;
        } else {
            newScale = Math.ceil(scale / 10.0) * 10;//向上十位取整
        }
        newScale = Math.min(400, newScale);
        scaleSlider.setValue(newScale / 100.0);
    }

    @FXML void onMatchWindowBtnClicked(ActionEvent e) {
        fileController.onMatchWindowBtnClicked(e);
    }

    @FXML void onMatchWindowWidthBtnClicked(ActionEvent e) {
        fileController.onMatchWindowWidthBtnClicked(e);
    }

    /**
     * By the time this runs, the toggle has already flipped. If it is now unselected, the click
     * landed on an already selected button, which is reselected and nothing else happens.
     * Otherwise the proof file window is closed, the UI navigates back to the stored go-back mode,
     * and the main window is brought to front. With no go-back mode nothing happens, but
     * updateButtonStates hides the button in that case.
     */
    @FXML void onOverviewBtnClicked() {
        if(!fileOverviewButton.isSelected()){
            fileOverviewButton.setSelected(true);
        }else{
            ProofFileParam fileParam = fileController.getFileParam();
            UIMode goBackUIMode = fileParam.getGoBackUIMode();
            ReviseParam goBackParam = fileParam.getGoBackParam();
            if(goBackUIMode != null){
                ProofFileUI.close(fileParam.getBookFsId());
                EventBus.getInstance().fireEvent(new UINavigationEvent(goBackUIMode, goBackParam));
                EventBus.getInstance().fireEvent(new MainWindowToFrontEvent());
            }
        }
    }

    /**
     * Same pattern as the overview button: clicking the active view button again keeps it selected
     * without resetting the schema. Otherwise the one-page view becomes the schema, and the schema
     * listener then refreshes all view buttons.
     */
    @FXML void onOnePageOverviewBtnClicked() {
        if(!onePageOverviewBtn.isSelected()){
            onePageOverviewBtn.setSelected(true);
        } else {
            fileController.setSchema(fileController.onePageView);
        }
    }

    @FXML void onTwoPageOverviewBtnClicked() {
        if(!twoPageOverviewBtn.isSelected()){
            twoPageOverviewBtn.setSelected(true);
        } else {
            fileController.setSchema(fileController.twoPageView);
        }
    }

    /**
     * The joint-page view shares the two-page top-page position setting in the settings menu.
     */
    @FXML void onJointPageOverviewBtnClicked() {
        if(!jointPageOverviewBtn.isSelected()){
            jointPageOverviewBtn.setSelected(true);
        } else {
            fileController.setSchema(fileController.jointPageView);
        }
    }

    /**
     * The button's own selected state is not read here; setFileController mirrors the measure
     * tool's activated property back onto toggleMeasureButton.
     */
    @FXML void onToggleMeasureBtnClicked() {
        fileController.toggleMeasure();
    }

    @FXML void onToggleShowTrimBox() {
        PreferenceManager.settingNode().putBoolean("ShowTrimBox", showTrimBoxMenuItem.isSelected());
    }

    @FXML void onPrevPageBtnClicked() {
        fileController.onPrevPageBtnClicked();
    }

    @FXML void onNextPageBtnClicked() {
        fileController.onNextPageBtnClicked();
    }

    /**
     * Updates the total-pages label and records the count in currentPageCount.
     */
    public void setPageCount(int pageCount) {
        totalPageText.setText(String.valueOf(pageCount));
        currentPageCount = pageCount;
    }

    /**
     * Call this once, after FXML loading and before any other handler runs; it wires every binding
     * that needs the controller. The bottom bar toggle is bound both ways to the contrast view's
     * control bar visibility, so a change on either side updates the other.
     */
    public void setFileController(ProofFileController proofFileController) {
        this.fileController = proofFileController;

        fileController.bindSideBarFold(leftSideBarToggleBtn.selectedProperty(), rightSideBarToggleBtn.selectedProperty());

        // The side-bar annotations item is visible only while the right side bar toggle is
        // selected, and choosing the item clears that toggle again.
        showAnnotationsInSideBarMenuItem.visibleProperty().bind(rightSideBarToggleBtn.selectedProperty());

        ContrastViewController contrastViewController = (ContrastViewController)fileController.contrastView.getContentController();

        bottomBarToggleBtn.selectedProperty().bindBidirectional(
                contrastViewController.controlBarVisibleProperty());

        showAnnotationsInSideBarMenuItem.setOnAction(e -> {
            rightSideBarToggleBtn.setSelected(false);
        });

        ReadOnlyBooleanProperty measureActivatedProp = fileController.measureTool.activatedProperty();
        measureActivatedProp.addListener(o -> toggleMeasureButton.setSelected(measureActivatedProp.get()));

        // Every schema change first refreshes the view buttons, then the enabled and visible
        // states that depend on whether the contrast view is active.
        fileController.schemaProperty().addListener(o -> {
            updateViewModeButtons();
            updateButtonStates();
        });

        // The listener rearranges the annotation menu items when the annotation settings change.
        // Its registration is added to the controller's dispose actions so it is removed together
        // with the controller.
        EventListenerRegistration eventReg = EventBus.getInstance().addEventListener(AnnotationSettingChangeEvent.class,
            event -> PageAnnotationTool.moveAnnotationMenuItems(annotationBtn), this);
        fileController.addDisposeAction(eventReg::removeEventListener);
    }

    /**
     * Recomputes toolbar visibility and enabled state from the UI mode, permissions, component
     * state, proof version status and file status. The file JSON must be non-null, and a missing
     * proof version reaches ActionStateChecker as status -1. Throughout this method the checker
     * applies its verdict first, and the contrast view then ORs in isContrast. The contrast view
     * can therefore only disable a control, never enable it.
     */
    public void updateButtonStates() {
        ProofFileParam fileParam = fileController.getFileParam();
        ProofVersionJson proofVersion = fileParam.getProofVersionJson();
        FileProofRecordJson file = fileParam.getFileJson();
        UIMode uiMode = fileParam.getUiMode();

        boolean isContrast = fileController.getSchema() == fileController.contrastView;

        int componentState = fileParam.getComponentState();
        int proofVersionStatus = proofVersion == null ? -1 : proofVersion.getStatus();
        int fileStatus = file.getFileStatus();

        // Page number entry is hidden and removed from layout in the contrast view. The overview
        // button appears only when there is a mode to go back to.
        FXUtil.setNodeVisibleAndManaged(!isContrast, pageNoBox);
        FXUtil.setNodeVisibleAndManaged(fileParam.getGoBackUIMode() != null, fileOverviewButton);
        ActionStateChecker actionStateChecker = new ActionStateChecker(uiMode, componentState, proofVersionStatus, fileStatus);

        //校验按钮
        preflightBtn.setVisible(uiMode != UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE && PermissionCheckTool.hasPreflightPermission(fileParam.getUiMode()));
        preflightBtn.setDisable(isContrast);

        //打印按钮
        printBtn.setVisible(PermissionCheckTool.hasDotPrintPermission(uiMode)); //点阵打印
        printPdfBtn.setVisible(PermissionCheckTool.hasPdfPrintPermission(uiMode)); //PDF打印
        printBtn.setDisable(isContrast);
        printPdfBtn.setDisable(isContrast);

        //页面比对按钮
        pageCompareBtn.setVisible(PermissionCheckTool.hasPageComparePermission(uiMode));
        // Page compare is disabled whenever there is no proof version, even when the permission
        // check shows it.
        pageCompareBtn.setDisable(fileParam.getProofVersionJson() == null);

        //materialSplitContrastBtn/materialOverlayContrastBtn
        boolean hasMaterialFileComparePermission = PermissionCheckTool.hasMaterialComparePermission(uiMode);
        materialSplitContrastBtn.setVisible(hasMaterialFileComparePermission);
        materialOverlayContrastBtn.setVisible(hasMaterialFileComparePermission);

        actionStateChecker.checkAddBookMarkAction().applyToControl(addBookmarkBtn);

        searchBtn.setVisible(PermissionCheckTool.hasContentSearchPermission(uiMode));

        //pass, refuse, takePic, uploadAppendix
        actionStateChecker.checkPagePassRefuseAction(fileParam.getBookComponentAuthData())
            .applyToControls(passBtn, refuseBtn, uploadAppendixBtn, takePicBtn);
        // Taking pictures is further limited to Windows, on top of the checker's decision.
        takePicBtn.setVisible(takePicBtn.isVisible() && Util.isWindows());
        passBtn.setDisable(passBtn.isDisable() || isContrast);
        refuseBtn.setDisable(refuseBtn.isDisable() || isContrast);
        uploadAppendixBtn.setDisable(uploadAppendixBtn.isDisable() || isContrast);
        takePicBtn.setDisable(takePicBtn.isDisable() || isContrast);

        actionStateChecker.checkPageRecombineAction().applyToControl(pageRecombineBtn);
        pageRecombineBtn.setDisable(pageRecombineBtn.isDisable() || isContrast);

        // 标注按钮
        ActionStateChecker.ActionState annotationState = actionStateChecker.checkAnnotationAction(fileParam.getBookComponentAuthData());
        annotationBtn.setVisible(annotationState.isVisible());
        // The annotation menu items are shown or hidden according to the checker's disable
        // verdict, rather than being disabled.
        PageAnnotationTool.setAnnotationMenuItemsVisible(annotationBtn, !annotationState.isDisable());

        // The bottom bar toggle is shown and managed only in the contrast view.
        FXUtil.setNodeVisibleAndManaged(fileController.getSchema() == fileController.contrastView, bottomBarToggleBtn);
    }

    /**
     * Clears every view-mode selection and the "selected" style on pageCompareBtn, then marks only
     * the control that matches the current schema. Export report is enabled in the three page
     * views and disabled in the contrast view. Any other schema leaves all buttons cleared and the
     * export item unchanged.
     */
    private void updateViewModeButtons() {
        onePageOverviewBtn.setSelected(false);
        twoPageOverviewBtn.setSelected(false);
        jointPageOverviewBtn.setSelected(false);
        FXUtil.removeStyleClassSafe("selected", pageCompareBtn);
        materialOverlayContrastBtn.setSelected(false);
        materialSplitContrastBtn.setSelected(false);
        overlayContrastBtn.setSelected(false);
        splitContrastBtn.setSelected(false);
        textOverlayContrastBtn.setSelected(false);
        textSplitContrastBtn.setSelected(false);

        ViewSchema newSchema = fileController.getSchema();

        if (newSchema == fileController.onePageView) {
            onePageOverviewBtn.setSelected(true);
            exportReportMenuItem.setDisable(false);
        } else if (newSchema == fileController.twoPageView) {
            twoPageOverviewBtn.setSelected(true);
            exportReportMenuItem.setDisable(false);
        } else if (newSchema == fileController.jointPageView) {
            jointPageOverviewBtn.setSelected(true);
            exportReportMenuItem.setDisable(false);
        } else if (newSchema == fileController.contrastView) {
            exportReportMenuItem.setDisable(true);
            // In the contrast view, at most one of the six contrast radio items is selected, by
            // comparing each against the contrast view's current mode.
            ContrastViewController contrastViewController = (ContrastViewController)fileController.contrastView.getContentController();
            ContrastMode contrastMode = contrastViewController.getContrastMode();
            FXUtil.addStyleClassSafe("selected", pageCompareBtn);
            materialSplitContrastBtn.setSelected(contrastMode == ContrastMode.MATERIAL_SPLIT);
            materialOverlayContrastBtn.setSelected(contrastMode == ContrastMode.MATERIAL_OVERLAY);
            splitContrastBtn.setSelected(contrastMode == ContrastMode.PIXEL_SPLIT);
            overlayContrastBtn.setSelected(contrastMode == ContrastMode.PIXEL_OVERLAY);
            textSplitContrastBtn.setSelected(contrastMode == ContrastMode.TEXT_SPLIT);
            textOverlayContrastBtn.setSelected(contrastMode == ContrastMode.TEXT_OVERLAY);
        }
    }

    /**
     * The flag true means pass, and onErrorBtnClicked passes false for refuse. The clicked button
     * is the anchor for a possible selection popup.
     */
    @FXML public void onPassBtnClicked() {
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selectedFilesAndPages = fileController.getSelectedFilesAndPages();
        PageReviseTool.passOrRefusePagesOrShowSelectionPopupMenu(true, passBtn, selectedFilesAndPages);
    }

    @FXML public void onErrorBtnClicked() {
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selectedFilesAndPages = fileController.getSelectedFilesAndPages();
        PageReviseTool.passOrRefusePagesOrShowSelectionPopupMenu(false, refuseBtn, selectedFilesAndPages);
    }

    /**
     * true uploads appendixes and false, in onTakingPicture, takes a picture; each handler passes
     * its own button.
     */
    @FXML void onUploadAppendixes() {
        fileController.uploadAppendixesOrTakingPicture(true, uploadAppendixBtn);
    }

    @FXML void onTakingPicture() {
        fileController.uploadAppendixesOrTakingPicture(false, takePicBtn);
    }

    @FXML void onPageAnnotationSetting() {
        AnnotationSettingController.showAnnotationSettingDialog(FXUtil.getWindow(annotationBtn));
    }

    /**
     * Does nothing in the contrast view, where updateViewModeButtons also disables the export
     * item.
     */
    @FXML void onExportAnnotationReport() {
        if (fileController.getSchema() != fileController.contrastView) {
            fileController.exportPageAnnotationReport(AnnotationToolBoxId.DEFAULT);
        }
    }

    @FXML void onAddBookmark() {
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages = fileController.getSelectedFilesAndPages();
        PageBookmarkTool.addBookmarkOrShowSelectionPopupMenu(addBookmarkBtn, filesAndPages);
    }

    /**
     * The file id and page number come from the currently selected page, so getSelectedPage must
     * not return null here.
     */
    @FXML void onPreflightBtnClicked() {
        FileProofRecordJson fileProofRecord = fileController.getFileParam().getFileJson();
        PreflightController.showPreflightDialog(preflightBtn.getScene().getWindow(),
            fileProofRecord.getBookfsId(),
            fileController.getSelectedPage().getFileId(),
            fileProofRecord.getBookfsName(),
            fileController.getSelectedPage().getPageNo(),
                fileController.getFileParam().getUiMode());
    }

    /**
     * The contrast mode is set before the schema is switched, so the schema listener's call to
     * updateViewModeButtons already sees the new mode. If the contrast view already shows this
     * mode, nothing changes. updateViewModeButtons still runs afterwards, so the radio items are
     * re-derived from the actual mode even when no schema change occurred.
     */
    @FXML public void onSplitContrastBtnClicked() {
        ContrastViewController contrastViewController = (ContrastViewController)fileController.contrastView.getContentController();
        if (fileController.getSchema() != fileController.contrastView ||
            contrastViewController.getContrastMode() != ContrastMode.PIXEL_SPLIT) {
            contrastViewController.setContrastMode(ContrastMode.PIXEL_SPLIT);
            fileController.setSchema(fileController.contrastView);
        }
        updateViewModeButtons();
    }

    @FXML public void onOverlayContrastBtnClicked() {
        ContrastViewController contrastViewController = (ContrastViewController)fileController.contrastView.getContentController();
        if (fileController.getSchema() != fileController.contrastView ||
            contrastViewController.getContrastMode() != ContrastMode.PIXEL_OVERLAY) {
            contrastViewController.setContrastMode(ContrastMode.PIXEL_OVERLAY);
            fileController.setSchema(fileController.contrastView);
        }
        updateViewModeButtons();
    }

    /**
     * Same check-then-switch pattern as onSplitContrastBtnClicked, here for the text split mode.
     */
    @FXML public void onTextSplitContrastBtnClicked() {
        ContrastViewController contrastViewController = (ContrastViewController)fileController.contrastView.getContentController();
        if (fileController.getSchema() != fileController.contrastView ||
            contrastViewController.getContrastMode() != ContrastMode.TEXT_SPLIT) {
            contrastViewController.setContrastMode(ContrastMode.TEXT_SPLIT);
            fileController.setSchema(fileController.contrastView);
        }
        updateViewModeButtons();
    }

    @FXML public void onTextOverlayContrastBtnClicked() {
        ContrastViewController contrastViewController = (ContrastViewController)fileController.contrastView.getContentController();
        if (fileController.getSchema() != fileController.contrastView ||
            contrastViewController.getContrastMode() != ContrastMode.TEXT_OVERLAY) {
            contrastViewController.setContrastMode(ContrastMode.TEXT_OVERLAY);
            fileController.setSchema(fileController.contrastView);
        }
        updateViewModeButtons();
    }

    @FXML public void onMaterialSplitContrastBtnClicked() {
        ContrastViewController contrastViewController = (ContrastViewController)fileController.contrastView.getContentController();
        if (fileController.getSchema() != fileController.contrastView ||
            contrastViewController.getContrastMode() != ContrastMode.MATERIAL_SPLIT) {
            contrastViewController.setContrastMode(ContrastMode.MATERIAL_SPLIT);
            fileController.setSchema(fileController.contrastView);
        }
        updateViewModeButtons();
    }

    /**
     * Same pattern again, for material overlay; this item is visible only with the material
     * compare permission.
     */
    @FXML public void onMaterialOverlayContrastBtnClicked() {
        ContrastViewController contrastViewController = (ContrastViewController)fileController.contrastView.getContentController();
        if (fileController.getSchema() != fileController.contrastView ||
            contrastViewController.getContrastMode() != ContrastMode.MATERIAL_OVERLAY) {
            contrastViewController.setContrastMode(ContrastMode.MATERIAL_OVERLAY);
            fileController.setSchema(fileController.contrastView);
        }
        updateViewModeButtons();
    }

    /**
     * Takes the controller's print pages and the window of printBtn as owner, then leaves every
     * dialog and the choice of task to printConfirm.
     */
    public void onPrint() {
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selectedPage = fileController.getPrintPage();
        ProofVersionJson proofVersion = fileController.getFileParam().getProofVersionJson();
        Window owner = printBtn.getScene().getWindow();
        printConfirm(owner, fileController.getFileParam().getUiMode(), selectedPage, proofVersion);
    }

    /**
     * An empty selection shows an error and stops. Otherwise each selected file gets its own PDF
     * print settings dialog, in the LinkedHashMap's insertion order. Cancelling that dialog gives
     * a null setting, which skips only that file and moves on to the next.
     */
    public void onPrintPdf() {
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selectedPage = fileController.getPrintPage();
        ProofVersionJson proofVersion = fileController.getFileParam().getProofVersionJson();
        Window owner = printBtn.getScene().getWindow();

        if (selectedPage.isEmpty()) {
            FXUtil.showAlert(Alert.AlertType.ERROR, owner, "请选择要打印的页面!");
            return;
        }


        for (Map.Entry<FileProofRecordJson, List<FilePageJson>> entry: selectedPage.entrySet()) {
            FileProofRecordJson file = entry.getKey();

            List<FilePageJson> allPagesOfFile = fileController.getAllPages();
            allPagesOfFile.get(0).getFileId();
            // Annotations are gathered over fileController.getAllPages(), while only the selected
            // page numbers are passed as the print range.
            Map<FilePageJson, List<String>> pageAnnotationsMap = AbstractPrintTask.getPrintPageAnnotations(proofVersion, file, allPagesOfFile);

            // The print range is a list of page numbers; for example, selected pages 3 and 5
            // become [3, 5].
            List<Integer> printPageNoList = entry.getValue().stream().map(FilePageJson::getPageNo).collect(Collectors.toList());

            PdfPrintSetting setting = PdfPrintSettingController.showPdfPrintSettingDialog(owner, file.getBookfsName());

            if (setting != null) {
                PdfPrinting.downloadAndPrint(owner, setting, file, printPageNoList, pageAnnotationsMap);
            }
        }
    }

    /**
     * @Function:printConfirm
     * @Description:打印
     * @param proofVersion
     * @param selectedPages 待打印内容
     */
    public static void printConfirm(Window owner, UIMode uiMode, LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selectedPages, ProofVersionJson proofVersion) {
        // Static, so it can be called without a toolbar instance; selectedPages must be non-null.
        // An empty selection shows an error. A null result from the settings dialog means the user
        // cancelled, and nothing is printed.
        if (selectedPages.isEmpty()) {
            FXUtil.showAlert(Alert.AlertType.ERROR, owner, "请选择要打印的页面!");
            return;
        }
        FXMLHelper.LoadResult fxmlLoadResult = FXMLHelper.loadFXML(PrintSettingController.class, "/fxml/print/PrintSetting.fxml");
        PrintSettingController printSettingController = (PrintSettingController)fxmlLoadResult.getController();
        PrintSettingController.PrintSettingResult result = printSettingController.showPrintSettingDialog(owner, uiMode, proofVersion, selectedPages);

        if (result == null) {
            return;
        }
        PrintSetting printSetting = result.getPrintSetting();
        PrintService printer = result.getPrinter();
        PrintMode printMode = result.getPrintMode();

        // The progress dialog is created for every mode before the switch, but only
        // initPrintTaskAndRun shows it. It is never shown if the EagleRIP license check fails or
        // the Java2D print dialog is cancelled.
        CommonProgressDialog printProgressDialog = new CommonProgressDialog(owner, "点阵打印", null, true, true);

        Util.getLogger("PrintTask").info("CreatePrintTask mode: " + printMode);
        switch (printMode) {
        case OSX_POSTSCRIPT:
            // Any orientation other than "PORTRAIT", compared ignoring case, is treated as
            // landscape.
            int orientation = printSetting.getPageOrientation().equalsIgnoreCase("PORTRAIT") ? PageFormat.PORTRAIT : PageFormat.LANDSCAPE;
            MediaSizeName mediaSizeName = printSettingController.getMediaSizeNameByPaperName(printSetting.getPaperName());
            PageFormat pageFormat = PrintSettingController.getPageFormat(printer, mediaSizeName, orientation);
            // The OS X task receives both the print service name and the PrinterName attribute
            // value, which may be null.
            String deviceName = getPrinterDeviceName(printer);

            OSXPostscriptPrintTask osxPostscriptPS = new OSXPostscriptPrintTask(proofVersion, selectedPages, printSetting, pageFormat, printer.getName(), deviceName, printProgressDialog);
            initPrintTaskAndRun(printProgressDialog, osxPostscriptPS);
            break;
        case WINDOWS_POSTSCRIPT:
            WindowsPostscriptDirectToPrinterTask postscriptPS = new WindowsPostscriptDirectToPrinterTask(proofVersion, selectedPages, printSetting, printer.getName(), printProgressDialog);
            initPrintTaskAndRun(printProgressDialog, postscriptPS);
            break;
        case WINDOWS_GDI:
            Task<Void> winMFCPrintTask = new WindowsNativePrintTask(proofVersion, selectedPages, printSetting, printer.getName(), printProgressDialog);
            initPrintTaskAndRun(printProgressDialog, winMFCPrintTask);
            break;
        case EAGLE_RIP:
            // The EagleRIP task runs only when checkLicense returns true; otherwise this case ends
            // here without printing.
            if (EagleRIPPrintUtil.checkLicense(owner)) {
                Task<Void> eagleRIPPrintTask = new EagleRIPPrintTask(selectedPages, printProgressDialog, proofVersion, printSetting);
                initPrintTaskAndRun(printProgressDialog, eagleRIPPrintTask);
            }
            break;
        default:
            // All other modes print through Java 2D. The PrinterJob work, including the blocking
            // printDialog, runs on the Swing event thread via invokeLater. The task serves as the
            // job's Pageable, and if the user cancels the system print dialog the lambda returns
            // before the task starts.
            SwingUtilities.invokeLater(() -> {
                PrinterJob printerJob = PrinterJob.getPrinterJob();
                Java2DPrintTask task1;
                try {
                    // A failure to select the printer is only printed to stderr, and the job
                    // continues.
                    printerJob.setPrintService(printer);
                } catch (PrinterException e) {
                    e.printStackTrace();
                }

                task1 = new Java2DPrintTask(proofVersion, selectedPages, printSetting, null, printProgressDialog);

                printerJob.setPageable(task1);
                boolean r = printerJob.printDialog();
                if (!r) {
                    return;
                }

                // The page format is computed after the dialog from the printer chosen in the
                // settings dialog, not from any printer picked in the system dialog.
                MediaSizeName mediaSizeName1 = printSettingController.getMediaSizeNameByPaperName(printSetting.getPaperName());
                int orientation1 = printSetting.getPageOrientation().equalsIgnoreCase("PORTRAIT") ? PageFormat.PORTRAIT : PageFormat.LANDSCAPE;
                PageFormat pageFormat1 = PrintSettingController.getPageFormat(printer, mediaSizeName1, orientation1);
                task1.setPrinterJob(printerJob);
                task1.setPageFormat(pageFormat1);

                initPrintTaskAndRun(printProgressDialog, task1);
            });
            break;
        }
    }

    /**
     * Wires the completion handlers and then starts the task on a new thread; a JavaFX Task calls
     * its state handlers on the FX thread. FileNotFoundException is checked before IOException
     * because it is a subclass: its message is shown as is, any other IOException shows a generic
     * launch-failure text, and anything else shows its own message. Failure closes the progress
     * dialog, while success and cancellation only hide it.
     */
    private static void initPrintTaskAndRun(CommonProgressDialog printProgressDialog, Task<Void> task) {
        task.setOnFailed(event -> {
            Throwable e = task.getException();
            if (e instanceof FileNotFoundException) {
                EventBus.getInstance().fireEvent(new ErrorMessageEvent(e.getMessage()));
            } else if (e instanceof IOException) {
                EventBus.getInstance().fireEvent(new ErrorMessageEvent("启动打印程序失败!"));
            } else {
                EventBus.getInstance().fireEvent(new ErrorMessageEvent(e.getMessage()));
            }

            Platform.runLater(printProgressDialog::close);
        });

        EventHandler<WorkerStateEvent> handler = e -> {
            Platform.runLater(printProgressDialog::hide);
        };

        task.setOnSucceeded(handler);
        task.setOnCancelled(handler);

        // The dialog is shown through Platform.runLater because the Java2D branch calls this from
        // the Swing thread, where JavaFX nodes must not be touched directly.
        Platform.runLater(() -> {
            printProgressDialog.setTask(task);
            printProgressDialog.show();
        });

        // The task starts right after the runLater is queued, so it may begin before the dialog is
        // visible.
        new Thread(task).start();
    }

    /**
     * Returns the service's PrinterName attribute value, or null when the service reports none.
     */
    private static String getPrinterDeviceName(PrintService printer) {
        PrintServiceAttributeSet attrSet = printer.getAttributes();
        PrinterName printerNameAttr = (PrinterName)attrSet.get(PrinterName.class);
        if (printerNameAttr != null) {
            return printerNameAttr.getValue();
        }
        return null;
    }

    /**
     * @Function:showContentSearchDialog
     * @Description:显示内容检索对话框
     */
    public void showContentSearchDialog() {
        // searchBtn's user data marks an open search dialog, so a second click does nothing. It is
        // null before the first dialog and true or false after. setUserData(true) autoboxes to
        // Boolean.TRUE, so the identity test holds.
        Boolean dialogShowing = (Boolean)searchBtn.getUserData();
        if (dialogShowing == Boolean.TRUE) {
            return;
        }
        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(SearchPageController.class, "/fxml/filepageview/toolbar/SearchPage.fxml");
        SearchPageController searchPageController = (SearchPageController) result.getController();
        searchPageController.setTopToolbarController(this);
        Parent content = (Parent) result.getNode();
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(FXUtil.getWindow(searchBtn));
        // Non-modal, so the page view stays usable while the search dialog is open.
        dialog.initModality(Modality.NONE);
        dialog.setTitle("内容检索");
        dialog.getDialogPane().setContent(content);
        dialog.setResizable(true);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        Button closeButton = (Button)dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        // The close button is both default and cancel, so Enter and Escape each close the dialog.
        closeButton.setDefaultButton(true);
        closeButton.setCancelButton(true);
        searchBtn.setUserData(true);
        // On hiding, the search content is cleared and the flag reset, so the next click opens a
        // fresh dialog.
        dialog.setOnHidden(event -> {
            searchPageController.clearContent();
            searchBtn.setUserData(false);
        });
        dialog.show();
    }

    /**
     * Does nothing without a selected page. A non-zero code or missing data from the process
     * status call is treated as "still processing" and shown as an error. A failure to reload the
     * proof record afterwards returns without a message.
     */
    @FXML public void onPageRecombine() {
        Window ownerWindow = FXUtil.getWindow(fileController.rootPane);
        FilePageJson page = fileController.getSelectedPage();

        if (page == null) {
            return;
        }

        ProofFileParam fileParam = fileController.getFileParam();
        ProofVersionJson proofVersion = fileParam.getProofVersionJson();

        //文件仍在处理中时不允许进行页面管理
        ClientResponse<FileProofRecordJson> fileStatusResp = fileSvc.getFileProcessStatus(page.getBookFsId());
        if (fileStatusResp.getCode() != 0 || fileStatusResp.getData() == null) {
            FXUtil.showAlert(Alert.AlertType.ERROR, ownerWindow, "文件 \"" + fileParam.getFileName() + "\" 正在处理中, 无法进行页面管理操作!");
            return;
        }

        // The record is fetched again from the server instead of being taken from fileParam, and
        // that fetched copy goes to the dialog.
        ClientResponse<FileProofRecordJson> r = fileSvc.getFileProofRecordJson(fileParam.getFileJson().getId());

        if (r == null || r.getCode() != 0 || r.getData() == null) {
            return;
        }

        FileProofRecordJson proofFile = r.getData();

        //初始化fileSelector
        PageRecombineSrcFileSelector fileSelector;
        UIMode uiMode = fileParam.getUiMode();
        // In these three modes the candidate source files are the other files in the same proof
        // version, excluding the current one by id. Without a proof version, or after a failed
        // request, the list is empty. Other modes select source files through
        // BookProofFileSelector by book and component.
        if (uiMode == UIMode.TYPESETTING_LIST
            || uiMode == UIMode.REVISE_OVERVIEW_TYPESETTING_TYPESET
            || uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET) {
            //候选文件为同一校次中的其他文件
            List<FileProofRecordJson> otherFilesInProofVersion = new ArrayList<>();
            if (proofVersion != null) {
                int pageType = ReviseService.getRequestPageType(uiMode);
                ClientResponse<List<FileProofRecordJson>> resp = reviseService.getFileProofRecord(proofVersion.getId().intValue(), pageType);
                if (resp != null
                    && resp.getCode() == 0
                    && resp.getData() != null) {
                    for (FileProofRecordJson file : resp.getData()) {
                        if (file.getId() == proofFile.getId()) {
                            continue;
                        }
                        otherFilesInProofVersion.add(file);
                    }
                }
            }
            fileSelector = new CandidateFileSelector(otherFilesInProofVersion);
        } else {
            fileSelector = new BookProofFileSelector(fileParam.getUiMode(), fileParam.getBookId(), fileParam.getComponentId());
        }

        PageRecombineController.showPageRecombineDialog(ownerWindow, proofFile, fileSelector);
    }

    /**
     * True only when the button is visible and not disabled; isDisabled also reflects a disabled
     * ancestor.
     */
    public boolean isPageRecombineUsable() {
        return pageRecombineBtn.isVisible() && !pageRecombineBtn.isDisabled();
    }

    /**
     * Same visible-and-enabled test, applied to the bookmark button.
     */
    public boolean isAddBookmarkUsable() {
        return addBookmarkBtn.isVisible() && !addBookmarkBtn.isDisabled();
    }

    /**
     * Pass availability stands for refuse as well, since both buttons get the same checker verdict
     * and the same contrast check in updateButtonStates.
     */
    public boolean isPassAndRefuseUsable() {
        return passBtn.isVisible() && !passBtn.isDisabled();
    }
}

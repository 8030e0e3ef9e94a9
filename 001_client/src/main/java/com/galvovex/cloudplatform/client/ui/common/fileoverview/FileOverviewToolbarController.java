/*
 * Drives the toolbar above a file overview window and relays its controls to a
 * FileOverviewController. That controller must be supplied through setFileOverviewController
 * before the user touches anything, because nearly every handler calls into it. The setter fills a
 * component/proof-version combo box, and choosing an entry passes it back to the controller. The
 * controller in turn calls updateViewMode, setPageNos, setPageCount and updateButtonStates to keep
 * the toolbar in step with the view. Settings toggles are written to PreferenceManager, and when
 * the settings menu opens, its items are re-read from the controller and from those same
 * preferences.
 */
package com.galvovex.cloudplatform.client.ui.common.fileoverview;

import com.galvovex.cloudplatform.client.common.ActionStateChecker;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PermissionCheckTool;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.event.ComponentStateChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationSettingController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.AnnotationToolBoxId;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.page.PageAnnotationTool;
import com.galvovex.cloudplatform.client.ui.common.page.PageReviseTool;
import com.galvovex.cloudplatform.client.ui.common.revise.BookComponentAuthData;
import com.galvovex.cloudplatform.client.ui.common.revise.PageBookmarkTool;
import com.galvovex.cloudplatform.client.ui.publisher.collect.BookResourceService;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentApiJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.StringTokenizer;

import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;

public class FileOverviewToolbarController {
    @FXML HBox rootBox;
    @FXML ToggleButton toggleMeasureButton;
    @FXML MenuButton settingButton;
    @FXML Button sendBackBtn;
    @FXML Button sendAllBackBtn;

    @FXML ToggleGroup viewModeToggleGroup;
    @FXML ToggleButton fileOverviewButton;
    @FXML ToggleButton onePageViewButton;
    @FXML ToggleButton twoPageViewButton;
    @FXML ToggleButton jointPageViewButton;

    @FXML Button matchWindowButton;
    @FXML Button matchWindowWidthButton;
    @FXML Button prevPageBtn;
    @FXML TextField pageNoTextField;
    @FXML Label totalPageText;
    @FXML Label pageSeparator;
    @FXML Button nextPageBtn;
    @FXML Label scaleText;
    @FXML Button zoomInButton;
    @FXML Slider scaleSlider;
    @FXML Button zoomOutButton;
    @FXML Tooltip scaleSliderTooltip;
    @FXML Button plateCompareBtn;
    @FXML Button printBtn;
    @FXML Button printPdfBtn;

    @FXML CheckMenuItem showTrimBoxMenuItem;
    @FXML RadioMenuItem topPagePositionLeftMenuItem;
    @FXML RadioMenuItem topPagePositionRightMenuItem;

    @FXML CheckMenuItem showHiResPreviewImageMenuItem;

    @FXML CheckMenuItem scrollTurnPageMenuItem;

    /**
     * Entries come in groups, one group per component: a header entry whose proof version is null,
     * followed by one entry per visible proof version of that component.
     */
    @FXML ComboBox<ComponentAndProofVersion> componentComboBox;

    @FXML Button passButton;
    @FXML Button refuseButton;
    @FXML Button takePicBtn;
    @FXML Button uploadAppendixBtn;
    @FXML Button addBookMarkButton;

    @FXML MenuButton annotationBtn;
    @FXML MenuItem exportReportMenuItem;
    @FXML MenuItem annotationSettingMenuItem;

    /**
     * Set once in setFileOverviewController; almost every handler dereferences it, so the toolbar
     * cannot be used before that call.
     */
    private FileOverviewController fileOverviewController;
    /** 当前选中的页面序号 **/
    private String currentPageNos;
    /**
     * Set to true only while sendBackComponents removes entries from the combo box, so that
     * onComponentSelected ignores the value changes those removals cause.
     */
    private boolean skipEvent = false;

    @FXML
    void initialize() {
        // Mirrors the slider into the tooltip and label as a whole percent; for example, a value
        // of 1.25 is shown as "125%".
        scaleSlider.valueProperty().addListener((ChangeListener<Number>) (ov, oldVal, newVal) -> {
            String scaleStr = String.format("%.0f", newVal.doubleValue() * 100) + "%";
            scaleSliderTooltip.setText("当前比例：" + scaleStr);
            scaleText.setText(scaleStr);
        });

        // Enter and loss of focus both run the same jump, so pressing Enter and then leaving the
        // field runs it twice with the same text.
        pageNoTextField.setOnAction(e -> changePageByPageNo());
        //当页码输入文本框失去焦点时，根据其中内容跳转至指定页面
        pageNoTextField.focusedProperty().addListener((ChangeListener<Boolean>) (ov, oldVal, newVal) -> {
            if(!newVal) {
                changePageByPageNo();
            }
        });

        // A toggle group lets the user click the selected button again and leave nothing selected;
        // putting the old toggle back keeps exactly one view mode button selected.
        viewModeToggleGroup.selectedToggleProperty().addListener((ChangeListener<Toggle>) (ov, oldVal, newVal) -> {
            if (newVal == null) {
                viewModeToggleGroup.selectToggle(oldVal);
            }
        });

        // Each time the settings menu opens, its items are re-synced from the controller and from
        // stored preferences, so a failed server update or a change made elsewhere never leaves a
        // stale check mark. The missing-key defaults are false for hi-res images and true for
        // scroll page turning.
        settingButton.showingProperty().addListener((ChangeListener<Boolean>) (ov, oldVal, newVal) -> {
            if (newVal) {
                boolean topPageRight = fileOverviewController.isTopPageRight();
                if (topPageRight) {
                    topPagePositionRightMenuItem.setSelected(true);
                }else {
                    topPagePositionLeftMenuItem.setSelected(true);
                }
                showTrimBoxMenuItem.setSelected(fileOverviewController.isShowTrimBox());

                boolean hiResPageImg = PreferenceManager.settingNode().getBoolean("FileOverviewShowHiResPageImage", false);
                showHiResPreviewImageMenuItem.setSelected(hiResPageImg);

                boolean scrollTurnPage = PreferenceManager.settingNode().getBoolean("FilePreviewScrollTurnPage", true);
                scrollTurnPageMenuItem.setSelected(scrollTurnPage);
            }
        });

        // The converter produces the text for the closed combo box, "component  |  version"; a
        // header entry, which has no version, shows just the component name.
        componentComboBox.setConverter(FXUtil.createStringConverter(compAndVersion -> {
            BookComponentApiJson component = compAndVersion.getComponent();
            ProofVersionJson proofVersion = compAndVersion.getProofVersion();
            StringJoiner sj = new StringJoiner("  |  ");
            sj.add(component.getComName());
            if (proofVersion != null) {
                sj.add(proofVersion.getVersionNo());
            }
            return sj.toString();
        }));
        // In the drop-down list, header entries are disabled and drawn in gray with the component
        // name, so they cannot be picked. Version entries get a 20-pixel padding region as their
        // graphic, which indents them under their header, and show only the version number.
        componentComboBox.setCellFactory(listView -> new ListCell<ComponentAndProofVersion>() {
            private final Region paddingRegion = new Region();
            @Override
            public void updateItem(ComponentAndProofVersion compAndVersion, boolean empty) {
                super.updateItem(compAndVersion, empty);
                if (empty) {
                    setText(null);
                    setDisable(false);
                    setGraphic(null);
                }else {
                    if (compAndVersion.getProofVersion() == null) {
                        setDisable(true);
                        setGraphic(null);
                        setTextFill(Color.GRAY);
                        setText(compAndVersion.getComponent().getComName());
                    } else {
                        setDisable(false);
                        paddingRegion.setPrefWidth(20);
                        setGraphic(paddingRegion);
                        setText(compAndVersion.getProofVersion().getVersionNo());
                    }
                }
            }
        });
        // Each annotation type in the menu toggles the matching annotation tool on the controller.
        PageAnnotationTool.initAnnotationMenuItems(annotationBtn,
                annotationType -> fileOverviewController.toggleAnnotationTool(null, annotationType));

        FXUtil.separatorAutoAdjust(rootBox);
    }

    /**
     * Reads the page field and jumps according to the current view mode; in any other mode, such
     * as PAGE_OVERVIEW, the text is ignored.
     */
    private void changePageByPageNo() {
        String viewMode = fileOverviewController.getViewMode();
        if (viewMode.equals("ONE_PAGE_VIEW")) {
            // Any exception is caught, whether from parsing or from the jump itself, and the field
            // is reset to the last accepted page text.
            try {
                int pageNo = Integer.parseInt(pageNoTextField.getText());
                fileOverviewController.gotoPages(pageNo);
            } catch (Exception e) {
                setPageNos(currentPageNos);
            }
        }else if (viewMode.equals("TWO_PAGE_VIEW") || viewMode.equals("JOINT_PAGE_VIEW")) {
            // Typing a pair such as "4,5" or "4；5" is accepted: ASCII and full-width separators
            // both split the text and only the first number is used. getPagePairNo then expands it
            // into the left/right pair that contains that page. Text with no tokens does nothing
            // and leaves the field as typed.
            StringTokenizer st = new StringTokenizer(pageNoTextField.getText(), " ,;:，；：");
            if (st.hasMoreTokens()) {
                try {
                    int pageNo = Integer.parseInt(st.nextToken());
                    int[] pageNos = fileOverviewController.getPagePairNo(pageNo);
                    int leftPageNo = pageNos[0];
                    int rightPageNo = pageNos[1];
                    fileOverviewController.gotoPages(leftPageNo, rightPageNo);
                } catch (Exception ex) {
                    setPageNos(currentPageNos);
                }
            }
        }
    }

    /*** 设置当前选中的页码序号 **/
    void setPageNos(String pageNos) {
        // A null value is stored as-is but shown as an empty field.
        currentPageNos = pageNos;
        pageNoTextField.setText(pageNos == null ? "" : pageNos);
    }

    @FXML
    void onSendBack() {
        // Sends back only the component of the selected entry, with the flag true.
        sendBackComponents(Collections.singletonList(componentComboBox.getValue().getComponent()), true);
    }

    @FXML
    void onSendAllBack() {
        // One component can appear in several entries (its header and each version), so duplicates
        // are skipped with contains, which relies on the component's equals. Every distinct
        // component is then sent back with the flag false.
        List<BookComponentApiJson> components = new ArrayList<>();
        for (ComponentAndProofVersion item : componentComboBox.getItems()) {
            if (!components.contains(item.getComponent())) {
                components.add(item.getComponent());
            }
        }
        sendBackComponents(components, false);
    }

    private void sendBackComponents(List<BookComponentApiJson> components, boolean flag) {
        StringJoiner sj = new StringJoiner(", ");
        StringJoiner compIdSj = new StringJoiner(",");
        for (BookComponentApiJson component : components) {
            sj.add(component.getComName());
            compIdSj.add(String.valueOf(component.getId()));
        }
        // The confirmation lists every component name. The service call runs only if the user
        // confirms, and it receives the typed reason and the ids as a comma-joined string, for
        // example "12,15".
        String headerText = GlobalVars.getCustomColumnComponent() + "：" + sj + "\n您确认需要退回吗？";
        FXUtil.showConfirmWithRemarkInput(sendBackBtn.getScene().getWindow(),
                headerText, "原因:", reason -> {
                    BookResourceService bookResourceService = ServiceFactory.defaultInstance().
                            getServiceImpl(BookResourceService.class);

                    ClientResponse<List<Integer>> resp = bookResourceService.
                            rebackPrintSign(compIdSj.toString(), reason, flag);
                    // Only entries whose component id appears in the ids the server returns are
                    // removed. This may be fewer than were requested.
                    if (resp != null && resp.getCode() == 0) {
                        List<Integer> sendBackCompIds = resp.getData();
                        skipEvent = true;
                        componentComboBox.getItems().removeIf(compAndVersion ->
                                sendBackCompIds.contains(compAndVersion.getComponent().getId()));
                        skipEvent = false;
                        // With no entries left there is nothing to show, so the window is closed.
                        // Otherwise the first remaining version entry is selected; this happens
                        // after skipEvent is reset, so the selection reaches the controller.
                        if (componentComboBox.getItems().isEmpty()) {
                            FileOverviewUI.closeFileOverviewUI(sendBackBtn.getScene().getWindow());
                        }else {
                            componentComboBox.getItems().stream()
                                    .filter(c -> c.getProofVersion() != null)
                                    .findFirst().ifPresent(c -> componentComboBox.setValue(c));
                        }
                        // A state-change event is fired for every component in the request,
                        // including any the server did not report as sent back.
                        for (BookComponentApiJson component1 : components) {
                            EventBus.getInstance().fireEvent(new ComponentStateChangedEvent(component1.getId()));
                        }
                    }
                });
    }

    @SuppressWarnings("Duplicates")
    @FXML void onPageZoomOutBtnClicked() {
        // Adding 0.5 before the cast rounds the slider value to the nearest whole percent, so
        // 0.8999 becomes 90 rather than 89. A value already on a multiple of ten steps down by ten
        // (100 becomes 90); any other value drops to the multiple below it (87 becomes 80).
        int scale = (int) (scaleSlider.getValue() * 100 + 0.5);
        double newScale;
        if (scale % 10 == 0) {
            newScale = scale - 10;
        } else {
            newScale = Math.floor(scale / 10.0) * 10;
        }
        // The result is never below 10%; the slider receives a fraction, for example 0.8 for 80.
        newScale = Math.max(10, newScale);
        scaleSlider.setValue(newScale / 100);
    }

    @SuppressWarnings("Duplicates")
    @FXML
    void onPageZoomInBtnClicked() {
        // Mirror of zoom-out: a multiple of ten steps up by ten (100 becomes 110), and anything
        // else rises to the next multiple (87 becomes 90). The result is capped at 400%.
        int scale = (int) (scaleSlider.getValue() * 100 + 0.5);
        double newScale;
        if (scale % 10 == 0) {
            newScale = scale + 10;
        }else {
            newScale = Math.ceil(scale / 10.0) * 10;
        }
        newScale = Math.min(400, newScale);
        scaleSlider.setValue(newScale / 100);
    }

    @FXML
    void onPrevPageBtnClicked() {
        fileOverviewController.onPrevPageBtnClicked();
    }

    @FXML
    void onNextPageBtnClicked() {
        fileOverviewController.onNextPageBtnClicked();
    }

    @FXML
    void onPrint() {
        fileOverviewController.onPrint();
    }

    @FXML
    void onPrintPdf() {
        fileOverviewController.onPrintPdf();
    }

    @FXML
    void onPageOverviewBtnClicked() {
        fileOverviewController.switchToViewMode("PAGE_OVERVIEW");
    }

    @FXML
    void onOnePageViewBtnClicked() {
        fileOverviewController.switchToViewMode("ONE_PAGE_VIEW");
    }

    @FXML
    void onTwoPageViewBtnClicked() {
        fileOverviewController.switchToViewMode("TWO_PAGE_VIEW");
    }

    @FXML
    void onJointPageOverviewBtnClicked() {
        fileOverviewController.switchToViewMode("JOINT_PAGE_VIEW");
    }

    @FXML
    void onMatchWindowBtnClicked() {
        fileOverviewController.onMatchWindowBtnClicked();
    }

    @FXML
    void onMatchWindowWidthBtnClicked() {
        fileOverviewController.onMatchWindowWidthBtnClicked();
    }

    @FXML
    void onToggleMeasureBtnClicked() {
        fileOverviewController.toggleMeasure();
    }

    @FXML
    void onToggleTopPagePosition() {
        // Without a selected file nothing is sent. The controller's layout changes only when the
        // server replies with code 0; otherwise the radio item keeps the user's choice until the
        // menu is next opened and re-synced.
        FileProofRecordJson selectedFile = fileOverviewController.getSelectedFile();
        if (selectedFile != null) {
            boolean onRight = topPagePositionRightMenuItem.isSelected();
            FileService fileSvc = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);
            ClientResponse<Boolean> resp = fileSvc.setFileTopPagePosition(selectedFile.getBookfsId(), onRight);
            if (resp.getCode() == 0) {
                fileOverviewController.updateTopPagePosition(onRight);
            }
        }
    }

    @FXML
    void onToggleShowTrimBox() {
        fileOverviewController.setShowTrimBox(showTrimBoxMenuItem.isSelected());
    }

    @FXML
    void onToggleHiResPageImage() {
        // The preference is stored before the controller is told, so the controller can read the
        // new value when it refreshes.
        PreferenceManager.settingNode().putBoolean("FileOverviewShowHiResPageImage", showHiResPreviewImageMenuItem.isSelected());
        fileOverviewController.updateShowHiResPageImage();
    }

    @FXML
    void onToggleScrollTurnPage() {
        // Only the preference is stored here; no other code in this class reads it apart from the
        // settings-menu sync.
        PreferenceManager.settingNode().putBoolean("FilePreviewScrollTurnPage", scrollTurnPageMenuItem.isSelected());
    }

    /**
     * Journal clients get the list they passed in, unchanged. Other clients get a copy. In the
     * file-check, publisher-revise and print-check modes, and their revise-overview variants,
     * versions whose status equals TYPESETTING are dropped; in any other mode the copy keeps every
     * version.
     */
    private List<ProofVersionJson> filterVersions(List<ProofVersionJson> revisions) {
        if (GlobalVars.isJournalClient()) {
            return revisions;
        }
        UIMode uiMode = fileOverviewController.getFileOverviewParam().getUiMode();
        List<ProofVersionJson> retList = new ArrayList<>(revisions);
        if (uiMode == UIMode.FILE_CHECK || uiMode == UIMode.REVISE_OVERVIEW_FILE_CHECK) {
            retList.removeIf(ver -> ver.getStatus() == ComponentState.TYPESETTING.getValue());
        } else if (uiMode == UIMode.PUBLISHER_REVISE || uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE) {
            retList.removeIf(ver -> ComponentState.TYPESETTING.getValue() == (ver.getStatus()));
        } else if (uiMode == UIMode.PRINT_CHECK || uiMode == UIMode.REVISE_OVERVIEW_PRINT_CHECK) {
            retList.removeIf(ver -> ComponentState.TYPESETTING.getValue() == (ver.getStatus()));
        }
        return retList;
    }

    /** 设置主控制器，并根据构件及其校样版本填充下拉框 */
    void setFileOverviewController(FileOverviewController fileOverviewController) {
        this.fileOverviewController = fileOverviewController;
        FileOverviewParam param = this.fileOverviewController.getFileOverviewParam();
        LinkedHashMap<BookComponentApiJson, List<ProofVersionJson>> componentAndVersions = param.getComponentAndProofVersions();
        // The list is rebuilt from scratch in the parameter map's insertion order. Components left
        // with no version after filtering get no header at all.
        componentComboBox.getItems().clear();
        for (Map.Entry<BookComponentApiJson, List<ProofVersionJson>> entry : componentAndVersions.entrySet()) {
            List<ProofVersionJson> proofVersions = filterVersions(entry.getValue());
            if (!proofVersions.isEmpty()){
                BookComponentApiJson component = entry.getKey();
                // 添加不可用的项作为分隔
                componentComboBox.getItems().add(new ComponentAndProofVersion(component, null));
                for (ProofVersionJson proofVersion : proofVersions) {
                    componentComboBox.getItems().add(new ComponentAndProofVersion(component, proofVersion));
                }
            }
        }
        // The first selectable entry is always a version entry, never a header. If there is none,
        // button states are refreshed directly so the action buttons are hidden.
        ComponentAndProofVersion firstItem = componentComboBox.getItems().stream()
                .filter(c -> c.getProofVersion() != null).findFirst().orElse(null);
        if (firstItem != null) {
            componentComboBox.setValue(firstItem);
        }else {
            updateButtonStates();
        }

        // Keeps the measure toggle button in step with the measure tool when the tool is turned on
        // or off from elsewhere. Reading get() inside the listener revalidates the property, so
        // later changes fire again.
        ReadOnlyBooleanProperty measureActivatedProp = this.fileOverviewController.measureTool.activatedProperty();
        measureActivatedProp.addListener((InvalidationListener) o -> toggleMeasureButton.setSelected(measureActivatedProp.get()));
    }

    @FXML
    void onComponentSelected(){
        // Ignored while entries are being removed after a send-back; the value then is a
        // by-product of the removal, not a user choice.
        if (!skipEvent) {
            ComponentAndProofVersion componentAndProofVersion = componentComboBox.getValue();
            // 取当前选中的version
            fileOverviewController.onComponentAndProofVersionSelected(componentAndProofVersion);
        }
    }

    @SuppressWarnings("Duplicates")
    void updateViewMode(String newViewMode) {
        boolean enableViewModeControls = true;
        boolean enablePageZoomControls = true;
        boolean enablePageNavControls = true;
        boolean enableMeasureControl = true;
        boolean enableSettingControl = true;
        boolean enableFitPageControl = true;
        boolean enablePrintControls = true;
        boolean enablePlateCompare = true;

        fileOverviewButton.setSelected(false);
        onePageViewButton.setSelected(false);
        twoPageViewButton.setSelected(false);
        jointPageViewButton.setSelected(false);

        switch(newViewMode) {
            // "EMPYT" disables every control group, including view switching, printing and plate
            // compare.
            case "EMPYT":
                enableViewModeControls = false;
                enablePageZoomControls = false;
                enablePageNavControls = false;
                enableMeasureControl = false;
                enableSettingControl = false;
                enableFitPageControl = false;
                enablePrintControls = false;
                enablePlateCompare = false;
                break;

            // The overview keeps view switching, printing and plate compare available, but zoom,
            // page navigation, measuring, settings and fit-to-window have no meaning for the
            // thumbnail grid.
            case "PAGE_OVERVIEW":
                fileOverviewButton.setSelected(true);
                enablePageZoomControls = false;
                enablePageNavControls = false;
                enableMeasureControl = false;
                enableSettingControl = false;
                enableFitPageControl = false;
                break;

            case "ONE_PAGE_VIEW":
                onePageViewButton.setSelected(true);
                break;

            case "TWO_PAGE_VIEW":
                twoPageViewButton.setSelected(true);
                break;

            case "JOINT_PAGE_VIEW":
                jointPageViewButton.setSelected(true);
                break;
        }

        fileOverviewButton.setDisable(!enableViewModeControls);
        onePageViewButton.setDisable(!enableViewModeControls);
        twoPageViewButton.setDisable(!enableViewModeControls);
        jointPageViewButton.setDisable(!enableViewModeControls);

        scaleText.setDisable(!enablePageZoomControls);
        zoomInButton.setDisable(!enablePageZoomControls);
        scaleSlider.setDisable(!enablePageZoomControls);
        zoomOutButton.setDisable(!enablePageZoomControls);

        prevPageBtn.setDisable(!enablePageNavControls);
        pageNoTextField.setDisable(!enablePageNavControls);
        totalPageText.setDisable(!enablePageNavControls);
        pageSeparator.setDisable(!enablePageNavControls);
        nextPageBtn.setDisable(!enablePageNavControls);

        toggleMeasureButton.setDisable(!enableMeasureControl);
        settingButton.setDisable(!enableSettingControl);
        matchWindowButton.setDisable(!enableFitPageControl);
        matchWindowWidthButton.setDisable(!enableFitPageControl);

        printBtn.setDisable(!enablePrintControls);
        printPdfBtn.setDisable(!enablePrintControls);
        plateCompareBtn.setDisable(!enablePlateCompare);
    }

    /**
     * Exposes the slider's value, so the slider is the source of the scale; the zoom buttons keep
     * it between 0.1 and 4.0.
     */
    DoubleProperty getScaleProperty() {
        return scaleSlider.valueProperty();
    }

    /**
     * A count of zero or less clears the page field, but currentPageNos keeps its old value.
     */
    public void setPageCount(int pageCount) {
        totalPageText.setText(String.valueOf(pageCount));
        if (pageCount <= 0) {
            pageNoTextField.setText("");
        }
    }

    @FXML
    void onPlateCompare() {
        BookComponentApiJson component = componentComboBox.getValue().getComponent();
        fileOverviewController.onPlateCompare(component);
    }

    /** 根据当前视图模式为选中页面添加书签 **/
    @FXML
    void onAddBookMark(){
        String viewMode = fileOverviewController.getViewMode();
        // In one-page view and the overview, the selected pages are bookmarked directly. In
        // two-page and joint views, the tool is given the button so it can show a menu for
        // choosing between pages; other modes do nothing.
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages = fileOverviewController.getSelectedFilesAndPages();
        if (viewMode.equals("ONE_PAGE_VIEW") || viewMode.equals("PAGE_OVERVIEW")) {
            PageBookmarkTool.addBookmark(FXUtil.getWindow(addBookMarkButton), filesAndPages);
        }else if (viewMode.equals("TWO_PAGE_VIEW") || viewMode.equals("JOINT_PAGE_VIEW")) {
            PageBookmarkTool.addBookmarkOrShowSelectionPopupMenu(addBookMarkButton, filesAndPages);
        }
    }

    @FXML
    void onPass() {
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selectedFilesAndPages = fileOverviewController.getSelectedFilesAndPages();
        String viewMode = fileOverviewController.getViewMode();
        // Two-page and joint views can show a menu for choosing which page to pass; the other
        // modes pass the whole selection at once.
        if(viewMode.equals("TWO_PAGE_VIEW") || viewMode.equals("JOINT_PAGE_VIEW")){
            PageReviseTool.passOrRefusePagesOrShowSelectionPopupMenu(true, passButton, selectedFilesAndPages);
        }else{
            PageReviseTool.passPages(FXUtil.getWindow(refuseButton), selectedFilesAndPages);
        }
    }

    @FXML
    void onRefuse() {
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selectedFilesAndPages = fileOverviewController.getSelectedFilesAndPages();
        String viewMode = fileOverviewController.getViewMode();
        // Same split as onPass: a choice menu in two-page and joint views, a direct refusal of the
        // selection otherwise.
        if(viewMode.equals("TWO_PAGE_VIEW") || viewMode.equals("JOINT_PAGE_VIEW")){
            PageReviseTool.passOrRefusePagesOrShowSelectionPopupMenu(false, refuseButton, selectedFilesAndPages);
        }else{
            PageReviseTool.refusePages(FXUtil.getWindow(refuseButton), selectedFilesAndPages);
        }
    }

    @FXML
    void onTakingPicture() {
        uploadAppendixesOrTakingPicture(false);
    }

    @FXML
    void onUploadAppendixes() {
        uploadAppendixesOrTakingPicture(true);
    }

    private void uploadAppendixesOrTakingPicture(boolean upload) {
        // The current proof version and the selected file are read before any check, so both must
        // exist when this runs.
        String viewMode = fileOverviewController.getViewMode();
        int proofVersionId = fileOverviewController.getCurrentProofVersion().getId();
        int fileProofRecordId = fileOverviewController.getSelectedFile().getId();
        List<FilePageJson> selectedPages = fileOverviewController.getSelectedPages();
        // The overview can hold many selected pages, so exactly one is required there. In page
        // views the tool receives the selected pages and the button of the chosen action, which it
        // can use to show a choice menu.
        if (viewMode.equals("PAGE_OVERVIEW") && selectedPages.size() != 1) {
            FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(takePicBtn), "请选择一个页面!");
        }else {
            PageReviseTool.uploadAppendixesOrTakingPictureOrShowSelectionPopupMenu(upload,
                    upload ? uploadAppendixBtn : takePicBtn,
                    proofVersionId, fileProofRecordId, selectedPages);
        }
    }

    @FXML
    void onExportAnnotationReport() {
        fileOverviewController.exportPageAnnotationReport(AnnotationToolBoxId.DEFAULT);
    }

    @FXML
    void onPageAnnotationSetting() {
        AnnotationSettingController.showAnnotationSettingDialog(FXUtil.getWindow(annotationBtn));
    }

    /**
     * Derives each action button's visibility from the UI mode, permissions and the states of the
     * current component, version and file.
     */
    public void updateButtonStates() {
        UIMode uiMode = fileOverviewController.getFileOverviewParam().getUiMode();
        ProofVersionJson curVersion = fileOverviewController.getCurrentProofVersion();
        BookComponentApiJson curComponent = fileOverviewController.getCurrentComponent();
        FileProofRecordJson curFile = fileOverviewController.getSelectedFile();
        BookComponentAuthData curComponentAuthData = fileOverviewController.getCurrentComponentAuthData();
        // Without a current version or component, every action button is hidden and no permission
        // check is made.
        if (curVersion == null || curComponent == null) {
            sendBackBtn.setVisible(false);
            sendAllBackBtn.setVisible(false);
            annotationBtn.setVisible(false);
            printBtn.setVisible(false);
            printPdfBtn.setVisible(false);
            plateCompareBtn.setVisible(false);
            passButton.setVisible(false);
            refuseButton.setVisible(false);
            uploadAppendixBtn.setVisible(false);
            takePicBtn.setVisible(false);
            addBookMarkButton.setVisible(false);
            return;
        }

        // A missing file is passed to the checker as file status -1.
        ActionStateChecker checker = new ActionStateChecker(uiMode, curComponent.getCompState(),
                curVersion.getStatus(), curFile == null ? -1 : curFile.getFileStatus());

        // Send-back buttons appear only in PRINT_DISTRIBUTION mode.
        sendBackBtn.setVisible(uiMode == UIMode.PRINT_DISTRIBUTION);
        sendAllBackBtn.setVisible(uiMode == UIMode.PRINT_DISTRIBUTION);

        boolean hasDotPrintPermission = PermissionCheckTool.hasDotPrintPermission(uiMode);
        boolean hasPdfPrintPermission = PermissionCheckTool.hasPdfPrintPermission(uiMode);
        // Printing is visible either with the matching print permission or in one of the three
        // print-related list modes, regardless of permission.
        printBtn.setVisible(hasDotPrintPermission
                || uiMode == UIMode.PRINT_DISTRIBUTION
                || uiMode == UIMode.PRINTSHEET_LIST
                || uiMode == UIMode.PREPRINTSHEET_LIST
        );
        printPdfBtn.setVisible(hasPdfPrintPermission
                || uiMode == UIMode.PRINT_DISTRIBUTION
                || uiMode == UIMode.PRINTSHEET_LIST
                || uiMode == UIMode.PREPRINTSHEET_LIST
        );
        // Plate compare needs all three conditions: one of the two sheet-list modes, the
        // surface-compare permission, and the tool being installed locally.
        plateCompareBtn.setVisible((uiMode == UIMode.PRINTSHEET_LIST || uiMode == UIMode.PREPRINTSHEET_LIST)
                && PermissionCheckTool.hasSurfaceComparePermission(uiMode)
                && PlateCompareUtil.isPlateCompareToolInstalled());

        ActionStateChecker.ActionState passRefuseActionState = checker.checkPagePassRefuseAction(curComponentAuthData);
        // The pass/refuse state is applied to four controls at once. The Windows check on the
        // photo button must come after this step, since applyToControls would overwrite it.
        passRefuseActionState.applyToControls(passButton, refuseButton, uploadAppendixBtn, takePicBtn);
        // 仅在windows平台显示加拍
        takePicBtn.setVisible(takePicBtn.isVisible() && Util.isWindows());

        checker.checkAddBookMarkAction().applyToControl(addBookMarkButton);

        ActionStateChecker.ActionState annotationState = checker.checkAnnotationAction(curComponentAuthData);
        annotationBtn.setVisible(annotationState.isVisible());
        // The annotation button follows the checker's visibility, while its annotation-type items
        // are shown only when the action is not disabled.
        PageAnnotationTool.setAnnotationMenuItemsVisible(annotationBtn, !annotationState.isDisable());
    }

    /**
     * Header and version entries of one component share the same component object, so each match
     * updates that object in place. Button states are not recomputed here.
     */
    public void onComponentStateChange(ComponentStateChangedEvent event) {
        for (ComponentAndProofVersion compAndVersion : componentComboBox.getItems()) {
            BookComponentApiJson component = compAndVersion.getComponent();
            if (component != null && component.getId() == event.getComponentId()) {
                component.setCompState(event.getNewComponentState());
            }
        }
    }

}

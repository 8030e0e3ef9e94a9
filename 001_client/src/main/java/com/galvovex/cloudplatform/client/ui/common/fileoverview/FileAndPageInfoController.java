/*
 * Drives the side information panels of a proof-file view: from the selected proof version, file
 * and pages it decides which panels to show and fills them with data fetched through
 * ServiceFactory services. setCurrentProofVersionFileAndPages is the entry point; it compares the
 * new selection with the stored one and refreshes only the panels the change affects, each gated
 * by a bit in the visibleParts mask. Per-version check and issue info and per-file spot colors are
 * cached in maps that live as long as the controller. Edit actions open a modal text dialog, send
 * the text through a service and then re-run the matching update method to redraw that panel.
 * initialize must run first, through FXML loading, because it binds the table columns and starts
 * with every panel hidden.
 */
package com.galvovex.cloudplatform.client.ui.common.fileoverview;

import com.galvovex.cloudplatform.client.common.ActionStateChecker;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.event.PageStateChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report.ProofFileReportUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.AppendixBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ChromaticNumberTableController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.PageAnnotationToolBoxController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.PageBookmarkToolBoxController;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.page.PageAnnotationSupport;
import com.galvovex.cloudplatform.client.ui.common.revise.BookComponentAuthData;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.cloudplatform.client.ui.common.revise.errordialog.PageErrorStateService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.BookResourceService;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentCheckInfoJson;
import com.galvovex.mrp.web.jsonEntity.client.BookComponentIssueInfoJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.SpotColorJson;
import com.galvovex.mrp.web.jsonEntity.proof.FilePageStateJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.PageProofAttachmentJson;
import com.galvovex.mrp.web.jsonEntity.proof.PageProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.StringJoiner;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.util.Callback;

import javax.ws.rs.client.InvocationCallback;

public class FileAndPageInfoController {
    
    /**
     * Panel flags are distinct powers of two, so several can be OR-ed into one mask;
     * PAGE_PROOF_USER, EDIT_COMPONENT_ISSUE_INFO and PROOF_READING_ACTIONS switch sub-items inside
     * a panel rather than a whole panel.
     */
    public static final int PAGE_PROOF_STATE_INFO = 1;
    public static final int PAGE_PROOF_USER = 2;
    public static final int COMPONENT_CHECK_INFO = 4;
    public static final int COMPONENT_ISSUE_INFO = 8;
    public static final int COMPONENT_FEEDBACK_INFO = 16;
    public static final int FILE_INFO = 32;
    public static final int PRINT_DISTRIBUTE_INFO = 64;
    public static final int BOOK_MARK = 128;
    public static final int PAGE_ANNOTATION = 256;
    public static final int EDIT_COMPONENT_ISSUE_INFO = 512; // 审查信息面板是否显示“编辑审查备注”按钮
    public static final int PROOF_READING_ACTIONS = 1024; // 照排校对页面信息面板是否显示“编辑错误原因”按钮，删除附件按钮
    
    /**
     * 511 is 1+2+4+...+256, i.e. every flag up to PAGE_ANNOTATION, so the two editing flags (512
     * and 1024) start off and must be turned on with setPartVisible.
     */
    private int visibleParts = 511;

    /**
     * Every panel is a direct child of this box; initialize hides them all and listens to their
     * visibility to restyle the top one.
     */
    @FXML
    VBox rootBox;

    // [页面信息]
    @FXML
    HBox pageProofStateTitleBox;
    @FXML
    Label rightStateLabel;
    @FXML
    Label errorStateLabel;
    @FXML
    Label unproofStateLabel;
    @FXML
    HBox proofUserTitleBox;
    @FXML
    Label proofUserLabel;
    @FXML
    HBox errorMsgTitleBox;
    @FXML
    Label errorMsgLabel;
    @FXML
    Button editErrorMessageButton;
    @FXML
    HBox appendixTitleBox;
    @FXML
    VBox appendixListBox;

    // [反馈信息]
    @FXML
    HBox feedbackTitleBox;
    @FXML
    VBox feedbackContentBox;
    @FXML
    Label modifyUserLabel;
    @FXML
    Label modifyTimeLabel;
    @FXML
    Label modifyRemarkLabel;

    // [签发信息]
    @FXML
    HBox issueInfoTitleBox;
    @FXML
    VBox issueInfoContentBox;
    @FXML
    Label issuedUserLabel;
    @FXML
    Label issuedTimeLabel;
    @FXML
    Label issuedRemarkLabel;

    // [审查信息]
    @FXML
    Pane checkInfoTitleBox;
    @FXML
    Pane checkInfoContentBox;
    @FXML
    Label checkedUserLabel;
    @FXML
    Label checkedTimeLabel;
    @FXML
    Label checkedRemarkLabel;
    @FXML
    Button editCheckInfoButton;

    // [文件信息]:
    @FXML
    HBox fileInfoTitleBox;
    @FXML
    VBox fileInfoContentBox;
    @FXML
    Label pageSizeLabel; 
    @FXML
    Label pageTrimBoxSizeLabel; 
    /**
     * updateFileInfo puts this button, and the trim box one below, as the graphic of the matching
     * size label when pages of the file disagree in size.
     */
    @FXML
    Button pageSizeErrButton;
    @FXML
    Button pageTrimBoxSizeErrButton;
    @FXML
    Label pdfVersionLabel;
    @FXML
    Label typesetSoftwareLabel;
    @FXML
    Label designedProofVersionLabel;
    @FXML
    Hyperlink designedProofVersionDescHyperLink;
    @FXML
    Label remarksLabel;
    @FXML
    Label chromaticNumberLabel;
    @FXML
    Hyperlink chromaticNumberDescHyperLink;
    @FXML
    Label currentFileTotalPageCountLabel;
    @FXML
    Label emptyPageCountLabel;
    @FXML
    Hyperlink emptyPageDescHyperLink;
    @FXML
    Label spotColorCountLabel;
    @FXML
    Label spotColorListLabel;
    @FXML
    TableView<SpotColorJson> spotColorTableView;
    @FXML TableColumn<SpotColorJson, String> nameColumn;   //专色名
    @FXML TableColumn<SpotColorJson, Integer> spotCColumn;
    @FXML TableColumn<SpotColorJson, Integer> spotMColumn;
    @FXML TableColumn<SpotColorJson, Integer> spotYColumn;
    @FXML TableColumn<SpotColorJson, Integer> spotKColumn;

    // [印刷分发详细信息]:
    @FXML
    HBox printDistributeDetailTitleBox;
    @FXML
    VBox printDistributeDetailContentBox;
    /**
     * Loaded with the print distribution page for the current file; initialize gives it a user
     * stylesheet.
     */
    @FXML
    WebView printDistributeDetailWebView;

    // 差异报告链接
    @FXML VBox compareReportListBox;

    // [页面书签工具箱]
    @FXML
    Pane pageBookmarkToolBox;
    @FXML
    PageBookmarkToolBoxController pageBookmarkToolBoxController;

    // [页面注释工具箱]
    @FXML
    Pane pageAnnotationToolBox;
    @FXML
    PageAnnotationToolBoxController pageAnnotationToolBoxController;

    /**
     * Spot colors keyed by file proof record id; a successful response with no data is stored as
     * an empty list, while a failed request stores nothing, so the next call asks the server
     * again.
     */
    private final Map<Integer, List<SpotColorJson>> fileSpotColorCache = new HashMap<>();
    /**
     * Issue info keyed by proof version id; only successful responses are stored, a null payload
     * included, and entries are never removed.
     */
    private final Map<Integer, BookComponentIssueInfoJson> componentIssueInfoCache = new HashMap<>();
    /**
     * Check info keyed by proof version id; the entry for a version is removed after its remark is
     * edited, so the next read fetches it again.
     */
    private final Map<Integer, BookComponentCheckInfoJson> componentCheckInfoCache = new HashMap<>();
    
    /**
     * Last selection passed to setCurrentProofVersionFileAndPages; compared by reference on the
     * next call to decide which panels need a refresh, and exposed to other controllers through
     * the getters.
     */
    private ProofVersionJson currentProofVersion;
    private FileProofRecordJson currentFile;
    /**
     * After an update this list is never null: null input becomes an empty list and null elements
     * are dropped.
     */
    private List<FilePageJson> currentPages;

    public ProofVersionJson getCurrentProofVersion() {
        return currentProofVersion;
    }

    public FileProofRecordJson getCurrentFile() {
        return currentFile;
    }

    public List<FilePageJson> getCurrentPages() {
        return currentPages;
    }

    /**
     * All bits of part must be set, so a combined mask such as PAGE_PROOF_STATE_INFO | FILE_INFO
     * (33) is true only when both panels are on; with the default 511, EDIT_COMPONENT_ISSUE_INFO
     * gives 511 & 512 = 0, so false.
     */
    public boolean isPartVisible(int part) {
        return (visibleParts & part) == part;
    }

    /**
     * Only changes the mask and touches no node; panels read it on later updates. Example:
     * clearing BOOK_MARK on 511 leaves 383.
     */
    public void setPartVisible(int part, boolean visible){
        if(visible) visibleParts |= part;
        else visibleParts &= ~part;
    }

    /**
     * 根据传入的当前选中的文件和页码和当前校次和当前模块的相关信息，
     * 刷新多个信息面板的的可见性及数据。
     */
    public void setCurrentProofVersionFileAndPages(UIMode uiMode,
                                                   int componentState,
                                                   BookComponentAuthData bookComponentAuthData,
                                                   ProofVersionJson currentProofVersion,
                                                   FileProofRecordJson currentFile,
                                                   List<FilePageJson> currentPages) {


        // 1. 逻辑变量准备
        currentPages = currentPages == null ?
                Collections.emptyList() :
                currentPages.stream().filter(Objects::nonNull).collect(Collectors.toList());
        // Both change flags must be computed before the fields are overwritten below; they compare
        // by reference, so a new ProofVersionJson object for the same version still counts as a
        // change and reloads the version-bound panels.
        boolean proofVersionChanged = this.currentProofVersion != currentProofVersion;
        // True whenever the file object differs from the stored one, including a switch to or from
        // null.
        boolean fileChanged = this.currentFile != currentFile ||
                (currentFile != null && this.currentFile.getFileId() != currentFile.getFileId());

        // 2. 保存数据到数据字段, 以便提供给外部controller
        this.currentProofVersion = currentProofVersion;
        this.currentFile = currentFile;
        this.currentPages = currentPages;

        // 3. 刷新各个面板状态

        // [审查信息] [签发信息] [反馈信息]: 这三块信息与校次绑定，仅在校次切换时刷新
        if(proofVersionChanged){
            // The check, issue and feedback panels are refreshed only here, so a call with the
            // same version object but other pages leaves them as they were.
            if(this.isPartVisible(COMPONENT_CHECK_INFO) ){
                updateComponentCheckInfo();
            }
            // [签发信息]
            if(this.isPartVisible(COMPONENT_ISSUE_INFO)) {
                updateComponentIssueInfo();
            }
            // [反馈信息]
            if(this.isPartVisible(COMPONENT_FEEDBACK_INFO)) {
                updateFeedbackInfo();
            }
        }

        // [文件信息]: 何时刷新文件信息取决于 当前的版本和文件是否刷新过
        if((proofVersionChanged || fileChanged) && this.isPartVisible(FILE_INFO) ) {
            // Runs on a version or file change because it rebuilds the compare report links, which
            // depend on the version number, and the spot color and size-check data, which depend
            // on the file.
            updateFileInfo();
        }

        // Size and type/version text depend on the selected pages, so this runs on every call,
        // after updateFileInfo has set or cleared the error graphics on the same labels.
        if(this.isPartVisible(FILE_INFO)) {
            // 页面尺寸及文件类型版本随选中页面刷新
            updatePageSizeAndFileTypeVersion();
        }

        // [页面信息]: 依赖当前选中的页面
        if(this.isPartVisible(PAGE_PROOF_STATE_INFO)) {
            // Uses the filtered currentPages field; the panel shows details only when exactly one
            // page is selected.
            updatePageProofStateInfo();
        }

        // [页面书签工具箱]:
        if(this.isPartVisible(BOOK_MARK)) {
            // The bookmark and annotation tool boxes are shown when their flag is set, but nothing
            // here hides them when it is cleared.
            FXUtil.setNodeVisibleAndManaged(true, pageBookmarkToolBox);
            pageBookmarkToolBoxController.setCurrentPages(currentPages);
        }

        // [页面注释工具箱]:
        if(this.isPartVisible(PAGE_ANNOTATION)) {
            FXUtil.setNodeVisibleAndManaged(true, pageAnnotationToolBox);

            // Without a version, status -1 goes to the checker; editing annotations is allowed
            // only when the annotation action is both visible and usable for this UI mode,
            // component state, version status, file status and the user's auth data.
            int versionStatus = currentProofVersion == null ? -1 : currentProofVersion.getStatus();
            ActionStateChecker checker = new ActionStateChecker(uiMode, componentState, versionStatus, currentFile.getFileStatus());
            ActionStateChecker.ActionState checkResult = checker.checkAnnotationAction(bookComponentAuthData);

            pageAnnotationToolBoxController.setCanCurrentVersionAddOrEditAnnotations(
                    checkResult.isVisible() && checkResult.isUsable());
            pageAnnotationToolBoxController.setCurrentPages(currentPages);
        }

        // [印刷分发详细信息]:
        if(fileChanged && this.isPartVisible(PRINT_DISTRIBUTE_INFO)) {
            // The distribution page depends on the file's book fs id, so it reloads only when the
            // file object changes, not on a version change alone.
            updatePrintDistributeInfo();
        }
    }

    /**
     * Called once by the FXML loader after injection. Binds the spot color columns, styles the web
     * view and starts with every panel hidden; the update methods later reveal what applies.
     */
    @FXML
    void initialize() {
        // 专色表格数据绑定
        nameColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getName()));
        //专色名绑定 -tooltip
        nameColumn.setCellFactory(new Callback<TableColumn<SpotColorJson, String>, TableCell<SpotColorJson, String>>() {
            @Override
            public TableCell<SpotColorJson, String> call(TableColumn<SpotColorJson, String> tableColumn) {
                // Each name cell also carries a tooltip holding the full name, read from the row's
                // item in the table's item list; when the item is null both text and tooltip are
                // reset, so a reused cell keeps no old value.
                TableCell<SpotColorJson, String> cell = new TableCell<SpotColorJson, String>() {
                    @Override
                    public void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item == null) {
                            setTooltip(null);
                            setText(null);
                        } else {
                            Tooltip tooltip = new Tooltip();
                            SpotColorJson sc = this.getTableView().getItems().get(this.getTableRow().getIndex());
                            tooltip.setText(sc.getName());
                            setTooltip(tooltip);
                            setText(item);
                        }
                    }
                };
                return cell;
            }
        });

        // C, M, Y and K values are wrapped in new read-only properties on each call, so the cells
        // do not follow later changes made to a SpotColorJson.
        spotCColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getC()));
        spotMColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getM()));
        spotYColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getY()));
        spotKColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getK()));

        // 美化分发明细
        printDistributeDetailWebView.getEngine().setUserStyleSheetLocation(
                Objects.requireNonNull(getClass().getResource("/css/fileoverview/DistributeDetail.css")).toExternalForm());

        // 应多个部件被收缩或者展开时，需要(重新)修复顶部信息区的高样问题
        rootBox.getChildren().forEach( n -> {
            // Hiding and unmanaging a child takes it out of layout; because the listener is added
            // after this first hide, the hide causes no restyle, and the first restyle happens
            // when an update method shows a panel. After that, every visibility flip of any child
            // moves the first_msg_title class to the first visible child.
            n.setVisible(false);
            n.setManaged(false);
            n.visibleProperty().addListener((InvalidationListener) o -> fixTopSectionBorderProblem());
        });
    }

    // 顶部第一个可见的topSection加上.first_msg_title样式类, 使其获得正确的外观
    private void fixTopSectionBorderProblem() {
        // 先移除所有的样式
        rootBox.getChildren().forEach(n -> FXUtil.removeStyleClassSafe("first_msg_title", n));
        // 然后将第一个可见的node上加上这个css
        rootBox.getChildren().stream().filter(Node::isVisible).findFirst()
                .ifPresent(n -> FXUtil.addStyleClassSafe("first_msg_title", n));
    }

    /**
     * Converts PDF points to millimetres (1 pt = 1/72 inch, 1 inch = 25.4 mm) with one decimal;
     * the sign is dropped, so a box whose corners come in reverse order still gives a positive
     * size. Example: 595.3 × 841.9 pt gives "210.0mm × 297.0 mm".
     */
    private static String formatSize(double width, double height) {
        return  String.format("%.1f",Math.abs(width / 72.0  * 25.4) ) + "mm" + " × " +
                String.format("%.1f",Math.abs(height / 72.0  * 25.4) ) + " mm";
    }

    /**
     * Loads the color-count table from FXML, fills it for the given file record and opens it in a
     * resizable dialog owned by this panel's window; show() returns at once rather than waiting
     * for the dialog to close.
     */
    private void showChromaticNumberDialog(int fileProofRecordId) {
        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(ChromaticNumberTableController.class, "/fxml/filepageview/ChromaticNumberTable.fxml");
        ChromaticNumberTableController chromaticNumberTableController = (ChromaticNumberTableController)result.getController();
        chromaticNumberTableController.refreshTable(fileProofRecordId);

        Dialog<?> dialog = DialogBuilder.create().title("色面明细").content(result.getNode())
                .owner(FXUtil.getWindow(rootBox))
                .resizable(true).build();
        dialog.show();
    }

    /**
     * Both tool boxes get the one support object passed here.
     */
    public void setPageAnnotationSupport(PageAnnotationSupport pageAnnotationSupport) {
        pageBookmarkToolBoxController.setPageAnnotationSupport(pageAnnotationSupport);
        pageAnnotationToolBoxController.setPageAnnotationSupport(pageAnnotationSupport);
    }

    // 更新页面尺寸和文件类型及版本
    private void updatePageSizeAndFileTypeVersion() {
        // Sizes are compared as formatted strings, so pages whose sizes round to the same tenth of
        // a millimetre count as equal.
        Set<String> pageSizeSet = currentPages.stream().map(page ->
                formatSize(page.getPageWidthInPt(), page.getPageHeightInPt())
        ).collect(Collectors.toSet());
        // The trim box size is the width and height of the rectangle from llx,lly to urx,ury.
        Set<String> pageTrimBoxSizeSet = currentPages.stream().map(page ->
                formatSize(page.getUrx() - page.getLlx(), page.getUry() - page.getLly())
        ).collect(Collectors.toSet());

        // A value is shown only when every selected page agrees; no pages or mixed sizes leave the
        // label with just its caption.
        String pageSize = pageSizeSet.size() == 1 ? pageSizeSet.stream().findFirst().orElse("") : "";
        String pageTrimBoxSize = pageTrimBoxSizeSet.size() == 1 ? pageTrimBoxSizeSet.stream().findFirst().orElse("") : "";
        pageSizeLabel.setText("页面尺寸:  " + pageSize);
        pageTrimBoxSizeLabel.setText("成品尺寸:  " + pageTrimBoxSize);

        // Type and version are joined with no separator; a page version of 0.0 becomes an empty
        // string, and mixed versions also give an empty string. Example: pages at 1.4 and 0.0 give
        // the set {"1.4", ""} of size 2, so only the suffix is shown.
        String fileType = currentFile == null ? "" : Objects.toString(currentFile.getSuffixName(),"");
        Set<String> fileVersionSet = currentPages.stream().map(page ->
                (page.getVersion() == 0.0) ? "" : String.valueOf(page.getVersion())
        ).collect(Collectors.toSet());
        String fileVersion = fileVersionSet.size() == 1 ? fileVersionSet.stream().findFirst().orElse("") : "";
        pdfVersionLabel.setText( "上传系统前的文件类型和版本： " + fileType + fileVersion);
    }
    // 更新页面信息
    public void updatePageProofStateInfo() {
        // Public so this panel can be redrawn alone, as submitErrorMsg does after a successful
        // edit; it does nothing when the panel's flag is off.
        if(!isPartVisible(PAGE_PROOF_STATE_INFO)) {
            return;
        }
        // With no page or several pages selected, the whole page state panel is hidden.
        if(currentPages.size() != 1){
            FXUtil.setNodeVisibleAndManaged(false,
                    pageProofStateTitleBox, rightStateLabel, errorStateLabel, unproofStateLabel,
                    errorMsgTitleBox, errorMsgLabel,
                    appendixTitleBox, appendixListBox,
                    proofUserTitleBox, proofUserLabel);
        }else {
            FilePageJson page = currentPages.get(0);

            // 情况1：所选页面未校对:
            // 显示“未校对”，不显示”错误原因“、附件，不显示"校对人"
            //
            // 情况2：所选页面校对已通过
            // 显示“校对通过”，不显示"错误原因"，需显示"校对人"
            //
            // 情况3：所选页面校对未通过
            // 显示“校对不通过”、"错误原因"及附件，按需显示"校对人"
            errorMsgLabel.setText("");
            // Old text and attachments from the previous page are cleared first; every element is
            // then hidden, and only those the page state needs are shown again below.
            appendixListBox.getChildren().clear();
            FXUtil.setNodeVisibleAndManaged(true, pageProofStateTitleBox);
            FXUtil.setNodeVisibleAndManaged(false,
                    rightStateLabel, errorStateLabel, unproofStateLabel,
                    errorMsgTitleBox, errorMsgLabel, editErrorMessageButton,
                    appendixTitleBox, appendixListBox,
                    proofUserTitleBox, proofUserLabel);
            // States other than unproofread, passed and refused leave only the title box visible.
            int nowState = page.getPageState();//当前页面状态
            if (nowState == FilePageStateJson.UNPROOFREADING.getValue()) {
                FXUtil.setNodeVisibleAndManaged(true, unproofStateLabel);
            } else if (nowState == FilePageStateJson.PASSED.getValue()) {
                // For a passed page the proof user comes from the page's own creator field, with
                // no server request.
                FXUtil.setNodeVisibleAndManaged(true, rightStateLabel, proofUserTitleBox, proofUserLabel);
                proofUserLabel.setText(page.getCreatePeople());
            } else if (nowState == FilePageStateJson.REFUSED.getValue()) {
                FXUtil.setNodeVisibleAndManaged(true, errorStateLabel);
                // A refused page needs a blocking request for its proof record to get the reason
                // and attachments; a null response or non-zero code shows an error alert, while a
                // successful response with no record leaves the details hidden.
                FileService fileSvc = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);
                ClientResponse<PageProofRecordJson> proofResp = fileSvc.getPageProofRecordByFileProofRecordIdAndPageNo(
                        page.getFileProofRecordId(), page.getPageNo());
                if(proofResp != null && proofResp.getCode() == 0) {
                    PageProofRecordJson pageProofRecord = proofResp.getData();
                    if(pageProofRecord != null) {
                        String pageProofRecordContent = pageProofRecord.getContent();
                        FXUtil.setNodeVisibleAndManaged(true, errorMsgTitleBox, errorMsgLabel);
                        // A blank reason is shown as a placeholder meaning not filled in.
                        errorMsgLabel.setText(Util.isNullOrEmpty(pageProofRecordContent) ? "(未填写)" : pageProofRecordContent);

                        // Unlike the passed case, the user here is the record's modifier, and it
                        // is shown only when PAGE_PROOF_USER is set.
                        if (isPartVisible(PAGE_PROOF_USER)) {
                            FXUtil.setNodeVisibleAndManaged(true, proofUserTitleBox, proofUserLabel);
                            proofUserLabel.setText(pageProofRecord.getModifyPeople());
                        }

                        // PROOF_READING_ACTIONS is off by default, so the edit button and the
                        // attachment delete actions stay hidden unless a caller turns it on.
                        boolean canDoProofReadingActions = isPartVisible(PROOF_READING_ACTIONS);

                        // 控制 [错误原因] 编辑按钮
                        if(canDoProofReadingActions){
                            FXUtil.setNodeVisibleAndManaged(true, editErrorMessageButton);
                            // The handler captures this record's id and its current text; it is
                            // set again each time a refused page is shown with the flag on.
                            editErrorMessageButton.setOnAction( event -> editErrorMessage(pageProofRecord.getId(), pageProofRecordContent));
                        }

                        // [附件] [删除附件]
                        FXUtil.setNodeVisibleAndManaged(!Util.isNullOrEmpty(pageProofRecord.getProofAttachmentList()),
                                appendixTitleBox, appendixListBox);
                        // Each attachment gets its own box; its delete action, when enabled, calls
                        // onAppendixDeleted with this page.
                        if(pageProofRecord.getProofAttachmentList() != null) {
                            for (PageProofAttachmentJson attach : pageProofRecord.getProofAttachmentList()) {
                                AppendixBox appendixBox =
                                        new AppendixBox(attach, canDoProofReadingActions, box -> onAppendixDeleted(box, page));
                                appendixListBox.getChildren().add(appendixBox);
                            }
                        }
                    }
                }else {
                    // The alert is owned by rootBox's window, so rootBox must be in a scene at
                    // this point.
                    FXUtil.showAlert(Alert.AlertType.ERROR, rootBox.getScene().getWindow(), "获取信息失败");
                }
            }

        }

    }

    /**
     * Removes only the box from this panel, then fires a PageStateChangedEvent built from the page
     * object's stored file record id, page number, state and creator, so EventBus listeners learn
     * of the change.
     */
    private void onAppendixDeleted(AppendixBox box, FilePageJson page) {
        appendixListBox.getChildren().remove(box);
        EventBus.getInstance().fireEvent(new PageStateChangedEvent(new PageStateChangedEvent.Record(
                page.getFileProofRecordId(), page.getPageNo(), page.getPageState(), page.getCreatePeople())));
    }

    // 显示模块 [签发信息]
    private void updateComponentIssueInfo() {
        // Issue info is looked up per proof version through the cache; with no version or a failed
        // request only the captions are shown, but the panel itself is always made visible.
        BookComponentIssueInfoJson componentIssueInfo = currentProofVersion == null ? null :
                getComponentIssueInfo(currentProofVersion.getId());
        FXUtil.setNodeVisibleAndManaged(true, issueInfoTitleBox, issueInfoContentBox);
        if(componentIssueInfo == null) {
            issuedUserLabel.setText("签发人:");
            issuedTimeLabel.setText("签发时间:");
            issuedRemarkLabel.setText("签发备注:");
        } else {
            issuedUserLabel.setText("签发人:  " + Objects.toString(componentIssueInfo.getIssuedUser(), ""));
            issuedTimeLabel.setText("签发时间:  " + Objects.toString(componentIssueInfo.getIssuedTime(), ""));
            issuedRemarkLabel.setText("签发备注:  " + Objects.toString(componentIssueInfo.getIssuedRemark(), ""));
        }

    }

    // 显示模块 [反馈信息]
    private void updateFeedbackInfo() {
        // The feedback panel is shown only when a feedback operator is recorded; otherwise it
        // is hidden.
        if(currentProofVersion == null || currentProofVersion.getFeedbackModifyPeople() == null){
            FXUtil.setNodeVisibleAndManaged(false, feedbackTitleBox, feedbackContentBox);
            return;
        }
        FXUtil.setNodeVisibleAndManaged(true, feedbackTitleBox, feedbackContentBox);
        // Each caption starts with the configurable feedback name from GlobalVars; a null time
        // gives an empty value, otherwise it is formatted with the shared default date-time
        // format.
        String feedbackCustomName = GlobalVars.getFeedbackCustomName();
        Calendar modifyTime = currentProofVersion.getFeedbackModifyTime();
        modifyUserLabel.setText(feedbackCustomName + "操作人:  " + Objects.toString(currentProofVersion.getFeedbackModifyPeople(), ""));
        modifyTimeLabel.setText(feedbackCustomName + "时间:" +
                "  " + (modifyTime == null ? "" :
                Util.DEFAULT_DATE_TIME_FORMAT.get().format(modifyTime.getTime())));
        modifyRemarkLabel.setText(feedbackCustomName + "备注：" + Objects.toString(currentProofVersion.getFeedbackModifyRemarks(), ""));
    }

    // 显示模块 [审查信息]
    private void updateComponentCheckInfo() {

        // 组件不需要做文件审查时，[审查信息]整个模块不显示，
        // 只有组件需要做文件审查的时候，才显示该模块
        BookResourceService bookResSvc = ServiceFactory.defaultInstance().getServiceImpl(BookResourceService.class);
        // needFileCheck is asked on every refresh with no cache; the panel appears only for a
        // response with code 0 and data true.
        ClientResponse<Boolean> resp = currentProofVersion == null ? null :
                bookResSvc.needFileCheck(currentProofVersion.getBookId());
        boolean hasFileCheckInfo = resp != null && resp.getCode() == 0 && resp.getData();
        FXUtil.setNodeVisibleAndManaged(hasFileCheckInfo, checkInfoTitleBox, checkInfoContentBox);
        if(hasFileCheckInfo) {
            // Check info goes through the per-version cache; a null result shows bare captions and
            // hides the edit button.
            BookComponentCheckInfoJson checkInfo = currentProofVersion == null ? null :
                    getComponentCheckInfo(currentProofVersion.getId());
            if(checkInfo == null) {
                checkedUserLabel.setText("审查人:");
                checkedTimeLabel.setText("审查时间:");
                checkedRemarkLabel.setText("审查备注:");
                FXUtil.setNodeVisibleAndManaged(false, editCheckInfoButton);
            } else {
                checkedUserLabel.setText("审查人:  " + Objects.toString(checkInfo.getCheckedUser(), ""));
                checkedTimeLabel.setText("审查时间:  " + (checkInfo.getCheckedTime() == null ? "" :
                        Util.DEFAULT_DATE_TIME_FORMAT.get().format(checkInfo.getCheckedTime().getTime())));
                checkedRemarkLabel.setText("审查备注:  " + Objects.toString(checkInfo.getCheckedRemark(), ""));
                // The edit button needs both the EDIT_COMPONENT_ISSUE_INFO flag, off by default,
                // and the record's own canEdit.
                if(isPartVisible(EDIT_COMPONENT_ISSUE_INFO)
                        && checkInfo.isCanEdit()) {
                    FXUtil.setNodeVisibleAndManaged(true, editCheckInfoButton);
                    editCheckInfoButton.setOnAction(event -> editProofVersionCheckInfo(checkInfo));
                }else{
                    FXUtil.setNodeVisibleAndManaged(false, editCheckInfoButton);
                }
            }

        }

    }

    // 返回[页面尺寸, 成品尺寸]不一致的描述，一致的项为null
    private static String[] checkPageSize(List<FilePageJson> allPages) {
        // Groups every page by formatted page size and by trim size, keeping first-seen order;
        // more than one group means the pages disagree, and a message naming the odd pages is
        // built. Example: pages 1, 2 and 4 at 210.0 × 297.0 and page 3 at 148.0 × 210.0 give a
        // page size message ending "页码: 3", and null for the trim size if those all match.
        String pageSizeMsg = null;
        String pageTrimBoxSizeMsg = null;
        LinkedHashMap<String, List<FilePageJson>> pageSizePageListMap = new LinkedHashMap<>();
        LinkedHashMap<String, List<FilePageJson>> pageTrimBoxSizePageListMap = new LinkedHashMap<>();
        for(FilePageJson page : allPages) {
            String pageSize = formatSize(page.getPageWidthInPt(), page.getPageHeightInPt());
            String pageTrimBoxSize = formatSize(page.getUrx() - page.getLlx(), page.getUry() - page.getLly());
            pageSizePageListMap.computeIfAbsent(pageSize, k -> new ArrayList<>()).add(page);
            pageTrimBoxSizePageListMap.computeIfAbsent(pageTrimBoxSize, k -> new ArrayList<>()).add(page);
        }

        if(pageSizePageListMap.size() > 1) {
            pageSizeMsg = "以下页面页面尺寸与文件不一致\n页码: " + getDiffPageNo(allPages,pageSizePageListMap);
        }
        if(pageTrimBoxSizePageListMap.size() > 1) {
            pageTrimBoxSizeMsg = "以下页面成品尺寸与文件不一致\n页码: " + getDiffPageNo(allPages,pageTrimBoxSizePageListMap);
        }

        return new String[] { pageSizeMsg, pageTrimBoxSizeMsg };
    }

    private static String getDiffPageNo(List<FilePageJson> allPages, Map<String, List<FilePageJson>> sizePageListMap){
        // Pages in the largest group are taken as the file's normal size; every other page number
        // is listed in its allPages order, joined by a comma and a space.
        Set<Integer> commonSizePageNoSet =  sizePageListMap.values().stream().max(Comparator.comparingInt(List::size))
                .orElse(Collections.emptyList()).stream().map(FilePageJson::getPageNo).collect(Collectors.toSet());
        StringJoiner sj = new StringJoiner(", ");
        allPages.stream().map(FilePageJson::getPageNo)
                .filter(pageNo -> !commonSizePageNoSet.contains(pageNo))
                .map(String::valueOf).forEachOrdered(sj::add);
        return sj.toString();
    }

    private void updateFileInfo() {
        // With no file the panel is hidden and nothing else is touched.
        FXUtil.setNodeVisibleAndManaged(currentFile != null, fileInfoTitleBox, fileInfoContentBox);
        if(currentFile == null) {
            return;
        }

        // Error graphics from the previous file are cleared first, so a file whose pages agree
        // shows plain labels.
        pageSizeLabel.setGraphic(null);
        pageTrimBoxSizeLabel.setGraphic(null);
        // Checks all pages of the file, not just the selection; the messages are captured in the
        // button handlers and tooltips.
        String[] sizeCheckResult = checkPageSize(currentFile.getPages());
        if(sizeCheckResult[0] != null) {
            pageSizeLabel.setGraphic(pageSizeErrButton);
            pageSizeErrButton.setOnAction(event -> FXUtil.showAlert(
                    Alert.AlertType.ERROR, FXUtil.getWindow(pageSizeErrButton), sizeCheckResult[0]));
            pageSizeErrButton.setTooltip(new Tooltip(sizeCheckResult[0]));
        }

        if(sizeCheckResult[1] != null) {
            pageTrimBoxSizeLabel.setGraphic(pageTrimBoxSizeErrButton);
            pageTrimBoxSizeErrButton.setOnAction(event -> FXUtil.showAlert(
                    Alert.AlertType.ERROR, FXUtil.getWindow(pageTrimBoxSizeErrButton), sizeCheckResult[1]));
            pageTrimBoxSizeErrButton.setTooltip(new Tooltip(sizeCheckResult[1]));
        }

        // 专色信息
        spotColorTableView.getItems().clear();
        // Served from the per-file cache; a failed request gives null and is shown like a file
        // with no spot colors.
        List<SpotColorJson> fileSpotColors = getFileSpotColors(currentFile.getId());
        if(fileSpotColors != null && !fileSpotColors.isEmpty()) {
            spotColorCountLabel.setText("专色数量: " + fileSpotColors.size());
            spotColorTableView.getItems().setAll(fileSpotColors);
            // Height is pinned to the row count plus two extra cell heights and 5 px, so the table
            // does not scroll; for example 3 colors with a 24 px fixed cell size give (3 + 2) × 24
            // + 5 = 125.
            spotColorTableView.setPrefHeight((spotColorTableView.getItems().size() + 2) * spotColorTableView.getFixedCellSize() + 5);
            spotColorTableView.setMinHeight(spotColorTableView.getPrefHeight());
            spotColorTableView.setMaxHeight(spotColorTableView.getPrefHeight());
            FXUtil.setNodeVisibleAndManaged(true, spotColorListLabel, spotColorTableView);
        }else {
            spotColorCountLabel.setText("没有专色");
            FXUtil.setNodeVisibleAndManaged(false, spotColorListLabel, spotColorTableView);
        }


        typesetSoftwareLabel.setText("排版设计软件："+ Objects.toString(currentFile.getTypesetSoftware(),""));
        designedProofVersionLabel.setText("指定校次："+ Objects.toString(currentFile.getDesignedProofVersion(),""));
        // The description link appears only when a designated proof version is set, and its
        // handler is wired only then.
        FXUtil.setNodeVisibleAndManaged(
                !Util.isNullOrEmpty(currentFile.getDesignedProofVersion()),
                designedProofVersionDescHyperLink);
        if(designedProofVersionDescHyperLink.isVisible()) {
            designedProofVersionDescHyperLink.setOnAction(event ->
                    FXUtil.showAlert(Alert.AlertType.INFORMATION, FXUtil.getWindow(rootBox),
                            "校次说明："+
                                    Objects.toString(currentFile.getDesignedProofVersionDesc(), ""))
            );
        }

        emptyPageCountLabel.setText("当前文件空白页数："+ Objects.toString(currentFile.getEmptyPage(),""));
        // The empty-page link is hidden when the count is empty or "0"; its alert shows the
        // empty-page detail text.
        FXUtil.setNodeVisibleAndManaged(
                !"".equals(currentFile.getEmptyPage()) && !"0".equals(currentFile.getEmptyPage()),
                emptyPageDescHyperLink);
        if(emptyPageDescHyperLink.isVisible()){
            emptyPageDescHyperLink.setOnAction(event -> {
                FXUtil.showAlert(Alert.AlertType.INFORMATION,FXUtil.getWindow(rootBox),
                        "空白页明细："+ Objects.toString(currentFile.getEmptyPageStr(),""));
            });

        }

        chromaticNumberLabel.setText("文件色数："+Objects.toString(currentFile.getChromaticNumber(),""));
        remarksLabel.setText("备注："+Objects.toString(currentFile.getRemarks(), ""));
        // Wired on every refresh; the handler reads the currentFile field when clicked, so it uses
        // the file selected at that moment.
        chromaticNumberDescHyperLink.setOnAction(event -> {
            showChromaticNumberDialog(currentFile.getId());
        });
        // Counts all pages of the file, independent of the selection.
        currentFileTotalPageCountLabel.setText("当前文件总页数："+currentFile.getPages().size());

        // 差异报告链接
        String versionNo = currentProofVersion == null ? "" : currentProofVersion.getVersionNo();
        // With no proof version the report links are built with an empty version number.
        ProofFileReportUtil.updateCompareReportLink(compareReportListBox, versionNo,
                currentFile.getBookfsName(), currentFile.getId());
    }

    private void updatePrintDistributeInfo() {
        // The relative page path is loaded by FXUtil.embedWebPage with the file's book fs id as a
        // query parameter.
        FXUtil.setNodeVisibleAndManaged(currentFile != null, printDistributeDetailTitleBox, printDistributeDetailContentBox);
        if(currentFile != null) {
            //打印分发信息的嵌入式网页
            FXUtil.embedWebPage(printDistributeDetailWebView,"/print/getdistributeDetail.action?bookFsId=" + currentFile.getBookfsId());
        }
    }


    /**
     * return null if failed
     */
    private BookComponentCheckInfoJson getComponentCheckInfo(int versionId) {
        // Only successful responses are cached, so a failure returns null now and is retried on
        // the next call; a successful null payload is cached and keeps returning null with no
        // further request.
        if(!componentCheckInfoCache.containsKey(versionId)) {
            BookResourceService bookResSvc = ServiceFactory.defaultInstance().getServiceImpl(BookResourceService.class);
            ClientResponse<BookComponentCheckInfoJson> resp = bookResSvc.getProofVersionCheckInfo(versionId);
            if(resp != null && resp.getCode() == 0) {
                componentCheckInfoCache.put(versionId, resp.getData());
            }
        }
        return componentCheckInfoCache.get(versionId);
    }

    /**
     * return null if failed
     */
    private BookComponentIssueInfoJson getComponentIssueInfo(int versionId) {
        // Same caching rules as getComponentCheckInfo, applied to issue info.
        if(!componentIssueInfoCache.containsKey(versionId)) {
            BookResourceService bookResSvc = ServiceFactory.defaultInstance().getServiceImpl(BookResourceService.class);
            ClientResponse<BookComponentIssueInfoJson> resp = bookResSvc.getComponentIssueInfo(versionId);
            if(resp != null && resp.getCode() == 0) {
                componentIssueInfoCache.put(versionId, resp.getData());
            }
        }
        return componentIssueInfoCache.get(versionId);
    }

    private List<SpotColorJson> getFileSpotColors(int fileProofRecordId) {
        // A successful null payload is stored as an empty list; a failure stores nothing and
        // returns null.
        if(!fileSpotColorCache.containsKey(fileProofRecordId)) {
            ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
            ClientResponse<List<SpotColorJson>> resp = reviseService.getFileSpotColors(fileProofRecordId);
            if(resp != null && resp.getCode() == 0) {
                if(resp.getData() == null) {
                    fileSpotColorCache.put(fileProofRecordId, Collections.emptyList());
                }else {
                    fileSpotColorCache.put(fileProofRecordId, resp.getData());
                }
            }
        }
        return fileSpotColorCache.get(fileProofRecordId);
    }

    private void editProofVersionCheckInfo(BookComponentCheckInfoJson checkInfo) {
        // The dialog blocks until it closes; on OK the new remark is sent for the current version
        // and the panel is reloaded.
        showEditTextDialog("审查备注:", Objects.toString(checkInfo.getCheckedRemark(), ""), newCheckRemark -> {
            // 提交审查备注并刷新
            int proofVersionId = currentProofVersion.getId();
            FileService fileSvc = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);
            fileSvc.updateProofVersionCheckInfo(proofVersionId, newCheckRemark);
            // Removing the cache entry before updateComponentCheckInfo makes getComponentCheckInfo
            // fetch again; otherwise the old remark would stay on screen.
            componentCheckInfoCache.remove(proofVersionId);
            updateComponentCheckInfo();
        });
    }
    
    /**
     * Opens the text dialog on the old reason; on OK the entered text goes to submitErrorMsg.
     */
    private void editErrorMessage(int pageProofRecordId, String oldErrorMessage) {
        showEditTextDialog("错误原因:", oldErrorMessage, newErrorMessage -> 
            submitErrorMsg(pageProofRecordId, newErrorMessage, oldErrorMessage));
    }

    private void submitErrorMsg(int pageProofRecordId, String newErrorMessage, String oldErrorMessage) {

        // Nothing is sent when the text is unchanged; the comparison uses the untrimmed text,
        // while the trimmed text is what gets submitted.
        if (!Objects.equals(oldErrorMessage, newErrorMessage)) {//如果修改了错误原因
            PageErrorStateService errorSvc =
                    ServiceFactory.defaultInstance().getServiceImpl(PageErrorStateService.class);
            // The update runs through a callback: a thrown failure or a non-zero code shows an
            // error alert, and success redraws the page state panel from the server.
            errorSvc.updateErrorMsg(pageProofRecordId, newErrorMessage.trim(),
                    new InvocationCallback<ClientResponse<String>>() {
                        @Override
                        public void failed(Throwable e) {
                            FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(rootBox), "更改错误原因失败！");
                        }

                        @Override
                        public void completed(ClientResponse<String> resp) {
                            if (resp.getCode() == 0) {
                                updatePageProofStateInfo();
                            } else {
                                FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(rootBox), "更改错误原因失败！");
                            }

                        }
                    });
        }
    }

    /**
     * Builds a modal dialog with a wrapping text area filled with the given text; showAndWait
     * blocks the caller until it closes, and the callback runs only for OK, not for Cancel.
     */
    private void showEditTextDialog(String headerText, String text, Consumer<String> confirmCallback) {
        TextArea remarkTextArea = new TextArea(text);
        remarkTextArea.setWrapText(true);
        remarkTextArea.setPrefHeight(150);
        remarkTextArea.setPrefWidth(350);
        VBox remarkVBox = new VBox(10, remarkTextArea);
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initOwner(rootBox.getScene().getWindow());
        dialog.setTitle("编辑");
        dialog.getDialogPane().setHeaderText(headerText);
        dialog.getDialogPane().setContent(remarkVBox);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Focus is requested after the dialog is shown, deferred with runLater, so the text area
        // receives it.
        dialog.setOnShown( event -> Platform.runLater(remarkTextArea::requestFocus));

        Optional<ButtonType> ret = dialog.showAndWait();
        if (ret.isPresent() && ret.get() == ButtonType.OK) {
            confirmCallback.accept(remarkTextArea.getText());
        }
    }

    /**
     * Lets other controllers reach the annotation tool box directly.
     */
    public PageAnnotationToolBoxController getPageAnnotationToolBoxController() {
        return pageAnnotationToolBoxController;
    }

    /**
     * Lets other controllers reach the bookmark tool box directly.
     */
    public PageBookmarkToolBoxController getPageBookmarkToolBoxController() {
        return pageBookmarkToolBoxController;
    }
}

/*
 * Drives the action toolbar of the revise overview screen: it shows or hides each button and
 * enables or disables it, then turns clicks into confirmation dialogs and ReviseService calls.
 * updateButtonStatus recomputes every button from the overview controller's UI mode, component
 * state, current proof version status, book auth data and the global permissions in GlobalVars.
 * Handlers read the current version id, the selected files and pages, and the book and component
 * ids from the overview controller, so setOverviewController must run before any status update or
 * click. After a successful action they fire ComponentStateChangedEvent or
 * ProofFileStatusChangedEvent on the EventBus so other views can refresh. Journal clients act on
 * single files (submit, feedback, issue), while other clients act on the whole proof version; most
 * dialogs embed a Font2PathSubmitOptionBox whose selection becomes an int flag of 1 or 0 for the
 * service call.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.common.ActionStateChecker;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.Permission;
import com.galvovex.cloudplatform.client.common.PermissionCheckTool;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.event.ComponentStateChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.event.ProofFileStatusChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.toptoolbar.ProofFileToolbarController;
import com.galvovex.cloudplatform.client.ui.common.font2path.Font2PathService;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.page.PageReviseTool;
import com.galvovex.cloudplatform.client.ui.common.print.AbstractPrintTask;
import com.galvovex.cloudplatform.client.ui.common.print.PdfPrinting;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PdfPrintSetting;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PdfPrintSettingController;
import com.galvovex.cloudplatform.client.ui.common.revise.alert.AlertListController;
import com.galvovex.cloudplatform.client.ui.common.revise.fileprocessinfo.FileProcessInfoController;
import com.galvovex.cloudplatform.client.ui.common.revise.replacehistory.PageRecombineLogController;
import com.galvovex.cloudplatform.client.ui.publisher.collect.BookResourceService;
import com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist.TypesettingService;
import com.galvovex.mrp.web.jsonEntity.UserDetailJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionInfo;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;
import javafx.util.Pair;

/**
 * JavaFX controller for the toolbar FXML. Apart from the injected controls, its only state is the
 * overview controller reference and three service handles, so all proof data comes fresh from the
 * overview controller or the services on each call.
 */
public class ReviseOverviewToolbarController {
    
    /**
     * Each service is fetched once per controller instance from the default ServiceFactory and
     * reused by every handler.
     */
    private final ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
    private final BookResourceService bookResourceService = ServiceFactory.defaultInstance().getServiceImpl(BookResourceService.class);
    private final TypesettingService typesettingService = ServiceFactory.defaultInstance().getServiceImpl(TypesettingService.class);
    
    /**
     * Root of the toolbar; dialogs use its window as their owner, so it must be attached to a
     * scene before any handler runs.
     */
    @FXML protected HBox barRootPane;
    
    @FXML protected Label bookNameLabel;
    @FXML protected Label componentNameLabel;
    
    @FXML protected Button closeButton;
    @FXML protected Button printButton;
    @FXML protected Button printPdfButton;
    @FXML protected Button addBookMarkButton;
    
    /**
     * Its visibility also decides whether the overview's reuse-from-send-back link is shown, in
     * updateUploadButtonState.
     */
    @FXML protected MenuItem sendBackFilesCenterMenuItem;
    @FXML protected MenuButton uploadButton;
    @FXML protected Button combineFilesButton;
    
    @FXML protected Button showAlertButton;
    @FXML protected Button showFileProcessLogButton;
    
    // 排版按钮
    @FXML protected Button typesetSubmitToReviseButton;
    @FXML protected Button typesetSubmitAndPassButton;
    @FXML protected Button pageRecombineLogButton;
    
    // 资源审校/排版页面处理按钮
    @FXML protected Button pagePassButton;
    @FXML protected Button pageRefuseButton;
    
    // 文件审查按钮
    @FXML protected Button fileCheckPassButton;
    @FXML protected Button fileCheckRefuseButton;
    @FXML protected Button fileCheckPassAndIssueButton;
    
    // 校次详情按钮
    @FXML protected Button reviseFeedbackButton;
    @FXML protected Button reviseIssueButton;
    @FXML protected Button reviseIssueFilesButton;
    @FXML protected Button reviseToPrintCheckButton;
    
    // 印前审查按钮
    @FXML protected Button printCheckIssueButton;
    @FXML protected Button printCheckRefuseButton;
    
    /**
     * Set by setOverviewController and read without a null check by updateButtonStatus and most
     * handlers.
     */
    protected ReviseOverviewController overviewController;

    @FXML
    void initialize() {
        // Called by the FXML loader after the @FXML fields are injected, so barRootPane and
        // reviseIssueButton are already set here.
        FXUtil.separatorAutoAdjust(barRootPane);
        if (GlobalVars.isJournalClient()) {
            // Journal clients relabel the component issue button; the ${...} placeholders are
            // filled in by GlobalVars.replaceCustomName.
            reviseIssueButton.setText(GlobalVars.replaceCustomName("${selfDefinedComponent}${confirmCustomName}"));
        }
    }

    public void setOverviewController(ReviseOverviewController overviewController) {
        this.overviewController = overviewController;
    }

    
    /**
     * Recomputes every toolbar button at once. Leaves all buttons unchanged while the current
     * version is still null, because the proof version status below is read from it. The call
     * order matters: typesetUpdateButtonStates must run before updateCombineFilesButtonState,
     * because in the typeset modes the combine button copies the submit button's visibility and
     * disable state.
     */
    public void updateButtonStatus() {
        if (overviewController.getCurrentVersion() == null) {
            // 校次信息未加载
            return;
        }
        final UIMode uiMode = overviewController.getUIMode();
        final int componentState = overviewController.getComponentState();
        final int proofVersionStatus = overviewController.getCurrentVersion().getStatus();
        BookComponentAuthData authData = overviewController.getBookComponentAuthData();
        // The checker bundles mode, component state and version status; its results are applied
        // directly to the bookmark button and to the page pass and refuse pair.
        ActionStateChecker actionStateChecker = new ActionStateChecker(uiMode, componentState, proofVersionStatus, -1);
        
        updatePrintButtonStates(uiMode);
        actionStateChecker.checkAddBookMarkAction().applyToControl(addBookMarkButton);
        updateLogButtonStates(uiMode);
        updateUploadButtonState(uiMode);
        typesetUpdateButtonStates(uiMode, componentState, proofVersionStatus);
        updateCombineFilesButtonState(uiMode);
        
        actionStateChecker.checkPagePassRefuseAction(authData).applyToControls(pagePassButton, pageRefuseButton);
        
        fileCheckUpdateButtonStates(uiMode, proofVersionStatus, authData);
        
        reviseUpdateButtonStates(uiMode, componentState, proofVersionStatus, authData);
        printCheckUpdateButtonStates(uiMode, proofVersionStatus, authData);
    }

    /**
     * The two log buttons are shown only in the file-compare and the two typeset modes. Only
     * visibility is set, so hidden buttons still take up layout space.
     */
    private void updateLogButtonStates(UIMode uiMode) {
        final boolean visible = uiMode == UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE 
                || uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET
                || uiMode == UIMode.REVISE_OVERVIEW_TYPESETTING_TYPESET;
        showAlertButton.setVisible(visible);
        showFileProcessLogButton.setVisible(visible);
    }

    private void updateUploadButtonState(UIMode uiMode) {
        // Shown with the file-management permission in any mode, or without it in the publisher
        // typeset and file-compare modes.
        uploadButton.setVisible(GlobalVars.hasPermission(Permission.排版_文件管理) 
                || uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET
                || uiMode == UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE
                );
        // Enablement depends only on the overview's file-edit flag, not on the mode checks above.
        uploadButton.setDisable(!overviewController.isFileEditActionsEnabled());
        // The overview's upload links follow the button: all four are shown only while the button
        // is both visible and enabled, otherwise all are hidden and unmanaged.
        if (uploadButton.isVisible() && !uploadButton.isDisable()) {
            // The send-back menu item needs a journal client, a mode other than file compare and
            // the send-back permission. It is only updated in this branch, so otherwise it keeps
            // its last value.
            sendBackFilesCenterMenuItem.setVisible(GlobalVars.isJournalClient()
                    && uiMode != UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE
                    && GlobalVars.hasPermission(Permission.期刊_退稿中心));
            FXUtil.setNodeVisibleAndManaged(true, overviewController.uploadFileLink, overviewController.uploadFoldLink,
                    overviewController.uploadShareFilesLink,overviewController.reUseFromSendBackFilesLink);
            
            // The reuse link was just shown with the others; this second call hides it again
            // unless the send-back menu item is visible.
            FXUtil.setNodeVisibleAndManaged(sendBackFilesCenterMenuItem.isVisible(), overviewController.reUseFromSendBackFilesLink);
        } else {
            FXUtil.setNodeVisibleAndManaged(false, overviewController.uploadFileLink, overviewController.uploadFoldLink,
                    overviewController.uploadShareFilesLink,overviewController.reUseFromSendBackFilesLink);
        }
    }

    /**
     * Check print and pdfPrint button visibility.
     */
    private void updatePrintButtonStates(UIMode uiMode) {
        // File compare is opened from within another workflow screen, so print permissions are
        // checked against that parent mode instead of the compare mode itself.
        if (uiMode == UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE) {
            // 排版对比页面查看所属工作流作业的打印权限
            final UIMode parentUIMode = overviewController.getParam().getParentUIMode();
            printButton.setVisible(PermissionCheckTool.hasDotPrintPermission(parentUIMode));
            printPdfButton.setVisible(PermissionCheckTool.hasPdfPrintPermission(parentUIMode));
        } else {
            printButton.setVisible(PermissionCheckTool.hasDotPrintPermission(uiMode));
            printPdfButton.setVisible(PermissionCheckTool.hasPdfPrintPermission(uiMode));
        }
    }

    /**
     * In file compare the combine button is always available. In the typeset modes it mirrors the
     * submit-to-revise button, which typesetUpdateButtonStates has already set. In every other
     * mode it is hidden, and its disable state is left as it was.
     */
    private void updateCombineFilesButtonState(UIMode uiMode) {
        if (uiMode == UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE) {
            combineFilesButton.setVisible(true);
            combineFilesButton.setDisable(false);
        } else if (uiMode == UIMode.REVISE_OVERVIEW_TYPESETTING_TYPESET 
                || uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET) {
            combineFilesButton.setVisible(typesetSubmitToReviseButton.isVisible());
            combineFilesButton.setDisable(typesetSubmitToReviseButton.isDisable());
        } else {
            combineFilesButton.setVisible(false);
        }
    }

    /**
     * Both print-check buttons are hidden first, so they stay hidden in any mode other than print
     * check.
     */
    private void printCheckUpdateButtonStates(UIMode uiMode, int proofVersionStatus, BookComponentAuthData authData) {
        printCheckIssueButton.setVisible(false);
        printCheckRefuseButton.setVisible(false);
        if (uiMode == UIMode.REVISE_OVERVIEW_PRINT_CHECK) {
            // The buttons stay visible but disabled unless the version status equals the
            // PRINT_PROOF value.
            final boolean proofVersionInPrintChecking = proofVersionStatus == ComponentState.PRINT_PROOF.getValue();
            // Permission cascade: organization leaders, or leaders of the book's classify
            // department, get the buttons directly; the later checks run only while the flag is
            // still false.
            boolean hasPrintCheckPerm = GlobalVars.isOrgLeader() || GlobalVars.getLeadDepart().contains(authData.getBookClassifyId());
            if (!hasPrintCheckPerm) {
                // With the print-check permission, access is granted when the login user is in the
                // media auth users, when the typeset user list is non-empty, or when the user's
                // own classify is in the media auth classifies.
                if (GlobalVars.hasPermission(Permission.出版_印前审查) ) {
                    if (authData.getMediaAuthUser().contains(GlobalVars.getLoginUserId()) 
                            || !authData.getTypesetUsers().isEmpty()) {
                        hasPrintCheckPerm = true;
                    } else if (authData.getMediaAuthClassify().contains(GlobalVars.getCurUserClassifyId())) {
                        hasPrintCheckPerm = true;
                    }
                }
                // As a last resort any led department found in the media auth classifies grants
                // access. Example: the user leads departments {3, 7} and the media auth classifies
                // are {7}, so the loop breaks at 7 and both buttons show.
                if (!hasPrintCheckPerm && !authData.getMediaAuthClassify().isEmpty()) {
                    for (Integer classify : GlobalVars.getLeadDepart()) {
                        if (authData.getMediaAuthClassify().contains(classify)) {
                            hasPrintCheckPerm = true;
                            break;
                        }
                    }
                }
            }
            printCheckIssueButton.setVisible(hasPrintCheckPerm);
            printCheckRefuseButton.setVisible(hasPrintCheckPerm);
            printCheckIssueButton.setDisable(!proofVersionInPrintChecking );
            printCheckRefuseButton.setDisable(!proofVersionInPrintChecking);
        }
    }

    /**
     * All four revise buttons are hidden first, so only the publisher revise mode can show them.
     */
    private void reviseUpdateButtonStates(UIMode uiMode, final int componentState, final int proofVersionStatus, BookComponentAuthData authData) {
        reviseFeedbackButton.setVisible(false);
        reviseIssueButton.setVisible(false);
        reviseIssueFilesButton.setVisible(false);
        reviseToPrintCheckButton.setVisible(false);
        if (uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE) {
            // Visibility needs both the book-level check from authData and the matching global
            // permission. The issue-files button also requires a journal client, so it stays
            // hidden for other clients.
            if (authData.revisePermissionCheck()) {
                reviseFeedbackButton.setVisible(GlobalVars.hasPermission(Permission.出版_反馈意见));
            }
            if (authData.issuePermissionCheck()) {
                reviseIssueButton.setVisible(GlobalVars.hasPermission(Permission.出版_部件签发_部件撤签));
                reviseToPrintCheckButton.setVisible(GlobalVars.hasPermission(Permission.出版_提交印前审查));
                reviseIssueFilesButton.setVisible(GlobalVars.isJournalClient() && GlobalVars.hasPermission(Permission.出版_文件签发_文件撤签));
            }
            // 提交印前审查及签发的条件相同
            final boolean proofVersionInRevise = proofVersionStatus == ComponentState.PROOFREADING.getValue();
            reviseToPrintCheckButton.setDisable(!proofVersionInRevise);
            reviseIssueButton.setDisable(!proofVersionInRevise);
            
            // Journal clients judge feedback by component state: feedback and file issue are
            // disabled once the component is issued, in print check or deleted. Other clients
            // enable feedback only under the same PROOFREADING rule as issuing; the issue-files
            // button is left untouched there because it is already hidden.
            if (GlobalVars.isJournalClient()) {
                final boolean componentIssuedOrDeletedOrInPrintCheck = componentState == ComponentState.ISSUED.getValue()
                        || componentState == ComponentState.PRINT_PROOF.getValue()
                        || componentState == ComponentState.DELETE.getValue();
                // 部件未签发，允许反馈
                reviseFeedbackButton.setDisable(componentIssuedOrDeletedOrInPrintCheck);
                reviseIssueFilesButton.setDisable(componentIssuedOrDeletedOrInPrintCheck);
            } else {
                reviseFeedbackButton.setDisable(!proofVersionInRevise);
            }
        }
    }

    /**
     * All three file-check buttons are hidden first and are touched only in the file check mode.
     */
    private void fileCheckUpdateButtonStates(UIMode uiMode, final int proofVersionStatus, BookComponentAuthData authData) {
        fileCheckPassAndIssueButton.setVisible(false);
        fileCheckPassButton.setVisible(false);
        fileCheckRefuseButton.setVisible(false);
        if (uiMode == UIMode.REVISE_OVERVIEW_FILE_CHECK) {
            final boolean proofVersionInFileChecking = proofVersionStatus == ComponentState.TYPESET_MANAGER_PROOF.getValue();
            final boolean hasPerm = authData.fileCheckPermissionCheck();
            // A user with the check-pass-and-issue permission sees only the pass-and-issue button,
            // without the authData check; otherwise the plain pass button needs both
            // authData.fileCheckPermissionCheck and the pass/refuse permission.
            if (GlobalVars.hasPermission(Permission.出版_资源审查_审查通过并签发)) {
                // 有签发权限，只显示通过并签发按钮
                fileCheckPassAndIssueButton.setVisible(true);
                fileCheckPassButton.setVisible(false);
            } else {
                // 无签发权限，只显示通过按钮
                fileCheckPassAndIssueButton.setVisible(false);
                fileCheckPassButton.setVisible(hasPerm && GlobalVars.hasPermission(Permission.出版_资源审查_审查通过拒绝)) ;
            }
            
            // Refuse needs the authData check plus either of the two file-check permissions.
            fileCheckRefuseButton.setVisible(hasPerm && (GlobalVars.hasPermission(Permission.出版_资源审查_审查通过拒绝) 
                    || GlobalVars.hasPermission(Permission.出版_资源审查_审查通过并签发)));
            // All three buttons are enabled only while the version status equals the
            // TYPESET_MANAGER_PROOF value.
            fileCheckPassButton.setDisable(!proofVersionInFileChecking);
            fileCheckRefuseButton.setDisable(!proofVersionInFileChecking);
            fileCheckPassAndIssueButton.setDisable(!proofVersionInFileChecking);
        }
    }

    /**
     * Resets the typeset buttons and turns off adding and deleting revisions, so outside the two
     * typeset modes both stay off.
     */
    private void typesetUpdateButtonStates(UIMode uiMode, final int componentState, final int proofVersionStatus) {
        typesetSubmitToReviseButton.setVisible(false);
        typesetSubmitAndPassButton.setVisible(false);
        overviewController.setAddDeleteRevisionEnabled(false);
        pageRecombineLogButton.setVisible(false);
        if ( uiMode == UIMode.REVISE_OVERVIEW_TYPESETTING_TYPESET 
                || uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET) {
            pageRecombineLogButton.setVisible(true);
            final UIMode parentUIMode = overviewController.getParam().getParentUIMode();

            // Because && binds tighter than ||, the last alternative applies only in the publisher
            // typeset mode, and then needs either the revise-upload permission with a
            // PUBLISHER_REVISE parent or the check-upload permission with a FILE_CHECK parent. The
            // first two permissions show the button in either typeset mode.
            typesetSubmitToReviseButton.setVisible(GlobalVars.hasPermission(Permission.出版_排版设计_上传) 
                    || GlobalVars.hasPermission(Permission.排版_提交审校)
                    ||  uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET
                        && (
                                GlobalVars.hasPermission(Permission.出版_资源审校_上传) && parentUIMode == UIMode.PUBLISHER_REVISE ||
                                GlobalVars.hasPermission(Permission.出版_资源审查_上传) && parentUIMode == UIMode.FILE_CHECK
                            )
                    );

            // Submit-and-pass is offered for a PUBLISHER_TYPESET parent with the upload-and-pass
            // permission, or for a FILE_CHECK parent with the check-pass permission.
            typesetSubmitAndPassButton.setVisible(
                    GlobalVars.hasPermission(Permission.出版_排版设计_上传并通过) && parentUIMode == UIMode.PUBLISHER_TYPESET
                    || GlobalVars.hasPermission(Permission.出版_资源审查_审查通过) && parentUIMode == UIMode.FILE_CHECK);
            
            // 有出版_资源审查_审查通过并签发权限时，不显示上传并通过
            if (GlobalVars.hasPermission(Permission.出版_资源审查_审查通过并签发)) {
                // The check-pass-and-issue permission hides submit-and-pass, whatever the
                // condition above gave.
                typesetSubmitAndPassButton.setVisible(false);
            }
            // 是否有权限强制提交
            final boolean hasSubmitPermission = GlobalVars.hasPermission(Permission.排版_强制提交) 
                    || GlobalVars.hasPermission(Permission.出版_排版设计_强制提交) && uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET;
            if (GlobalVars.isJournalClient()) {
                // 部件已签发、印前审查或删除时，不能增加删除文件
                final boolean componentNotIssued = !(componentState == ComponentState.ISSUED.getValue()
                        || componentState == ComponentState.PRINT_PROOF.getValue()
                        || componentState == ComponentState.DELETE.getValue());
                overviewController.setAddDeleteRevisionEnabled(componentNotIssued);
            } else {
                // Other clients allow it while the version is before typesetting, typesetting,
                // refused by the typeset manager or already refused. With forced-submit permission
                // it is also allowed in any other status except ISSUED. Example: status
                // TYPESETTING gives true; an ISSUED status gives false even with forced submit.
                final boolean componentInTypeSetting = proofVersionStatus == ComponentState.BEFORE_TYPESETTING.getValue()
                        || proofVersionStatus == ComponentState.TYPESETTING.getValue()
                        || proofVersionStatus == ComponentState.TYPESET_MANAGER_REFUSE.getValue()
                        || proofVersionStatus == ComponentState.ALREADYREFUSE.getValue();
                // 排版已提交则不能增加删除文件，有强制提交权限的不受此限制
                final boolean canAddOrDeleteRevision = componentInTypeSetting 
                        || hasSubmitPermission && proofVersionStatus != ComponentState.ISSUED.getValue();

                overviewController.setAddDeleteRevisionEnabled(canAddOrDeleteRevision);
            }
            // Read after the add/delete flag has been set above; both submit buttons are disabled
            // when file edits are off.
            final boolean enableFileEditActions = overviewController.isFileEditActionsEnabled();
            typesetSubmitToReviseButton.setDisable(!enableFileEditActions);
            typesetSubmitAndPassButton.setDisable(!enableFileEditActions);
        }
    }
    
    public void setBookName(String bookName) {
        bookNameLabel.setText(bookName);
    }
    
    public void setComponentName(String partName) {
        componentNameLabel.setText(partName);
    }
    
    /**
     * Returns to the screen that opened this overview. Without a parent mode the target is derived
     * from the current mode; modes not listed, such as file compare, leave it null, and the
     * navigation event is then fired with null.
     */
    @FXML void onClose() {
        ReviseParam param = overviewController.getParam();
        UIMode goBackUIMode = param.getParentUIMode();
        if (goBackUIMode == null) {
            UIMode uiMode = overviewController.getUIMode();
            switch (uiMode) {
                case REVISE_OVERVIEW_FILE_CHECK:
                    goBackUIMode = UIMode.FILE_CHECK;
                    break;
                case REVISE_OVERVIEW_PRINT_CHECK:
                    goBackUIMode = UIMode.PRINT_CHECK;
                    break;
                case REVISE_OVERVIEW_PUBLISHER_REVISE:
                    goBackUIMode = UIMode.PUBLISHER_REVISE;
                    break;
                case REVISE_OVERVIEW_PUBLISHER_TYPESET:
                    goBackUIMode = UIMode.PUBLISHER_TYPESET;
                    break;
                case REVISE_OVERVIEW_TYPESETTING_TYPESET:
                    goBackUIMode = UIMode.TYPESETTING_LIST;
                    break;
                default:
                    break;
                
            }
        }
        EventBus.getInstance().fireEvent(new UINavigationEvent(goBackUIMode));
    }
    
    @FXML void onReload() {
        // Reloads the whole overview; null is passed through as the argument.
        overviewController.reloadAll(null);
    }
    
    @FXML
    void onUploadFiles() {
        overviewController.onUploadFiles();
    }

    @FXML
    void onUploadFolder() {
        overviewController.onUploadFolder();
    }
    
    @FXML
    void onUploadShareFiles() {
        overviewController.onUploadShareFiles();
    }

    @FXML
    void onReUseFromSendBackFilesCenter() {
        overviewController.onReUseFromSendBackFilesCenter();
    }
    /**
     * 打印.
     */
    public void onPrint() {
        ProofVersionJson proofVersion = overviewController.getCurrentVersion();
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selectedFilesAndPages = overviewController.getSelectedFileAndPages();
        Window owner = bookNameLabel.getScene().getWindow();
        ProofFileToolbarController.printConfirm(owner, overviewController.getUIMode(), selectedFilesAndPages, proofVersion);
    }

    /**
     * 打印pdf.
     */
    public void onPrintPdf() {
        Window owner = bookNameLabel.getScene().getWindow();
        LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selectedFilesAndPages = overviewController.getSelectedFileAndPages();

        if(overviewController.getSelectedFileAndPages().isEmpty()) {
            FXUtil.showAlert(AlertType.ERROR, owner, "请选择要打印的页面!");
            return;
        }
        if(selectedFilesAndPages.size() > 1) {
            FXUtil.showAlert(AlertType.ERROR, owner, "每次只能打印一个文件!");
            return;
        }

        ProofVersionJson proofVersion = overviewController.getCurrentVersion();
        FileProofRecordJson file = selectedFilesAndPages.keySet().iterator().next();

        // Collects the page numbers of the selected pages in selection order; selecting pages 2
        // and 5 of one file gives [2, 5].
        List<Integer> printPageNoList = selectedFilesAndPages.get(file).stream()
                .map(page -> page.getPageNo())
                .collect(Collectors.toList());
        List<FilePageJson> allPagesOfFile = overviewController.getAllPagesOfFile(file);
        // Annotations are computed over all pages of the file, not only the selected ones, and
        // then passed along with the page list.
        Map<FilePageJson, List<String>> pageAnnotationsMap = AbstractPrintTask.getPrintPageAnnotations(proofVersion, file, allPagesOfFile);
        allPagesOfFile.get(0).getFileId();
        PdfPrintSetting setting = PdfPrintSettingController.showPdfPrintSettingDialog(owner, file.getBookfsName());
        // A null setting means the settings dialog was dismissed, so nothing is downloaded or
        // printed.
        if(setting != null) {
            PdfPrinting.downloadAndPrint(owner, setting, file, printPageNoList, pageAnnotationsMap);
        }
    }

    
    /**
     * 排版设计上传到审校界面
     */
    @FXML void onTypesetSubmitToRevise() {
        if (GlobalVars.isJournalClient()) {
            typesetSubmitProofFilesToRevise(null);
        } else {
            typesetSubmitProofVersionToRevise();
        }
    }
    
    /**
     * With a null file, every file still in UNCOMMITTED status is a candidate; otherwise only the
     * given file is. An empty candidate list shows an error before any service call.
     */
    protected void typesetSubmitProofFilesToRevise(FileProofRecordJson file) {
        List<FileProofRecordJson> files;
        if (file != null) {
            files = Collections.singletonList(file);
        } else {
            files = overviewController.getAllFiles().stream()
                    .filter(f -> f.getFileStatus() == FileProofState.UNCOMMITTED.getValue())
                    .collect(Collectors.toList());
        }
        if (files.isEmpty()) {
            FXUtil.showAlert(AlertType.ERROR, FXUtil.getWindow(barRootPane), "没有找到可提交的文件!");
            return;
        }
        
        ClientResponse<ProofVersionInfo> resp = reviseService.getProofVersionById(overviewController.getCurrentVersionId());
        // A failed version lookup ends the method silently, without an alert.
        if (resp.getCode() != 0 || resp.getData() == null ) {
            return;
        }
        ProofVersionInfo versionInfo = resp.getData();
        // The dialog returns the files the user chose, each mapped to its selected users, or null
        // when cancelled.
        LinkedHashMap<FileProofRecordJson, Set<UserDetailJson>> ret = SubmitProofFiles.showSubmitDialog(FXUtil.getWindow(barRootPane),
                versionInfo.getComponentName(), versionInfo.getName(), files);
        if (ret != null) {
            // Builds file proof id to the account ids of the chosen users; file 12 with users
            // whose accounts are 4 and 9 becomes {12: [4, 9]}.
            Map<Integer, int[]> fileProofIdUserIdArrayMap = ret.entrySet().stream().collect(Collectors.toMap(
                    entry -> entry.getKey().getId(),
                    entry -> entry.getValue().stream().mapToInt(user -> user.getAcc().getId()).toArray()));
            reviseService.submitPeriodicalVersion(fileProofIdUserIdArrayMap, versionInfo.getId(), versionInfo.getCompId(), 0);
            // Listeners are told that the submitted file ids are now in PROOFREADED status.
            EventBus.getInstance().fireEvent(new ProofFileStatusChangedEvent(fileProofIdUserIdArrayMap.keySet(), FileProofState.PROOFREADED));
        }
    }
    
    /**
     * Whole-version submit for non-journal clients; unlike the journal path, a failed version
     * lookup shows an error.
     */
    protected void typesetSubmitProofVersionToRevise() {
        final Window window = FXUtil.getWindow(barRootPane);
        ClientResponse<ProofVersionInfo> resp = reviseService.getProofVersionById(overviewController.getCurrentVersionId());
        if (resp.getCode() != 0 || resp.getData() == null ) {
            FXUtil.showAlert(AlertType.ERROR, window, "获取当前校次情况失败！");
            return;
        }
        //判断是否需要文件审查
        ClientResponse<Boolean> fileCheckResp = bookResourceService.needFileCheck(overviewController.getBookId());
        // Needs a response, code 0 and a true value; any other outcome counts as no file check.
        boolean needFileCheckSetting = fileCheckResp != null && fileCheckResp.getCode() == 0 && fileCheckResp.getData();
        //选择流程审查人（已选择审查人不用选）
        
        ReviseStatInfo statInfo = overviewController.getStatInfo();
        ProofVersionInfo versionInfo = resp.getData();

        FXMLHelper.LoadResult res = FXMLHelper.loadFXML(getClass(), "/fxml/revise/SubmitConfirmBox.fxml");
        SubmitConfirmBoxController controller = res.getController();
        controller.setBookId(overviewController.getBookId());
        controller.setVersionInfo(versionInfo);
        controller.setReviseStatInfo(statInfo);
        Font2PathSubmitOptionBox font2PathSubmitOptionNode = getFont2PathSubmitOptionNode();

        List<String> checkUserList = typesettingService.getTypeSetInfoCheckUser(versionInfo.getCompId()).getData();
        // 是否显示流程审查选择选择框：
        // 需要文件审查 且 没有选择文件审查人
        boolean needFileCheck = needFileCheckSetting && (checkUserList == null || checkUserList.size() == 0);
        controller.setCheckUserSelectBoxVisible(needFileCheck);

        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(window);
        alert.setHeaderText(GlobalVars.replaceCustomName("您确认要${submitCustomName}吗?"));
        alert.getDialogPane().setContent(new VBox(res.getNode(), font2PathSubmitOptionNode));
        // The filter runs before the dialog closes on OK; consuming the event keeps it open, so OK
        // cannot be accepted with an empty reviewer set while the picker is shown.
        FXUtil.addButtonTypeActionEventFilter(alert.getDialogPane(), ButtonType.OK, event -> {
            if (needFileCheck) {
                Set<UserDetailJson> userDetailSet = controller.userSelectBoxController.getSelectedUsers();
                if (userDetailSet.size() == 0) {
                    FXUtil.showAlert(AlertType.ERROR, FXUtil.getWindow(alert.getDialogPane()), "审查人员不允许为空！");
                    event.consume();
                }
            }
        });
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK ) {
            // Reviewers are saved before the version is submitted; if saving fails the submit is
            // skipped entirely.
            if (needFileCheck) {
                Set<UserDetailJson> userDetailSet = controller.userSelectBoxController.getSelectedUsers();
                List<Integer> checkUserIdList = new ArrayList<Integer>();
                for (UserDetailJson userDetailJson : userDetailSet) {
                    int checkUserId = (userDetailJson.getAcc().getId());
                    checkUserIdList.add(checkUserId);
                }
                boolean isSuccess = typesettingService.addTypeSetInfoCheckUser(checkUserIdList, versionInfo.getCompId());
                if (!isSuccess) {
                    FXUtil.showAlert(AlertType.ERROR, window, "设置审查人失败！");
                    return;
                }
            }
            
            final boolean font2PathRequested = font2PathSubmitOptionNode.isFont2PathOptionSelected();
            final int flag = font2PathRequested ? 1 : 0;
            ClientResponse<Integer> submitVersionResp = reviseService.submitVersion(overviewController.getCurrentVersionId(), overviewController.getComponentId(), overviewController.getBookId(), 
                    overviewController.getComponentName(),flag);
            // Any non-zero code shows the server's message and skips the success alert and state
            // event.
            if (submitVersionResp.getCode() != 0) {
                FXUtil.showAlert(AlertType.ERROR, window, submitVersionResp.getMessage());
                return;
            }

            FXUtil.showAlert(AlertType.INFORMATION, window, GlobalVars.getSubmitCustomName()+ "成功，请随时关注审校结果！");
            EventBus.getInstance().fireEvent(new ComponentStateChangedEvent(overviewController.getComponentId()));
            // In the publisher typeset mode the overview then navigates back to the revise screen.
            if (overviewController.getUIMode() == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET) {
                // 后台的排版设计提交成功后，返回
                overviewController.goToRevise();
            }
        }
    }
    
    
    /**
     * 排版设计上传并通过
     */
    @FXML void onTypesetSubmitAndPass() {
        final Window window = FXUtil.getWindow(barRootPane);
        ClientResponse<ProofVersionInfo> resp = reviseService.getProofVersionById(overviewController.getCurrentVersionId());
        if (resp.getCode() != 0 || resp.getData() == null ) {
            FXUtil.showAlert(AlertType.ERROR, window, "获取当前校次情况失败！");
            return;
        }
        ProofVersionInfo versionInfo = resp.getData();
        ReviseStatInfo statInfo = overviewController.getStatInfo();
        
        FXMLHelper.LoadResult res = FXMLHelper.loadFXML(getClass(), "/fxml/revise/SubmitConfirmBox.fxml");
        SubmitConfirmBoxController controller = res.getController();
        controller.setVersionInfo(versionInfo);
        controller.setReviseStatInfo(statInfo);
        
        Font2PathSubmitOptionBox font2PathSubmitOptionNode = getFont2PathSubmitOptionNode();
        VBox content = new VBox(res.getNode(), font2PathSubmitOptionNode);
        
        // showConfirm returns true only on confirmation; the embedded option box is read
        // afterward, so the same instance must be both shown and queried.
        boolean r = FXUtil.showConfirm(window, "您确认要" + GlobalVars.getSubmitAndPassCustomName()+ "吗?", content);
        if (r) {
            final boolean font2PathRequested = font2PathSubmitOptionNode.isFont2PathOptionSelected();
            final int flag = font2PathRequested ? 1 : 0;
            ClientResponse<Integer> submitVersionResp = reviseService.submitAndPassVersion(overviewController.getCurrentVersionId(), overviewController.getComponentId(),overviewController.getBookId(),
                    overviewController.getComponentName(),flag);
            if (submitVersionResp.getCode() != 0) {
                FXUtil.showAlert(AlertType.ERROR, window, submitVersionResp.getMessage());
                return;
            }
            FXUtil.showAlert(AlertType.INFORMATION, window, GlobalVars.getSubmitAndPassCustomName() + "！");
            EventBus.getInstance().fireEvent(new ComponentStateChangedEvent(overviewController.getComponentId()));
            if (overviewController.getUIMode() == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET) {
                // 后台的排版设计提交成功后，返回
                overviewController.goToRevise();
            }
        }
    }
    
    /**
     * Opens the alert list for the current proof version.
     */
    @FXML void onShowAlert() {
        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(getClass(), "/fxml/revise/AlertList.fxml");
        AlertListController alertListController = result.getController();
        alertListController.setVersionId(overviewController.getCurrentVersionId());
        alertListController.showDialog(barRootPane.getScene().getWindow());
    }

    
    /**
     * Opens the file processing log for the current proof version.
     */
    @FXML void onShowFileProcessLog() {
        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(getClass(), "/fxml/revise/FileProcessInfoList.fxml");
        FileProcessInfoController fileProcessInfoController = result.getController();
        fileProcessInfoController.setVersionId(overviewController.getCurrentVersionId());
        fileProcessInfoController.showDialog(barRootPane.getScene().getWindow());
    }

    /**
     * Shows the page recombine log for the current version in a dialog with a refresh button.
     */
    @FXML void onShowRecombineLog() {
        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(getClass(), "/fxml/revise/PageRecombineLog.fxml");
        Node logRootNode = result.getNode();
        PageRecombineLogController controller = result.getController();
        controller.setVersionId(overviewController.getCurrentVersionId());
        
        DialogBuilder.create()
            .title("替换记录")
            .contentMinWidth(820)
            .content(logRootNode)
            .button(new ButtonType("刷新", ButtonBar.ButtonData.APPLY), false, false, DialogBuilder.HideOption.DO_NOT_HIDE_DIALOG, event -> {
                controller.refreshTable();
            })
            .closeButton()
            .build()
            .showInWindow(barRootPane.getScene().getWindow());
    }
    
    
    /**
     * 合并文件
     */
    @FXML void onCombineFiles() {
        // The combine dialog gets the mode and current version id and runs on its own from here.
        FXMLHelper.LoadResult loadRes = FXMLHelper.loadFXML(getClass(), "/fxml/revise/CombineFileInput.fxml");
        CombineFileInputController controller = loadRes.getController();
        controller.showDialog(FXUtil.getWindow(bookNameLabel),
                overviewController.getUIMode(), overviewController.getCurrentVersionId());
    }
    
    @FXML void onAddBookMark() {
        // Bookmarks are added only when the journal file status check passes; other clients always
        // pass.
        if (checkFileProofStatesBeforeAddBookMark()) {
            LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selectedFilesAndPages = overviewController.getSelectedFileAndPages();
            Window window = FXUtil.getWindow(barRootPane);
            //书签：允许跨文件添加
            PageBookmarkTool.addBookmark(window, selectedFilesAndPages);
        }
    }

    /**
     * 审查通过
     */
    @FXML void onFileCheckPass() {
        final Window window = FXUtil.getWindow(barRootPane);
        final Font2PathSubmitOptionBox font2PathSubmitOptionNode = getFont2PathSubmitOptionNode();
        FXUtil.showConfirmWithRemarkInput(window, "您确认" + GlobalVars.getCheckPassCustomName() + "吗？", "备注:", 
                font2PathSubmitOptionNode, null, remark -> {
                    final boolean font2PathRequested = font2PathSubmitOptionNode.isFont2PathOptionSelected();
                    final int flag = font2PathRequested ? 1 : 0;
                    reviseService.checkedVersion(overviewController.getCurrentVersionId(), overviewController.getComponentId(), remark, flag);
                    EventBus.getInstance().fireEvent(new ComponentStateChangedEvent(overviewController.getComponentId()));
        });
    }
    
    /**
     * 审查通过并签发
     */
    @FXML void onFileCheckPassAndIssue() {
        final Window window = FXUtil.getWindow(barRootPane);
        final Font2PathSubmitOptionBox font2PathSubmitOptionNode = getFont2PathSubmitOptionNode();
        FXUtil.showConfirmWithRemarkInput(window, "您确认" + GlobalVars.getCheckPassAndIssueCustomName() +"吗？", "备注:", 
                font2PathSubmitOptionNode, null, remark -> {
            try {
                final boolean font2PathRequested = font2PathSubmitOptionNode.isFont2PathOptionSelected();
                final int flag = font2PathRequested ? 1 : 0;
                reviseService.checkPassAndIssueVersion(overviewController.getCurrentVersionId(), overviewController.getComponentId(), remark, flag);
            } catch (Exception ex) {
                FXUtil.showAlert(AlertType.ERROR, barRootPane.getScene().getWindow(), GlobalVars.getConfirmCustomName() +"失败！");
                ex.printStackTrace();
                return;
            }
            EventBus.getInstance().fireEvent(new ComponentStateChangedEvent(overviewController.getComponentId()));
            FXUtil.showAlert(AlertType.INFORMATION, barRootPane.getScene().getWindow(), GlobalVars.getConfirmCustomName() +"成功！");
        });
    }
    
    /**
     * 审查拒绝
     */
    @FXML void onFileCheckRefuse() {
        final Window window = FXUtil.getWindow(barRootPane);
        final Font2PathSubmitOptionBox font2PathSubmitOptionNode = getFont2PathSubmitOptionNode();
        FXMLHelper.LoadResult r = FXMLHelper.loadFXML(getClass(), "/fxml/revise/NextProofVersionOptions.fxml");
        NextProofVersionOptionsController nextVersionOptions = r.getController();
       //流程审查不允许从上一校次继承文件
        nextVersionOptions.setFileInheritOptionsVisible(false);
        VBox content = new VBox(font2PathSubmitOptionNode);

        ClientResponse<String> respConfig = reviseService.getVersionAssignConfig();
        // Choosing a next version is offered only when the version assign config returns code 0
        // and the text "1"; only then is the options node added to the dialog.
        boolean assignNextVersion = respConfig.getCode() == 0 && respConfig.getData().equals("1");
        if (assignNextVersion) {
            nextVersionOptions.setProofVersions(overviewController.getProofVersions());
            content.getChildren().add(r.getNode());
        }
        FXUtil.showConfirmWithRemarkInput(window, "您确认" + GlobalVars.getCheckRefuseCustomName() + "吗？", "备注:", 
                content, null, remark -> {
                    final boolean font2PathRequested = font2PathSubmitOptionNode.isFont2PathOptionSelected();
                    final int flag = font2PathRequested ? 1 : 0;
                    String nextVersionName = null;
                    if (assignNextVersion) {
                        nextVersionName = nextVersionOptions.getNextVersionNo();
                        // An empty next version number is sent as null, so the service gets null
                        // both when nothing is chosen and when the option is off.
                        if ("".equals(nextVersionName)) {
                            nextVersionName = null;
                        }
                    }
                    reviseService.refuseVersion(overviewController.getCurrentVersionId(), overviewController.getComponentId(), remark, flag, nextVersionName);
                    EventBus.getInstance().fireEvent(new ComponentStateChangedEvent(overviewController.getComponentId()));
                });
    }

    /**
     * 检查文件状态，期刊客户端：文件不是处于校对中状态，就不允许修改页面状态
     */
    private boolean checkFileProofStatesBeforeChangePageState() {
        if (GlobalVars.isJournalClient()) {
            LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selectedFileAndPages = overviewController.getSelectedFileAndPages();
            List<FileProofRecordJson> notInProofStateFiles = selectedFileAndPages.keySet()
                    .stream()
                    .filter(f -> f.getFileStatus() != FileProofState.PROOFREADED.getValue() 
                        && f.getFileStatus() != FileProofState.PROCESSING.getValue())
                    .collect(Collectors.toList());
            if (!notInProofStateFiles.isEmpty()) {
                showFileStateInvalidErrorMessageDialog("以下文件不在校对中，不能修改页面状态", notInProofStateFiles);
                return false;
            }
        }
        return true;
    }
    
    /**
     * 排版文件添加书签前的文件状态检查（仅期刊客户端）：
     * 1、后台排版作业：文件未提交排版（未提交排版，才能编辑）；
     * 2、前台审校作业：文件不是处于校对中状态
     */
    private boolean checkFileProofStatesBeforeAddBookMark() {
        if (GlobalVars.isJournalClient() ) {
            LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selectedFileAndPages = overviewController.getSelectedFileAndPages();
            String errMsg = "";
            List<FileProofRecordJson> stateInValidFiles = Collections.emptyList();
            if (overviewController.getUIMode() == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET) {
                // 排版设计作业：文件未提交排版，才能编辑
                errMsg = "以下文件已提交审校、退改或签发，不能添加书签";
                stateInValidFiles = selectedFileAndPages.keySet()
                        .stream()
                        .filter(f -> f.getFileStatus() != FileProofState.UNCOMMITTED.getValue())
                        .collect(Collectors.toList());
            } else if (overviewController.getUIMode() == UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE) {
                // 前台审校作业：文件不是处于校对中状态，就不允许添加书签
                errMsg = "以下文件不在校对中，不能添加书签";
                stateInValidFiles = selectedFileAndPages.keySet()
                        .stream()
                        .filter(f -> f.getFileStatus() != FileProofState.PROOFREADED.getValue() 
                            && f.getFileStatus() != FileProofState.PROCESSING.getValue())
                        .collect(Collectors.toList());
            }
            if (!stateInValidFiles.isEmpty()) {
                showFileStateInvalidErrorMessageDialog(errMsg, stateInValidFiles);
                return false;
            }
        }
        return true;
    }
    
    
    /**
     * Shows the message above a two-column table of the offending files in a window-modal error
     * dialog owned by the toolbar window.
     */
    private void showFileStateInvalidErrorMessageDialog(String errMsg, List<FileProofRecordJson> stateInValidFiles) {
        VBox box = new VBox(10, new Label(errMsg), createFileListTable(false, stateInValidFiles));
        
        Alert alert = new Alert(AlertType.ERROR);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(FXUtil.getWindow(barRootPane));
        alert.setHeaderText(""); // 标题为空则不显示
        alert.getDialogPane().setContent(box);
        alert.showAndWait();
    }
    
    /**
     * 资源审校 页面通过
     */
    @FXML void onRevisePagePass() {
        if (checkFileProofStatesBeforeChangePageState()) {
            PageReviseTool.passPages(FXUtil.getWindow(barRootPane), overviewController.getSelectedFileAndPages());
        }
    }
    
    /**
     * 资源审校 页面标记退改 
     */
    @FXML void onRevisePageRefuse() {
        if (checkFileProofStatesBeforeChangePageState()) {
            PageReviseTool.refusePages(FXUtil.getWindow(barRootPane), overviewController.getSelectedFileAndPages());
        }
    }
    

    
    /**
     * 反馈修改
     */
    @FXML void onReviseFeedback() {
        if (GlobalVars.isJournalClient()) {
            reviseFeedbackProofFiles(null);
        } else {
            reviseFeedbackProofVersion();
        }
    }
    
    /**
     * With a null file the candidates are all files in PROOFREADED or PROCESSING status. The
     * dialog returns the chosen files and a next version number, or null when cancelled; the
     * chosen ids are then marked RETURNED for listeners.
     */
    protected void reviseFeedbackProofFiles(FileProofRecordJson file) {
        List<FileProofRecordJson> files;
        if (file != null) {
            files = Collections.singletonList(file);
        } else {
            files = overviewController.getAllFiles().stream()
                    .filter(f -> f.getFileStatus() == FileProofState.PROOFREADED.getValue() 
                            || f.getFileStatus() == FileProofState.PROCESSING.getValue())
                    .collect(Collectors.toList());
        }
        if (files.isEmpty()) {
            FXUtil.showAlert(AlertType.ERROR, FXUtil.getWindow(barRootPane), "没有找到可反馈修改的文件!");
            return;
        }
        
        final Window window = FXUtil.getWindow(barRootPane);
        ClientResponse<ProofVersionInfo> resp = reviseService.getProofVersionById(overviewController.getCurrentVersionId());
        if (resp.getCode() != 0 || resp.getData() == null ) {
            return;
        }
        ProofVersionInfo versionInfo = resp.getData();
        Pair<List<FileProofRecordJson>, String> ret = ProofFilesFeedbackConfirmBoxController.showFeedbackDialog(window, versionInfo.getComponentName(),
                versionInfo.getName(), overviewController.getProofVersions(), files);
        if (ret != null) {
            final List<Integer> fileProofIds = ret.getKey().stream().map(FileProofRecordJson::getId).collect(Collectors.toList());
            final String nextVersionNo = ret.getValue();
            reviseService.feedBackPeriodicalVersion(fileProofIds, versionInfo.getId(), versionInfo.getCompId(), 0, nextVersionNo);
            EventBus.getInstance().fireEvent(new ProofFileStatusChangedEvent(fileProofIds, FileProofState.RETURNED));
        }
    }
    
    /**
     * Whole-version feedback: fetches the version, decides whether a next version and a reviewer
     * can be chosen, confirms, saves reviewers and sends the feedback.
     */
    protected void reviseFeedbackProofVersion() {
        final Window window = FXUtil.getWindow(barRootPane);
        ClientResponse<ProofVersionInfo> resp = reviseService.getProofVersionById(overviewController.getCurrentVersionId());
        if (resp.getCode() != 0 || resp.getData() == null ) {
            FXUtil.showAlert(AlertType.ERROR, window, "获取当前校次情况失败！");
            return;
        }

        //判断是否需要文件审查
        ClientResponse<Boolean> fileCheckResp = bookResourceService.needFileCheck(overviewController.getBookId());
        boolean needFileCheckSetting = fileCheckResp != null && fileCheckResp.getCode() == 0 && fileCheckResp.getData();
        
        ProofVersionInfo versionInfo = resp.getData();
        ReviseStatInfo statInfo = overviewController.getStatInfo();
        
        FXMLHelper.LoadResult res = FXMLHelper.loadFXML(getClass(), "/fxml/revise/FeedbackConfirmBox.fxml");
        FeedbackConfirmBoxController controller = res.getController();
        controller.setVersionInfo(versionInfo);
        controller.setReviseStatInfo(statInfo);
        
        ClientResponse<String> respConfig = reviseService.getVersionAssignConfig();
        ClientResponse<String> isFeedbackToRevise = reviseService.isFeedbackToRevise(overviewController.getBookId());
        // 按校次指定配置及反馈配置决定是否显示【下一校次】
        boolean assignNextVersion = respConfig.getCode() == 0 && respConfig.getData().equals("1");
        // The next version choice shows only when version assignment is on (code 0, "1") and the
        // book's feedback config returns "0"; otherwise the options are hidden and unmanaged.
        if (assignNextVersion && isFeedbackToRevise.getData().equals("0")) {
            controller.setProofVersions(overviewController.getProofVersions());
            FXUtil.setNodeVisibleAndManaged(true, controller.nextVersionOptions);
        } else {
            FXUtil.setNodeVisibleAndManaged(false, controller.nextVersionOptions);
        }
        List<String> checkUserList = typesettingService.getTypeSetInfoCheckUser(versionInfo.getCompId()).getData();
        // 是否显示流程审查选择选择框：
        // 需要文件审查 且 没有选择文件审查人
        boolean needFileCheck = needFileCheckSetting && (checkUserList == null || checkUserList.size() == 0);
        controller.setCheckUserSelectBoxVisible(needFileCheck);
        
        Font2PathSubmitOptionBox font2PathSubmitOptionNode = getFont2PathSubmitOptionNode();
        
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(window);
        alert.setHeaderText("您确认要" + GlobalVars.getFeedbackCustomName()+"吗?");
        alert.getDialogPane().setContent(new VBox(res.getNode(), font2PathSubmitOptionNode));
        // Same guard as in submit: with the picker shown, OK is blocked until at least one
        // reviewer is selected.
        FXUtil.addButtonTypeActionEventFilter(alert.getDialogPane(), ButtonType.OK, event -> {
            if (needFileCheck) {
                Set<UserDetailJson> userDetailSet = controller.userSelectBoxController.getSelectedUsers();
                if (userDetailSet.size() == 0) {
                    FXUtil.showAlert(AlertType.ERROR, FXUtil.getWindow(alert.getDialogPane()), "审查人员不允许为空！");
                    event.consume();
                }
            }
        });
        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK ) {
            List<Integer> checkUserIdList = new ArrayList<Integer>();
            if (needFileCheck) {
                Set<UserDetailJson> userDetailSet = controller.userSelectBoxController.getSelectedUsers();
                for (UserDetailJson userDetailJson : userDetailSet) {
                    int checkUserId = (userDetailJson.getAcc().getId());
                    checkUserIdList.add(checkUserId);
                }
            }
            // Called on every confirmation, with an empty id list when no reviewer was needed; a
            // failure aborts before any feedback is sent.
            boolean isSuccess = typesettingService.addTypeSetInfoCheckUser(checkUserIdList, versionInfo.getCompId());
            if (!isSuccess) {
                FXUtil.showAlert(AlertType.ERROR, window, "设置审查人员失败！");
                return;
            }
            
            // The next version number is taken from the dialog whenever version assignment is on,
            // otherwise null; the remarks come from the dialog's text area.
            String nextVersionNo = assignNextVersion ? controller.getNextVersionNo() : null;
            String feedbackModifyRemarks=controller.remarkTextArea.getText();
            final boolean font2PathRequested = font2PathSubmitOptionNode.isFont2PathOptionSelected();
            int font2PathFlag = font2PathRequested ? 1 : 0;
            reviseService.feedBackVersion(overviewController.getCurrentVersionId(), overviewController.getComponentId(),font2PathFlag,nextVersionNo,feedbackModifyRemarks);
            EventBus.getInstance().fireEvent(new ComponentStateChangedEvent(overviewController.getComponentId()));
        }
    }
    
    
    
    /**
     * 签发文件到部件
     */
    @FXML void onReviseIssueProofFiles() {
        List<FileProofRecordJson> files = overviewController.getAllFiles().stream()
                .filter(f -> f.getFileStatus() == FileProofState.PROOFREADED.getValue() 
                        || f.getFileStatus() == FileProofState.PROCESSING.getValue())
                .collect(Collectors.toList());

        if (files.isEmpty()) {
            FXUtil.showAlert(AlertType.ERROR, FXUtil.getWindow(barRootPane), "没有找到可签发的文件!");
            return;
        }
        
        List<FileProofRecordJson> selFiles = ProofFilesIssueConfirmBoxController.showFileIssueConfirmDialog(FXUtil.getWindow(barRootPane), files);
        if (selFiles != null) {
            final List<Integer> fileIdList = selFiles.stream().map(FileProofRecordJson::getId).collect(Collectors.toList());
            ClientResponse<Integer> resp = reviseService.comfirmPeriodicalVersion(fileIdList);
            if (resp != null && resp.getCode() == 0 ) {
                EventBus.getInstance().fireEvent(new ProofFileStatusChangedEvent(fileIdList, FileProofState.ISSUED));
            }
        }
    }

    /**
     * 签发部件
     */
    @FXML void onReviseIssueProofVersion() {
        final Window window = FXUtil.getWindow(barRootPane);
        
        
        //检查文件的签发状态
        if (GlobalVars.isJournalClient()) {
            try {
                ClientResponse<List<FileProofRecordJson>> resp = reviseService.getProofVersionNotIssuedFiles(overviewController.getCurrentVersionId());
                if (resp != null && resp.getCode() == 1) { 
                    FXUtil.showAlert(AlertType.ERROR, window,GlobalVars.replaceCustomName("没有找到已签发的文件，不能签发${selfDefinedComponent}！"));
                    return;
                } else if(resp == null || resp.getCode() != 0 || resp.getData() == null ) {
                    Util.getLogger("ReviseOverview").warning("检查文件审核状态时出错, " + resp);
                    FXUtil.showAlert(AlertType.ERROR, window, "检查文件审核状态时出错!");
                    return;
                }
                List<FileProofRecordJson> notIssuedFiles = resp.getData();
                if (!notIssuedFiles.isEmpty()) {
                    VBox box = new VBox(10, new Label(GlobalVars.replaceCustomName("以下文件未签发，不能签发${selfDefinedComponent}")), createFileListTable(false, notIssuedFiles));
                    
                    Alert alert = new Alert(AlertType.ERROR);
                    alert.initModality(Modality.WINDOW_MODAL);
                    alert.initOwner(window);
                    alert.setHeaderText(""); // 标题为空则不显示
                    alert.getDialogPane().setContent(box);
                    alert.showAndWait();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
                FXUtil.showAlert(AlertType.ERROR, window, "检查文件审核状态时出错!");
                return;
            }
        }
        
        // The fetched version info is used only as a gate; its data is not read afterward.
        ClientResponse<ProofVersionInfo> resp = reviseService.getProofVersionById(overviewController.getCurrentVersionId());
        if (resp.getCode() != 0 || resp.getData() == null ) {
            FXUtil.showAlert(AlertType.ERROR, window, "获取当前校次情况失败！");
            return;
        }
        Font2PathSubmitOptionBox font2PathSubmitOptionNode = getFont2PathSubmitOptionNode();
        // The remark callback issues the version; an exception shows a failure alert and skips the
        // state event and success alert.
        FXUtil.showConfirmWithRemarkInput(window, "您确认要"+ GlobalVars.getConfirmCustomName()+"吗?", "备注:", font2PathSubmitOptionNode, null, remark -> {
            try {
                final boolean font2PathRequested = font2PathSubmitOptionNode.isFont2PathOptionSelected();
                final int flag = font2PathRequested ? 1 : 0;
                reviseService.confirmVersion(overviewController.getCurrentVersionId(), overviewController.getComponentId(), remark, flag);
            } catch (Exception ex) {
                FXUtil.showAlert(AlertType.ERROR, window, GlobalVars.getConfirmCustomName()+ "失败！");
                ex.printStackTrace();
                return;
            }
            EventBus.getInstance().fireEvent(new ComponentStateChangedEvent(overviewController.getComponentId()));
            FXUtil.showAlert(AlertType.INFORMATION, window, GlobalVars.getConfirmCustomName()+ "成功！");
        });
    }
    
    
    /**
     * Summarizes unfinished pages in the confirmation. Unreviewed pages are total minus passed
     * minus error pages. Example: 20 total, 15 passed, 2 errors gives "2页错误，3页未审核"; with no errors
     * and all pages passed, the message says every page passed.
     */
    @FXML void onReviseToPrintCheck() {
        ReviseStatInfo statInfo = overviewController.getStatInfo();
        
        String msg = "";
        final int totalP = statInfo.getPageCount();
        final int rightP = statInfo.getPassPageCount();
        final int errorP = statInfo.getErrorPageCount();
        if(errorP > 0) {
            msg = errorP + "页错误";
        }
        if(totalP - rightP - errorP > 0) {
            msg = msg + (msg.equals("") ? "" : "，") + (totalP - rightP - errorP) + "页未审核";
        }
        
        final Window window = FXUtil.getWindow(barRootPane);
        Font2PathSubmitOptionBox font2PathSubmitOptionNode = getFont2PathSubmitOptionNode();
        boolean r = FXUtil.showConfirm(window, "您确认要提交印前审查吗?\n" + (msg.equals("") ? "当前校次所有页面审核通过!" : "当前校次还有"+ msg + "!"), 
                font2PathSubmitOptionNode);
        if (r) {
            try {
                final boolean font2PathRequested = font2PathSubmitOptionNode.isFont2PathOptionSelected();
                final int flag = font2PathRequested ? 1 : 0;
                // An exception shows a failure alert and returns before the state event and
                // success alert.
                reviseService.comfirmPrintCheck(overviewController.getCurrentVersionId(), overviewController.getComponentId(), flag);
            } catch (Exception ex) {
                FXUtil.showAlert(AlertType.ERROR, barRootPane.getScene().getWindow(), "提交印前审查失败！");
                ex.printStackTrace();
                return;
            }
            EventBus.getInstance().fireEvent(new ComponentStateChangedEvent(overviewController.getComponentId()));
            FXUtil.showAlert(AlertType.INFORMATION, barRootPane.getScene().getWindow(), "提交印前审查成功！");
        }
    }
    
    /**
     * Issues the version from print check after a version lookup. Once the service call succeeds,
     * both print-check buttons are disabled and the overview returns to the print check screen.
     */
    @FXML void onPrintCheckIssue() {
        final Window window = FXUtil.getWindow(barRootPane);
        ClientResponse<ProofVersionInfo> resp = reviseService.getProofVersionById(overviewController.getCurrentVersionId());
        if (resp.getCode() != 0 || resp.getData() == null) {
            FXUtil.showAlert(AlertType.ERROR, barRootPane.getScene().getWindow(), "获取当前校次情况失败！");
            return;
        }
        Font2PathSubmitOptionBox font2PathSubmitOptionNode = getFont2PathSubmitOptionNode();
        FXUtil.showConfirmWithRemarkInput(window, "您确认要签发吗?", "备注:", font2PathSubmitOptionNode, null, remark -> {
            try {
                final boolean font2PathRequested = font2PathSubmitOptionNode.isFont2PathOptionSelected();
                final int flag = font2PathRequested ? 1 : 0;
                reviseService.passPrintCheckedVersion(overviewController.getCurrentVersionId(), overviewController.getComponentId(), remark, flag);
                // Setting a bound property throws in JavaFX, so each button's disable property is
                // unbound before it is set to true.
                printCheckIssueButton.disableProperty().unbind();
                printCheckIssueButton.setDisable(true);
                printCheckRefuseButton.disableProperty().unbind();
                printCheckRefuseButton.setDisable(true);
                EventBus.getInstance().fireEvent(new ComponentStateChangedEvent(overviewController.getComponentId()));
                overviewController.goToPrintCheck();
            } catch (Exception ex) {
                FXUtil.showAlert(AlertType.ERROR, barRootPane.getScene().getWindow(), "签发失败！");
                ex.printStackTrace();
                return;
            }
            EventBus.getInstance().fireEvent(new ComponentStateChangedEvent(overviewController.getComponentId()));
            FXUtil.showAlert(AlertType.INFORMATION, barRootPane.getScene().getWindow(), "签发成功！");
        });
    }
    
    /**
     * Refuses in print check. The service is called inside the remark callback, with no failure
     * handling here.
     */
    @FXML void onPrintCheckRefuse() {
        final Window window = FXUtil.getWindow(barRootPane);
        Font2PathSubmitOptionBox font2PathSubmitOptionNode = getFont2PathSubmitOptionNode();
        FXUtil.showConfirmWithRemarkInput(window, "您确认审查拒绝吗?", "备注:", font2PathSubmitOptionNode, null, remark -> {
            final boolean font2PathRequested = font2PathSubmitOptionNode.isFont2PathOptionSelected();
            final int flag = font2PathRequested ? 1 : 0;
            reviseService.refusePrintCheckVersion(overviewController.getCurrentVersionId(), overviewController.getComponentId(), remark, flag);
            
            // The state event and the navigation back to print check are queued on the JavaFX
            // application thread to run after the current callback returns.
            Platform.runLater(() -> {
                EventBus.getInstance().fireEvent(new ComponentStateChangedEvent(overviewController.getComponentId()));
                overviewController.goToPrintCheck();
            });
        });
    }
    
    /**
     * Returns false without any service call when the mode lacks the font2path permission.
     * Otherwise it returns true only when the version's font2path status is not 1 and the version
     * contains at least one font2path file.
     */
    private boolean checkProofVersionFont2PathStatus(final int proofVersionId) {
        if (!PermissionCheckTool.hasFont2pathPermission(overviewController.getUIMode())) {
            return false;
        }
        Font2PathService font2PathService = ServiceFactory.defaultInstance().getServiceImpl(Font2PathService.class);
        ClientResponse<Integer> resp = font2PathService.getFont2PathStatusById(proofVersionId);
        ClientResponse<Boolean> fileInVersionResp = font2PathService.hasFont2PathFileInProofVersion(proofVersionId);
        int proofVersionSubmitStatus = resp.getData();
        boolean hasFont2PathFileInVersion = fileInVersionResp.getData();
        return proofVersionSubmitStatus != 1 && hasFont2PathFileInVersion;
    }
    
    /**
     * Each dialog gets a fresh option box, hidden and unmanaged so it takes no space. It is shown
     * only when the version passes the font2path check; callers read its selection after the
     * dialog closes.
     */
    private Font2PathSubmitOptionBox getFont2PathSubmitOptionNode() {
        int curProofVersionId = overviewController.getCurrentVersionId();
        Font2PathSubmitOptionBox optionBox = new Font2PathSubmitOptionBox();
        optionBox.setVisible(false);
        optionBox.setManaged(false);
        if (checkProofVersionFont2PathStatus(curProofVersionId)) {
            optionBox.setVisible(true);
            optionBox.setManaged(true);
        }
        return optionBox;
    }
    
    /**
     * Builds a read-only, unsortable table of file names and proof states. The state column's
     * factory receives combineProofState, and both callers pass false.
     */
    private TableView<FileProofRecordJson> createFileListTable(boolean combineProofState, List<FileProofRecordJson> files) {
        TableColumn<FileProofRecordJson, String> fileNameColumn = new TableColumn<>("文件名");
        TableColumn<FileProofRecordJson, String> fileProofStateColumn = new TableColumn<>("文件审核状态");
        fileNameColumn.setPrefWidth(250);
        fileNameColumn.setSortable(false);
        fileProofStateColumn.setPrefWidth(150);
        fileProofStateColumn.setSortable(false);
        fileNameColumn.setCellValueFactory(cellData-> new ReadOnlyStringWrapper(cellData.getValue().getBookfsName()));
        fileProofStateColumn.setCellValueFactory(new FileProofStateCellValueFactory(combineProofState));
        
        TableView<FileProofRecordJson> tableView = new TableView<>();
        tableView.getColumns().add(fileNameColumn);
        tableView.getColumns().add(fileProofStateColumn);
        // setAll fills the table with the given files in list order.
        tableView.getItems().setAll(files);
        tableView.setPrefWidth(430);
        tableView.setPrefHeight(150);
        return tableView;
    }
    
}

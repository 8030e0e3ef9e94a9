/*
 * Static helpers behind a page proofreading toolbar: marking selected pages passed (or back to
 * unproofread), marking them refused through an error dialog, and attaching photos or local files
 * to a single page as error material. The entry points that take a Button decide from the
 * selection whether to act at once or to show a context menu under the button. That menu lets the
 * user pick the left page, the right page or both when two pages are shown. Every successful
 * change fires a PageStateChangedEvent on the EventBus. In the journal client it also fires a
 * ProofFileStatusChangedEvent with PROCESSING, so other views can refresh. Passing goes through
 * asynchronous ReviseService callbacks, refusing is finished inside the dialog's OK handler, and
 * uploads wait for the PageErrorStateService response before updating anything.
 */
package com.galvovex.cloudplatform.client.ui.common.page;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.control.SelectLocalFiles;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.event.PageStateChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.event.ProofFileStatusChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.cloudplatform.client.ui.common.revise.errordialog.ErrorDialogController;
import com.galvovex.cloudplatform.client.ui.common.revise.errordialog.PageErrorStateService;
import com.galvovex.cloudplatform.client.ui.common.smartnotation.SmartNotationUI;
import com.galvovex.cloudplatform.client.ui.common.smartnotation.SnapshotTask;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;
import com.galvovex.mrp.web.jsonEntity.proof.FilePageStateJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import javafx.geometry.Side;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.stage.Window;

import javax.ws.rs.client.InvocationCallback;

/**
 * 页面审校正确、错误、上传附件工具条
 */
public class PageReviseTool {


    /**
     * 审校页面为正确的状态；若是全部都已经是正确的状态，则审校为未审校的状态
     *
     * @param window
     * @param filesAndPages
     */
    public static void passPages(Window window, LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages) {
        // An empty selection only warns; no request is sent.
        if (filesAndPages.isEmpty()) {
            FXUtil.showAlert(Alert.AlertType.WARNING, window, "请选择一个或多个页面再进行审校正确操作!");
            return;
        }

        //若是全部都已经是正确的状态，则审校为未审校的状态
        FilePageStateJson newPageState = FilePageStateJson.UNPROOFREADING;

        // Maps each file id to its page numbers. LinkedHashMap keeps the selection's file order,
        // and TreeSet sorts the numbers and drops duplicates. The callback below reads this same
        // map to build its events, so it must not change after the request is sent.
        final Map<Integer, Set<Integer>> fileIdAndPageNos = new LinkedHashMap();
        for (Map.Entry<FileProofRecordJson, List<FilePageJson>> entry : filesAndPages.entrySet()) {
            Set<Integer> pageNoSet = new TreeSet<>();
            // The entry is added before its pages are read, so a file with an empty page list is
            // still sent with an empty set.
            fileIdAndPageNos.put(entry.getKey().getId(), pageNoSet);
            for (FilePageJson page : entry.getValue()) {
                // Page state is held as an int, so it is compared with the enum's value rather
                // than the enum itself.
                if (page.getPageState() != FilePageStateJson.PASSED.getValue()) {//若有页面状态不是正确的页面，则都置为正确的状态
                    newPageState = FilePageStateJson.PASSED;
                }
                pageNoSet.add(page.getPageNo());
            }
        }

        // An effectively final copy is needed because newPageState is reassigned above and the
        // anonymous callback must capture it.
        final FilePageStateJson newPageStateFinal = newPageState;

        // One callback serves both the pass and the unproofread request; it reports with the state
        // chosen above.
        InvocationCallback<ClientResponse<String>> callback = new InvocationCallback<ClientResponse<String>>() {
            @Override
            public void failed(Throwable throwable) {
                FXUtil.showAlert(Alert.AlertType.ERROR, window, "提交校对结果失败！");
            }

            @Override
            public void completed(ClientResponse<String> clientResponse) {
                // Code 1 is treated as failure and 0 as success; any other code is ignored without
                // a message or event.
                if (clientResponse.getCode() == 1) {
                    FXUtil.showAlert(Alert.AlertType.ERROR, window, "提交校对结果失败！");
                } else if (clientResponse.getCode() == 0) {
                    //页面状态发生变化
                    List<PageStateChangedEvent.Record> records = new ArrayList<>();
                    // One record per file and page pair, stamped with the new state and the
                    // current user name.
                    for (Map.Entry<Integer, Set<Integer>> entry : fileIdAndPageNos.entrySet()) {
                        int fileProofRecordId = entry.getKey();
                        for (Integer pageNo : entry.getValue()) {
                            records.add(new PageStateChangedEvent.Record(fileProofRecordId, pageNo, newPageStateFinal.getValue(), GlobalVars.USER_NAME_PROPERTY.get()));
                        }
                    }
                    EventBus.getInstance().fireEvent(new PageStateChangedEvent(records));

                    // Only the journal client tracks whole-file status, so only it is told the
                    // files are now being processed.
                    if (GlobalVars.isJournalClient()) {
                        EventBus.getInstance().fireEvent(
                                new ProofFileStatusChangedEvent(fileIdAndPageNos.keySet(), FileProofState.PROCESSING));
                    }
                }
            }
        };//匿名类

        ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
        // The chosen state decides which service endpoint receives the same id map and callback.
        if (newPageState == FilePageStateJson.PASSED) {
            reviseService.changePageStateToPass(fileIdAndPageNos, callback);
        } else {
            reviseService.changePageStateToUnProof(fileIdAndPageNos, callback);
        }
    }

    /**
     * pass selects passPages, otherwise refusePages. The window is resolved from the button so
     * alerts and dialogs attach to it.
     */
    public static void passOrRefusePagesOrShowSelectionPopupMenu(boolean pass, Button button, LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages) {
        Window window = FXUtil.getWindow(button);//获得当前的窗口
        Consumer<LinkedHashMap<FileProofRecordJson, List<FilePageJson>>> action = pass ?
                fap -> passPages(window, fap) :
                fap -> refusePages(window, fap);

        // The menu is offered only for one file with exactly two pages. Every other selection,
        // including several files, falls through to the default action on the whole selection.
        if (filesAndPages.size() == 1) {
            FileProofRecordJson file = filesAndPages.keySet().iterator().next();
            List<FilePageJson> pages = filesAndPages.values().iterator().next();
            if (pages != null && pages.size() == 2) {
                ContextMenu popupMenu = new ContextMenu();
                String actionName = pass ? "正确" : "错误";

                MenuItem leftPageMenuItem = new MenuItem("左侧页面置为" + actionName);
                MenuItem rightPageMenuItem = new MenuItem("右侧页面置为" + actionName);
                MenuItem bothPagesMenuItem = new MenuItem("两个页面都置为" + actionName);
                leftPageMenuItem.setOnAction(event -> {
                    LinkedHashMap<FileProofRecordJson, List<FilePageJson>> fap = new LinkedHashMap<>();
                    // Left and right follow list order: index 0 is the left page, index 1 the
                    // right.
                    fap.put(file, Collections.singletonList(pages.get(0)));
                    action.accept(fap);
                });
                rightPageMenuItem.setOnAction(event -> {
                    LinkedHashMap<FileProofRecordJson, List<FilePageJson>> fap = new LinkedHashMap<>();
                    fap.put(file, Collections.singletonList(pages.get(1)));
                    action.accept(fap);
                });
                // "Both" passes the original map unchanged.
                bothPagesMenuItem.setOnAction(event -> action.accept(filesAndPages));

                popupMenu.getItems().add(leftPageMenuItem);
                popupMenu.getItems().add(rightPageMenuItem);
                popupMenu.getItems().add(bothPagesMenuItem);

                // Returning here means nothing runs yet; the action runs later, only if the user
                // picks a menu item.
                popupMenu.show(button, Side.BOTTOM, 0, 0);
                return;
            }
        }

        action.accept(filesAndPages); //使用默认的操作
    }

    /**
     * Only the pages of the first map entry are handed to the error dialog.
     */
    public static void refusePages(Window window, LinkedHashMap<FileProofRecordJson, List<FilePageJson>> filesAndPages) {
        if (filesAndPages.isEmpty()) {
            FXUtil.showAlert(Alert.AlertType.WARNING, window, "请选择一个页面进行审校错误操作!");
        } else {

            // With several files selected, these are the first file's pages only.
            List<FilePageJson> pages = filesAndPages.values().iterator().next();
            //弹出对话框, 填写文字错误
            FXMLHelper.LoadResult result = FXMLHelper.loadFXML(ErrorDialogController.class, "/fxml/revise/ErrorDialog.fxml");
            Parent errorWindowContent = (Parent) result.getNode();
            ErrorDialogController errorController = (ErrorDialogController) result.getController();
            errorController.setTargetPages(pages);

            // The dialog is hidden after the OK handler runs; cancel closes it without an event.
            DialogBuilder.create()
                    .title("审校错误")
                    .content(errorWindowContent)
                    .resizable(true)
                    .okButton(DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER, event -> {
                        // State-change events are fired only when the controller reports the error
                        // info as submitted.
                        boolean msg = errorController.submitErrorInfo();
                        if (msg) {
                            //页面状态发生变化
                            List<PageStateChangedEvent.Record> records = new ArrayList<>();
                            for (FilePageJson page : pages) {
                                // Each record takes the file id from the page itself rather than
                                // from the map key.
                                int fileProofRecordId = page.getFileProofRecordId();
                                records.add(new PageStateChangedEvent.Record(fileProofRecordId, page.getPageNo(), FilePageStateJson.REFUSED.getValue(), GlobalVars.USER_NAME_PROPERTY.get()));
                            }
                            EventBus.getInstance().fireEvent(new PageStateChangedEvent(records));

                            if (GlobalVars.isJournalClient()) {
                                // The file status event uses the ids of every key in the map, not
                                // only the file whose pages were in the dialog.
                                List<Integer> fileProofRecordIdList = filesAndPages.keySet().stream().
                                        map(FileProofRecordJson::getId).
                                        collect(Collectors.toList());
                                EventBus.getInstance().fireEvent(
                                        new ProofFileStatusChangedEvent(fileProofRecordIdList, FileProofState.PROCESSING));
                            }
                        }
                    })
                    .cancelButton()
                    .build().showInWindow(window);
        }
    }

    /**
     * 单页面拍照
     *
     * @param window
     * @param fileProofRecordId
     * @param page
     */
    public static void takePictures(Window window, int fileProofRecordId, FilePageJson page) {
        // A null page only shows an alert. The upload-or-picture dispatcher relies on this when
        // nothing is selected.
        if (page == null) {
            FXUtil.showAlert(Alert.AlertType.ERROR, window, "请选择一个页面！");
        } else {
            // The capture UI calls back with its pictures; their image files are uploaded as
            // attachments to this same page.
            SmartNotationUI.start(window, Collections.singletonList(page), pictures -> {
                //执行上传操作
                List<File> picFiles = pictures.stream().map(SnapshotTask.PicResult::getImageFile).collect(Collectors.toList());
                doUploadAppendixes(window, fileProofRecordId, page, picFiles);
            });
        }
    }

    /**
     * 单页面选择本地文件上传
     *
     * @param window
     * @param fileProofRecordId
     * @param page
     */
    public static void uploadAppendixes(Window window, int fileProofRecordId, FilePageJson page) {
        if (page == null) {
            FXUtil.showAlert(Alert.AlertType.ERROR, window, "请选择一个页面！");
        } else {
            // A null result means no files were chosen, and nothing is uploaded.
            List<File> selectedFiles = SelectLocalFiles.openSelectFilesWindow(window);
            if (selectedFiles != null) {
                doUploadAppendixes(window, fileProofRecordId, page, selectedFiles);
            }
        }
    }

    /**
     * Dispatches by page count: none passes null so the target method shows its alert, one acts
     * directly, two shows a left/right menu, and more than two is rejected.
     */
    public static void uploadAppendixesOrTakingPictureOrShowSelectionPopupMenu(boolean upload,
                                                                               Button button,
                                                                               int proofVersionId,
                                                                               int fileProofRecordId,
                                                                               List<FilePageJson> pages) {
        Window window = FXUtil.getWindow(button);//获得当前的窗口

        // upload selects the local file picker, otherwise the camera capture; both target the
        // given file record id.
        Consumer<FilePageJson> action = upload ? (page) -> uploadAppendixes(window, fileProofRecordId, page) :
                (page) -> takePictures(window, fileProofRecordId, page);

        if (pages.isEmpty()) {
            action.accept(null);
        } else if (pages.size() == 1) {
            action.accept(pages.get(0));
        } else if (pages.size() == 2) {
            ContextMenu popupMenu = new ContextMenu();
            MenuItem leftPageMenuItem = new MenuItem(upload ? "上传到左侧页面" : "左侧页面拍照");
            MenuItem rightPageMenuItem = new MenuItem(upload ? "上传到右侧页面" : "右侧页面拍照");
            leftPageMenuItem.setOnAction(event -> action.accept(pages.get(0)));
            rightPageMenuItem.setOnAction(event -> action.accept(pages.get(1)));

            popupMenu.getItems().add(leftPageMenuItem);
            popupMenu.getItems().add(rightPageMenuItem);
            // Unlike the pass/refuse menu, there is no "both" item, because attachments go to
            // exactly one page.
            popupMenu.show(button, Side.BOTTOM, 0, 0);
        } else {
            FXUtil.showAlert(Alert.AlertType.ERROR, window, "请选择一个页面!");
        }
    }

    /**
     * 上传附件
     *
     * @param window
     * @param fileProofRecordId
     * @param page
     * @param files
     */
    private static void doUploadAppendixes(Window window, int fileProofRecordId, FilePageJson page, List<File> files) {
        // Sends the files with an empty info string, which marks the page as refused on the server
        // side.
        PageErrorStateService errorSvc = ServiceFactory.defaultInstance().getServiceImpl(PageErrorStateService.class);
        try {
            // The file id sent to the server comes from the page, while the events below use the
            // fileProofRecordId parameter.
            ClientResponse<String> resp = errorSvc.setPageErrorWithInfo(files, page.getFileProofRecordId(), page.getPageNo(), "");
            // On code 0, the caller's page object is changed in place. Views holding that object
            // then show REFUSED and the current user without reloading.
            if (resp.getCode() == 0) {
                page.setPageState(FilePageStateJson.REFUSED.getValue());
                page.setCreatePeople(GlobalVars.USER_NAME_PROPERTY.getValue());

                // A single record is fired for the one uploaded page.
                EventBus.getInstance().fireEvent(new PageStateChangedEvent(
                        new PageStateChangedEvent.Record(fileProofRecordId, page.getPageNo(), page.getPageState(), GlobalVars.USER_NAME_PROPERTY.get())));
                if (GlobalVars.isJournalClient()) {
                    EventBus.getInstance().fireEvent(
                            new ProofFileStatusChangedEvent(fileProofRecordId, FileProofState.PROCESSING));
                }
            } else {
                // Any non-zero code gets the same failure alert, and the page is left untouched.
                FXUtil.showAlert(Alert.AlertType.ERROR, window, "上传附件失败！");
            }
        } catch (Exception ex) {
            // Any exception from the request is printed and reported with the same failure alert,
            // so the caller never sees it thrown.
            ex.printStackTrace();
            FXUtil.showAlert(Alert.AlertType.ERROR, window, "上传附件失败！");
        }
    }
}

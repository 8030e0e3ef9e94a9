/*
 * Collects an error report for one or more document pages: a remarks text plus attached files,
 * picked from disk or captured through SmartNotationUI. setTargetPages must run first; it creates
 * an empty file list for each page. Picking files and taking snapshots then add files to those
 * lists and put a row with a delete button into the appendix list. submitErrorInfo sends one
 * synchronous request per page, carrying that page's files and the shared remarks.
 */
package com.galvovex.cloudplatform.client.ui.common.revise.errordialog;

import com.galvovex.cloudplatform.client.common.control.SelectLocalFiles;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.smartnotation.SmartNotationUI;
import com.galvovex.cloudplatform.client.ui.common.smartnotation.SnapshotTask;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.PageInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class ErrorDialogController {
    private @FXML Button uploadFileBtn;
    private @FXML Button takePicBtn;
    private @FXML VBox errorConfirmBox;
    private @FXML TextArea remarksTextArea;
    private @FXML VBox appendixListVBox;

    private PageErrorStateService errorSvc = ServiceFactory.defaultInstance().getServiceImpl(PageErrorStateService.class);

    /**
     * Insertion-ordered, so "first page" always means the first page passed to setTargetPages.
     */
    private LinkedHashMap<FilePageJson, List<File>> pageFileListMap = new LinkedHashMap<>();

    @FXML
    void initialize() {
        // The capture button is shown, and takes layout space, only on Windows.
        takePicBtn.setVisible(Util.isWindows());
        takePicBtn.setManaged(Util.isWindows());
    }

    @FXML
    void onUploadAppendixOnCreate(ActionEvent e) {
        List<File> selectedFiles = SelectLocalFiles.openSelectFilesWindow(errorConfirmBox.getScene().getWindow());
        // Nothing is added when the picker returns null.
        if (selectedFiles != null) {
            // Picked files always go to the first page's list, which matches the upload button
            // being enabled only for a single page. If the map is empty, next() throws
            // NoSuchElementException.
            Map.Entry<FilePageJson, List<File>> firstEntry = pageFileListMap.entrySet().iterator().next();
            FilePageJson page = firstEntry.getKey();
            List<File> fileList = pageFileListMap.values().iterator().next();
            for (File file : selectedFiles) {
                // Files already in the list are skipped, so picking the same file twice adds only
                // one row.
                if (!fileList.contains(file)) {
                    addFile(page, file);
                }
            }
        }
    }

    private void addFile(FilePageJson page, File file) {
        // The page must already be a key, because the list is looked up here and not created.
        List<File> fileList = pageFileListMap.get(page);
        fileList.add(file);

        HBox hBox = new HBox();
        Label label = new Label(file.getName());
        label.getStyleClass().add("overrun_hide_center");
        Button deleteBtn = new Button();
        // The file is stored as the button's user data so the shared handler knows which file to
        // remove.
        deleteBtn.setOnAction(new DeleteAppendixHandler());
        deleteBtn.setUserData(file);
        deleteBtn.getStyleClass().add("confirm_msg_appendix_del");
        hBox.getChildren().addAll(label, deleteBtn);
        appendixListVBox.getChildren().add(hBox);
    }

    @FXML
    void onTakingPicture(ActionEvent e) {
        SmartNotationUI.start(errorConfirmBox.getScene().getWindow(), new ArrayList<>(pageFileListMap.keySet()), pictures -> {
            for (SnapshotTask.PicResult pic : pictures) {
                PageInfo pageInfo = pic.getPageInfo();
                // Each snapshot is matched to the target page with the same page number; with a
                // null PageInfo or no match, page stays null until the fallback below.
                FilePageJson page = pageInfo == null ? null : pageFileListMap.keySet().stream().filter(p -> p.getPageNo() == pageInfo.getPageNumber()).findFirst().orElse(null);
                if (page == null) // 如果找不到对应页，就用第一页的
                    page = pageFileListMap.keySet().iterator().next();
                addFile(page, pic.getImageFile());
            }
        });
    }

    private class DeleteAppendixHandler implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent event) {
            // Removes the file from the first list that contains it, then removes the button's
            // parent HBox row from the appendix list.
            final File file = (File)((Button)event.getSource()).getUserData();
            for(List<File> fileList : pageFileListMap.values()) {
                if (fileList.contains(file)) {
                    fileList.remove(file);
                    appendixListVBox.getChildren().remove(((Button)event.getSource()).getParent());
                    break;
                }
            }
        }
    }

    public boolean submitErrorInfo() {
        boolean succeed = true;
        try {
            // Every page is sent even after a failure, and any non-zero code makes the result
            // false. An exception stops the remaining pages and returns false.
            for (Map.Entry<FilePageJson, List<File>> entry : pageFileListMap.entrySet()) {
                FilePageJson page = entry.getKey();
                List<File> fileList = entry.getValue();
                ClientResponse<String> resp = errorSvc.setPageErrorWithInfo(fileList, page.getFileProofRecordId(), page.getPageNo(), remarksTextArea.getText());
                if (resp.getCode() != 0) {
                    succeed = false;
                }
            }
            return succeed;
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }
    }

    /**
     * Adds to the existing map rather than replacing it, so repeated calls accumulate pages.
     */
    public void setTargetPages(List<FilePageJson> targetPages) {
        for (FilePageJson targetPage : targetPages) {
            pageFileListMap.put(targetPage, new ArrayList<>());
        }
        uploadFileBtn.setDisable(targetPages.size() > 1); // 只有选择单页才能添加附件
    }
}

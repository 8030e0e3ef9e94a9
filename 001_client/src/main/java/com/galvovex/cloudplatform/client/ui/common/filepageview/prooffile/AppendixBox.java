/*
 * Shows one attachment as a row holding its original name, a strip of open, download and optional
 * delete buttons, and a progress bar that takes the strip's place during a download. Open
 * downloads into the isolated temp-file directory with the open flag set. Download asks for a save
 * location through a named shared file chooser and remembers the chosen folder. Both paths go
 * through startDownload, which runs a DownloadAppendixFileTask on its own thread. Delete asks for
 * confirmation, calls the page error state service and, on response code 0, passes this box to the
 * delete callback.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.FileChooserManager;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.revise.errordialog.PageErrorStateService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.proof.PageProofAttachmentJson;

import java.io.File;
import java.util.function.Consumer;

import javafx.event.ActionEvent;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import javax.ws.rs.client.InvocationCallback;

public class AppendixBox extends HBox {
    private final Consumer<AppendixBox> deleteCallback;

    private final PageProofAttachmentJson appendixJson;

    private final HBox btnBox = new HBox();

    private final ProgressBar progressBar = new ProgressBar();

    public AppendixBox(PageProofAttachmentJson appendixJson, boolean deleteable, Consumer<AppendixBox> deleteCallback) {
        super(5d);
        this.appendixJson = appendixJson;
        this.deleteCallback = deleteCallback;
        Label label = new Label(appendixJson.getOldName());
        // Long names are cut in the middle at a word boundary, so both the start and the extension
        // stay visible.
        label.setStyle("-fx-text-overrun:center-word-ellipsis");
        Button openBtn = new Button();
        openBtn.setTooltip(new Tooltip("打开"));
        openBtn.setOnAction(this::openAppendix);
        openBtn.getStyleClass().add("open_appendix_button");
        Button downloadBtn = new Button();
        downloadBtn.setTooltip(new Tooltip("下载"));
        downloadBtn.setOnAction(this::downloadAppendix);
        downloadBtn.getStyleClass().add("download_appendix_button");
        progressBar.setProgress(0d);
        btnBox.getChildren().addAll(
                openBtn, downloadBtn
        );
        if (deleteable) {
            Button deleteBtn = new Button();
            deleteBtn.setTooltip(new Tooltip("删除"));
            deleteBtn.setOnAction(this::deleteAppendix);
            deleteBtn.getStyleClass().add("delete_appendix_button");
            btnBox.getChildren().add(deleteBtn);
        }
        this.getChildren().addAll(
                label, btnBox, progressBar
        );
        // 进度条与按钮区互斥显示
        btnBox.managedProperty().bind(btnBox.visibleProperty());
        FXUtil.bindVisibleAndManagedProperty(progressBar, btnBox.visibleProperty().not());
    }

    /**
     * Each call makes a new task and rebinds the bar's progress to it. The strip is hidden while
     * the task runs and shown again whether it succeeds, is cancelled or fails; only failure shows
     * an alert.
     */
    private void startDownload(File file, boolean open) {
        DownloadAppendixFileTask task = new DownloadAppendixFileTask(appendixJson, file, open);
        progressBar.progressProperty().bind(task.progressProperty());
        task.setOnRunning(evt -> {
            btnBox.setVisible(false);
        });
        task.setOnCancelled(evt -> {
            btnBox.setVisible(true);
        });
        task.setOnSucceeded(evt -> {
            btnBox.setVisible(true);
        });
        task.setOnFailed(evt -> {
            btnBox.setVisible(true);
            FXUtil.showAlert(Alert.AlertType.ERROR, this.getScene().getWindow(), "下载附件 \"" + appendixJson.getOldName() + "\" 失败！");
        });
        new Thread(task).start();

    }

    private void openAppendix(ActionEvent e) {
        // A directory is passed here instead of a file, together with open = true.
        File tempDir = GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.TEMP_FILE_DIR);
        startDownload(tempDir, true);
    }

    private void downloadAppendix(ActionEvent e) {
        FileChooser fileChooser = FileChooserManager.getInstance().getFileChooser(
                "DownloadOrderChooser",
                FileChooserManager.ALL_EF,
                FileChooserManager.ALL_EF
        );
        fileChooser.setInitialFileName(appendixJson.getOldName());
        fileChooser.setTitle("下载附件");
        File file = fileChooser.showSaveDialog(this.getScene().getWindow());
        // file is null when the user cancels the dialog, and then nothing is downloaded and the
        // folder is not remembered.
        if (file != null) {
            FileChooserManager.getInstance().setInitialDirectory(
                    "DownloadOrderChooser",
                    file.getParentFile()
            );
            startDownload(file, false);
        }
    }

    private void deleteAppendix(ActionEvent e) {
        boolean r = FXUtil.showConfirm(this.getScene().getWindow(), "您确定要删除附件 \"" + appendixJson.getOldName() + "\" 吗?");
        if (r) {
            PageErrorStateService errorSvc = ServiceFactory.defaultInstance().getServiceImpl(PageErrorStateService.class);
            errorSvc.deleteAppendixToPage(appendixJson.getId(), new InvocationCallback<ClientResponse<String>>() {
                @Override
                public void failed(Throwable e) {
                    FXUtil.showAlert(Alert.AlertType.ERROR, AppendixBox.this.getScene().getWindow(), "删除附件失败！");
                }

                @Override
                public void completed(ClientResponse<String> resp) {
                    // Only code 0 removes the box through the callback; any other code, or a
                    // failed call, shows the same error alert and keeps the box.
                    if (resp.getCode() == 0) {
                        deleteCallback.accept(AppendixBox.this);
                    } else {
                        FXUtil.showAlert(Alert.AlertType.ERROR, AppendixBox.this.getScene().getWindow(), "删除附件失败！");
                    }
                }
            });
        }
    }

}

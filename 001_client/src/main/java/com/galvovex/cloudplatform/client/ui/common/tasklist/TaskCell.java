/*
 * A JavaFX list cell that shows one Task, using an FXML layout loaded with the cell itself as
 * controller. Each time the list gives the cell an item, updateItem builds bindings from the
 * task's state, progress, title and message to labels, the progress bar and the visibility of the
 * action buttons. The button handlers pass user actions to the current task, or open dialogs. One
 * dialog lists alerts for upload and font-to-path tasks. Another shows a table of file processing
 * times for upload tasks, loaded asynchronously, with a refresh button that fetches them again.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist;

import com.galvovex.cloudplatform.client.common.control.SVGIcon;
import com.galvovex.cloudplatform.client.common.control.SVGIconButton;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.revise.alert.AlertListController;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.Task;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.font2path.Font2PathResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload.UploadResourceTask;
import com.galvovex.cloudplatform.client.ui.publisher.collect.BookService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.FileTypeUtil;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.io.IOException;
import java.util.List;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyIntegerProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.BorderPane;
import javafx.util.Pair;

import javax.ws.rs.client.InvocationCallback;

public class TaskCell extends ListCell<Task<?>> {

    @FXML
    Node taskCellRoot;
    @FXML
    Label iconLabel;
    @FXML
    SVGIcon fileIcon;
    @FXML
    ProgressBar progressBar;
    @FXML
    Label titleLabel;
    @FXML
    Label messageLabel;
    @FXML
    SVGIcon messageIcon;
    @FXML
    SVGIconButton openFolderButton;
    @FXML
    SVGIconButton removeButton;
    @FXML
    SVGIconButton pauseButton;
    @FXML
    SVGIconButton resumeButton;
    @FXML
    SVGIconButton retryUploadButton;
    @FXML
    SVGIconButton cancelButton;
    @FXML
    SVGIconButton redoButton;
    @FXML
    SVGIconButton detailViewButton;

    @FXML
    Button warningButton;

    @FXML
    Button onShowTimeButton;

    public TaskCell() {
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource
                ("/fxml/tasklist/TaskCell.fxml"));
        // The controller must be set before load() so that load injects this cell's @FXML fields
        // and wires its handlers; a load failure is only printed and the cell is still built.
        fxmlLoader.setController(this);
        try {
            fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void updateItem(Task<?> item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setGraphic(null);
        } else {
            // Uploads and all other tasks get opposite colour classes on the progress bar and
            // message icon, so a reused cell does not keep the previous item's colour.
            if (item.isUpload()) {
                FXUtil.replaceStyleClass("red", "green", progressBar,
                        messageIcon);
            } else {
                FXUtil.replaceStyleClass("green", "red", progressBar,
                        messageIcon);
            }

            ReadOnlyObjectProperty<TaskState> taskStateProp = item
                    .taskStateProperty();
            ReadOnlyIntegerProperty failedNumProp = item
                    .failedResourceNumProperty();

            // Worked out once per update and not observed afterwards; it is wrapped in a property
            // only so it can join the and/not bindings further down.
            BooleanProperty shareUpload = new SimpleBooleanProperty(false);
            shareUpload.setValue(item instanceof UploadResourceTask && ((UploadResourceTask) item).isShareUpload());

            // Each binding lists taskStateProp as its dependency, so it is recomputed whenever the
            // task changes state.
            BooleanBinding canPause = Bindings.createBooleanBinding(() ->
                    taskStateProp.get().canPause(), taskStateProp);
            BooleanBinding canCancel = Bindings.createBooleanBinding(() ->
                    taskStateProp.get().canCancel(), taskStateProp);
            BooleanBinding canResume = Bindings.createBooleanBinding(() ->
                    taskStateProp.get().canResume(), taskStateProp);
            // Retry is offered only for an UploadResourceTask in UPLOAD_FAILED whose state does
            // not allow resume, and even then the task's own canRetryUpload decides. For any other
            // task type or state the result is false.
            BooleanBinding canRetryUpload = Bindings.createBooleanBinding(() -> {
                TaskState taskState = taskStateProp.get();
                if (!(item instanceof UploadResourceTask)) {
                    return false;
                }
                if (taskState == TaskState.UPLOAD_FAILED) {
                    if (!taskState.canResume()) {
                        return ((UploadResourceTask) item).canRetryUpload();
                    }
                }
                return false;
            }, taskStateProp);
            BooleanBinding canRemove = Bindings.createBooleanBinding(() ->
                    taskStateProp.get().canRemove(), taskStateProp);
            // item.canRedo() is read again only when the task state changes, because the binding
            // depends on taskStateProp alone.
            BooleanBinding canRedo = Bindings.createBooleanBinding(() ->
                    item.canRedo(), taskStateProp);
            BooleanProperty font2pathOpenFolder = new SimpleBooleanProperty(false);
            font2pathOpenFolder.setValue(item instanceof Font2PathResourceTask && ((Font2PathResourceTask) item).isUpload());
            // True for the five finished states: download, upload, in-storage, font-to-path and
            // share-contact.
            BooleanBinding finished = Bindings.createBooleanBinding(() -> {
                TaskState state = taskStateProp.get();
                return state == TaskState.DOWNLOAD_FINISHED ||
                        state == TaskState.UPLOAD_FINISHED ||
                        state == TaskState.INSTORGE_FINISHED ||
                        state == TaskState.FONT_2_PATH_FINISH ||
                        state == TaskState.SHARE_CONTACT_FINISHED;
            }, taskStateProp);
            // The inner expression is true for the eleven failure states, and .not() turns it
            // around, so notFailed is true only when the state is not one of them.
            BooleanBinding notFailed = Bindings.createBooleanBinding(() -> {
                TaskState state = taskStateProp.get();
                return state == TaskState.UPLOAD_FAILED ||
                        state == TaskState.DECOMPRESS_FAILED ||
                        state == TaskState.UPLOAD_VERIFY_FAILED ||
                        state == TaskState.NORMALIZE_FAILED ||
                        state == TaskState.PREFLIGHT_FAILED ||
                        state == TaskState.GENPREVIEW_FAILED ||
                        state == TaskState.DOWNLOAD_FAILED ||
                        state == TaskState.INSTORGE_FAILED ||
                        state == TaskState.FONT_2_PATH_FAILED ||
                        state == TaskState.SHARE_CONTACT_FAILED ||
                        state == TaskState.DOWNLOAD_VERIFY_FAILED;
            }, taskStateProp).not();
            // An invalidation listener fires only after the binding has been validated by a get();
            // the get() in the if below does that and also applies the "failed" class for the
            // current state.
            notFailed.addListener(o -> {
                if (notFailed.get()) {
                    FXUtil.removeStyleClassSafe("failed", fileIcon,
                            messageLabel, titleLabel);
                } else {
                    FXUtil.addStyleClassSafe("failed", fileIcon,
                            messageLabel, titleLabel);
                }
            });
            if (notFailed.get()) {
                FXUtil.removeStyleClassSafe("failed", fileIcon, messageLabel,
                        titleLabel);
            } else {
                FXUtil.addStyleClassSafe("failed", fileIcon, messageLabel,
                        titleLabel);
            }
            // The bar shows only while the task is neither finished nor failed and its progress is
            // above -1. -1 is ProgressBar's indeterminate value, so an indeterminate task hides
            // its bar.
            FXUtil.bindVisibleAndManagedProperty(progressBar, finished.not()
                    .and(notFailed).and(progressBar.progressProperty().greaterThan
                            (-1.0)));
            // The open-folder button appears only for finished tasks that are neither share
            // uploads nor font-to-path tasks reporting isUpload.
            FXUtil.bindVisibleAndManagedProperty(openFolderButton, finished.and
                    (shareUpload.not()).and(font2pathOpenFolder.not()));
            FXUtil.bindVisibleAndManagedProperty(removeButton, canRemove);
            FXUtil.bindVisibleAndManagedProperty(pauseButton, canPause);
            FXUtil.bindVisibleAndManagedProperty(resumeButton, canResume);
            FXUtil.bindVisibleAndManagedProperty(retryUploadButton,
                    canRetryUpload);
            FXUtil.bindVisibleAndManagedProperty(cancelButton, canCancel);
            // Redo is hidden for share uploads even when the task allows it.
            FXUtil.bindVisibleAndManagedProperty(redoButton, canRedo.and
                    (shareUpload.not()));
            // The detail button appears once the task reports at least one failed resource.
            FXUtil.bindVisibleAndManagedProperty(detailViewButton,
                    failedNumProp.greaterThan(0));
            // The warning button shows for failed tasks; since finished and failed states do not
            // overlap, the finished.not() term does not change the result.
            FXUtil.bindVisibleAndManagedProperty(warningButton, notFailed.not
                    ().and(finished.not()));

            // The icon is picked from the title as it is at update time and is not bound, so a
            // later title change leaves the icon as it was.
            fileIcon.setIconName(FileTypeUtil.getFileTypeIconName(item
                    .titleProperty().get(), false));
            titleLabel.textProperty().bind(item.titleProperty());
            progressBar.progressProperty().bind(item.progressProperty());
            messageLabel.textProperty().bind(item.messageProperty());
            // The tooltip is a snapshot of the message at update time, set only when the task is
            // already in UPLOAD_FAILED.
            if (item.getTaskState() == TaskState.UPLOAD_FAILED) {
                messageLabel.setTooltip(new Tooltip(item.getMessage()));
            }
            onShowTimeButton.setVisible(item.getNamePrefix().equals("U"));
            // Prefix "U" gives the upload icon, "D" the download icon, "R" the replace icon, and
            // any other prefix, such as "F", falls through to the merge icon.
            messageIcon.setIconName(item.getNamePrefix().equals("U") ? "icon_upload" :
                    item.getNamePrefix().equals("D") ? "icon_download" : item.getNamePrefix().equals
                            ("R") ? "icon_replace" : "icon_merge");
            if (item.getNamePrefix().equals("M") || item.getNamePrefix().equals("R") ||
                    item.getNamePrefix().equals("F") || item.getNamePrefix().equals("I")) {
                // 0.015625 is 1/64; M, R, F and I icons are scaled down to that, the others are
                // shown at their own size.
                messageIcon.setScale(0.015625);
            } else {
                messageIcon.setScale(1);
            }

            // The graphic is set only after all bindings are in place, so the layout appears
            // already filled in for this item.
            setGraphic(taskCellRoot);
        }
    }

    @FXML
    void onShowAlert(ActionEvent e) {
        Task<?> task = getItem();
        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(getClass(),
                "/fxml/revise/AlertList.fxml");
        AlertListController alertListController = (AlertListController) result.getController();
        if (task instanceof UploadResourceTask) {
            UploadResourceTask uploadResourceTask = (UploadResourceTask) task;
            alertListController.setUploadJobId(uploadResourceTask.getUploadJobId(), false);
        } else if (task instanceof Font2PathResourceTask) {
            Font2PathResourceTask font2PathResourceTask = (Font2PathResourceTask) task;
            alertListController.setUploadJobId(font2PathResourceTask.getTaskId(), true);
        }

        alertListController.showDialog(getScene().getWindow());
    }

    @FXML
    void onShowTime(ActionEvent e) {
        Task<?> task = getItem();
        if (task instanceof UploadResourceTask) {
            UploadResourceTask uploadResourceTask = (UploadResourceTask) task;

            BookService bookService = ServiceFactory.defaultInstance().getServiceImpl
                    (BookService.class);

            TableView<Pair<String, String>> table = new TableView<>();
            table.setEditable(false);

            TableColumn<Pair<String, String>, String> firstNameCol = new TableColumn("文件处理类型");
            firstNameCol.setPrefWidth(300);
            // PropertyValueFactory looks up Pair's getKey and getValue, so the first column shows
            // the processing step and the second its time.
            firstNameCol.setCellValueFactory(new PropertyValueFactory<Pair<String, String>, String>("key"));
            firstNameCol.setSortable(false);

            TableColumn<Pair<String, String>, String> timeCol = new TableColumn("时间");
            timeCol.setPrefWidth(200);
            timeCol.setCellValueFactory(new PropertyValueFactory<Pair<String, String>, String>("value"));
            timeCol.setSortable(false);

            table.getColumns().add(firstNameCol);
            table.getColumns().add(timeCol);

            // The same callback serves the first request and every refresh. It expects at least
            // six times in a fixed order; a null list or one with fewer than six entries, for
            // example five, gives six rows with empty times.
            InvocationCallback<ClientResponse<List<String>>> resultHandler = new InvocationCallback<ClientResponse<List<String>>>() {

                @Override
                public void completed(ClientResponse<List<String>> resp) {
                    List<String> timeList = resp.getData();
                    String normalizeEndTime = "";
                    String preflightEndTime = "";
                    String processGrayStartTime = "";
                    String processGrayEndTime = "";
                    String lowResolutionPdfEndTime = "";
                    String fileHandleEndTime = "";
                    if (timeList != null && timeList.size() >= 6) {
                        normalizeEndTime = timeList.get(0);
                        preflightEndTime = timeList.get(1);
                        processGrayStartTime = timeList.get(2);
                        processGrayEndTime = timeList.get(3);
                        lowResolutionPdfEndTime = timeList.get(4);
                        fileHandleEndTime = timeList.get(5);
                    }
                    // Clearing before adding makes a refresh replace the six rows instead of
                    // appending another six.
                    table.getItems().clear();
                    table.getItems().add(new Pair<String, String>("PDF生成及优化时间（含排队时间）", normalizeEndTime));
                    table.getItems().add(new Pair<String, String>("印刷适性检查时间（含排队时间）", preflightEndTime));
                    table.getItems().add(new Pair<String, String>("内容一致性处理开始时间（含排队时间）", processGrayStartTime));
                    table.getItems().add(new Pair<String, String>("内容一致性处理结束时间（含排队时间）", processGrayEndTime));
                    table.getItems().add(new Pair<String, String>("低精度文件生成时间（含排队时间）", lowResolutionPdfEndTime));
                    table.getItems().add(new Pair<String, String>("文件处理时间合计（含排队时间）", fileHandleEndTime));

                }

                @Override
                public void failed(Throwable e) {
                    e.printStackTrace();
                    table.getItems().clear();
                }
            };

            // The request is sent before the dialog opens, and the callback fills the table
            // whenever the response arrives.
            bookService.getFileProcessTimes(uploadResourceTask.getUploadJobId(), resultHandler);

            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("文件处理详情");
            dialog.initOwner(getScene().getWindow());
            BorderPane content = new BorderPane(table);
            content.setPrefWidth(600);
            dialog.getDialogPane().setContent(content);
            ButtonType refreshButtonType = new ButtonType("刷新", ButtonBar
                    .ButtonData.OK_DONE);
            dialog.getDialogPane().getButtonTypes().setAll(refreshButtonType,
                    ButtonType.CLOSE);
            // Consuming the event stops the refresh button from closing the dialog; it only sends
            // the request again.
            FXUtil.addButtonTypeActionEventFilter(dialog.getDialogPane(),
                    refreshButtonType, (ActionEvent event) -> {
                        event.consume();
                        // 执行刷新的代码
                        bookService.getFileProcessTimes(uploadResourceTask.getUploadJobId(), resultHandler);
                    });
            // showAndWait blocks this handler until the user closes the dialog.
            dialog.showAndWait();
        }
    }

    @FXML
    void onOpenFolder(ActionEvent e) {
        getItem().openFolder();
    }

    @FXML
    void onRemove(ActionEvent e) {
        getItem().delete();
    }

    @FXML
    void onPause(ActionEvent e) {
        getItem().pause();
    }

    @FXML
    void onCancel(ActionEvent e) {
        getItem().cancel();
    }

    @FXML
    void onResume(ActionEvent e) {
        getItem().resume();
    }

    @FXML
    void onRedo(ActionEvent e) {
        // The cell's window is passed so that whatever the task opens for redo can use it as its
        // owner.
        getItem().redo(getScene().getWindow());
    }

    @FXML
    void onOpenDetail(ActionEvent e) {
        getItem().openResourceDetail(getScene().getWindow());
    }
}

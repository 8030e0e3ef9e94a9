/*
 * Lets the user pick proof-record files for font-to-path conversion from a checkbox table, then
 * starts one conversion task per chosen file. showDialog lists only the records not yet converted
 * and indexes every record by book-fs id, so the three font2path columns can find the converted
 * record that a row points to. Checkbox state lives in fileSelectionState, and the header checkbox
 * is kept in step through updateHeaderCheckBox. On confirm, the code first asks whether existing
 * results may be overwritten, then rejects the batch if any chosen file still has a conversion in
 * progress, then posts the tasks through EventBus and closes the dialog. Each task's state
 * listener reloads the overview controller, so setOverviewController must be called before tasks
 * run.
 */
package com.galvovex.cloudplatform.client.ui.common.revise.font2path;

import com.galvovex.cloudplatform.client.common.control.CheckBoxTableCell;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.font2path.Font2PathService;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseOverviewController;
import com.galvovex.cloudplatform.client.ui.common.tasklist.TaskEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.font2path.Font2PathResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.font2path.Font2PathResourceTaskResource;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

public class Font2PathFileSelectController {
    Logger logger = Util.getLogger("Font2PathFileSelectController");
    private Font2PathService font2PathService = ServiceFactory.defaultInstance()
            .getServiceImpl(Font2PathService.class);
    @FXML CheckBox allCheckBox;
    @FXML TableView<FileProofRecordJson> fileTableView;
    @FXML TableColumn<FileProofRecordJson, Boolean> selectColumn;
    @FXML TableColumn<FileProofRecordJson, String> fileNameColumn;
    @FXML TableColumn<FileProofRecordJson, String> font2pathFileNameColumn;
    @FXML TableColumn<FileProofRecordJson, String> font2pathTimeColumn;
    @FXML TableColumn<FileProofRecordJson, String> font2pathPersonColumn;

    @FXML Label remarkLabel;
    @FXML VBox combineFileVBox;

    protected ReviseOverviewController overviewController;
    /**
     * Holds every record passed to showDialog, including those left out of the table; entries are
     * never removed, so they build up across calls.
     */
    private Map<Long,FileProofRecordJson> bookFsIdProofRecordMap = new HashMap<>();
    /**
     * One property per record, created unchecked on first access and shared by the checkbox cells
     * and the selection methods.
     */
    private Map<FileProofRecordJson, BooleanProperty> fileSelectionState = new HashMap<>();

    /**
     * onAllCheckBoxAction returns early while this is true, which happens while
     * updateHeaderCheckBox sets the header box.
     */
    private boolean skipEvent = false;

    public void setOverviewController(ReviseOverviewController overviewController){
        this.overviewController = overviewController;
    }

    private FileProofRecordJson getFont2PathProofRecord(FileProofRecordJson proofRecord) {
        // An id of 0 means the record has no converted file; an id missing from the map also
        // yields null, leaving the three font2path cells empty.
        long font2PathBookFsId = proofRecord.getFont2PathBookFsId();
        return font2PathBookFsId == 0 ? null : bookFsIdProofRecordMap.get(font2PathBookFsId);
    }

    @FXML
    void initialize() {
        // 选择状态的属性绑定
        selectColumn.setCellValueFactory(param -> fileSelectionState.computeIfAbsent(param.getValue(),
                file -> new SimpleBooleanProperty(false)));
        // The cell is given setFileSelected and updateHeaderCheckBox as its callbacks.
        selectColumn.setCellFactory(col -> new CheckBoxTableCell<>(this::setFileSelected,
                this::updateHeaderCheckBox));

        fileTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        fileNameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getBookfsName()));
        font2pathFileNameColumn.setCellValueFactory(param -> {
            FileProofRecordJson font2PathProofRecord = getFont2PathProofRecord(param.getValue());
            return new ReadOnlyStringWrapper(font2PathProofRecord == null ? "" : font2PathProofRecord.getBookfsName());
        });
        font2pathTimeColumn.setCellValueFactory(param -> {
            FileProofRecordJson font2PathProofRecord = getFont2PathProofRecord(param.getValue());
            return new ReadOnlyStringWrapper(font2PathProofRecord == null ? "":
                    Util.DEFAULT_DATE_TIME_FORMAT.get().format(font2PathProofRecord.getCreateTime().getTime())
            );
        });
        font2pathPersonColumn.setCellValueFactory(param -> {
            FileProofRecordJson font2PathProofRecord = getFont2PathProofRecord(param.getValue());
            return new ReadOnlyStringWrapper(font2PathProofRecord == null ? "" : font2PathProofRecord.getCreatePeople());
        });
    }

    /**
     * 获取文件勾选状态
     */
    public boolean isFileSelected(FileProofRecordJson file){
        // An unknown record gets an unchecked entry, so it reads as false.
        BooleanProperty fileSelProperty = fileSelectionState.computeIfAbsent(file,t->new SimpleBooleanProperty(false));
        return fileSelProperty.get();
    }

    /**
     * 设置文件勾选状态
     * @param file 修改状态的文件
     * @param selFile 是否勾选
     */
    public void setFileSelected(FileProofRecordJson file, boolean selFile){
        BooleanProperty fileSelProperty = fileSelectionState
                .computeIfAbsent(file, t -> new SimpleBooleanProperty(false));
        fileSelProperty.set(selFile);
    }

    /**
     * 检查文件全选列的状态
     */
    public void updateHeaderCheckBox() {
        // 设置表头全选框的勾选状态
        skipEvent = true;
        // The header box is checked only when no row is unchecked; for an empty table anyMatch is
        // false, so it ends up checked.
        boolean hasNonSelectedFile = selectColumn.getTableView().getItems().stream()
                .anyMatch(file -> !isFileSelected(file));
        allCheckBox.setSelected(!hasNonSelectedFile);
        skipEvent = false;
    }

    private void toggleFilesSelection() {
        // If any row is unchecked, every row is checked; otherwise every row is cleared. With 3
        // rows and 2 checked, all 3 become checked; with all 3 checked, all are cleared.
        boolean hasNonSelectedFile = fileTableView.getItems().stream()
                .anyMatch(file -> !isFileSelected(file));

        for (FileProofRecordJson file : fileTableView.getItems()) {
            setFileSelected(file, hasNonSelectedFile);
        }
    }

    @FXML
    void onAllCheckBoxAction() {
        if (skipEvent) {
            return;
        }
        toggleFilesSelection();
        // Brings the header box back in step with the rows after the bulk change.
        updateHeaderCheckBox();
    }

    public void showDialog(Window window,List<FileProofRecordJson> proofRecordList, String bookName, String componentName) {
        fileTableView.getItems().clear();
        for (FileProofRecordJson proofRecordJson : proofRecordList ) {
            // The int id is widened to long to match the map key and the long returned by
            // getFont2PathBookFsId.
            bookFsIdProofRecordMap.put((long) proofRecordJson.getBookfsId(), proofRecordJson);
            // Only records whose font2path flag is false are offered for selection.
            if (!proofRecordJson.isFont2pathFlag()){
                fileTableView.getItems().add(proofRecordJson);
            }
        }

        DialogBuilder dlgBuilder = DialogBuilder.create();
        dlgBuilder.title("请选择转曲文件")
                .content(combineFileVBox)
                .resizable(true)
                .cancelButton()
                .button(new ButtonType("转曲", ButtonBar.ButtonData.OK_DONE), true, false,
                        DialogBuilder.HideOption.DO_NOT_HIDE_DIALOG, e -> {
                    List<FileProofRecordJson> proofRecordJsons = new ArrayList<>();
                    List<FileProofRecordJson> fileProofRecords = fileTableView.getItems();
                    List<Integer> bookFsIds = new ArrayList<>();
                    for (FileProofRecordJson proofRecord: fileProofRecords) {
                        if(isFileSelected(proofRecord)){
                            proofRecordJsons.add(proofRecord);
                            bookFsIds.add(proofRecord.getBookfsId());
                        }
                    }
                    if(proofRecordJsons.isEmpty()){
                        FXUtil.showAlert(Alert.AlertType.ERROR,combineFileVBox.getScene().getWindow(),"您还未选择文件！");
                        return;
                    }

                    // Returns the names of chosen files that have already been converted; a
                    // non-empty list leads to an overwrite confirmation that lists each name plus
                    // a note.
                    ClientResponse<List<String>> resp = font2PathService.getFont2PathFileByIds(bookFsIds);
                    if(resp != null && resp.getData().size() > 0){
                        VBox vBox = new VBox();
                        for (String name: resp.getData()) {
                            Label label = new Label();
                            label.setText(name);
                            vBox.getChildren().add(label);
                        }
                        Label label = new Label();
                        label.setText("注：再次转曲后文件将覆盖上次转曲后文件");
                        vBox.getChildren().add( label);
                        boolean r = showFont2PathConfirm(combineFileVBox.getScene().getWindow(),
                                    "以下文件已经转曲完成，是否确认重新转曲？",vBox);
                        // Declining leaves the dialog open with the selection intact.
                        if(r){
                            updateFont2pathFile(proofRecordJsons, bookName, componentName,dlgBuilder);
                        }
                    }else{
                        updateFont2pathFile(proofRecordJsons, bookName, componentName,dlgBuilder);
                    }
                })
                .build()
                .showInWindow(window);
    }

    /**
     * 是否转曲
     */
    public static boolean showFont2PathConfirm(Window owner, String headerText, Node contentNode) {
        // Window-modal to the owner; returns true only when OK is pressed, so closing the alert
        // any other way counts as no.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(owner);
        alert.getDialogPane().setContent(contentNode);
        alert.setHeaderText(headerText);

        Optional<ButtonType> result = alert.showAndWait();
        return result.isPresent() && result.get() == ButtonType.OK;
    }

    private void updateFont2pathFile(List<FileProofRecordJson> proofRecordJsons, String bookName,
                                     String componentName,DialogBuilder dlgBuilder){
        // This local, not the field, is passed to each task: true for the first file and false for
        // the rest, so 3 files give true, false, false.
        boolean skipEvent = true;
        List<Integer> bookFsIds = new ArrayList<>();
        for (FileProofRecordJson fileProofRecordJson:proofRecordJsons) {
            bookFsIds.add(fileProofRecordJson.getBookfsId());
        }
        // True data means some chosen file still has a conversion running; an error is shown and
        // the method returns with the dialog still open.
        ClientResponse<Boolean> respone =  font2PathService.getFont2pathFileFinishByBookFsId(bookFsIds);
        if(respone.getData()){
            FXUtil.showAlert(Alert.AlertType.ERROR,combineFileVBox.getScene().getWindow()
                    ,"存在未转曲完成的文件，请等待！");
            return;
        }

        // Fetched once and shared by every task in this batch, along with the batch size.
        ClientResponse<Integer> response = font2PathService.getBookChangeLogId();
        if(proofRecordJsons.size() > 0){
            for (FileProofRecordJson fileProofRecordJson:proofRecordJsons) {
                List<Font2PathResourceTaskResource> resources = new ArrayList<>();

                // Each file gets its own task id; the resource path is "/" followed by the file
                // name.
                ClientResponse<Integer> resp = font2PathService.getFont2PathTaskId();
                Font2PathResourceTaskResource resource = new Font2PathResourceTaskResource(fileProofRecordJson.getBookfsId(),
                        resp.getData(),null, "/" + fileProofRecordJson.getBookfsName());
                resources.add(resource);

                String rootDisplayName = bookName + File.separator + componentName;
                Font2PathResourceTask task = new Font2PathResourceTask(rootDisplayName,resources,null,skipEvent,
                        "batch",fileProofRecordJson.getCompId(),proofRecordJsons.size(),response.getData());
                // Reloads the overview on every state change; for the finished, failed and
                // canceled states it also saves the batch log with this file's task id, the task's
                // log id and the state name. Exceptions are logged at info level and not rethrown.
                task.taskStateProperty().addListener((observable, oldState, newState) -> {
                    try {
                        Platform.runLater(() -> overviewController.reloadAll(null));
                        TaskState taskState = null;
                        boolean flag = false;
                        if (newState == TaskState.FONT_2_PATH_FINISH
                                || newState == TaskState.FONT_2_PATH_FAILED
                                || newState == TaskState.FONT_2_PATH_CANCELED) {
                            taskState = newState;
                            flag = true;
                        }
                        if (flag) {
                            font2PathService.savebatchFont2pathLog(resp.getData(), task.getLogId(), taskState.toString());
                        }
                    } catch (Exception e) {
                        logger.info(e.getMessage());
                    }
                });
                // Hands the task to the task list through the event bus.
                EventBus.getInstance().fireEvent(new TaskEvent(16, task));
                skipEvent = false;
            }
        }else{
            FXUtil.showAlert(Alert.AlertType.ERROR,combineFileVBox.getScene().getWindow(),"您还未选择文件！");
        }
        // Reached only after the unfinished-conversion check has passed.
        dlgBuilder.close();
    }
}

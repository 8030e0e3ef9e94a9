/*
 * Shows a modal dialog where the user picks proof files to submit and assigns receiving users to
 * each file. showSubmitDialog loads the FXML and calls setFiles, which gives each file a selection
 * property and a receivers property in two maps keyed by the file object. It then marks every file
 * selected and shows an OK/Cancel dialog. The table's columns bind to those properties; the common
 * receiver selector overwrites every file's receivers, while a receiver cell's popup writes only
 * its own row. OK returns the selected files with their users in table order, and Cancel returns
 * null.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.common.control.CheckBoxTableCell;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.UserDetailJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Window;

/**
 * 文件提单以及接收人员选择窗口
 */
public class SubmitProofFiles {
    /**
     * Hidden when exactly one file is shown, since the common selector is only useful for several
     * files.
     */
    @FXML
    HBox commonReceiverSelectRow;
    /**
     * Its selection-change callback replaces the receivers of every file, including unselected
     * ones.
     */
    @FXML
    UserSelectBoxController commonReceiverSelectBoxController;
    @FXML
    UserSelectBoxController receiverSelectBoxController;// 文件接收人员选择弹出框
    @FXML
    Node receiverSelectBox;

    // 要提交审校的文件列表
    @FXML
    TableView<FileProofRecordJson> fileTableView;
    /**
     * Removed from the table when there is exactly one file; that file stays selected and is still
     * submitted.
     */
    @FXML
    TableColumn<FileProofRecordJson, Boolean> selectColumn;
    /**
     * Header check box whose state is recomputed by updateHeaderCheckBox after row or header
     * changes.
     */
    @FXML
    CheckBox allCheckBox;
    @FXML
    TableColumn<FileProofRecordJson, String> fileNameColumn;
    @FXML
    TableColumn<FileProofRecordJson, String> componentNameColumn;
    @FXML
    TableColumn<FileProofRecordJson, String> proofVersionNoColumn;
    @FXML
    TableColumn<FileProofRecordJson, String> fileUploadTimeColumn;
    @FXML
    TableColumn<FileProofRecordJson, Integer> pageCountColumn;
    @FXML
    TableColumn<FileProofRecordJson, FileReceivers> receiversInfoColumn;

    /**
     * One property per file, created in setFiles; lookups for files that were never registered
     * return null and fail with NullPointerException. Keys follow the file type's equals and
     * hashCode, so equal files share one entry.
     */
    private final Map<FileProofRecordJson, BooleanProperty> fileSelectionState = new HashMap<>();
    // 保存文件的接收人员信息
    private final Map<FileProofRecordJson, ObjectProperty<FileReceivers>> fileReceiversMap = new HashMap<>();
    /**
     * Null until the common selector first changes; it then holds the last common choice.
     */
    private FileReceivers commonReceivers = null;

    /**
     * The same values apply to every row; showSubmitDialog assigns them after the rows are added,
     * and the value factories read them on each call.
     */
    private String componentName;
    private String proofVersionNo;

    @FXML
    void initialize() {
        fileTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // 是否选中列
        selectColumn.setCellValueFactory(cellData -> fileSelectionState.get(cellData.getValue()));

        // The cell gets setFileSelected to write a row's state and updateHeaderCheckBox to resync
        // the header afterwards.
        selectColumn.setCellFactory(column -> new CheckBoxTableCell<>(this::setFileSelected, this::updateHeaderCheckBox));
        // 文件名
        fileNameColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue()
                .getBookfsName()));
        // 构件名
        componentNameColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(componentName));
        // 提交版本
        proofVersionNoColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(proofVersionNo));
        // 文件上传时间
        fileUploadTimeColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(
                cellData.getValue().getCreateTime() == null ? null:
                        Util.DEFAULT_DATE_TIME_FORMAT.get().format(cellData.getValue().getCreateTime().getTime())));
        // 页数
        pageCountColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue().getPages().size()));

        // 接收人员
        receiversInfoColumn.setCellValueFactory(cellData -> fileReceiversMap.get(cellData.getValue()));
        receiversInfoColumn.setCellFactory(column -> new FileReceiversTableCell());

        // 设置所有可选人员和已经选择人员
        receiverSelectBoxController.setDataSource(commonReceiverSelectBoxController.getDataSource());

        // 公共的接收人员变化时更新文件级别对应的人员
        commonReceiverSelectBoxController.setSelectionChangeCallback(this::onCommonReceiversChange);
    }

    /**
     * Set while updateHeaderCheckBox changes allCheckBox, so onAllCheckBoxAction ignores any
     * action arriving during that change.
     */
    private boolean skipEvent = false;

    /**
     * Builds one FileReceivers and assigns that same instance to every file, discarding any
     * per-file choice made earlier.
     */
    private void onCommonReceiversChange() {
        // 更新所有的文件接收者数据
        commonReceivers = new FileReceivers(commonReceiverSelectBoxController.getSelectedUsers(), commonReceiverSelectBoxController.getSelectedUsersDisplay());
        fileReceiversMap.values().forEach(prop -> prop.set(commonReceivers));
    }

    private boolean isFileSelected(FileProofRecordJson file) {
        return fileSelectionState.get(file).get();
    }

    private void setFileSelected(FileProofRecordJson file, boolean sel) {
        fileSelectionState.get(file).set(sel);
    }

    /**
     * The header is checked only when no row is unselected; an empty table therefore also leaves
     * it checked.
     */
    private void updateHeaderCheckBox() {
        skipEvent = true;
        boolean hasNonSelectedFile = fileTableView.getItems().stream()
                .anyMatch(file -> !isFileSelected(file));
        allCheckBox.setSelected(!hasNonSelectedFile);
        skipEvent = false;
    }

    /**
     * If any row is unselected, all rows become selected; otherwise all are cleared. For example,
     * with 2 of 3 selected, all 3 become selected, and with 3 of 3 selected, all are cleared.
     */
    private void toggleFilesSelection() {
        boolean hasNonSelectedFile = fileTableView.getItems().stream()
                .anyMatch(file -> !isFileSelected(file));
        for (FileProofRecordJson file : fileTableView.getItems()) {
            setFileSelected(file, hasNonSelectedFile);
        }
    }

    @FXML
    void onAllCheckBoxAction() {
        // After toggling, the header is re-synced from the rows, because the click has already
        // flipped the box itself.
        if (!skipEvent) {
            toggleFilesSelection();
            updateHeaderCheckBox();
        }
    }

    /**
     * Must run before the table renders, because the column factories look files up in both maps.
     * New entries start unselected with no receivers.
     */
    private void setFiles(List<FileProofRecordJson> files) {
        for (FileProofRecordJson file : files) {
            fileSelectionState.put(file, new SimpleBooleanProperty(false));
            fileReceiversMap.put(file, new SimpleObjectProperty(null));
        }

        fileTableView.getItems().setAll(files);
    }

    /**
     * Checks rows in table order and stops at the first selected file without users, showing an
     * alert naming that file.
     */
    private boolean checkReceiverInput() {
        // 检查被选中文件是否都选择了接收人员
        for (FileProofRecordJson file : fileTableView.getItems()) {
            if (fileSelectionState.get(file).get()) {
                FileReceivers receivers = fileReceiversMap.get(file).get();
                if (receivers == null || Util.isNullOrEmpty(receivers.getUsers())) {
                    FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(fileTableView), "请选择文件 \"" + file.getBookfsName() + "\" 的接收人员!");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Fails with an alert when no row is selected, including when the table is empty.
     */
    private boolean checkFileSelection() {
        if (fileTableView.getItems().stream().noneMatch(this::isFileSelected)) {
            FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(fileTableView), "请选择要提交的文件!");
            return false;
        }
        return true;
    }

    /**
     * Relies on checkReceiverInput having passed, so each selected file has non-null receivers.
     * LinkedHashMap keeps the table's row order in the result.
     */
    private LinkedHashMap<FileProofRecordJson, Set<UserDetailJson>> getSelectedFilesAndReceivers() {
        LinkedHashMap<FileProofRecordJson, Set<UserDetailJson>> ret = new LinkedHashMap<>();
        for (FileProofRecordJson file : fileTableView.getItems()) {
            if (fileSelectionState.get(file).get()) {
                FileReceivers receivers = fileReceiversMap.get(file).get();
                ret.put(file, receivers.getUsers());
            }
        }

        return ret;
    }

    /**
     * 显示文件提交以及接收人员选择框
     * @param ownerWindow 弹出框的所有者
     */
    public static LinkedHashMap<FileProofRecordJson, Set<UserDetailJson>> showSubmitDialog(
            Window ownerWindow, String componentName, String proofVersionNo, List<FileProofRecordJson> files) {
        // Loading the FXML runs initialize on the controller before any files are set.
        FXMLHelper.LoadResult loadResult = FXMLHelper.loadFXML(SubmitProofFiles.class, "/fxml/revise/SubmitProofFiles.fxml");
        // 设置文件信息
        SubmitProofFiles controller = (SubmitProofFiles) loadResult.getController();
        controller.setFiles(files);
        controller.proofVersionNo = proofVersionNo;
        controller.componentName = componentName;

        // 默认选中所有的文件
        for (FileProofRecordJson file : files) {
            // Every file starts selected, so by default the dialog submits all of them.
            controller.fileSelectionState.get(file).set(true);
        }

        if (files.size() == 1) {
            // 只有一个文件时，不显示选择列、公共选择接收人行
            controller.fileTableView.getColumns().remove(controller.selectColumn);
            FXUtil.setNodeVisibleAndManaged(false, controller.commonReceiverSelectRow);
        }

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("提交审校");
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initOwner(ownerWindow);
        dialog.setResizable(true);
        dialog.getDialogPane().setContent(loadResult.getNode());
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Consuming the OK action when validation fails keeps the dialog open so the user can
        // correct the input.
        FXUtil.addButtonTypeActionEventFilter(dialog.getDialogPane(), ButtonType.OK, (event) -> {
            if (!(controller.checkFileSelection() && controller.checkReceiverInput())) {
                event.consume();
            }
        });

        Optional<ButtonType> ret = dialog.showAndWait();
        // Cancel or closing the window yields null rather than an empty map.
        if (ret.isPresent() && ret.get() == ButtonType.OK) {
            return controller.getSelectedFilesAndReceivers();
        }
        return null;
    }


    /**
     * Shows a row's receivers as a label with a drop-down arrow; pressing the cell opens the
     * shared receiver popup for that row.
     */
    class FileReceiversTableCell extends TableCell<FileProofRecordJson, FileReceivers> {
        private final Region dropDownArrow = new Region();
        private final Label label = new Label();
        private final BorderPane borderPane = new BorderPane(label, null, dropDownArrow, null, null);

        public FileReceiversTableCell() {
            dropDownArrow.getStyleClass().add("drop_down_arrow");
            // NEGATIVE_INFINITY equals Region.USE_PREF_SIZE, so the arrow keeps its preferred size
            // instead of stretching to fill the cell.
            dropDownArrow.setMaxHeight(Double.NEGATIVE_INFINITY);
            dropDownArrow.setMaxWidth(Double.NEGATIVE_INFINITY);

            BorderPane.setAlignment(label, Pos.CENTER_LEFT);
            BorderPane.setAlignment(dropDownArrow, Pos.CENTER_RIGHT);
            BorderPane.setMargin(dropDownArrow, new Insets(0, 5, 0, 0));

            borderPane.setCursor(Cursor.HAND);

            borderPane.setOnMousePressed(event -> {
                // Consumed so the press is not passed on to the table.
                event.consume();

                FileProofRecordJson file = (FileProofRecordJson) getTableRow().getItem();
                // 监听selectionChanged事件，设置新值到属性中
                receiverSelectBoxController.setSelectionChangeCallback(() -> {
                    FileReceivers fileReceivers = new FileReceivers(receiverSelectBoxController.getSelectedUsers(), receiverSelectBoxController.getSelectedUsersDisplay());
                    fileReceiversMap.get(file).set(fileReceivers);
                });

                // 设置值，开始选择
                FileReceivers receivers = fileReceiversMap.get(file).get();
                // Preloads the row's current users, or an empty set if none are chosen yet.
                receiverSelectBoxController.setSelectedUsers(receivers == null ? Collections.emptySet() : receivers.getUsers());
                // 单元最外层的BorderPane
                receiverSelectBoxController.showUserSelectPopup(borderPane);
            });
        }

        @Override
        protected void updateItem(FileReceivers item, boolean empty) {
            super.updateItem(item, empty);

            // Text and graphic are cleared first because cells are reused; empty rows stay blank.
            setText("");
            setGraphic(null);

            if (!empty) {
                if (item == null) {
                    // Shows a muted placeholder, darker than the control background, when no
                    // receivers are chosen.
                    label.setText("请选择接收人员");
                    label.setStyle("-fx-text-fill: derive(-fx-control-inner-background,-30%);");
                } else {
                    label.setText(item.getDisplay());
                    label.setStyle("");
                }
                setGraphic(borderPane);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            }
        }
    }
}

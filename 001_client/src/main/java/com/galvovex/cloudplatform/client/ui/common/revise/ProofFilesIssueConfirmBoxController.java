/*
 * Shows a modal dialog that lets the user pick which proof file records to issue, and returns the
 * ones checked on OK or null otherwise. showFileIssueConfirmDialog loads the FXML, passes the
 * records to the controller through setFiles, and reads the result back with getSelectedFiles.
 * Each row's check state lives in fileSelectionState, which maps the record to a BooleanProperty.
 * setFiles fills that map before it fills the table, so the select column can look up each row's
 * property. The header checkbox and the row checkboxes are kept in step by updateHeaderCheckBox.
 * It raises skipEvent so that its own change to the header is not taken as a click.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.common.control.CheckBoxTableCell;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Modality;
import javafx.stage.Window;

public class ProofFilesIssueConfirmBoxController {
    @FXML
    TableView<FileProofRecordJson> fileTableView;

    @FXML
    TableColumn<FileProofRecordJson, Boolean> selectColumn;

    @FXML
    CheckBox allCheckBox;

    @FXML
    TableColumn<FileProofRecordJson, String> fileNameColumn;

    @FXML
    TableColumn<FileProofRecordJson, String> fileUploadTimeColumn;

    @FXML
    TableColumn<FileProofRecordJson, String> fileProofStateColumn;

    /**
     * Keyed by the record object itself, so lookups depend on FileProofRecordJson's equals and
     * hashCode. Entries are added only in setFiles and are never removed.
     */
    private final Map<FileProofRecordJson, BooleanProperty> fileSelectionState = new HashMap<>();
    /**
     * True only while updateHeaderCheckBox sets the header box, so onAllCheckBoxAction ignores
     * that programmatic change.
     */
    private boolean skipEvent = false;

    @FXML
    void initialize() {
        fileTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        // The cell value is the stored property itself, so the cell and fileSelectionState share
        // one property. A record with no map entry yields null.
        selectColumn.setCellValueFactory(param-> fileSelectionState.get(param.getValue()));
        // Row cells get the same two routines the header box uses: setFileSelected to write the
        // state and updateHeaderCheckBox to recompute the header.
        selectColumn.setCellFactory(col-> new CheckBoxTableCell<>(this::setFileSelected, this::updateHeaderCheckBox));
        fileNameColumn.setCellValueFactory(param-> new ReadOnlyStringWrapper(param.getValue().getBookfsName()));
        // A null creation time gives an empty cell. Otherwise the time's millisecond value is
        // formatted with the shared default date-time format.
        fileUploadTimeColumn.setCellValueFactory(param-> new ReadOnlyStringWrapper(param.getValue().getCreateTime() == null ? null:Util.DEFAULT_DATE_TIME_FORMAT.get().format(param.getValue().getCreateTime().getTime())));
        fileProofStateColumn.setCellValueFactory(new FileProofStateCellValueFactory(false));
    }

    private boolean isFileSelected(FileProofRecordJson file) {
        // Throws NullPointerException for a record that was not registered through setFiles.
        return fileSelectionState.get(file).get();
    }

    private void setFileSelected(FileProofRecordJson file, boolean sel) {
        fileSelectionState.get(file).set(sel);
    }

    private void updateHeaderCheckBox() {
        skipEvent = true;
        // The header is checked only when no row is unchecked. With an empty table anyMatch is
        // false, so the header ends up checked.
        boolean hasNonSelectedFile = fileTableView.getItems().stream().anyMatch(file-> !isFileSelected(file));
        allCheckBox.setSelected(!hasNonSelectedFile);
        skipEvent = false;
    }

    private void toggleFilesSelection() {
        // If any row is unchecked, every row is selected; only when all are checked are they all
        // cleared. With 2 of 3 checked all 3 become checked, and with 3 of 3 checked none stay
        // checked.
        boolean hasNonSelectedFile = fileTableView.getItems().stream().anyMatch(file-> !isFileSelected(file));
        for (FileProofRecordJson file : fileTableView.getItems()) {
            setFileSelected(file, hasNonSelectedFile);
        }
    }

    @FXML
    void onAllCheckBoxAction() {
        if (!skipEvent) {
            toggleFilesSelection();
            // Derives the header again from the rows so it cannot drift from them. With an empty
            // table the toggle does nothing and the header returns to checked.
            updateHeaderCheckBox();
        }
    }

    private void setFiles(List<FileProofRecordJson> files) {
        for (FileProofRecordJson file : files) {
            // The properties must exist before setAll, because filling the table makes the select
            // column ask for each row's property. New records start unchecked.
            fileSelectionState.put(file, new SimpleBooleanProperty(false));
        }
        fileTableView.getItems().setAll(files);
    }

    private boolean checkFileSelection() {
        // Used as the OK filter: if nothing is checked, an error is shown and false is returned so
        // the dialog stays open.
        if (fileTableView.getItems().stream().noneMatch(this::isFileSelected)) {
            FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(fileTableView), "请选择要签发的文件!");
            return false;
        }
        return true;
    }

    private List<FileProofRecordJson> getSelectedFiles() {
        return fileTableView.getItems().stream().filter(file->fileSelectionState.get(file).get()).collect(Collectors.toList());
    }

    public static List<FileProofRecordJson> showFileIssueConfirmDialog(Window ownerWindow, List<FileProofRecordJson> files) {
        FXMLHelper.LoadResult loadResult = FXMLHelper.loadFXML(SubmitProofFiles.class, "/fxml/revise/ProofFilesIssueConfirmBox.fxml");

        ProofFilesIssueConfirmBoxController controller = (ProofFilesIssueConfirmBoxController)(loadResult.getController());
        controller.setFiles(files);
        // With a single file there is nothing to choose, so it is preselected and the checkbox
        // column is removed. The OK check then always passes.
        if (files.size() == 1) {
            for (FileProofRecordJson file : files) {
                controller.fileSelectionState.get(file).set(true);
            }
            controller.fileTableView.getColumns().remove(controller.selectColumn);
        }

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("文件签发");
        dialog.initModality(Modality.APPLICATION_MODAL);
        dialog.initOwner(ownerWindow);
        dialog.setResizable(true);
        dialog.getDialogPane().setContent(loadResult.getNode());
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // Consuming the OK event keeps the dialog open after a failed selection check.
        FXUtil.addButtonTypeActionEventFilter(dialog.getDialogPane(), ButtonType.OK, (event)->{
            if (!controller.checkFileSelection()) {
                event.consume();
            }
        });

        Optional<ButtonType> ret = dialog.showAndWait();
        // Cancel or closing the window returns null rather than an empty list, so callers must
        // check for null.
        if (ret.isPresent() && ret.get() == ButtonType.OK) {
            return controller.getSelectedFiles();
        }
        return null;
    }
}

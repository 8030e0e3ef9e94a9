/*
 * Shows one row per (file path, SameFileInfo) pair, with a check-box column followed by file name,
 * file type and MD5 check result columns. Check-box state lives in recordSelectionState as one
 * BooleanProperty per row pair, created on demand by the cell value factory, isRecordSelected or
 * setFileSelected, and it is separate from the table's own row selection. Each BookFsCheckBox cell
 * receives this table, and getUnSelectedFilePaths reads the map back.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import com.galvovex.mrp.web.jsonEntity.client.SameFileInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.util.Pair;

class UploadFileCheckResultTableView extends TableView<Pair<String, SameFileInfo>> {

    private List<Pair<String, SameFileInfo>> filePathList;

    /**
     * Entries are created on first request and start false. setFilePathList does not clear them,
     * so state for earlier pairs stays in the map.
     */
    private final Map<Pair<String, SameFileInfo>, BooleanProperty> recordSelectionState = new HashMap<>();

    public UploadFileCheckResultTableView(boolean showCheck) {
        TableColumn<Pair<String, SameFileInfo>, Boolean> checkBoxColumn = new TableColumn<>("");
        TableColumn<Pair<String, SameFileInfo>, String> fileNameColumn = new TableColumn<>("文件名");
        TableColumn<Pair<String, SameFileInfo>, String> fileTypeColumn = new TableColumn<>("文件类型");
        TableColumn<Pair<String, SameFileInfo>, String> checkResultColumn = new TableColumn<>("MD5校验结果");

        checkBoxColumn.setPrefWidth(150);
        fileNameColumn.setPrefWidth(200);
        fileTypeColumn.setPrefWidth(200);
        checkResultColumn.setPrefWidth(150);

        checkBoxColumn.setSortable(false);
        fileNameColumn.setSortable(false);
        fileTypeColumn.setSortable(false);
        checkResultColumn.setSortable(false);

        // Returns the same property for a pair on every call, so the check box stays bound to one
        // stored state. A null row value yields null.
        checkBoxColumn.setCellValueFactory(param -> {
            if (param.getValue() == null){
                return null;
            }
            return recordSelectionState.computeIfAbsent(param.getValue(), file -> new SimpleBooleanProperty(false));
        });
        checkBoxColumn.setCellFactory(col -> new BookFsCheckBox(this));
        fileNameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getKey()));
        // Shows the first label for file type 0 and the second for 1, and an empty cell for any
        // other value.
        fileTypeColumn.setCellValueFactory(param -> {
            SameFileInfo sameFileInfo = param.getValue().getValue();
            int res = sameFileInfo.getFileType();
            String result = "";
            if (res == 0){
                result = "制作文件";
            } else if (res == 1) {
                result = "终稿原文件";
            }
            return new ReadOnlyStringWrapper(result);
        });
        // Maps check result 0 to "not checked", 1 to "match" and 2 to "mismatch"; any other value
        // shows an empty cell.
        checkResultColumn.setCellValueFactory(param -> {
            SameFileInfo sameFileInfo = param.getValue().getValue();
            int res = sameFileInfo.getCheckResult();
            String result = "";
            if (res == 0){
                result = "未校验";
            } else if (res == 1) {
                result = "一致";
            } else if (res == 2) {
                result = "不一致";
            }
            return new ReadOnlyStringWrapper(result);
        });
        getColumns().setAll(checkBoxColumn, fileNameColumn, fileTypeColumn, checkResultColumn);
        TableViewSelectionModel<Pair<String, SameFileInfo>> selectionModel = getSelectionModel();
        // Multiple row selection is allowed, but it does not change the check-box states that
        // getUnSelectedFilePaths reports.
        selectionModel.setSelectionMode(SelectionMode.MULTIPLE);
    }

    /**
     * Replaces all rows and clears any sort order, so rows appear in list order.
     */
    public void setFilePathList(List<Pair<String, SameFileInfo>> filePathList) {
        this.filePathList = filePathList;
        getSortOrder().clear();
        getItems().setAll(filePathList);
    }

    /**
     * Only pairs with an entry in recordSelectionState are reported, so a row whose check-box
     * value was never requested and never passed to isRecordSelected or setFileSelected is left
     * out. Results follow HashMap iteration order rather than row order, and pairs with a null
     * path are skipped.
     */
    public List<String> getUnSelectedFilePaths() {
        List<String> names = new ArrayList<>();
        for (Map.Entry<Pair<String, SameFileInfo>, BooleanProperty> entry: recordSelectionState.entrySet()) {
            if (!entry.getValue().getValue()) {
                Pair<String, SameFileInfo> pair = entry.getKey();
                if (pair.getKey() != null) {
                    names.add(pair.getKey());
                }
            }
        }
        return names;
    }

    /**
     * Reading creates an unchecked entry if none exists, so afterwards the pair also counts as
     * unselected in getUnSelectedFilePaths.
     */
    public boolean isRecordSelected(Pair<String, SameFileInfo> pair) {
        BooleanProperty fileSelProperty = recordSelectionState.computeIfAbsent(pair, t -> new SimpleBooleanProperty(false));
        return fileSelProperty.get();
    }

    public void setFileSelected(Pair<String, SameFileInfo> pair, boolean selected) {
        BooleanProperty fileSelProperty = recordSelectionState.computeIfAbsent(pair, t -> new SimpleBooleanProperty(false));
        fileSelProperty.set(selected);
    }
}

/*
 * Shows a dialog that lists a version's proof files in a table, lets the user tick the files to
 * merge and arrange their order, and runs a background merge into one PDF. showDialog loads and
 * filters the records, fills the table and keeps the loaded order in originalFileList, which the
 * custom sort policy restores when no column is sorted. Two separate selections coexist: the
 * checkbox state in fileSelectionState decides which files get merged, while the table's row
 * selection decides which rows move by drag-and-drop. The skipEvent flag stops the sort policy and
 * the header checkbox handler from reacting while the code itself changes the sort order or the
 * header box.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.control.CheckBoxTableCell;
import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.control.OperationTableCell;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileUI;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;
import com.galvovex.mrp.web.jsonEntity.pageRecombine.FileMergeProgress;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiConsumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class CombineFileInputController {

    /**
     * Direction codes for moveSelectFiles; onDropFile only ever produces UP or DOWN.
     */
    private static final int UP = 0, DOWN = 1, TOP = 2, BOTTOM = 3;

    /**
     * Every row's operation list holds these same two instances, so the click handler in
     * initialize tells them apart by reference.
     */
    private final Operation MOVE_UP = new Operation("上移");
    private final Operation MOVE_DOWN = new Operation("下移");

    @FXML
    CheckBox allCheckBox;

    @FXML
    TableView<FileProofRecordJson> fileTableView;

    @FXML
    TableColumn<FileProofRecordJson, Boolean> selectColumn;

    @FXML
    TableColumn<FileProofRecordJson, String> fileNameColumn;

    @FXML
    TableColumn<FileProofRecordJson, Calendar> uploadTimeColumn;

    @FXML
    TableColumn<FileProofRecordJson, String> fileProofStateColumn;

    @FXML
    TableColumn<FileProofRecordJson, List<Operation>> operationColumn;

    @FXML
    VBox combineFileVBox;

    @FXML
    TextField combineFileName;

    /**
     * Records in the order they were loaded; the sort policy puts the table back into this order
     * when the user clears column sorting.
     */
    private List<FileProofRecordJson> originalFileList;

    /**
     * Checkbox state per record, created lazily as false; the select column's cell value and
     * isFileSelected return the same property, so ticking a cell is what the merge later sees.
     */
    private final Map<FileProofRecordJson, BooleanProperty> fileSelectionState = new HashMap<>();

    /**
     * True while the code clears the sort order or sets the header checkbox, so the sort policy
     * and onAllCheckBoxAction ignore those programmatic changes.
     */
    private boolean skipEvent = false;

    @FXML
    void initialize() {
        // Multiple row selection lets several files be dragged as one block.
        fileTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // setup select column
        selectColumn.setCellValueFactory(param -> fileSelectionState.computeIfAbsent(param.getValue(), file -> new SimpleBooleanProperty(false)));
        // The cell writes through setFileSelected and then calls updateHeaderCheckBox, so the
        // header box follows individual ticks.
        selectColumn.setCellFactory(col -> new CheckBoxTableCell<>(this::setFileSelected, this::updateHeaderCheckBox));

        // set up fileName column
        fileNameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getBookfsName()));

        // set up uploadtime column
        uploadTimeColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(param.getValue().getCreateTime()));
        // Formats the Calendar with the shared date-time format; an empty row or a null creation
        // time shows blank text.
        uploadTimeColumn.setCellFactory(col -> new TableCell<FileProofRecordJson, Calendar> () {
            @Override
            protected void updateItem(Calendar item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || item == null) {
                    setText("");
                } else {
                    setText(Util.DEFAULT_DATE_TIME_FORMAT.get().format(new Date(item.getTimeInMillis())));
                }
            }
        });

        // setup file proof stat column
        fileProofStateColumn.setCellValueFactory(new FileProofStateCellValueFactory(true));

        // setup move-up and move down controls in order column
        operationColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(Arrays.asList(MOVE_UP, MOVE_DOWN)));

        // Move clicks shift the file by one position in the table list; they leave the row
        // selection and the sort order untouched.
        operationColumn.setCellFactory(OperationTableCell.forTableColumn(false, param -> {
            FileProofRecordJson file = param.getRowValue();
            if (param.getOperation() == MOVE_UP) {
                moveFileUp(file);
            } else if (param.getOperation() == MOVE_DOWN) {
                moveFileDown(file);
            }
            return null;
        }));

        // sort policy
        fileTableView.setSortPolicy(tableView -> {
            // Only the first sort column counts; sorting on any column other than name or upload
            // time leaves the list as it is but still reports success.
            if (!tableView.getSortOrder().isEmpty()) {
                TableColumn<FileProofRecordJson, ?> sortCol = tableView.getSortOrder().get(0);
                boolean asc = (sortCol.getSortType() == TableColumn.SortType.ASCENDING);
                if (sortCol == uploadTimeColumn) {
                    FXCollections.sort(tableView.getItems(), asc ? this::compareUploadTimeAsc : this::compareUploadTimeDesc);
                } else if (sortCol == fileNameColumn) {
                    FXCollections.sort(tableView.getItems(), asc ? this::compareFileNameAsc : this::compareFileNameDesc);
                }
            } else if (originalFileList != null && !skipEvent) {
                fileTableView.getItems().setAll(originalFileList);
            }
            return true;
        });

        // init table view row drag and drop (for re-order file in list)
        initDragReOrder(this::onDropFile);
    }

    /**
     * Moves the rows selected in the table (not the ticked ones) as one block, keeping their
     * selection-list order, then reselects them. Example with A,B,C,D,E and C,D selected: UP with
     * target 0 gives A,B,E after removal and inserts at 0, so C,D,A,B,E; DOWN with target 4
     * anchors on E, gives A,B,E and inserts after E, so A,B,E,C,D.
     */
    private void moveSelectFiles(int direction, int targetIndex) {
        List<FileProofRecordJson> allFiles = new ArrayList<>(fileTableView.getItems());
        List<FileProofRecordJson> selectedFiles = new ArrayList<>(fileTableView.getSelectionModel().getSelectedItems());
        if (selectedFiles.isEmpty()) {
            return;
        }

        if (direction == UP) {
            int index = targetIndex;
            if (index < 0) {
                FileProofRecordJson first = selectedFiles.get(0);
                // A one-step move up inserts at the slot before the first selected file; if that
                // file is already first there is nothing to do.
                index = allFiles.indexOf(first) - 1;
                if (index == -1) {
                    return;
                }
            }
            allFiles.removeAll(selectedFiles);
            allFiles.addAll(index, selectedFiles);
        } else if (direction == TOP) {
            allFiles.removeAll(selectedFiles);
            allFiles.addAll(0, selectedFiles);
        } else if (direction == DOWN) {
            // DOWN is anchored on a file rather than an index because removing the selected files
            // shifts positions; the block goes right after that anchor.
            FileProofRecordJson afterFile;
            if (targetIndex < 0) {
                FileProofRecordJson last = selectedFiles.get(selectedFiles.size() - 1);
                int index = allFiles.indexOf(last);
                // Nothing to do when the last selected file is already at the bottom.
                if (index == allFiles.size() - 1) {
                    return;
                }
                afterFile = allFiles.get(index + 1);
            } else {
                afterFile = allFiles.get(targetIndex);
            }
            allFiles.removeAll(selectedFiles);
            int afterFileIndex = allFiles.indexOf(afterFile);
            allFiles.addAll(afterFileIndex + 1, selectedFiles);
        } else if (direction == BOTTOM) {
            allFiles.removeAll(selectedFiles);
            allFiles.addAll(selectedFiles);
        }

        fileTableView.getItems().setAll(allFiles);
        // The moved files are reselected so a further drag acts on the same block.
        setSelectedFiles(selectedFiles);

        // reset sort
        skipEvent = true;
        // Clearing the sort order makes the table run the sort policy; skipEvent stops it from
        // restoring originalFileList over the new order.
        fileTableView.getSortOrder().clear();
        skipEvent = false;
    }

    public void setSelectedFiles(List<FileProofRecordJson> selectedFiles) {
        fileTableView.getSelectionModel().clearSelection();
        TableView.TableViewSelectionModel<FileProofRecordJson> selectionModel = fileTableView.getSelectionModel();
        selectedFiles.forEach(selectionModel::select);
    }

    private void onDropFile(DraggingFiles draggingFiles, TableRow<FileProofRecordJson> dropRow) {
        // A drop row above the dragged span means an upward move to that index, one below means a
        // move to just after that row; the drag handlers never accept a drop inside the span.
        int targetIndex = dropRow.getIndex();
        int direction = (targetIndex < draggingFiles.getMinIndex()) ? UP : DOWN;
        moveSelectFiles(direction, targetIndex);
    }

    /**
     * Swaps the file with its upper neighbour in the live table list; the first file stays put.
     */
    private void moveFileUp(FileProofRecordJson file) {
        List<FileProofRecordJson> fileList = fileTableView.getItems();
        int index = fileList.indexOf(file);
        if (index == 0) {
            return;
        }

        fileList.remove(file);
        fileList.add(index - 1, file);
    }

    /**
     * Swaps the file with its lower neighbour; the last file stays put.
     */
    private void moveFileDown(FileProofRecordJson file) {
        List<FileProofRecordJson> fileList = fileTableView.getItems();
        int index = fileList.indexOf(file);
        if (index == fileList.size() - 1) {
            return;
        }

        fileList.remove(file);
        fileList.add(index + 1, file);
    }

    private int compareFileNameAsc(FileProofRecordJson file1, FileProofRecordJson file2) {
        return Util.numbericAwareStringCompare(file1.getBookfsName(), file2.getBookfsName());
    }

    private int compareFileNameDesc(FileProofRecordJson file1, FileProofRecordJson file2) {
        return -(compareFileNameAsc(file1, file2));
    }

    private int compareUploadTimeAsc(FileProofRecordJson file1, FileProofRecordJson file2) {
        // A missing creation time counts as 0 ms, so in ascending order such files come first:
        // null against 1000 ms compares 0 with 1000 and gives a negative result.
        long uploadTime1 = file1.getCreateTime() == null ? 0 : file1.getCreateTime().getTimeInMillis();
        long uploadTime2 = file2.getCreateTime() == null ? 0 : file2.getCreateTime().getTimeInMillis();
        return Long.compare(uploadTime1, uploadTime2);
    }

    private int compareUploadTimeDesc(FileProofRecordJson file1, FileProofRecordJson file2) {
        return -(compareUploadTimeAsc(file1, file2));
    }

    /**
     * Loads the proof records for currentVersionId with the page type derived from uiMode and
     * opens the merge dialog; it returns early with an alert if the fetch fails or fewer than two
     * usable files remain.
     */
    public void showDialog(Window window, UIMode uiMode, int currentVersionId) {
        FileService fileService = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);

        final ReviseService reviseService = ServiceFactory
                .defaultInstance().getServiceImpl(ReviseService.class);
        combineFileName.setText("");

        int pageType = ReviseService.getRequestPageType(uiMode);
        ClientResponse<List<FileProofRecordJson>> resp = reviseService.getFileProofRecord(currentVersionId, pageType);

        // A nonzero code or missing data counts as a failed fetch.
        if (resp.getCode() != 0
                || resp.getData() == null) {
            FXUtil.showAlert(Alert.AlertType.ERROR, window, "获取文件列表失败！");
            return;
        }

        String promptText = "至少有两个文件才可使用此功能！";
        List<FileProofRecordJson> fileList = new ArrayList<>(resp.getData());
        // The state column is shown only when issued files are filtered; in every other case it is
        // hidden and all files stay.
        if (GlobalVars.isJournalClient()&& uiMode != UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE) { // 期刊中只对已签发文件进行合并操作
            fileList.removeIf(f -> f.getFileStatus() != FileProofState.ISSUED.getValue());
            promptText = "至少有两个已签发的文件才可使用此功能！";
        } else {
            fileProofStateColumn.setVisible(false);
        }
        // Merging needs at least two candidates; the prompt text matches which filter applied.
        if (fileList.size() < 2) {
            FXUtil.showAlert(Alert.AlertType.ERROR, window, promptText);
            return;
        }

        // Kept as the restore target for the sort policy; the table gets its own copy, so
        // reordering rows does not change it.
        this.originalFileList = fileList;
        fileTableView.setItems(FXCollections.observableArrayList(fileList));

        DialogBuilder dlgBuilder = DialogBuilder.create();
        // The merge button uses DO_NOT_HIDE_DIALOG, so validation failures leave the dialog open;
        // it closes only from the task callbacks.
        dlgBuilder.title("合并文件").content(combineFileVBox).resizable(true)
                .cancelButton()
                .button(new ButtonType("合并", ButtonBar.ButtonData.OK_DONE), true, false, DialogBuilder.HideOption.DO_NOT_HIDE_DIALOG, event -> {
                    String fileName = this.combineFileName.getText();
                    // Only the exact empty string is rejected; ".pdf" is appended to the name
                    // later.
                    if (fileName.equals("")) {
                        FXUtil.showAlert(Alert.AlertType.ERROR, window, "文件名称不可为空！");
                        return;
                    }

                    List<FileProofRecordJson> fileProofRecords = fileTableView.getItems();

                    // Every ticked file is checked with the server first; a failed call or missing
                    // data is reported as the file still being processed and aborts before
                    // anything is merged.
                    for (FileProofRecordJson proofRecord : fileProofRecords) {
                        if (isFileSelected(proofRecord)) {
                            ClientResponse<FileProofRecordJson> fileStatusResp = fileService.getFileProcessStatus(proofRecord.getBookfsId());
                            if (fileStatusResp.getCode() != 0 || fileStatusResp.getData() == null) {
                                FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(fileTableView),
                                        "文件 \"" + proofRecord.getBookfsName() + "\" 正在处理中, 无法进行文件合并操作!");
                                return;
                            }
                        }
                    }

                    List<Integer> proofRecordIdList = new ArrayList<>();
                    List<Integer> bookFsIdList = new ArrayList<>();
                    // IDs are collected in the current table order, so the order the user arranged
                    // is the order passed to the merge task.
                    for (FileProofRecordJson proofRecord : fileProofRecords) {
                        if (isFileSelected(proofRecord)) {
                            proofRecordIdList.add(proofRecord.getId());
                            bookFsIdList.add(proofRecord.getBookfsId());
                        }
                    }
                    // Fewer than two ticked files gives an alert and keeps the dialog open.
                    if (proofRecordIdList.size() > 1) {
                        final FileMergeTask fileMergeTask = new FileMergeTask(fileName + ".pdf", proofRecordIdList);
                        // With a non-null result, any error message in it is shown, then the
                        // dialog closes, the revise overview for this version is told to refresh
                        // and open viewers of the merged files are closed; a null result leaves
                        // everything as is.
                        fileMergeTask.setOnSucceeded(given0 -> {
                            FileMergeProgress result = fileMergeTask.getValue();
                            if (result != null) {
                                if (result.getErrorMessage() != null) {
                                    FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(fileTableView), result.getErrorMessage());
                                }
                                dlgBuilder.close();
                                EventBus.getInstance().fireEvent(new RefreshReviseOverviewEvent(currentVersionId));

                                for(int bookFsId : bookFsIdList) {
                                    ProofFileUI.close(bookFsId);
                                }
                            }
                        });
                        // Failure runs the same cleanup as success after an error alert, then
                        // prints the task's exception.
                        fileMergeTask.setOnFailed(given0 -> {
                            FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(fileTableView), "合并文件处理出错");
                            dlgBuilder.close();
                            EventBus.getInstance().fireEvent(new RefreshReviseOverviewEvent(currentVersionId));

                            for(int bookFsId : bookFsIdList) {
                                ProofFileUI.close(bookFsId);
                            }

                            fileMergeTask.getException().printStackTrace();
                        });

                        // The progress dialog is tied to the task and shown before the worker
                        // thread starts; both callbacks are attached before start, so neither
                        // outcome is missed.
                        CommonProgressDialog progressDialog = new CommonProgressDialog(FXUtil.getWindow(fileTableView), "合并文件", fileMergeTask, false, false);
                        progressDialog.show();

                        Thread fileMergeThread = new Thread(fileMergeTask);
                        fileMergeThread.start();
                    } else {
                        FXUtil.showAlert(Alert.AlertType.ERROR, FXUtil.getWindow(fileTableView), "请至少选择两个文件！");
                    }
                })
                .build().showInWindow(window);
    }

    public boolean isFileSelected(FileProofRecordJson file) {
        // Records not seen before get a false entry, so an unknown file counts as not ticked.
        BooleanProperty fileSelProperty = fileSelectionState.computeIfAbsent(file, t -> new SimpleBooleanProperty(false));
        return fileSelProperty.get();
    }

    public void setFileSelected(FileProofRecordJson file, boolean selFile) {
        BooleanProperty fileSelProperty = fileSelectionState.computeIfAbsent(file, t -> new SimpleBooleanProperty(false));
        fileSelProperty.set(selFile);
    }

    /**
     * Ticks the header box only when every row is ticked; an empty table leaves it ticked because
     * anyMatch finds nothing.
     */
    public void updateHeaderCheckBox() {
        skipEvent = true;
        boolean hasNonSelectedFile = selectColumn.getTableView().getItems().stream()
                .anyMatch(file -> !isFileSelected(file));
        allCheckBox.setSelected(!hasNonSelectedFile);
        skipEvent = false;
    }

    private void toggleFilesSelection() {
        boolean hasNonSelectedFile = fileTableView.getItems().stream().anyMatch(file -> !isFileSelected(file));

        // select all files if at least one file is not selected else unselect all files
        for (FileProofRecordJson file : fileTableView.getItems()) {
            setFileSelected(file, hasNonSelectedFile);
        }
    }

    @FXML
    void onAllCheckBoxAction() {
        // Ignored while skipEvent is set; otherwise it flips all rows and then syncs the header
        // box with the result.
        if (!skipEvent) {
            toggleFilesSelection();
            updateHeaderCheckBox();
        }
    }


    /**
     * Installs a row factory whose rows drag the selected files as a block and accept drops only
     * outside that block, marking the target with a before_row or after_row style class and
     * handing accepted drops to dropCallback.
     */
    private void initDragReOrder(BiConsumer<DraggingFiles, TableRow<FileProofRecordJson>> dropCallback) {
        fileTableView.setRowFactory(tv -> {
            TableRow<FileProofRecordJson> row = new TableRow<>();
            row.setOnDragDetected(event -> {
                if (!row.isEmpty()) {
                    List<FileProofRecordJson> selectedFiles = fileTableView.getSelectionModel().getSelectedItems();
                    if (!selectedFiles.isEmpty()) {
                        // The span comes from the table positions of the selected files; selected
                        // rows 1 and 3 give min 1 and max 3, so row 2 is no drop target even if
                        // unselected.
                        int minIndex = selectedFiles.stream().mapToInt(t -> fileTableView.getItems().indexOf(t)).filter(index -> index >= 0).min().orElse(-1);
                        int maxIndex = selectedFiles.stream().mapToInt(t -> fileTableView.getItems().indexOf(t)).filter(index -> index >= 0).max().orElse(-1);
                        if (minIndex >= 0 && maxIndex >= 0) {
                            DraggingFiles draggingFiles = new DraggingFiles(minIndex, maxIndex);
                            // Only the index span goes on the dragboard; the files themselves are
                            // read from the selection model again when the drop is handled.
                            Dragboard db = row.startDragAndDrop(TransferMode.MOVE);
                            ClipboardContent cc = new ClipboardContent();
                            cc.put(DraggingFiles.FILE_DRAG_MIME_TYPE, draggingFiles);
                            db.setContent(cc);
                            event.consume();
                        }
                    }
                }
            });
            row.setOnDragOver(event -> {
                // Markers from the previous hover are cleared first, so only the row under the
                // cursor is marked.
                clearRowDropStyleClass();
                Dragboard db = event.getDragboard();
                // Empty rows below the last file and drags without this payload are not accepted.
                if (row.getItem() != null && db.hasContent(DraggingFiles.FILE_DRAG_MIME_TYPE)) {
                    int index = row.getIndex();
                    DraggingFiles draggingFiles = (DraggingFiles) db.getContent(DraggingFiles.FILE_DRAG_MIME_TYPE);
                    if (index < draggingFiles.getMinIndex() ||
                            index > draggingFiles.getMaxIndex()) {
                        if (index < draggingFiles.getMinIndex()) {
                            row.getStyleClass().add("before_row");
                        } else {
                            row.getStyleClass().add("after_row");
                        }
                        event.acceptTransferModes(TransferMode.MOVE);
                        event.consume();
                    }
                }
            });
            row.setOnDragDropped(event -> {
                Dragboard db = event.getDragboard();
                if (row.getItem() != null && db.hasContent(DraggingFiles.FILE_DRAG_MIME_TYPE)) {
                    int index = row.getIndex();
                    DraggingFiles draggingFiles = (DraggingFiles) db.getContent(DraggingFiles.FILE_DRAG_MIME_TYPE);
                    // The drop repeats the span check from drag-over before calling back.
                    if (index < draggingFiles.getMinIndex() ||
                            index > draggingFiles.getMaxIndex()) {
                        dropCallback.accept(draggingFiles, row);
                        event.setDropCompleted(true);
                        event.consume();
                    }
                }
                // Markers are cleared whether or not the drop was accepted.
                clearRowDropStyleClass();
            });
            row.setOnDragDone(event -> clearRowDropStyleClass());
            return row;
        });
    }

    /**
     * Walks every row cell of the table, since the marked row may differ from the row firing the
     * event.
     */
    private void clearRowDropStyleClass() {
        fileTableView.lookupAll(".table-row-cell")
                .stream()
                .map(Node::getStyleClass)
                .forEach(sc -> sc.removeAll("before_row", "after_row"));
    }
}

/*
 * Shows a book's file-share records in a dialog, one page at a time, fetched from the file
 * service. The records are filtered by share state, by a date range and by which time field that
 * range applies to. Every filter change, sort click and page change goes through refreshTable,
 * which builds the query from the controls and fills the table asynchronously. A sequence counter
 * makes it drop replies that a newer request has replaced. Column visibility and visible-column
 * widths are stored in the preference node and restored during initialize. The skipEvent flag is
 * shared by the state-toggle listener and the width-saving code to block re-entrant updates, and
 * showDialog sets bookId and issues the first query before blocking on the modal dialog.
 */
package com.galvovex.cloudplatform.client.ui.common.resinfo;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.control.PopupButton;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.fileShare.FileShareRecordJson;

import java.lang.reflect.UndeclaredThrowableException;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableColumnBase;
import javafx.scene.control.TableView;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

import javax.ws.rs.client.InvocationCallback;

public class FileShareDownLoadHistoryController {
    /**
     * Set true before each request and back to false when a reply is applied or the request fails.
     */
    private final BooleanProperty loading = new SimpleBooleanProperty(false);
    @FXML
    VBox rootBox;
    @FXML
    ComboBox<String> comboBox;
    @FXML
    ToggleGroup dateToggleGroup;
    @FXML
    DatePicker startDatePicker;
    @FXML
    DatePicker endDatePicker;
    @FXML
    Pager pager;

    @FXML
    TableView<FileShareRecordJson> fileTableView;
    @FXML
    TableColumn<FileShareRecordJson, String> filePathColumn;
    @FXML
    TableColumn<FileShareRecordJson, String> cancelFileShareTimeColumn;
    @FXML
    TableColumn<FileShareRecordJson, String> shareFileNameColumn;
    @FXML
    TableColumn<FileShareRecordJson, String> fileShareTimeColumn;
    @FXML
    TableColumn<FileShareRecordJson, String> fileShareStatusColumn;
    @FXML
    TableColumn<FileShareRecordJson, String> fileSharePeopleColumn;
    @FXML
    TableColumn<FileShareRecordJson, String> shareDepartColumn;
    @FXML
    TableColumn<FileShareRecordJson, String> receiveShareColumn;
    @FXML
    TableColumn<FileShareRecordJson, String> receiveShareDepartColumn;
    @FXML
    private ToggleButton stateAllToggleButton;
    @FXML
    private ToggleButton readyShareButton;
    @FXML
    private ToggleButton cancelShareButton;

    @FXML
    private VBox columnsMenuBox;

    /**
     * Re-entrancy guard. The state listener sets it while it flips sibling toggles so their own
     * change events return early, and the width-adjusting code sets it so saveColumnWidths ignores
     * the width changes it causes.
     */
    private boolean skipEvent = false;

    /**
     * Used both as the request page size and as the divisor when the total count is turned into a
     * page count.
     */
    private final int pageSize = 10;
    /**
     * Incremented for each request. A reply is applied only if the number it captured still equals
     * this field, so a slow earlier response cannot fill the table after a newer query.
     */
    private int loadSn;

    /**
     * Stays zero until showDialog stores the caller's value.
     */
    private int bookId;

    private final com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService fileService = ServiceFactory.defaultInstance().getServiceImpl(com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService.class);

    @FXML
    void initialize() {

        // refreshTable compares the selected value against these same literals to choose
        // shareType, so the two places must stay in sync.
        comboBox.getItems().setAll("分享时间", "取消分享时间");
        comboBox.setValue("分享时间");

        filePathColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getPath()));

        shareFileNameColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getBookFsName()));

        // A missing time yields a null value, which leaves the cell empty instead of failing in
        // the formatter.
        fileShareTimeColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(
                cellData.getValue().getShareTime() == null ? null : Util.DEFAULT_DATE_TIME_FORMAT.get().format(cellData.getValue().getShareTime().getTime())));

        cancelFileShareTimeColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(
                cellData.getValue().getCancelShareTime() == null ? null : Util.DEFAULT_DATE_TIME_FORMAT.get().format(cellData.getValue().getCancelShareTime().getTime())));

        // A true status means the share was cancelled.
        fileShareStatusColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().isStatus() ? "已取消分享" : "已分享"));


        fileSharePeopleColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getShareName()));
        // Header texts double as the column checkbox labels and as the entries in the
        // hidden-columns preference, so they are set here before the checkboxes are built.
        shareDepartColumn.setText("分享"+ GlobalVars.getCustomColumnDepartment());
        shareDepartColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getShareClassifyName()));

        receiveShareColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getUserName()));

        receiveShareDepartColumn.setText("接收分享"+GlobalVars.getCustomColumnDepartment());
        receiveShareDepartColumn.setCellValueFactory(cellData -> new ReadOnlyStringWrapper(cellData.getValue().getClassifyName()));

        // Keeps the three state toggles exclusive and never all off. Selecting "ready" while "all"
        // is on turns off "all" and "cancel", then queries. Unselecting the only selected toggle
        // reselects it and skips the query.
        ChangeListener<? super Boolean> statusListener = (observable, oldSelected, newSelected) -> {
            if (skipEvent)
                return;
            skipEvent = true;

            // Nested setSelected calls fire this listener again, but skipEvent makes those calls
            // return at once.
            if (observable == stateAllToggleButton.selectedProperty() && newSelected) {
                readyShareButton.setSelected(false);
                cancelShareButton.setSelected(false);
            }
            if (observable != stateAllToggleButton.selectedProperty() && newSelected) {
                stateAllToggleButton.setSelected(false);
                if (observable == readyShareButton.selectedProperty())
                    cancelShareButton.setSelected(false);
                if (observable == cancelShareButton.selectedProperty())
                    readyShareButton.setSelected(false);
            }

            // This is reached only when the user turned off the sole selected toggle.
            if (!stateAllToggleButton.isSelected() && !readyShareButton.isSelected() && !cancelShareButton.isSelected()) {
                if (observable == stateAllToggleButton.selectedProperty())
                    stateAllToggleButton.setSelected(true);
                else if (observable == readyShareButton.selectedProperty())
                    readyShareButton.setSelected(true);
                else if (observable == cancelShareButton.selectedProperty())
                    cancelShareButton.setSelected(true);

                // Cleared before returning so that later user clicks are handled again.
                skipEvent = false;
                return;
            }

            skipEvent = false;
            // The query runs after the flag is cleared, once the final toggle state is settled.
            refreshTable(true);
        };
        stateAllToggleButton.selectedProperty().addListener(statusListener);
        readyShareButton.selectedProperty().addListener(statusListener);
        cancelShareButton.selectedProperty().addListener(statusListener);

        // Replaces local sorting. A header click re-queries from page 0, and the server sorts
        // using the table's sort order, which is read in refreshTable.
        fileTableView.sortPolicyProperty().set(table -> {
            refreshTable(true);
            return true;
        });

        // One checkbox per column with a non-empty header. Columns are later matched by header
        // text, so the headers need to be distinct.
        fileTableView.getColumns().stream().map(TableColumnBase::getText).filter(c -> !"".equals(c)).forEach(colName -> {
            CheckBox cb = new CheckBox(colName);
            cb.setOnAction(this::onToggleTableColumn);
            columnsMenuBox.getChildren().add(cb);
        });

        // Runs before the width listeners are attached, so hiding columns here writes no widths.
        hideColumns();

        fileTableView.getColumns().forEach(col -> col.widthProperty().addListener((InvalidationListener) o -> saveColumnWidths()));

        // Deferred to a later FX event so it runs after initialize returns. skipEvent keeps the
        // width listeners from saving while it works.
        Platform.runLater(this::restoreColumnWidths);
    }

    @FXML
    protected void onQuery() {
        refreshTable(true);
    }

    @FXML
    protected void changeDateInSevenDays() {
        // Selecting either preset fills the range ending today, and deselecting it clears both
        // pickers. No query is sent until onQuery.
        if (dateToggleGroup.getSelectedToggle() != null) {
            startDatePicker.setValue(LocalDate.now().minusDays(7));
            endDatePicker.setValue(LocalDate.now());
        } else {
            startDatePicker.setValue(null);
            endDatePicker.setValue(null);
        }
    }

    @FXML
    protected void onPageChange() {
        refreshTable(false);
    }

    private void refreshTable(boolean gotoFirstPage) {
        // Filter and sort changes go back to the first page, while page navigation keeps the
        // pager's current page.
        if (gotoFirstPage)
            pager.setCurrentPage(0);

        // Captured locally so the callback can compare it with the field after later requests
        // increment it.
        int loadSn = ++this.loadSn;
        int pageIndex = pager.getCurrentPage();

        // These defaults apply when the user has not sorted any column: newest share first.
        String sortColumn = "shareTime", sortDir = "desc";
        String startTime = "", endTime = "";

        ObservableList<TableColumn<FileShareRecordJson, ?>> columns = fileTableView.getSortOrder();
        if (columns != null && columns.size() > 0) {
            // Only the first sorted column counts, and its userData is sent as the sort field
            // name.
            sortColumn = (String) columns.get(0).getUserData();
            sortDir = columns.get(0).getSortType() == TableColumn.SortType.ASCENDING ? "asc" : "desc";
        }
        // LocalDate.toString gives yyyy-MM-dd, and an empty string means no bound on that side.
        if (startDatePicker.getValue() != null)
            startTime = startDatePicker.getValue().toString();
        if (endDatePicker.getValue() != null)
            endTime = endDatePicker.getValue().toString();
        // Stays -1 if the combo value matches neither literal.
        int shareType = -1;
        String value = comboBox.getValue();
        if ("分享时间".equals(value))
            shareType = 0;
        if ("取消分享时间".equals(value))
            shareType = 1;
        // "Ready" alone gives 0 and "cancel" alone gives 1. With "all" selected, both flags are
        // off, so status stays -1.
        int status = -1;
        if (readyShareButton.isSelected() && !cancelShareButton.isSelected())
            status = 0;
        if (!readyShareButton.isSelected() && cancelShareButton.isSelected())
            status = 1;
        // Checked only when both bounds are set. A start after the end shows an alert and returns
        // before the table is cleared or a request is sent.
        if (!startTime.equals("") && !endTime.equals("")) {
            int dateCompare = endDatePicker.getValue().compareTo(startDatePicker.getValue());
            if (dateCompare < 0) {
                FXUtil.showAlert(Alert.AlertType.ERROR, rootBox.getScene().getWindow(), "起始时间必须小于等于终止时间!");
                startDatePicker.requestFocus();
                return;
            }
        }

        // Cleared before sending so the previous page's rows are not shown while the new page
        // loads.
        fileTableView.getItems().clear();
        loading.set(true);
        try {
            fileService.getFileShareHistoryPages(bookId, status, shareType, startTime, endTime, pageIndex, pageSize, sortColumn, sortDir, new InvocationCallback<ClientResponse<PagedResult<FileShareRecordJson>>>() {
                @Override
                public void failed(Throwable e) {
                    loading.set(false);
                }

                @Override
                public void completed(ClientResponse<PagedResult<FileShareRecordJson>> resp) {
                    // The check runs on the callback thread before anything is posted to the FX
                    // thread.
                    if (loadSn != FileShareDownLoadHistoryController.this.loadSn) return;
                    // Table and pager changes must happen on the FX application thread.
                    Platform.runLater(() -> {
                        if (resp.getCode() != 0 || resp.getData() == null) {
                            loading.set(false);
                            return;
                        }
                        fileTableView.getItems().addAll(resp.getData().getResult());
                        int total = resp.getData().getTotal();
                        // Ceiling division. A total of 25 gives 25/10 = 2 plus 1, so 3 pages. A
                        // total of 20 gives 2, and a total of 0 gives 0.
                        int pageCount = total % pageSize == 0 ? total / pageSize : total / pageSize + 1;
                        pager.setTotalPageCount(pageCount);

                        loading.set(false);
                    });
                }
            });
        }catch (UndeclaredThrowableException e){
            e.printStackTrace();
        }
    }

    @FXML
    protected void changeDateInThirtyDays() {
        if (dateToggleGroup.getSelectedToggle() != null) {
            startDatePicker.setValue(LocalDate.now().minusDays(30));
            endDatePicker.setValue(LocalDate.now());
        } else {
            startDatePicker.setValue(null);
            endDatePicker.setValue(null);
        }
    }


    public void showDialog(Window window, int bookId) {
        this.bookId = bookId;
        //进入到该界面即查询出文件的分享记录
        this.refreshTable(false);
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(window);
        dialog.setTitle("分享历史");
        dialog.setResizable(true);

        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.setContent(rootBox);
        // Making the only button both default and cancel lets Enter and Esc close the dialog.
        dialogPane.getButtonTypes().setAll(ButtonType.CLOSE);
        Button closeButton = (Button) dialogPane.lookupButton(ButtonType.CLOSE);
        closeButton.setDefaultButton(true);
        closeButton.setCancelButton(true);

        // Blocks until the dialog closes, even while query results arrive through runLater.
        dialog.showAndWait();
    }

    @FXML
    void onSelectTableColumns(ActionEvent event) {
        PopupButton popupButton = (PopupButton) event.getSource();
        // The action passed here sets each checkbox from the columns' current visibility, so the
        // menu reflects any change made elsewhere.
        popupButton.togglePopup(() -> {
            Set<String> visibleColumnNameSet = fileTableView.getColumns().stream().filter(TableColumnBase::isVisible).map(TableColumnBase::getText).collect(Collectors.toSet());
            columnsMenuBox.getChildren().forEach(c -> {
                CheckBox cb = (CheckBox) c;
                cb.setSelected(visibleColumnNameSet.contains(cb.getText()));
            });
        });
    }

    private void onToggleTableColumn(ActionEvent event) {
        CheckBox cb = (CheckBox) event.getSource();

        // The column is found by header text, the same key used in the hidden-columns preference.
        fileTableView.getColumns().stream().filter(col -> col.getText().equals(cb.getText())).findFirst().ifPresent(col -> col.setVisible(cb.isSelected()));
        saveHiddenColumnNames();

        // Suppresses saves while the widths are rescaled. One save follows at the end.
        skipEvent = true;
        // Leaves a 30 px margin of the table width out of the space that is shared among the
        // columns.
        double tableWidth = fileTableView.getWidth() - 30;
        double columnWidSum = fileTableView.getColumns().stream().filter(TableColumnBase::isVisible).mapToDouble(TableColumnBase::getPrefWidth).sum();
        fileTableView.getColumns().stream().filter(TableColumnBase::isVisible).forEach(col -> {
            // Scales each visible column's share to the available width. With widths 100 and 100
            // and a 430 px table, 400 is shared, so each becomes 200.
            double newPrefWid = col.getPrefWidth() / columnWidSum * tableWidth;
            col.setPrefWidth(newPrefWid);
        });
        skipEvent = false;

        saveColumnWidths();
    }

    private void saveColumnWidths() {
        if (skipEvent)
            return;
        StringJoiner widthSj = new StringJoiner(",");
        // Only visible columns are saved, in table order. restoreColumnWidths reads them back by
        // that order, so a different visibility set shifts which width goes to which column.
        for (TableColumn<FileShareRecordJson, ?> col : fileTableView.getColumns()) {
            if (col.isVisible())
                widthSj.add(String.valueOf(col.getWidth()));
        }
        PreferenceManager.settingNode().put("ShareHistoryTableColumnsWidths", widthSj.toString());
    }

    private void saveHiddenColumnNames() {
        StringJoiner sj = new StringJoiner(",");
        fileTableView.getColumns().stream().filter(col -> !col.isVisible()).map(TableColumnBase::getText).forEach(sj::add);
        PreferenceManager.settingNode().put("ShareHistoryTableHiddenColumns", sj.toString());
    }

    private void hideColumns() {
        // With no stored value, the share person, share department and receiving department
        // columns start hidden.
        String[] hiddenColumns = PreferenceManager.settingNode().get("ShareHistoryTableHiddenColumns", fileSharePeopleColumn.getText() + "," + shareDepartColumn.getText() + "," + receiveShareDepartColumn.getText()).split(",");
        Set<String> hiddenColumnNameSet = new HashSet<>(Arrays.asList(hiddenColumns));
        fileTableView.getColumns().stream().filter(col -> hiddenColumnNameSet.contains(col.getText())).forEach(col -> col.setVisible(false));
    }

    private void restoreColumnWidths() {
        skipEvent = true;

        // The default empty string splits into one empty entry, which fails to parse and is
        // ignored.
        String[] visibleColumnWidths = PreferenceManager.settingNode().get("ShareHistoryTableColumnsWidths", "").split(",");
        int i = 0;
        for (TableColumn<FileShareRecordJson, ?> col : fileTableView.getColumns()) {
            // i advances only for visible columns, and it advances before parsing, so a bad entry
            // does not shift the later widths.
            if (col.isVisible() && i < visibleColumnWidths.length) {
                try {
                    double prefWidth = Double.parseDouble(visibleColumnWidths[i++]);
                    col.setPrefWidth(prefWidth);
                } catch (NumberFormatException ignore) {
                }
            }
        }

        skipEvent = false;
    }
}

/*
 * Drives the page-pair table of a two-file compare view. It builds rows of left and right pages
 * and keeps the table's selection in step with a ComparePageSelectionCallback. It also starts
 * background text, material or pixel compare tasks whose results are written back onto the
 * PagePair rows. The table has two selection modes, told apart only by whether cell selection is
 * on: sync mode selects whole rows, while unsynced mode selects one left cell and one right cell
 * that may sit on different rows. Compare starts are requested through Util.requestDelayExecute
 * under one per-instance key, and each start first cancels earlier tasks and rebinds the progress
 * bar. setFileController must be called before any method that reads the contrast mode or the
 * files, since getContrastMode dereferences the controller.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper.LoadResult;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.ComparePagePairSelectEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.ContrastMode;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.ContrastUIOptions;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.ContrastViewController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report.CompareReportOptions;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report.CompareReportOptionsController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report.HtmlCompareReportTask;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report.ModelToPdfReportTask;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileCompareParamManager;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileParam;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.CompareRects;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageCompareType;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParamsSet;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareParams;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareParamsSet;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.io.File;
import java.text.DecimalFormat;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import static java.util.stream.Collectors.toList;
import static java.util.stream.Collectors.toSet;

import javafx.beans.binding.Bindings;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TablePosition;
import javafx.scene.control.TableView;
import javafx.scene.control.TableView.TableViewSelectionModel;
import javafx.scene.image.Image;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.stage.Window;

/**
 * Controller loaded from FXML. It stores itself in rootPane's properties under
 * FXMLHelper.CONTROLLER_KEY and passes itself as the owner of the EventBus listener it registers.
 */
public class ComparePageListController extends EventListenerOwnerDefaultImpl {

    @FXML private BorderPane rootPane;
    @FXML private TableView<PagePair> pagePairTableView;
    @FXML private CheckBox filterCheckBox;
    @FXML private CheckBox pagePairSyncCheckBox;
    @FXML private ProgressBar compareProgressBar;

    /**
     * Optional columns that unsynced mode hides; the customized-params column is also tied to
     * pixel mode in contrastModeChanged.
     */
    @FXML private TableColumn<PagePair, Boolean> customizedParamsColumn;
    @FXML private TableColumn<PagePair, List<Image>> thumbColumn;
    @FXML private TableColumn<PagePair, PagePair> leftPageColumn;
    @FXML private TableColumn<PagePair, PagePair> rightPageColumn;
    @FXML private TableColumn<PagePair, PagePair> diffCountColumn;
    @FXML private Label diffStatTotalLabel;
    @FXML private Button pageSelectButton;
    @FXML private Button autoPairingButton;
    
    /**
     * Current auto-pairing task or null; stopCurrentTasks cancels it but keeps the reference,
     * while stopPageListCompare cancels it and sets it to null.
     */
    private PagePairingTask pairingTask = null;
    /**
     * Holds only the latest compare task of any kind; each start replaces it after
     * stopCurrentTasks has cancelled the previous one.
     */
    private Task<?> pageListCompareTask = null;
    /**
     * Backing list of every row. The table shows it through a FilteredList, so table row indexes
     * address the filtered view, while this list also keeps the hidden rows.
     */
    private final ObservableList<PagePair> allPagePairs = FXCollections.observableArrayList();
    private ComparePageSelectionCallback pagePairSelectCallback;
    /**
     * Random key shared by the delayed text, material and pixel starts of this instance, so those
     * requests all go through one key that no other controller instance uses.
     */
    private final String delayExecKey = UUID.randomUUID().toString();
    /**
     * While true, onPagePairSelectionChanged ignores events; each method that sets it resets it
     * before returning, so multi-step selection changes report nothing halfway.
     */
    private boolean skipSelEvent = false;
    private ProofFileController fileController;
    
    /**
     * Hands stopPageListCompare to the file controller's dispose actions. After this, the other
     * methods read contrast mode, files and params through this reference.
     */
    public void setFileController(ProofFileController fileController) {
        this.fileController = fileController;
        fileController.addDisposeAction(this::stopPageListCompare);
    }

    /**
     * Picks the compare kind from the current mode: text is tested first, then material, with
     * pixel as the fallback. Each start is requested with a delay of 200, and pixel compares all
     * pairs.
     */
    public void startPageListCompare() {
        ContrastMode contrastMode = getContrastMode();
        if (contrastMode.isTextMode()) {
            delayStartPageListTextCompare(200);
        } else if (contrastMode.isMaterialMode()) {
            delayStartPageListMaterialCompare(200);
        } else {
            delayStartPageListPixelCompare(200, true);
        }
    }
    
    /**
     * cancel(false) does not interrupt a running compare thread. Unlike stopCurrentTasks, this
     * clears both fields and leaves the progress-bar bindings in place.
     */
    public void stopPageListCompare() {
        if (pageListCompareTask != null) {
            pageListCompareTask.cancel(false);
            pageListCompareTask = null;
        }
        if (pairingTask != null) {
            pairingTask.cancel();
            pairingTask = null;
        }
    }

    @FXML void initialize() {

        rootPane.getProperties().put(FXMLHelper.CONTROLLER_KEY, this);

        customizedParamsColumn.setCellValueFactory(cellData -> cellData.getValue().customizedParamsProperty());
        customizedParamsColumn.setCellFactory(column -> new CustomizedParamsCell());

        // The binding depends on compareResultProp, so the thumbnail cell refreshes whenever a new
        // compare result, or null, is set on the pair.
        thumbColumn.setCellValueFactory(cellData -> {
            PagePair item = cellData.getValue();
            return Bindings.createObjectBinding(() -> {
                CompareResult compareResult = item.getCompareResult();
                return compareResult == null ? null : compareResult.getThumbnails();
            }, item.compareResultProp());
        });
        thumbColumn.setCellFactory(column -> new ThumbCell());

        // Both page columns receive the whole PagePair as their value, and the cell picks its
        // side.
        leftPageColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
        leftPageColumn.setCellFactory(column -> {
            PageCell pageCell = new PageCell(true);
            // In unsynced mode the press is consumed before the table handles it, so the table's
            // own selection logic never runs and onPageCellPressed moves only this column's
            // selected cell. In sync mode the table selects the row as usual.
            pageCell.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                if (!isSyncPagePair()) {
                    event.consume();
                    onPageCellPressed(pageCell);
                }
            });
            return pageCell;
        });
        
        // Same press filter as the left column; only the column and the PageCell flag differ.
        rightPageColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
        rightPageColumn.setCellFactory(column -> {
            PageCell pageCell = new PageCell(false);
            pageCell.addEventFilter(MouseEvent.MOUSE_PRESSED, event -> {
                if (!isSyncPagePair()) {
                    event.consume();
                    onPageCellPressed(pageCell);
                }
            });
            return pageCell;
        });

        diffCountColumn.setCellValueFactory(cellData -> new ReadOnlyObjectWrapper<>(cellData.getValue()));
        diffCountColumn.setCellFactory(column -> new DiffCountCell());
        
        // The FilteredList wrapper lets onFilterCheckBoxAction change the predicate later. That
        // method casts getItems() back to FilteredList, so the items must not be replaced with
        // another list type.
        pagePairTableView.setItems(new FilteredList<>(allPagePairs));

        // The bar stays hidden until a task binds its visibility to runningProperty.
        compareProgressBar.setVisible(false);

        pagePairTableView.getSelectionModel().selectedItemProperty()
            .addListener(this::onPagePairSelectionChanged);

        // In unsynced mode every key press is consumed, and only Down and Up are acted on, by
        // moving both selected cells together. In sync mode keys reach the table's own handling.
        pagePairTableView.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (!isSyncPagePair()) {
                event.consume();
                if (event.getCode() == KeyCode.DOWN) {
                    selectNextPagePair();
                } else if (event.getCode() == KeyCode.UP) {
                    selectPrevPagePair();
                }
            }
        });

        // Restores the saved filter choice and applies it at once; onFilterCheckBoxAction writes
        // the same value back to the preferences.
        boolean onlyDiffPages = PreferenceManager.settingNode().getBoolean("comparePageListShowOnlyDiffPages", false);
        filterCheckBox.setSelected(onlyDiffPages);
        onFilterCheckBoxAction();

        // The total label is visible and takes layout space only while its text is non-empty, so
        // clearing the text hides it.
        diffStatTotalLabel.visibleProperty().bind(diffStatTotalLabel.textProperty().isEmpty().not());
        diffStatTotalLabel.managedProperty().bind(diffStatTotalLabel.visibleProperty());
        
        // Events from every window reach this listener; the handler drops the ones from other
        // windows.
        EventBus.getInstance().addEventListener(
                ComparePagePairSelectEvent.class, this::onComparePagePairSelectEvent, this);
    }
    
    /**
     * Shows one requested old/new page pair. It finds the rows holding the two pages by identity
     * (==, not isSamePage), switches to unsynced cell mode, clears all compare results and selects
     * the two cells. If either page is not in a visible row, nothing changes.
     */
    private void onComparePagePairSelectEvent(ComparePagePairSelectEvent evt) {
        if (evt.getWindow() != FXUtil.getWindow(rootPane)) {
            return;
        }
        ResourceFilePage oldVersionPage = evt.getOldVersionPage();
        ResourceFilePage newVersionPage = evt.getNewVersionPage();
        
        int oldVersionPageRow = -1;
        int newVersionPageRow = -1;
        ObservableList<PagePair> items = pagePairTableView.getItems();
        // Searches the filtered items only, so a page hidden by the filter counts as not found;
        // the loop stops once both rows are known. Example: old page on row 2 and new page on row
        // 5 leads to cell (2, left) and cell (5, right) being selected.
        for (int i = 0; i < items.size(); ++i) {
            PagePair pagePair = items.get(i);
            if (oldVersionPage == pagePair.getLeftPage()) {
                oldVersionPageRow = i;
            }
            if (newVersionPage == pagePair.getRightPage()) {
                newVersionPageRow = i;
            }
            if (oldVersionPageRow != -1 && newVersionPageRow != -1) {
                break;
            }
        }
        if (oldVersionPageRow == -1 || newVersionPageRow == -1) {
            return;
        }
        TableViewSelectionModel<PagePair> selectionModel = pagePairTableView.getSelectionModel();
        
        skipSelEvent = true;     // 后面会多次引起选择事件，先禁止掉响应

        // 暂时关闭页面位置同步，单独选择单元格
        pagePairSyncCheckBox.setSelected(false);
        // Repeats the column and selection-mode switch from the unsynced branch of
        // onPagePairSyncChange, so the table ends in the same state as when the user unchecks
        // sync.
        thumbColumn.setVisible(false);
        customizedParamsColumn.setVisible(false);
        diffCountColumn.setVisible(false);
        selectionModel.setSelectionMode(SelectionMode.MULTIPLE);
        selectionModel.setCellSelectionEnabled(true);

        // 清除旧的差异显示
        allPagePairs.forEach(p -> p.setCompareResult(null));
        diffStatTotalLabel.setText("");

        selectionModel.clearSelection();
        selectionModel.select(oldVersionPageRow, leftPageColumn);
        selectionModel.select(newVersionPageRow, rightPageColumn);
        
        // The three-argument form hands on the event's runnable. It is called while skipSelEvent
        // is still true, so selection events raised meanwhile are ignored.
        pagePairSelectCallback.onPagePairSelected(oldVersionPage, newVersionPage, evt.getRunnable());

        skipSelEvent = false;
    }
    
    /**
     * False when no file controller is set. Otherwise the contrast view's content controller is
     * asked, and it must be a ContrastViewController or the cast fails.
     */
    private boolean isCompareStarted() {
        return fileController != null &&
                ((ContrastViewController) fileController.contrastView.getContentController()).isCompareStarted();
    }
    
    /**
     * changeFields is a bit set from the caller. Bits 0x200 or 0x800 drop every stored result. A
     * restart, with delay 1000, is requested only while compare is running in pixel mode and any
     * of bits 0x800, 1, 2, 4, 8 or 0x100 is set. Example: 0x204 clears the results through 0x200
     * and, in pixel mode with compare started, restarts through bit 4.
     */
    public void onContrastParamsChange(int changeFields, boolean applyToAllPages) {
        // 清空原先比较结果
        if ((changeFields & 0x200) != 0 ||
                (changeFields & 0x800) != 0) {
            allPagePairs.forEach(p -> p.setCompareResult(null));
        }
        
        // 如果正在做页面比较，那么重新开始页面比较
        if (isCompareStarted()) {
            // 如果用图像模式，发生了关键变化，需要重新开始页面比较
            if (getContrastMode().isPixelMode() && (
                    (changeFields & 0x800) != 0 ||
                    (changeFields & 1) != 0 ||
                    (changeFields & 2) != 0 ||
                    (changeFields & 4) != 0 ||
                    (changeFields & 8) != 0 ||
                    (changeFields & 0x100) != 0))
            {
                // applyToAllPages decides whether sync mode clears every result or only the
                // selected pair's before the rerun.
                delayStartPageListPixelCompare(1000, applyToAllPages);
            }
        }
        
        // The customized-params flags are refreshed under their own delay key, separate from the
        // compare key, and only in pixel mode with sync on.
        if (getContrastMode().isPixelMode() && pagePairSyncCheckBox.isSelected()) {
            Util.requestDelayExecute("updateCustomizedParamsColumnValues", 200, true,
                    this::updateCustomizedParamsColumnValues);
        }
    }

    /**
     * Has no null check of its own; every caller depends on setFileController having run.
     */
    ContrastMode getContrastMode() {
        return fileController.getContrastMode();
    }
    
    /**
     * oldMode may be null, which yields a null old type for the comparison. The customized-params
     * column is shown only when the new mode is pixel and sync is on.
     */
    public void contrastModeChanged(ContrastMode oldMode, ContrastMode newMode) {
        customizedParamsColumn.setVisible(newMode.isPixelMode() && pagePairSyncCheckBox.isSelected());
        PageCompareType oldPageCompareType = oldMode == null ? null : oldMode.getPageCompareType();
        PageCompareType newPageCompareType = newMode.getPageCompareType();
        boolean materialMode = newMode.isMaterialMode();
        
        // 如果是 原稿模式，那么隐藏页面选择按钮和自动配对按钮
        FXUtil.setNodeVisibleAndManaged(!materialMode, pageSelectButton, autoPairingButton); 
        
        // 如果对比模式发生变化
        if (oldPageCompareType != newPageCompareType) {
            // With a compare running, the new type's compare is started: TEXT and PIXEL are tested
            // explicitly, and any other type falls through to material. Without a running compare,
            // the results of the previous type are cleared instead.
            if (isCompareStarted()) {
                if (newPageCompareType == PageCompareType.TEXT) {
                    delayStartPageListTextCompare(200);
                } else if (newPageCompareType == PageCompareType.PIXEL) {
                    delayStartPageListPixelCompare(200, true);
                } else {
                    delayStartPageListMaterialCompare(200);
                }
            } else {
                allPagePairs.forEach(p -> p.setCompareResult(null));
                diffStatTotalLabel.setText("");
            }
        }
    }

    /**
     * Takes every non-null left page from the full list, including rows that the filter hides.
     */
    public List<ResourceFilePage> getLeftPages() {
        return allPagePairs.stream().map(PagePair::getLeftPage).filter(Objects::nonNull).collect(toList());
    }

    /**
     * Same as getLeftPages for the right side: non-null pages from every row, filtered or not.
     */
    public List<ResourceFilePage> getRightPages() {
        return allPagePairs.stream().map(PagePair::getRightPage).filter(Objects::nonNull).collect(toList());
    }

    /**
     * Valid only in unsynced cell mode and throws IllegalStateException otherwise. Returns the
     * row, in the filtered view, of the first selected cell in the left column, or -1 when none is
     * selected.
     */
    private int getLeftSelectedRowIndex() {
        TableViewSelectionModel<PagePair> selectionModel = pagePairTableView.getSelectionModel();
        if (isSyncPagePair()) {
            throw new IllegalStateException();
        }
        ObservableList<TablePosition> selectedCells = selectionModel.getSelectedCells();
        for (TablePosition cell : selectedCells) {
            if (cell.getTableColumn() == leftPageColumn) {
                return cell.getRow();
            }
        }
        return -1;
    }

    /**
     * Right-column counterpart of getLeftSelectedRowIndex, with the same mode check and the same
     * -1 result when nothing is selected.
     */
    private int getRightSelectedRowIndex() {
        TableViewSelectionModel<PagePair> selectionModel = pagePairTableView.getSelectionModel();
        if (isSyncPagePair()) {
            throw new IllegalStateException();
        }
        ObservableList<TablePosition> selectedCells = selectionModel.getSelectedCells();
        for (TablePosition cell : selectedCells) {
            if (cell.getTableColumn() == rightPageColumn) {
                return cell.getRow();
            }
        }
        return -1;
    }

    // 重要：两侧选择的Page不一定是同一个PagePair的数据
    public ResourceFilePage getLeftPage() {
        TableViewSelectionModel<PagePair> selectionModel = pagePairTableView.getSelectionModel();
        // In unsynced mode the row comes from the left selected cell, and in sync mode from the
        // selected row. Null means nothing is selected on that side or that row has no left page.
        if (!isSyncPagePair()) {
            int leftRowIndex = getLeftSelectedRowIndex();
            if (leftRowIndex != -1) {
                return pagePairTableView.getItems().get(leftRowIndex).getLeftPage();
            }
            return null;
        }
        PagePair selPagePair = selectionModel.getSelectedItem();
        return selPagePair == null ? null : selPagePair.getLeftPage();
    }

    // 重要：两侧选择的Page不一定是同一个PagePair的数据
    public ResourceFilePage getRightPage() {
        // Mirrors getLeftPage: cell row in unsynced mode, selected row in sync mode, and null when
        // nothing is selected.
        if (!isSyncPagePair()) {
            int rightRowIndex = getRightSelectedRowIndex();
            if (rightRowIndex != -1) {
                return pagePairTableView.getItems().get(rightRowIndex).getRightPage();
            }
            return null;
        }
        PagePair selPagePair = pagePairTableView.getSelectionModel().getSelectedItem();
        return selPagePair == null ? null : selPagePair.getRightPage();
    }

    /**
     * Refreshes the column headers from the chosen versions and rebuilds the rows once both files
     * are set. In material mode the left header is fixed text and the left side gets an empty
     * list, so every row pairs a right page with null. In other modes the left file must be a
     * FileProofRecordJson.
     */
    public void compareFileSelectionChanged() {
        
        if (getContrastMode().isMaterialMode()) {
            leftPageColumn.setText("原稿");
        } else {
            ProofVersionJson leftVersion = fileController.getLeftProofVersion();
            leftPageColumn.setText(leftVersion == null ? "" : leftVersion.getVersionNo());
        }
        
        ProofVersionJson rightVersion = fileController.getRightProofVersion();
        rightPageColumn.setText(rightVersion == null ? "" : rightVersion.getVersionNo());
        
        Object leftFile = fileController.getLeftFile();     // [FileProofRecordJson | BookFsApiJson]
        FileProofRecordJson rightFile = fileController.getRightFile();
        if (leftFile != null && rightFile != null) {
            if (getContrastMode().isMaterialMode()) {
                createPagePairsAndStartCompare(Collections.emptyList(), rightFile.getPages());
            } else {
                createPagePairsAndStartCompare(((FileProofRecordJson) leftFile).getPages(), rightFile.getPages());
            }
        }
    }

    /**
     * Rebuilds the rows by position: row i pairs left page i with right page i, and the shorter
     * side is padded with null. Example: 3 left pages and 5 right pages give 5 rows, with rows 3
     * and 4 having a null left page.
     */
    private void createPagePairsAndStartCompare(List<? extends ResourceFilePage> leftPages, List<? extends ResourceFilePage> rightPages) {
        // The selection is captured before clearing, so resumePairSelection can look for the same
        // pages among the new rows.
        PagePair oldSelPagePair = pagePairTableView.getSelectionModel().getSelectedItem();
        allPagePairs.clear();
        diffStatTotalLabel.setText("");
        int pageListItemCount = Math.max(leftPages.size(), rightPages.size());
        for (int i = 0; i < pageListItemCount; ++i) {
            ResourceFilePage leftPage = i < leftPages.size() ? leftPages.get(i) : null;
            ResourceFilePage rightPage = i < rightPages.size() ? rightPages.get(i) : null;
            allPagePairs.add(new PagePair(leftPage, rightPage, null));
        }
        updateCustomizedParamsColumnValues();
        resumePairSelection(oldSelPagePair);
        
        // Pixel mode with a running compare restarts it after 500. Every other case goes through
        // fileController.onContrastParamsChange with 1024 and applyToAllPages true.
        ContrastMode contrastMode = getContrastMode();
        if (contrastMode.isPixelMode() && isCompareStarted()) {
            delayStartPageListPixelCompare(500, true);
        } else {
            fileController.onContrastParamsChange(1024, true);
        }
    }

    /**
     * Selects the first visible row that shares a page with pair on either side. isSamePage is
     * checked across both sides, so a page that moved from left to right still matches. Falls back
     * to the first row, and clears the selection when there are no rows or pair is null.
     */
    private void resumePairSelection(PagePair pair) {
        if (pagePairTableView.getItems().isEmpty() || pair == null) {
            pagePairTableView.getSelectionModel().clearSelection();
            return;
        }

        ResourceFilePage pairLeftPage = pair.getLeftPage();
        ResourceFilePage pairRightPage = pair.getRightPage();
        for (PagePair pagePair : pagePairTableView.getItems()) {
            ResourceFilePage leftPage = pagePair.getLeftPage();
            ResourceFilePage rightPage = pagePair.getRightPage();
            if ((leftPage != null && (leftPage.isSamePage(pairLeftPage) || leftPage.isSamePage(pairRightPage))) ||
                (rightPage != null && (rightPage.isSamePage(pairLeftPage) || rightPage.isSamePage(pairRightPage))))
            {
                pagePairTableView.getSelectionModel().select(pagePair);
                pagePairTableView.scrollTo(pagePair);
                return;
            }
        }

        pagePairTableView.getSelectionModel().selectFirst();
        pagePairTableView.scrollTo(0);
    }

    /**
     * Cancels the tasks without clearing the fields. The bar is unbound before setVisible, because
     * JavaFX rejects setting a property that is still bound.
     */
    private void stopCurrentTasks() {
        if (pairingTask != null) {
            pairingTask.cancel();
        }
        if (pageListCompareTask != null) {
            pageListCompareTask.cancel(false);
        }
        compareProgressBar.progressProperty().unbind();
        compareProgressBar.visibleProperty().unbind();
        compareProgressBar.setVisible(false);
    }

    /**
     * Clears the rows, then runs a PagePairingTask on a new thread with the shared
     * DigestFileManager. Its success handler runs on the FX thread: it adds the pairs, restores
     * the selection and, if a compare was running, restarts a pixel or text compare after 500.
     * Material mode gets no restart, and an exception from get() is only printed.
     */
    private void startAutoPairingAndCompare(FileProofRecordJson leftFile, FileProofRecordJson rightFile) {
        PagePair oldSelPagePair = pagePairTableView.getSelectionModel().getSelectedItem();
        allPagePairs.clear();
        stopCurrentTasks();
        pairingTask = new PagePairingTask(leftFile, rightFile, DigestFileManager.getInstance());
        pairingTask.setOnSucceeded(event -> {
            try {
                List<PagePair> pagePairs = pairingTask.get();
                allPagePairs.addAll(pagePairs);
                resumePairSelection(oldSelPagePair);
                if (isCompareStarted()) {
                    if (getContrastMode().isPixelMode()) {
                        delayStartPageListPixelCompare(500, true);
                    } else if (getContrastMode().isTextMode()) {
                        delayStartPageListTextCompare(500);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        // The bar follows the pairing task until stopCurrentTasks unbinds it.
        compareProgressBar.progressProperty().bind(pairingTask.progressProperty());
        compareProgressBar.visibleProperty().bind(pairingTask.runningProperty());
        new Thread(pairingTask).start();
    }

    /**
     * Material compare: the left file must be a BookFsApiJson and the right a FileProofRecordJson.
     * Each file's stored compare regions, when present, are expanded over the non-null pages of
     * that side. They are then put together with the text params into one params set for a
     * PageListTextCompareTask of type MATERIAL.
     */
    private void startPageListMaterialCompare() {
        stopCurrentTasks();

        BookFsApiJson leftMaterialFile = (BookFsApiJson) fileController.getLeftFile();
        FileProofRecordJson rightFile = fileController.getRightFile();
        TextCompareParams textCompareParams = fileController.getTextCompareParams();

        CompareRects leftCompareRects = FileCompareParamManager.getInstance().getFileCompareRects(leftMaterialFile);
        CompareRects rightCompareRects = FileCompareParamManager.getInstance().getFileCompareRects(rightFile);

        // 按当前页面列表扩展比较区域
        leftCompareRects = leftCompareRects == null ? null :
                leftCompareRects.expand(allPagePairs.stream().map(PagePair::getLeftPage).filter(Objects::nonNull).collect(toList()));
        rightCompareRects = rightCompareRects == null ? null :
                rightCompareRects.expand(allPagePairs.stream().map(PagePair::getRightPage).filter(Objects::nonNull).collect(toList()));

        TextCompareParamsSet paramsSet = new TextCompareParamsSet();
        paramsSet.setParams(textCompareParams);
        paramsSet.setOldCompareRects(leftCompareRects);
        paramsSet.setNewCompareRects(rightCompareRects);
        // The left id is the material file's getId() narrowed to int, where the text path passes
        // getBookfsId(). Unlike text compare, existing results are not cleared first.
        pageListCompareTask = new PageListTextCompareTask(
            fileController.getPageAnnotationCache(),
            this,
            PageCompareType.MATERIAL,
            allPagePairs,
            paramsSet,
            leftMaterialFile.getFileId(),
            rightFile.getFileId(),
            (int) leftMaterialFile.getId(),
            rightFile.getBookfsId());
        compareProgressBar.progressProperty().bind(pageListCompareTask.progressProperty());
        compareProgressBar.visibleProperty().bind(pageListCompareTask.runningProperty());
        CommonProgressDialog progressDialog = new CommonProgressDialog(FXUtil.getWindow(rootPane), "页面比较", pageListCompareTask);
        progressDialog.delayedShow(100);
        diffStatTotalLabel.setText("");
        // The total is computed only on success, so a cancelled or failed run leaves the label
        // cleared.
        pageListCompareTask.setOnSucceeded(event -> updateDiffStatTotal(PageCompareType.MATERIAL));
        new Thread(pageListCompareTask).start();
    }

    /**
     * Same flow as the material compare, except that every result is cleared first, both files
     * must be FileProofRecordJson, and both bookfs ids are passed.
     */
    private void startPageListTextCompare() {
        allPagePairs.forEach(p -> p.setCompareResult(null));
        stopCurrentTasks();

        TextCompareParams textCompareParams = fileController.getTextCompareParams();
        FileProofRecordJson leftFile = (FileProofRecordJson) fileController.getLeftFile();
        FileProofRecordJson rightFile = fileController.getRightFile();

        CompareRects leftCompareRects = FileCompareParamManager.getInstance().getFileCompareRects(leftFile);
        CompareRects rightCompareRects = FileCompareParamManager.getInstance().getFileCompareRects(rightFile);

        // 按当前页面列表扩展比较区域
        leftCompareRects = leftCompareRects == null ? null :
                leftCompareRects.expand(allPagePairs.stream().map(PagePair::getLeftPage).filter(Objects::nonNull).collect(toList()));
        rightCompareRects = rightCompareRects == null ? null :
                rightCompareRects.expand(allPagePairs.stream().map(PagePair::getRightPage).filter(Objects::nonNull).collect(toList()));

        TextCompareParamsSet paramsSet = new TextCompareParamsSet();
        paramsSet.setParams(textCompareParams);
        paramsSet.setOldCompareRects(leftCompareRects);
        paramsSet.setNewCompareRects(rightCompareRects);

        pageListCompareTask = new PageListTextCompareTask(
            fileController.getPageAnnotationCache(),
            this,
            PageCompareType.TEXT,
            allPagePairs,
            paramsSet,
            leftFile.getFileId(),
            rightFile.getFileId(),
            leftFile.getBookfsId(),
            rightFile.getBookfsId());
        compareProgressBar.progressProperty().bind(pageListCompareTask.progressProperty());
        compareProgressBar.visibleProperty().bind(pageListCompareTask.runningProperty());
        CommonProgressDialog progressDialog = new CommonProgressDialog(FXUtil.getWindow(rootPane), "页面比较", pageListCompareTask);
        progressDialog.delayedShow(100);
        diffStatTotalLabel.setText("");
        pageListCompareTask.setOnSucceeded(event -> updateDiffStatTotal(PageCompareType.TEXT));
        new Thread(pageListCompareTask).start();
    }

    /**
     * In sync mode the task gets the full list with no dialog, and compareAllPagePairs only
     * decides whether all results or just the selected pair's are cleared first. In unsynced mode
     * every result is cleared, and a new PagePair built from the two selected cells is compared
     * with a progress dialog. That pair is not in allPagePairs.
     */
    private void startPageListPixelCompare(boolean compareAllPagePairs) {
        FileProofRecordJson leftFile = (FileProofRecordJson) fileController.getLeftFile();
        FileProofRecordJson rightFile = fileController.getRightFile();
        // Params are looked up before stopCurrentTasks, keyed by the right id and then the left
        // id, in the same order that updateCustomizedParamsColumnValues uses.
        PixelCompareParamsSet pixelCompareParamsSet = FileCompareParamManager.getInstance().getPixelCompareParams(rightFile.getId(), leftFile.getId());
        
        stopCurrentTasks();
        
        List<PagePair> pagePairsToCompare;
        boolean showProgressDialog;
        if (isSyncPagePair()) {
            if (compareAllPagePairs) {
                allPagePairs.forEach(p -> p.setCompareResult(null));
            } else {
                PagePair selectedPagePair = pagePairTableView.getSelectionModel().getSelectedItem();
                if (selectedPagePair != null) {
                    selectedPagePair.setCompareResult(null);
                }
            }
            pagePairsToCompare = allPagePairs;
            showProgressDialog = false;
        } else {
            allPagePairs.forEach(p -> p.setCompareResult(null));
            ResourceFilePage leftPage = getLeftPage();
            ResourceFilePage rightPage = getRightPage();
            PagePair pair = new PagePair(leftPage, rightPage, null);
            
            pagePairsToCompare = Collections.singletonList(pair);
            showProgressDialog = true;
        }

        // updatePagePair is the per-pair result callback, and it is synchronized.
        pageListCompareTask = new PageListPixelCompareTask(
            fileController.getPageAnnotationCache(),
            FXUtil.getWindow(rootPane),
            this::updatePagePair,
            pagePairsToCompare,
            pixelCompareParamsSet,
            leftFile.getFileId(),
            rightFile.getFileId(),
            leftFile.getBookfsId(),
            rightFile.getBookfsId());
        
        compareProgressBar.progressProperty().bind(pageListCompareTask.progressProperty());
        compareProgressBar.visibleProperty().bind(pageListCompareTask.runningProperty());
        diffStatTotalLabel.setText("");
        pageListCompareTask.setOnSucceeded(event -> updateDiffStatTotal(PageCompareType.PIXEL));
        if (showProgressDialog) {
            CommonProgressDialog progressDialog = new CommonProgressDialog(FXUtil.getWindow(rootPane), "页面比较", pageListCompareTask);
            progressDialog.delayedShow(300);
        }
        new Thread(pageListCompareTask).start();
    }
    
    /**
     * Flags a row when both its page numbers exist and the pixel params set holds params of its
     * own for that number pair. Rows missing a page, and every row outside pixel mode, are flagged
     * false.
     */
    private void updateCustomizedParamsColumnValues() {
        if (getContrastMode().isPixelMode()) {
            FileProofRecordJson leftFile = (FileProofRecordJson) fileController.getLeftFile();
            FileProofRecordJson rightFile = fileController.getRightFile();
            PixelCompareParamsSet pixelCompareParamsSet = FileCompareParamManager.getInstance().getPixelCompareParams(rightFile.getId(), leftFile.getId());
            allPagePairs.forEach(p -> {
                Integer leftPageNo = p.getLeftPageNo();
                Integer rightPageNo = p.getRightPageNo();
                if (leftPageNo != null && rightPageNo != null) {
                    p.setCustomizedParams(pixelCompareParamsSet.hasCompareParams(leftPageNo, rightPageNo));
                } else {
                    p.setCustomizedParams(false);
                }
            });
        } else {
            allPagePairs.forEach(p -> {
                p.setCustomizedParams(false);
            });
        }
    }
    
    /**
     * Sums the positive right-page diff counts over all rows, including filtered ones; null and
     * non-positive counts are skipped. Pixel totals keep up to two decimals (1.5 + 0.25 gives
     * 1.75), while other types are truncated to an int (3 + 4 gives 7).
     */
    private void updateDiffStatTotal(PageCompareType compareType) {
        double diffSum = 0;
        for (PagePair pagePair : allPagePairs) {
            CompareResult compareResult = pagePair.getCompareResult();
            if (compareResult != null) {
                Number diff = compareResult.getRightPageDiffCount();
                if (diff != null && diff.doubleValue() > 0) {
                    diffSum += diff.doubleValue();
                }
            }
        }
        if (compareType == PageCompareType.PIXEL) {
            DecimalFormat df = new DecimalFormat("0.##");
            diffStatTotalLabel.setText("差异合计:  " + df.format(diffSum) + "页");
        } else {
            diffStatTotalLabel.setText("差异合计:  " + (int) diffSum + "个");
        }
    }

    /**
     * The delayed starts differ only in the task they run; all use delayExecKey and pass true as
     * the third argument.
     */
    private void delayStartPageListPixelCompare(int delayTime, boolean compareAllPagePairs) {
        Util.requestDelayExecute(delayExecKey, delayTime, true, () -> startPageListPixelCompare(compareAllPagePairs));
    }

    private void delayStartPageListTextCompare(int delayTime) {
        Util.requestDelayExecute(delayExecKey, delayTime, true, this::startPageListTextCompare);
    }

    private void delayStartPageListMaterialCompare(int delayTime) {
        Util.requestDelayExecute(delayExecKey, delayTime, true, this::startPageListMaterialCompare);
    }

    public Node getRootPane() {
        return rootPane;
    }

    /**
     * Moves only the pressed column's selected cell to the pressed row and keeps the other side's
     * row. Focus is requested first because the consumed press did not reach the table. Indexes
     * outside the items, as on empty rows, are ignored. Example: left on row 1 and right on row 4,
     * then a press on the right cell of row 6, gives rows 1 and 6.
     */
    private void onPageCellPressed(PageCell pageCell) {
        pagePairTableView.requestFocus();

        if (pageCell.getIndex() < 0 || pageCell.getIndex() >= pagePairTableView.getItems().size()) {
            return;
        }

        int leftRowIndex, rightRowIndex;
        int curLeftSelRowIndex = getLeftSelectedRowIndex();
        int curRightSelRowIndex = getRightSelectedRowIndex();

        if (pageCell.getTableColumn() == leftPageColumn) {
            leftRowIndex = pageCell.getTableRow().getIndex();
        } else {
            leftRowIndex = curLeftSelRowIndex;
        }

        if (pageCell.getTableColumn() == rightPageColumn) {
            rightRowIndex = pageCell.getTableRow().getIndex();
        } else {
            rightRowIndex = curRightSelRowIndex;
        }

        // A press on the cell that is already selected causes no callback and no restart.
        if (leftRowIndex != curLeftSelRowIndex || rightRowIndex != curRightSelRowIndex) {
            selectLeftAndRightRows(leftRowIndex, rightRowIndex);
        }
    }

    /**
     * Replaces the selection with up to two cells, then reports those rows' pages through the
     * two-argument callback; -1 on a side selects nothing there and reports null. A pixel compare
     * of just that pair is requested after 1000 when a compare is running. The restart sits inside
     * the callback check, so without a callback nothing restarts.
     */
    private void selectLeftAndRightRows(int leftRowIndex, int rightRowIndex) {
        TableViewSelectionModel<PagePair> selectionModel = pagePairTableView.getSelectionModel();
        selectionModel.clearSelection();
        if (leftRowIndex != -1) {
            selectionModel.select(leftRowIndex, leftPageColumn);
        }
        if (rightRowIndex != -1) {
            selectionModel.select(rightRowIndex, rightPageColumn);
        }
        if (pagePairSelectCallback != null) {
            ResourceFilePage leftPage = leftRowIndex == -1 ? null : pagePairTableView.getItems().get(leftRowIndex).getLeftPage();
            ResourceFilePage rightPage = rightRowIndex == -1 ? null : pagePairTableView.getItems().get(rightRowIndex).getRightPage();
            pagePairSelectCallback.onPagePairSelected(leftPage, rightPage);

            if (getContrastMode().isPixelMode() && isCompareStarted()) {
                delayStartPageListPixelCompare(1000, false);
            }
        }
    }

    /**
     * Row-selection listener. It forwards in sync mode only, passing null pages when the selection
     * becomes empty; cell mode reports through selectLeftAndRightRows instead.
     */
    private void onPagePairSelectionChanged(
        ObservableValue<? extends PagePair> observable,
        PagePair oldValue,
        PagePair newValue)
    {
        if (skipSelEvent || !isSyncPagePair()) {    // 如果不是单选模式，不触发回调
            return;
        }
        if (pagePairSelectCallback != null) {
            if (newValue != null) {
                pagePairSelectCallback.onPagePairSelected(newValue.getLeftPage(), newValue.getRightPage());
            } else {
                pagePairSelectCallback.onPagePairSelected(null, null);
            }
        }
    }

    /**
     * Works in pixel and text modes only, casting the left file to FileProofRecordJson; material
     * mode does nothing here, and contrastModeChanged hides the button there.
     */
    @FXML
    void onAutoPairingButtonAction() {
        if (getContrastMode().isPixelMode() || getContrastMode().isTextMode()) {
            FileProofRecordJson leftFile = (FileProofRecordJson) fileController.getLeftFile();
            FileProofRecordJson rightFile = fileController.getRightFile();
            if (leftFile != null && rightFile != null) {
                startAutoPairingAndCompare(leftFile, rightFile);
            }
        }
    }

    /**
     * Builds a compare report from the contrast view's version info: new name, component and
     * version, then old name, component and version. A null array aborts, and so does the options
     * dialog returning null. The HTML task always runs. With PDF export on, its success handler
     * builds a PDF from the task's model into the chosen folder, named by the model's pdfFileName
     * entry.
     */
    @FXML
    void onCreateReport() {
        ContrastViewController contrastViewController = (ContrastViewController) fileController.contrastView.getContentController();

        String[] ret = contrastViewController.getContrastFileComponentVersionInfo();
        if (ret == null) {
            return;
        }

        PageCompareType compareType = getContrastMode().getPageCompareType();
        
        PagePair curPagePair = pagePairTableView.getSelectionModel().getSelectedItem(); 

        Window window = rootPane.getScene().getWindow();
        CompareReportOptions options;
        if ((options = CompareReportOptionsController.showReportOptionsDialog(window, curPagePair, allPagePairs, compareType)) != null) {

            ProofFileParam proofFileParam = fileController.getFileParam();

            String newFileName = ret[0];
            String newFileComponentName = ret[1];
            String newFileProofVersion = ret[2];
            String oldFileName = ret[3];
            String oldFileComponentName = ret[4];
            String oldFileProofVersion = ret[5];
            ProofVersionJson version = proofFileParam.getProofVersionJson();
            String bookName = version == null ? "" : version.getBookName();
            int fileProofRecordId = fileController.getRightFile().getId();
            int otherFileId;
            // The left file is either a FileProofRecordJson or a BookFsApiJson, whose id is
            // narrowed to int.
            Object leftFile = fileController.getLeftFile();  
            if (leftFile instanceof FileProofRecordJson) {
                otherFileId = ((FileProofRecordJson) leftFile).getId();
            } else {
                otherFileId = (int) ((BookFsApiJson) leftFile).getId();
            }
            ContrastUIOptions contrastUIOptions = fileController.getContrastUIOptions();

            HtmlCompareReportTask task = new HtmlCompareReportTask(
                    options,
                    contrastUIOptions.getDiffColor(),
                    fileProofRecordId,
                    otherFileId,
                    bookName,
                    newFileName, newFileComponentName, newFileProofVersion,
                    oldFileName, oldFileComponentName, oldFileProofVersion,
                    allPagePairs, compareType);

            if (options.isExportPdf()) {
                task.setOnSucceeded(event -> {
                    Map<String, Object> model = task.getModel();
                    String pdfFileName = (String) model.get("pdfFileName");
                    String pdfSaveFolder = options.getPdfSaveFolder();
                    File pdfFile = new File(pdfSaveFolder, pdfFileName);
                    // Creates the save folder when it is missing, before the PDF task writes into
                    // it.
                    pdfFile.getParentFile().mkdirs();
                    ModelToPdfReportTask modelToPdfReportTask = new ModelToPdfReportTask(model, options.getPdfPageSize(), options.getPdfPageOrientation(), pdfFile);
                    CommonProgressDialog pdfTaskProgressDialog = new CommonProgressDialog(window, "生成报告", modelToPdfReportTask);
                    pdfTaskProgressDialog.delayedShow(500);
                    new Thread(modelToPdfReportTask).start();
                });
            }
            
            CommonProgressDialog progressDialog = new CommonProgressDialog(window, "生成报告", task);
            progressDialog.delayedShow(500);
            new Thread(task).start();
        }
    }

    /**
     * Opens the page picker preloaded with the pages now in the rows; they are passed as sets, so
     * their order is not kept. On OK, the chosen left and right lists are paired by position
     * through createPagePairsAndStartCompare. Both proof versions are expected to be set.
     */
    @FXML
    void onPageSelectButtonAction() {
        
        if (getContrastMode().isMaterialMode()) {
            return; // material mode 下，页面不可选择
        }
        
        FileProofRecordJson leftFile = (FileProofRecordJson) fileController.getLeftFile();
        FileProofRecordJson rightFile = fileController.getRightFile();
        if (leftFile != null && rightFile != null) {
            ProofVersionJson leftVersion = fileController.getLeftProofVersion();
            ProofVersionJson rightVersion = fileController.getRightProofVersion();
            LoadResult result = FXMLHelper.loadFXML(PageSelectController.class, "/fxml/filepageview/compare/PageSelect.fxml");
            Node pageSelectNode = result.getNode();
            PageSelectController controller = (PageSelectController) result.getController();
            controller.setFiles(leftVersion.getVersionNo(), leftFile,
                    rightVersion.getVersionNo(), rightFile);
            controller.setInitialSelectedPages(
                    allPagePairs.stream().map(PagePair::getLeftPage).filter(Objects::nonNull).collect(toSet()),
                    allPagePairs.stream().map(PagePair::getRightPage).filter(Objects::nonNull).collect(toSet()));

            DialogBuilder
                    .create()
                    .title("选择页面")
                    .content(pageSelectNode)
                    .contentValidator(controller::inputValidate)
                    .okCancelButton(DialogBuilder.HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER, event -> {
                        List<ResourceFilePage> selectedLeftPages = controller.getSelectedLeftPages();
                        List<ResourceFilePage> selectedRightPages = controller.getSelectedRightPages();
                        createPagePairsAndStartCompare(selectedLeftPages, selectedRightPages);
                    })
                    .build()
                    .showInWindow(rootPane.getScene().getWindow());
        }
    }
    
    /**
     * Applies or removes the row filter, saves the box state and restores the selection. The
     * filter is active only while the box is both visible and selected; it hides rows whose result
     * value is 3 and keeps rows with no result. The saved preference records the selected state
     * even when the box is hidden.
     */
    @FXML
    void onFilterCheckBoxAction() {
        PagePair oldSelPagePair = pagePairTableView.getSelectionModel().getSelectedItem();
        FilteredList<PagePair> filteredPagePairs = (FilteredList<PagePair>) pagePairTableView.getItems();
        if (filterCheckBox.isVisible() && filterCheckBox.isSelected()) {
            filteredPagePairs.setPredicate(pagePair -> {
                CompareResult compareResult = pagePair.getCompareResult();
                return compareResult == null || compareResult.getValue() != 3;
            });
        } else {
            filteredPagePairs.setPredicate(null);
        }

        PreferenceManager.settingNode().putBoolean("comparePageListShowOnlyDiffPages", filterCheckBox.isSelected());
        resumePairSelection(oldSelPagePair);
    }

    /**
     * Switches between sync mode (row selection, optional columns shown) and unsynced mode (cell
     * selection, columns hidden). Entering sync starts a full pixel compare at once when a compare
     * is running, with no delay. Leaving it turns the selected row into its left and right cells
     * on that same row.
     */
    @FXML
    void onPagePairSyncChange() {
        if (pagePairSyncCheckBox.isSelected()) {
            thumbColumn.setVisible(true);
            // Shown here regardless of mode, whereas contrastModeChanged shows it only in pixel
            // mode.
            customizedParamsColumn.setVisible(true);
            diffCountColumn.setVisible(true);
            pagePairTableView.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);
            pagePairTableView.getSelectionModel().setCellSelectionEnabled(false);
            if (getContrastMode().isPixelMode() && isCompareStarted()) {
                startPageListPixelCompare(true);
            }
        } else {
            skipSelEvent = true;     // 后面会多次引起选择事件，先禁止掉响应
            
            PagePair selPagePair = pagePairTableView.getSelectionModel().getSelectedItem();
            thumbColumn.setVisible(false);
            customizedParamsColumn.setVisible(false);
            diffCountColumn.setVisible(false);
            pagePairTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
            pagePairTableView.getSelectionModel().setCellSelectionEnabled(true);

            if (selPagePair != null) {
                // The index is read before clearSelection, which would reset it.
                int row = pagePairTableView.getSelectionModel().getSelectedIndex();
                pagePairTableView.getSelectionModel().clearSelection();
                pagePairTableView.getSelectionModel().select(row, leftPageColumn);
                pagePairTableView.getSelectionModel().select(row, rightPageColumn);
            }

            // 恢复成非同步模式时，清掉原来的比较结果
            allPagePairs.forEach(p -> p.setCompareResult(null));
            diffStatTotalLabel.setText("");
            
            skipSelEvent = false;
        }
    }

    /* 当前是否是同步模式，表格不可同时选两个单元格 */
    public boolean isSyncPagePair() {
        return !pagePairTableView.getSelectionModel().isCellSelectionEnabled();
    }

    /* 设置页面选择回调接口 */
    public void setPageSelectCallback(ComparePageSelectionCallback callback) {
        pagePairSelectCallback = callback;
    }

    /* 指定侧页面为空，且其后还有该侧的页面时，可以移除 */
    boolean canRemove(boolean left, PagePair pagePair) {
        // If pagePair is not in the list, index is -1 and the scan covers the whole list. Example:
        // left pages [A, null, B] make row 1 removable on the left, while [A, B, null] make row 2
        // not removable, because no left page follows it.
        int index = allPagePairs.indexOf(pagePair);
        ResourceFilePage page = pagePair.getPage(left);
        if (page == null) {
            for (int i = index + 1; i < allPagePairs.size(); ++i) {
                if (allPagePairs.get(i).getPage(left) != null) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Result callback from the pixel task. A pair that is a row replaces itself through set; in
     * cell mode both selected rows are read first and selected again afterwards. A pair not in the
     * list, such as the unsynced single pair, only requests a diff-mask refresh.
     */
    synchronized void updatePagePair(PagePair pagePair) {
        skipSelEvent = true;     // 后面会多次引起选择事件，先禁止掉响应
        TableViewSelectionModel<PagePair> selectionModel = pagePairTableView.getSelectionModel();
        PagePair oldSelPagePair = selectionModel.getSelectedItem();

        int index = allPagePairs.indexOf(pagePair);
        if (index != -1) {
            boolean cellMode = !isSyncPagePair();
            int leftSelIndex = cellMode ? getLeftSelectedRowIndex() : -1;
            int rightSelIndex = cellMode ? getRightSelectedRowIndex() : -1;
            // set with the same object still fires a replace change, so the table and the
            // FilteredList re-check this row.
            allPagePairs.set(index, pagePair);
            if (cellMode) {
                // 更新时清除掉了 pagePair 对应单元格的选择状态
                // Each cell goes back to the row it was on before the update.
                selectionModel.clearSelection();
                if (leftSelIndex >= 0) {
                    selectionModel.select(leftSelIndex, leftPageColumn);
                }
                if (rightSelIndex >= 0) {
                    selectionModel.select(rightSelIndex, rightPageColumn);
                }
            }
        } else {  // pagePair 不在列表中（如非同步模式下单独比较的页面对）
            pagePairSelectCallback.requestUpdateDiffMask(100);
        }

        skipSelEvent = false;

        // With skipSelEvent back to false, a change of the selected row is replayed by hand,
        // because the events raised during the update were ignored.
        PagePair selPagePair = selectionModel.getSelectedItem();
        if (oldSelPagePair != selPagePair) {
            onPagePairSelectionChanged(selectionModel.selectedItemProperty(), oldSelPagePair, selPagePair);
        } else if (selPagePair == pagePair && pagePairSelectCallback != null) {
            // 选择的页面位置不变，不会引起选择事件
            pagePairSelectCallback.requestUpdateDiffMask(100);

            if (!getContrastMode().isPixelMode()) {
                pagePairSelectCallback.updateDiffTextList();
            }
        }
    }

    /**
     * In cell mode both cells move up together only when both are below row 0. Example: left on
     * row 0 and right on row 3 means no move. In sync mode the row moves up and the listener
     * reports it. Returns whether anything moved.
     */
    public boolean selectPrevPagePair() {
        TableViewSelectionModel<PagePair> selectionModel = pagePairTableView.getSelectionModel();

        if (!isSyncPagePair()) {
            int leftRowIndex = getLeftSelectedRowIndex();
            int rightRowIndex = getRightSelectedRowIndex();
            if (leftRowIndex > 0 && rightRowIndex > 0) {
                leftRowIndex--;
                rightRowIndex--;
                selectLeftAndRightRows(leftRowIndex, rightRowIndex);
                return true;
            }
            return false;
        }

        int curIndex = selectionModel.getSelectedIndex();
        if (curIndex > 0) {
            selectionModel.select(curIndex - 1);       // 自动触发事件
            pagePairTableView.scrollTo(selectionModel.getSelectedIndex());
            return true;
        }
        return false;
    }

    /**
     * In cell mode both cells must be selected and above the last row. Example: with 5 rows, left
     * on 2 and right on 4 means no move, since right is already last. In sync mode, when nothing
     * is selected, curIndex is -1 and row 0 gets selected.
     */
    public boolean selectNextPagePair() {
        TableViewSelectionModel<PagePair> selectionModel = pagePairTableView.getSelectionModel();

        if (!isSyncPagePair()) {
            int leftRowIndex = getLeftSelectedRowIndex();
            int rightRowIndex = getRightSelectedRowIndex();
            int rowCount = pagePairTableView.getItems().size();
            if (leftRowIndex >= 0 && rightRowIndex >= 0 && leftRowIndex < rowCount - 1 && rightRowIndex < rowCount - 1) {
                leftRowIndex++;
                rightRowIndex++;
                selectLeftAndRightRows(leftRowIndex, rightRowIndex);
                return true;
            }
            return false;
        }

        int curIndex = selectionModel.getSelectedIndex();
        if (curIndex < pagePairTableView.getItems().size() - 1) {
            selectionModel.select(curIndex + 1);    // 自动触发事件
            pagePairTableView.scrollTo(selectionModel.getSelectedIndex());
            return true;
        }
        return false;
    }

    /**
     * Does nothing when no row is selected, where the index is -1.
     */
    public void scrollToCurrentSelection() {
        int selectedIndex = pagePairTableView.getSelectionModel().getSelectedIndex();
        if (selectedIndex >= 0) {
            pagePairTableView.scrollTo(selectedIndex);
        }
    }

    /**
     * Searches the full list with isSamePage, so the first row holding the page on either side
     * wins; if that row is filtered out, the selection stays as it is. A null page, or a page in
     * no row, selects the first visible row.
     */
    public void selectPagePairByPage(FilePageJson page) {
        // FilteredList 中可能不存在这个 page
        if (page != null) {
            for (PagePair pagePair : allPagePairs) {
                ResourceFilePage leftPage = pagePair.getLeftPage();
                ResourceFilePage rightPage = pagePair.getRightPage();
                if ((leftPage != null && leftPage.isSamePage(page)) || (rightPage != null && rightPage.isSamePage(page))) {
                    if (pagePairTableView.getItems().contains(pagePair)) {  // 如果该 page 所在 PagePair 处于显示状态
                        pagePairTableView.getSelectionModel().select(pagePair);
                    }
                    return;
                }
            }
        }
        if (!pagePairTableView.getItems().isEmpty()) {  // 如果 page 在页面列表中没有出现
            pagePairTableView.getSelectionModel().selectFirst();
        }
    }


    /**
     * Implemented by the view that shows the selected pages. The three-argument form also passes
     * the event's runnable as doAfterPageCached, and only the page-pair event path uses it.
     * requestUpdateDiffMask receives a delay of 100 from every call here.
     */
    public interface ComparePageSelectionCallback {

        void onPagePairSelected(ResourceFilePage leftPage, ResourceFilePage rightPage, Runnable doAfterPageCached);

        void onPagePairSelected(ResourceFilePage leftPage, ResourceFilePage rightPage);

        void updateDiffTextList();

        void requestUpdateDiffMask(int delayMs);

    }

}

/*
 * Drives a dialog in which the user ticks pages of two files, each listed in its own table, while
 * the most recently selected row is previewed in a shared PageBox. setFiles fills both tables and
 * has to come before setInitialSelectedPages, which can only tick pages already in them.
 * getSelectedLeftPages, getSelectedRightPages and inputValidate then read the ticks. Ticks live on
 * the Page rows and are separate from row selection, which drives only the preview and the
 * Space-key toggle. Each column's header check box is kept in step by updateHeaderCheckBox,
 * guarded by skipEvent.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare;

import com.galvovex.cloudplatform.client.common.control.CheckBoxTableCell;
import com.galvovex.cloudplatform.client.common.control.ErrorMessagePopup;
import com.galvovex.cloudplatform.client.common.image.AsyncFXImageLoadManager;
import com.galvovex.cloudplatform.client.common.image.PageImagePixelsLimit;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.PageImageHolder;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;

public class PageSelectController {
    @FXML
    GridPane rootPane;

    @FXML
    TableView<Page> leftFileTableView;
    @FXML
    TableColumn<Page, Boolean> leftCheckColumn;
    @FXML
    TableColumn<Page, String> leftPageNoColumn;

    @FXML
    TableView<Page> rightFileTableView;
    @FXML
    TableColumn<Page, Boolean> rightCheckColumn;
    @FXML
    TableColumn<Page, String> rightPageNoColumn;

    @FXML
    PageBox pageBox;

    @FXML
    CheckBox leftAllCheckBox;
    @FXML
    CheckBox rightAllCheckBox;

    /**
     * Created on the first validation failure and reused for later messages.
     */
    private ErrorMessagePopup errorMsgPopover;
    /**
     * Holder of the preview load in progress, cancelled when another page is previewed.
     */
    private PageImageHolder curImgHolder;

    /**
     * Last selected row of each table, kept so that focusing a table can show its own selection
     * again.
     */
    private Page leftSelectedPage;
    private Page rightSelectedPage;

    /**
     * True while updateHeaderCheckBox sets a header check box, so the all-check-box handlers
     * ignore any action raised during that update.
     */
    private boolean skipEvent = false;

    @FXML
    void initialize() {
        // Each tick cell writes through Page::setSelected and then recomputes the column's header
        // check box.
        leftCheckColumn.setCellFactory(col -> new CheckBoxTableCell<>(
                Page::setSelected,
                () -> updateHeaderCheckBox(leftCheckColumn)));
        leftCheckColumn.setCellValueFactory(cellData -> cellData.getValue().selectedProperty());
        leftPageNoColumn.setCellValueFactory(cellData ->
                new ReadOnlyStringWrapper("第 " + cellData.getValue().getPage().getPageNo() + " 页"));

        rightCheckColumn.setCellFactory(col -> new CheckBoxTableCell<>(Page::setSelected,
                () -> updateHeaderCheckBox(rightCheckColumn)));
        rightCheckColumn.setCellValueFactory(cellData -> cellData.getValue().selectedProperty());
        rightPageNoColumn.setCellValueFactory(cellData ->
                new ReadOnlyStringWrapper("第 " + cellData.getValue().getPage().getPageNo() + " 页"));

        // Both tables share one listener, which tells them apart by which selectedItem property
        // fired.
        leftFileTableView.getSelectionModel().selectedItemProperty().addListener(this::onPageSelectionChanged);
        rightFileTableView.getSelectionModel().selectedItemProperty().addListener(this::onPageSelectionChanged);

        // Multiple selection lets Space toggle a whole range of rows at once.
        leftFileTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
        rightFileTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

        // Regaining focus re-previews this table's remembered row, since the preview may be
        // showing the other table's page.
        leftFileTableView.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                updatePagePreview(leftSelectedPage);
            }
        });
        rightFileTableView.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue) {
                updatePagePreview(rightSelectedPage);
            }
        });
    }

    public void setFiles(String leftVersionName, FileProofRecordJson leftFile,
                         String rightVersionName, FileProofRecordJson rightFile) {
        List<Page> leftPages = leftFile.getPages().stream().map(page -> new Page(page)).collect(Collectors.toList());
        List<Page> rightPages = rightFile.getPages().stream().map(page -> new Page(page)).collect(Collectors.toList());
        leftFileTableView.getItems().setAll(leftPages);
        rightFileTableView.getItems().setAll(rightPages);

        // These titles also appear in inputValidate's error messages.
        leftPageNoColumn.setText(leftVersionName + " / " + leftFile.getBookfsName());
        rightPageNoColumn.setText(rightVersionName + " / " + rightFile.getBookfsName());
    }

    private void onPageSelectionChanged(ObservableValue<? extends Page> observable, Page oldValue, Page newValue) {
        // Compared by identity with the left table's property; any other source is treated as the
        // right table.
        if (observable == leftFileTableView.getSelectionModel().selectedItemProperty()) {
            leftSelectedPage = newValue;
        } else {
            rightSelectedPage = newValue;
        }

        // The preview follows whichever table changed last, including clearing it when the
        // selection becomes null.
        updatePagePreview(newValue);
    }

    private void updatePagePreview(Page page) {
        if (page == null) {
            // A placeholder shows at once and is replaced when the real image arrives.
            pageBox.setTopPageImage(null);
        } else {
            pageBox.setTopPageImage(new PageBox.PageImage(page.getPage(), PageBox.PLACE_HOLDER_IMAGE));
        }

        if (curImgHolder != null) {
            curImgHolder.cancelLoad();
        }
        if (page != null) {
            curImgHolder = new PageImageHolder(page.getPage(), PicUrlUtil.DirType.PREVIEW, PicUrlUtil.FileType.JPG);
            // The load size modifier receives 25 << 20, which is 26,214,400.
            curImgHolder.setLoadImageSizeModifier(new PageImagePixelsLimit(25 << 20));
            // The captured page keeps each loaded image tied to the page it was requested for;
            // every new image also refits the box to its scroll pane.
            curImgHolder.imageProperty().addListener((observable, oldImage, newImage) -> {
                pageBox.setTopPageImage(new PageBox.PageImage(page.getPage(), newImage));
                pageBox.fitToScrollPane();
            });

            AsyncFXImageLoadManager.getInstance().startLoad(curImgHolder);
        }
    }

    private Stream<Page> selectedPages(boolean left) {
        // Reads the ticks, not the table's row selection.
        return (left ? leftFileTableView : rightFileTableView).getItems().stream().filter(p -> p.isSelected());
    }

    public List<ResourceFilePage> getSelectedLeftPages() {
        return selectedPages(true).map(Page::getPage).collect(Collectors.toList());
    }

    public List<ResourceFilePage> getSelectedRightPages() {
        return selectedPages(false).map(Page::getPage).collect(Collectors.toList());
    }

    public boolean inputValidate() {
        String errMsg = null;
        // The left side is checked first, so only one message shows even when both sides have
        // nothing ticked.
        if (!selectedPages(true).findAny().isPresent()) {
            errMsg = "请在 \"" + leftPageNoColumn.getText() + "\" 中至少选中1页!";
        } else if (!selectedPages(false).findAny().isPresent()) {
            errMsg = "请在 \"" + rightPageNoColumn.getText() + "\" 中至少选中1页!";
        }

        if (errMsg != null) {
            if (errorMsgPopover == null) {
                errorMsgPopover = new ErrorMessagePopup();
            }
            errorMsgPopover.setText(errMsg);
            errorMsgPopover.show(rootPane, Pos.CENTER, 0, 3000);
        }

        // True only when each table has at least one ticked page.
        return errMsg == null;
    }

    @FXML
    void onTableViewKeyPressed(KeyEvent e) {
        if (e.getCode() == KeyCode.SPACE) {
            // The handler is bound to both tables, so the event source identifies which table to
            // toggle and which header to refresh.
            TableView<Page> table = (TableView<Page>) e.getSource();
            ObservableList<Page> selectedPages = table.getSelectionModel().getSelectedItems();
            togglePagesSelection(selectedPages);
            updateHeaderCheckBox(table == leftFileTableView ? leftCheckColumn : rightCheckColumn);
        }
    }

    @FXML
    void onLeftAllCheckBoxAction(ActionEvent e) {
        // Toggles every row, then recomputes the header from the rows rather than keeping the
        // state the click gave it.
        if (!skipEvent) {
            togglePagesSelection(leftFileTableView.getItems());
            updateHeaderCheckBox(leftCheckColumn);
        }
    }

    @FXML
    void onRightAllCheckBoxAction(ActionEvent e) {
        if (!skipEvent) {
            togglePagesSelection(rightFileTableView.getItems());
            updateHeaderCheckBox(rightCheckColumn);
        }
    }

    private void togglePagesSelection(ObservableList<Page> allPages) {
        // All-or-nothing toggle: if any page is unticked, every page gets ticked, otherwise all
        // are unticked. For example, [on, off, on] becomes all on and a second toggle turns all
        // off; an empty list is left as is.
        boolean hasNonSelectedPage = allPages.stream().filter(p -> !p.isSelected()).findAny().isPresent();
        for (Page page : allPages) {
            page.setSelected(hasNonSelectedPage);
        }
    }

    void updateHeaderCheckBox(TableColumn<Page, Boolean> tableColumn) {
        skipEvent = true;

        // The column's graphic must be a CheckBox, or this cast fails.
        CheckBox headerCheckBox = (CheckBox) tableColumn.getGraphic();
        boolean hasNonSelectedPage = tableColumn.getTableView().getItems().stream()
                .filter(p -> !p.isSelected()).findAny().isPresent();
        // The header is ticked only when no row is unticked, which also holds for an empty table.
        headerCheckBox.setSelected(!hasNonSelectedPage);

        skipEvent = false;
    }

    public void setInitialSelectedPages(Set<ResourceFilePage> leftSelectedPages,
                                        Set<ResourceFilePage> rightSelectedPages) {
        // Only adds ticks; pages already ticked stay ticked.
        selectPages(leftFileTableView.getItems(), leftSelectedPages);
        selectPages(rightFileTableView.getItems(), rightSelectedPages);

        updateHeaderCheckBox(leftCheckColumn);
        updateHeaderCheckBox(rightCheckColumn);
    }

    private void selectPages(ObservableList<Page> tablePages,
                             Set<ResourceFilePage> selectedPages) {
        // Matching uses ResourceFilePage equality through Set.contains.
        tablePages.stream()
                .filter(page -> selectedPages.contains(page.getPage()))
                .forEach(page -> page.setSelected(true));
    }

}

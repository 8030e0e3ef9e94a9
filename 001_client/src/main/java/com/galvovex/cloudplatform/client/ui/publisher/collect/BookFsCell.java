/*
 * Shows one book file-system entry as a tile with a file-type icon above its name and a tooltip
 * giving the name, plus the formatted size for files. An entry whose fileId is zero or less counts
 * as a folder and any other as a file. That split picks the icon, the tooltip text and where
 * dropped files go. The selected property is created on first use; on each change it toggles the
 * "selected" style class and tells the CollectController, so selection lives on the cell and the
 * controller reacts to it.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import com.galvovex.cloudplatform.client.common.control.SVGIcon;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;

import java.io.File;
import java.util.List;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.DataFormat;
import javafx.scene.input.Dragboard;
import javafx.scene.layout.VBox;

public class BookFsCell extends VBox {

    private final CollectController collectController;

    private BookFsApiJson bookFsItem;

    private SVGIcon fileTypeIcon = new SVGIcon();
    private Tooltip tooltip = new Tooltip();
    private Label fullNameLabel = new Label();

    private BooleanProperty selected;

    public BookFsCell(BookFsApiJson bookFsItem, CollectController collectController) {
        this.collectController = collectController;

        getStyleClass().add("book_fs_cell");

        this.bookFsItem = bookFsItem;

        fullNameLabel.setText(bookFsItem.getName());

        // The second argument tells the icon lookup whether the entry is a folder, using the same
        // fileId <= 0 test as isFolderCell.
        fileTypeIcon.setIconName(FileTypeUtil
                .getFileTypeIconName(bookFsItem.getName(), bookFsItem.getFileId() <= 0));
        fileTypeIcon.setScale(0.75);

        String tooltipStr = bookFsItem.getName();
        if (isFileCell()) {
            tooltipStr += "\n" + Util.formatFileSize(bookFsItem.getFileSize());
        }
        tooltip.setText(tooltipStr);

        // Only folder cells accept files dragged over them; this handler accepts nothing over a
        // file cell.
        setOnDragOver(event -> {
            //没有fileId的bookFs才允许进行拖拽
            if (this.bookFsItem.getFileId() <= 0) {
                FXUtil.acceptFileDrop(event);
            }
        });
        // Files dropped on a folder cell upload into that folder. Files dropped on a file cell
        // upload into the folder selected in the controller's tree, and nothing uploads if no tree
        // item is selected. The boolean passed to uploadFileListNameCheck is true only in the
        // folder-cell case.
        setOnDragDropped(event -> {
            Dragboard db = event.getDragboard();
            List<File> fileList = (List<File>) db.getContent(DataFormat.FILES);
            if (db.hasContent(DataFormat.FILES)) {
                if (this.bookFsItem.getFileId() <= 0) {
                    collectController.uploadFileListNameCheck(bookFsItem, fileList,true);
                } else {
                    BookFsTreeModel.BookFsTreeItem selectedFolderTreeItem = collectController.getSelectedTreeItem();
                    if (selectedFolderTreeItem != null) {
                        BookFsApiJson selectedFolderFsItem = (BookFsApiJson) selectedFolderTreeItem.getValue();
                        collectController.uploadFileListNameCheck(selectedFolderFsItem, fileList,false);
                    }
                }
            }
            // The drop is marked complete and consumed in every case, even when the dragboard held
            // no files.
            event.setDropCompleted(true);
            event.consume();
        });

        getChildren().addAll(fileTypeIcon, fullNameLabel);
        Tooltip.install(this, tooltip);
    }

    public BookFsApiJson getBookFsItem() {
        return bookFsItem;
    }

    public final void setSelected(boolean value) {
        selectedProperty().set(value);
    }

    public final boolean isSelected() {
        // Reading does not create the property; a property not yet created means not selected.
        return selected == null ? false : selected.get();
    }

    public final BooleanProperty selectedProperty() {
        if (selected == null) {
            // invalidated runs only when the value actually changes, so setting the same value
            // again neither touches the style class nor notifies the controller.
            selected = new SimpleBooleanProperty(false) {
                @Override
                protected void invalidated() {
                    if (get()) {
                        FXUtil.addStyleClassSafe("selected", BookFsCell.this);
                    } else {
                        FXUtil.removeStyleClassSafe("selected", BookFsCell.this);
                    }

                    collectController.bookFsCellSelectionChanged();
                }
            };
        }
        return selected;
    }

    public void toggleSelection() {
        setSelected(!isSelected());
    }

    public boolean isFolderCell() {
        return bookFsItem.getFileId() <= 0;
    }

    public boolean isFileCell() {
        return bookFsItem.getFileId() > 0;
    }

    /**
     * Re-reads the name from the held item, which may have been renamed in place, and rebuilds the
     * label and tooltip the same way the constructor does.
     */
    public void updateBookFsCellName() {
        fullNameLabel.setText(bookFsItem.getName());

        String tooltipStr = bookFsItem.getName();
        if (isFileCell()) {
            tooltipStr += "\n" + Util.formatFileSize(bookFsItem.getFileSize());
        }
        tooltip.setText(tooltipStr);
    }
}

/*
 * Draws a file-tree row's type as a centred icon in a table column whose cell value is the whole
 * BookFsApiJson, reusing one icon and one box per cell.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import com.galvovex.cloudplatform.client.common.control.SVGIcon;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.layout.HBox;

class FileTypeTableCell extends TableCell<BookFsApiJson, BookFsApiJson> {
    private SVGIcon fileTypeIcon = new SVGIcon();
    private HBox iconBox = new HBox(fileTypeIcon);

    public FileTypeTableCell() {
        fileTypeIcon.setScale(0.2);
        iconBox.setAlignment(Pos.CENTER);
        iconBox.setFillHeight(false);
    }

    @Override
    protected void updateItem(BookFsApiJson item, boolean empty) {
        super.updateItem(item, empty);
        setText("");
        // Reused cells must drop the graphic when empty, or they keep the previous row's icon; an
        // entry with fileId of zero or less is drawn as a folder.
        if (empty) {
            setGraphic(null);
        } else {
            fileTypeIcon.setIconName(FileTypeUtil.getFileTypeIconName(item.getName(), item.getFileId() <= 0));
            setGraphic(iconBox);
        }
    }
}

/*
 * A filename-column cell that puts the row's check box, a type icon and the name side by side in
 * one HBox. For non-file nodes it adds a blue file count, and for flagged files an extra icon. The
 * HBox, icon views and labels are made once per cell and refilled on each updateItem, so a reused
 * cell only loads new images.
 */
package com.galvovex.cloudplatform.client.ui.common.resinfo;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.ui.publisher.collect.FileTypeUtil;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.Label;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxTreeTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

public class ResourceCheckBoxTreeTableCell extends CheckBoxTreeTableCell<BookFsApiJson, BookFsApiJson> {

    private final HBox hbox = new HBox(5.0);
    private final ImageView resIcon = new ImageView();
    private final ImageView font2pathIcon = new ImageView();
    private final Label nameLabel = new Label();
    private final Label fileCountLabel = new Label();

    public ResourceCheckBoxTreeTableCell(TreeTableView<BookFsApiJson> treeTableView) {
        // The selection lookup casts each row's item to CheckBoxTreeItem, so the tree must be
        // built from CheckBoxTreeItem nodes or a ClassCastException follows.
        super(
                (Integer row) -> {
                    CheckBoxTreeItem<BookFsApiJson> treeItem = (CheckBoxTreeItem<BookFsApiJson>) treeTableView.getTreeItem(row);
                    return treeItem.selectedProperty();
                },
                FXUtil.createStringConverter(BookFsApiJson::getName)
        );

        hbox.setFillHeight(false);
        hbox.setAlignment(Pos.CENTER_LEFT);
        resIcon.setSmooth(false);
        resIcon.setPreserveRatio(true);
        font2pathIcon.setSmooth(false);
        font2pathIcon.setPreserveRatio(true);
        fileCountLabel.setTextFill(Color.BLUE);
    }

    @Override
    public void updateItem(BookFsApiJson item, boolean empty) {
        // The superclass builds the check-box graphic; the lines below take it with getGraphic and
        // move it into the HBox.
        super.updateItem(item, empty);
        if (empty) return;
        Node checkbox = getGraphic();
        hbox.getChildren().clear();
        String iconName = "";
        // A fileId above 0 picks an icon from the file's name at height 25; otherwise a negative
        // parentId picks the repository icon and anything else the folder icon, both at height 20.
        if (item.getFileId() > 0) {
            iconName = FileTypeUtil.getFileTypePicName(item.getName());
            resIcon.setFitHeight(25);
        } else if (item.getParentId() < 0) {
            iconName = FileTypeUtil.getFileTypePicName("<repo>");
            resIcon.setFitHeight(20);
        } else {
            iconName = FileTypeUtil.getFileTypePicName("<folder>");
            resIcon.setFitHeight(20);
        }
        // The icon image is loaded from the classpath again on every update.
        resIcon.setImage(new Image(ResourceCheckBoxTreeTableCell.class.getResourceAsStream(
                "/images/filetype/" + iconName + ".png")));
        // Clears the text the superclass set through the converter, so the name appears only once,
        // in nameLabel.
        setText("");
        nameLabel.setText(getConverter().toString(item));
        fileCountLabel.setText("（" + item.getFileCount() + "）");

        // Only nodes whose fileId is 0 or less show the count label; files with font2pathFlag set
        // get the extra icon between the type icon and the name.
        if (item.getFileId() <= 0) {
            hbox.getChildren().addAll(checkbox, resIcon, nameLabel, fileCountLabel);
        } else if (item.isFont2pathFlag()) {
            font2pathIcon.setImage(new Image(ResourceCheckBoxTreeTableCell.class.getResourceAsStream("/images/font2path.png")));
            hbox.getChildren().addAll(checkbox, resIcon, font2pathIcon, nameLabel);
        } else {
            hbox.getChildren().addAll(checkbox, resIcon, nameLabel);
        }
        setGraphic(hbox);
    }
}

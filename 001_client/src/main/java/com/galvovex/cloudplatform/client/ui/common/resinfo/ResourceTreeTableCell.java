/*
 * Renders each resource-tree row as an icon followed by the item's name. The icon depends on
 * whether the item is a file, a top-level entry with a negative parent id, or a folder. One HBox,
 * with its icons and labels, is created per cell and refilled on every updateItem call, because
 * JavaFX reuses cells for different rows as the view scrolls.
 */
package com.galvovex.cloudplatform.client.ui.common.resinfo;

import com.galvovex.cloudplatform.client.ui.publisher.collect.FileTypeUtil;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TreeTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;

public class ResourceTreeTableCell extends TreeTableCell<BookFsApiJson, BookFsApiJson> {

    /**
     * The 5 is the pixel gap between icon and labels; this box is the cell's whole graphic and is
     * emptied and refilled on each update.
     */
    private final HBox hbox = new HBox(5);
    private final ImageView resIcon = new ImageView();
    private final ImageView font2pathIcon = new ImageView();
    private final Label nameLabel = new Label();
    private final Label fileCountLabel = new Label();

    public ResourceTreeTableCell() {
        hbox.setFillHeight(false);
        hbox.setAlignment(Pos.CENTER_LEFT);
        // Unsmoothed scaling is used when the fit height shrinks the image; preserveRatio keeps
        // the width proportional to that height.
        resIcon.setSmooth(false);
        resIcon.setPreserveRatio(true);
        font2pathIcon.setSmooth(false);
        font2pathIcon.setPreserveRatio(true);
        fileCountLabel.setTextFill(Color.BLUE);
    }

    @Override
    public void updateItem(BookFsApiJson item, boolean empty) {
        super.updateItem(item, empty);

        if (!empty) {
            // The box is reused, so the old children must go first; adding a node that is already
            // a child makes JavaFX throw on duplicate children.
            hbox.getChildren().clear();

            String iconName = "";
            // Order matters: a positive fileId means a file whose icon follows its name. Otherwise
            // a negative parentId marks a root entry, and anything else is a folder. For example,
            // fileId 0 and parentId -1 gives the "<repo>" icon at 20 px.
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
            // An icon name of "pdf" would load "/images/filetype/pdf.png" from the classpath; a
            // new Image is built on every update.
            resIcon.setImage(new Image(ResourceTreeTableCell.class.getResourceAsStream("/images/filetype/" + iconName + ".png")));

            // Empty text leaves the cell showing only the graphic.
            setText("");
            nameLabel.setText(item.getName());
            fileCountLabel.setText("（" + item.getFileCount() + "）");

            // The count label is added only when fileId is exactly -1. Other non-file rows, such
            // as fileId 0, show no count.
            if(item.getFileId()==-1){
                hbox.getChildren().addAll(resIcon, nameLabel, fileCountLabel);
            } else if (item.isFont2pathFlag()) {
                font2pathIcon.setImage(new Image(ResourceTreeTableCell.class.getResourceAsStream("/images/font2path.png")));
                hbox.getChildren().addAll(resIcon, font2pathIcon, nameLabel);
            } else {
                hbox.getChildren().addAll(resIcon, nameLabel);
            }

            // On an empty row the old graphic and text are cleared below.
            setGraphic(hbox);
        } else {
            // Both text and graphic are reset, so a reused empty cell keeps nothing from its
            // previous row.
            setText(null);
            setGraphic(null);
        }
    }

}

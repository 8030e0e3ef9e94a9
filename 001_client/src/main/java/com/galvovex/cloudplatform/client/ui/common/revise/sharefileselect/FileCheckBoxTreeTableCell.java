/*
 * Draws one row of the share folder tree: a checkbox tied to the tree item's selected property and
 * labelled with the entry's name, then a file-type icon, a folder icon or a progress indicator.
 * Clicking a folder with no children yet asks the owning controller to load them; the two
 * constructors set up the same way for different controllers. For folders, updateItem follows the
 * item's loading flag so the spinner replaces the icon during a load, and detaches that listener
 * before the cell shows another item.
 */
package com.galvovex.cloudplatform.client.ui.common.revise.sharefileselect;

import com.galvovex.cloudplatform.client.common.control.ProgressIndicatorFix;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.ui.publisher.collect.FileTypeUtil;
import com.galvovex.mrp.web.jsonEntity.UploadFileShareDirJson;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBoxTreeItem;
import javafx.scene.control.TreeTableView;
import javafx.scene.control.cell.CheckBoxTreeTableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class FileCheckBoxTreeTableCell extends CheckBoxTreeTableCell<UploadFileShareDirJson, UploadFileShareDirJson>{
    private HBox hbox = new HBox();
    private ImageView resIcon = new ImageView();
    private ProgressIndicatorFix loading = new ProgressIndicatorFix();
    private InvalidationListener loadingListener;
    /**
     * The folder item that currently holds loadingListener, or null when no listener is attached.
     */
    private ShareFileCheckBoxTreeItem listenedItem;

    /**
     * Loaded once and shared by every cell, whereas file icons are loaded again on each update.
     */
    private static Image folderImage = new Image(FileCheckBoxTreeTableCell.class.getResourceAsStream("/images/filetype/" + FileTypeUtil.getFileTypePicName("<folder>") + ".png"));

    FileCheckBoxTreeTableCell(TreeTableView<UploadFileShareDirJson> treeTableView, ShareFileSelectController controller) {
        // Maps a row index to that row's selected property; a row with no tree item gives null.
        super(row -> {
            CheckBoxTreeItem<UploadFileShareDirJson> treeItem = (CheckBoxTreeItem<UploadFileShareDirJson>) treeTableView.getTreeItem(row);
            if (treeItem == null)
                return null;
            return (ObservableValue<Boolean>) (treeItem.selectedProperty());
        }, FXUtil.createStringConverter(UploadFileShareDirJson::getName));
        loading.setPrefSize(25, 25);
        loading.setStyle("-fx-progress-color:black");
        hbox.setFillHeight(false);
        hbox.setAlignment(Pos.CENTER_LEFT);
        resIcon.setFitWidth(25);
        resIcon.setFitHeight(25);
        resIcon.setSmooth(false);
        resIcon.setPreserveRatio(true);

        setOnMouseClicked(event -> {
            ShareFileCheckBoxTreeItem treeItem = (ShareFileCheckBoxTreeItem)getTreeTableRow().getTreeItem();
            if(treeItem!=null && !treeItem.getValue().isFile() && treeItem.getAllChildren().size()==0) { //当节点为文件夹才加载
                controller.loadSubFile(treeItem);
            }
        });
    }

    FileCheckBoxTreeTableCell(TreeTableView<UploadFileShareDirJson> treeTableView, ShareFolderSelectController controller) {
        super(row -> {
            CheckBoxTreeItem<UploadFileShareDirJson> treeItem = (CheckBoxTreeItem<UploadFileShareDirJson>) treeTableView.getTreeItem(row);
            if (treeItem == null)
                return null;
            return (ObservableValue<Boolean>) (treeItem.selectedProperty());
        }, FXUtil.createStringConverter(UploadFileShareDirJson::getName));
        loading.setPrefSize(25, 25);
        loading.setStyle("-fx-progress-color:black");
        hbox.setFillHeight(false);
        hbox.setAlignment(Pos.CENTER_LEFT);
        resIcon.setFitWidth(25);
        resIcon.setFitHeight(25);
        resIcon.setSmooth(false);
        resIcon.setPreserveRatio(true);

        setOnMouseClicked(event -> {
            ShareFileCheckBoxTreeItem treeItem = (ShareFileCheckBoxTreeItem) getTreeTableRow().getTreeItem();
            if (treeItem != null && !treeItem.getValue().isFile() && treeItem.getAllChildren().size() == 0) { //当节点为文件夹才加载
                controller.loadSubFile(treeItem);
            }
        });
    }

    @Override
    public void updateItem(UploadFileShareDirJson item, boolean empty) {
        super.updateItem(item, empty);
        // Cells are reused, so the listener on the previous item is removed first; otherwise it
        // would redraw this cell for an item it no longer shows.
        if (listenedItem != null) {
            listenedItem.getLoadingProperty().removeListener(loadingListener);
            listenedItem = null;
            loadingListener = null;
        }
        if (!empty) {
            // super.updateItem has just set the checkbox as the graphic; it is moved into the hbox
            // ahead of the icon, and the hbox then becomes the graphic.
            Node checkbox = getGraphic();
            hbox.getChildren().clear();
            if (item.isFile()) {
                setStyle("-fx-cursor:default");
                resIcon.setImage(new Image(FileCheckBoxTreeTableCell.class.getResourceAsStream("/images/filetype/" + FileTypeUtil.getFileTypePicName(item.getName()) + ".png")));
                hbox.getChildren().addAll(checkbox, resIcon);
            } else {
                setStyle("-fx-cursor:hand");
                ShareFileCheckBoxTreeItem treeItem = (ShareFileCheckBoxTreeItem)getTreeTableRow().getTreeItem();
                if (treeItem != null) {
                    // A listener is added every time this cell is updated for a folder, and it is
                    // removed on the next update. Its changes are posted to the FX thread because the loading
                    // flag is set from a background task.
                    loadingListener = event -> {
                        Platform.runLater(() -> {
                            // Events can still be queued after the cell has moved to another item;
                            // this check drops them so they do not overwrite the newer content.
                            if (listenedItem != treeItem) {
                                return;
                            }
                            hbox.getChildren().clear();
                            if (treeItem.isLoading()) {
                                hbox.getChildren().addAll(checkbox, loading);
                            } else {
                                resIcon.setImage(folderImage);
                                hbox.getChildren().addAll(checkbox, resIcon);
                            }
                        });
                    };
                    listenedItem = treeItem;
                    treeItem.getLoadingProperty().addListener(loadingListener);
                    // Draws the current state once here, because the listener only fires on later
                    // changes.
                    if (treeItem.isLoading()) {
                        hbox.getChildren().addAll(checkbox, loading);
                    } else {
                        resIcon.setImage(folderImage);
                        hbox.getChildren().addAll(checkbox, resIcon);
                    }
                } else {
                    // Without a tree item there is no loading state to follow, so the plain folder
                    // icon is shown.
                    resIcon.setImage(folderImage);
                    hbox.getChildren().addAll(checkbox, resIcon);
                }
            }
            setGraphic(hbox);
        }
    }
}

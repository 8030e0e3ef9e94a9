/*
 * List cell that shows a preflight severity key as a localized label with an 18-pixel icon:
 * "Error", "Warn" and "Notify" get their PreflightController icons, and any other value is shown
 * as the "all" choice with no icon.
 */
package com.galvovex.cloudplatform.client.ui.common.pdf;

import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;

class StatusListCell extends ListCell<String> {
    /**
     * One ImageView is reused for every item this cell shows; updateItem swaps its image instead
     * of creating a new node.
     */
    private ImageView iconImageView = new ImageView();

    public StatusListCell() {
        iconImageView.setFitWidth(18);
        iconImageView.setFitHeight(18);
    }

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);

        // Empty cells must clear both text and graphic, because the cell instance is recycled for
        // other rows.
        if (empty) {
            setText("");
            setGraphic(null);
        } else {
            switch (item) {
                case "Error":
                    iconImageView.setImage(PreflightController.ERR_ICON);
                    setText("错误");
                    break;
                case "Warn":
                    iconImageView.setImage(PreflightController.WARN_ICON);
                    setText("警告");
                    break;
                case "Notify":
                    iconImageView.setImage(PreflightController.NOTIFY_ICON);
                    setText("提示");
                    break;

                default:
                    iconImageView.setImage(null);
                    setText("全部");
                    break;
            }

            setGraphic(iconImageView);
        }
    }
}

/*
 * Renders a cell in a table of PagePair rows that shows up to two images side by side, taken from
 * the first two entries of the cell's image list. A missing image hides its box and takes no
 * layout space, so a lone image stays centered. Images other than the CompareResult same and error
 * icons are drawn as 30×30 thumbnails in boxes with the page_pair_cell_icon_box style. Those two
 * icons keep their natural size and have the style removed.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare;

import com.galvovex.cloudplatform.client.common.util.FXUtil;

import java.util.List;

import javafx.geometry.Pos;
import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

public class ThumbCell extends TableCell<PagePair, List<Image>> {

    public static final int THUMB_WIDTH = 30;
    public static final int THUMB_HEIGHT = 30;

    private ImageView iconImageView1 = new ImageView();
    private ImageView iconImageView2 = new ImageView();
    private HBox iconBox1 = new HBox(iconImageView1);
    private HBox iconBox2 = new HBox(iconImageView2);
    /**
     * Five pixels of spacing separate the two boxes.
     */
    private HBox hBox = new HBox(5, iconBox1, iconBox2);

    public ThumbCell() {
        hBox.setAlignment(Pos.CENTER);
        hBox.setFillHeight(false);

        // Initial style only; updateIconStyle adds or removes it for each image shown.
        iconBox1.getStyleClass().add("page_pair_cell_icon_box");
        iconBox2.getStyleClass().add("page_pair_cell_icon_box");

        iconImageView1.setPreserveRatio(true);
        iconImageView2.setPreserveRatio(true);
    }

    @Override
    protected void updateItem(List<Image> images, boolean empty) {
        super.updateItem(images, empty);

        // Cells are reused, so an empty cell must drop the graphic left by an earlier item.
        if (empty) {
            setGraphic(null);
        } else {
            // A null or short list yields null images; for example, a one-element list fills only
            // the first box.
            Image image1 = images != null && images.size() >= 1 ? images.get(0) : null;
            Image image2 = images != null && images.size() >= 2 ? images.get(1) : null;

            iconBox1.setVisible(image1 != null);
            // Unmanaged boxes are left out of layout, so a hidden box leaves no gap.
            iconBox1.setManaged(image1 != null);
            iconBox2.setVisible(image2 != null);
            iconBox2.setManaged(image2 != null);

            iconImageView1.setImage(image1);
            iconImageView2.setImage(image2);

            updateIconStyle(image1, iconBox1, iconImageView1);
            updateIconStyle(image2, iconBox2, iconImageView2);

            setGraphic(hBox);
        }
    }

    private void updateIconStyle(Image image, HBox iconBox, ImageView iconImageView) {
        // Icons are matched by identity with the CompareResult constants.
        if (image == null
                || image == CompareResult.SAME_ICON
                || image == CompareResult.ERROR_ICON) {
            FXUtil.removeStyleClassSafe("page_pair_cell_icon_box", iconBox);
            // A fit size of 0 makes the ImageView use the image's own size.
            iconImageView.setFitWidth(0);
            iconImageView.setFitHeight(0);
        } else {
            FXUtil.addStyleClassSafe("page_pair_cell_icon_box", iconBox);
            // With preserveRatio set, the image scales to fit within 30×30.
            iconImageView.setFitWidth(THUMB_WIDTH);
            iconImageView.setFitHeight(THUMB_HEIGHT);
        }
    }
}

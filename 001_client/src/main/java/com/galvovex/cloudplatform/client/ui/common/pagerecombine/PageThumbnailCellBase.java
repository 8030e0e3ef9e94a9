/*
 * Base table cell that shows a page thumbnail labelled with its page number, while subclasses pull
 * the ModifyType and page out of the column's item type. Each update shows a placeholder sized to
 * the page's aspect ratio and starts an asynchronous thumbnail load through a PageImageHolder. The
 * cell listens to that holder's image property and swaps in the real image when it changes. A
 * DELETE modify type draws a red cross over the thumbnail.
 */
package com.galvovex.cloudplatform.client.ui.common.pagerecombine;

import com.galvovex.cloudplatform.client.common.image.AsyncFXImageLoadManager;
import com.galvovex.cloudplatform.client.common.image.ImageDimensionLimit;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.PageImageHolder;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;

abstract class PageThumbnailCellBase<S, T> extends TableCell<S, T> implements ChangeListener<Image>
{
    /**
     * Thumbnail bounding box in pixels, used both for the placeholder fit and for the load size
     * limit.
     */
    private static final int THUMB_WIDTH = 100;

    private static final int THUMB_HEIGHT = 141;

    private ImageView iconImageView;

    private HBox iconBox;

    private Label content;

    /**
     * Holder of the current item's load, cancelled and replaced on the next non-empty update.
     */
    private PageImageHolder curImageHolder;

    /**
     * Delete cross lines, created on the first DELETE item and after that only shown or hidden.
     */
    private Line deleteLine1;

    private Line deleteLine2;

    public PageThumbnailCellBase()
    {
        super();

        iconImageView = new ImageView();
        iconBox = new HBox(iconImageView);
        content = new Label();

        curImageHolder = null;

        content.getStyleClass().add("page_thumbnail_content");
        iconBox.getStyleClass().add("page_thumbnail_box");

    }

    @Override
    protected void updateItem(T item, boolean empty)
    {
        super.updateItem(item, empty);
        updateCell(getModifyType(item), getPage(item), empty);
    }

    protected abstract ModifyType getModifyType(T item);

    protected abstract ResourceFilePage getPage(T item);

    protected void updateCell(ModifyType modifyType, ResourceFilePage page, boolean empty)
    {
        setText("");

        // Empty rows and null pages show nothing and start no load.
        if (empty || page == null)
        {
            setGraphic(null);
            return;
        }

        // Cells are reused for other rows, so the previous item's load is cancelled before one
        // starts for the new page.
        if(curImageHolder != null)
        {
            curImageHolder.cancelLoad();
            curImageHolder = null;
        }

        setPagePlaceHolderImage(page);
        curImageHolder = new PageImageHolder(page, PicUrlUtil.DirType.THUMBNAIL, PicUrlUtil.FileType.JPG);
        curImageHolder.setLoadImageSizeModifier( new ImageDimensionLimit(THUMB_WIDTH, THUMB_HEIGHT));
        curImageHolder.imageProperty().addListener(this);
        AsyncFXImageLoadManager.getInstance().startLoad(curImageHolder);

        content.setText("第 " + page.getPageNo() + " 页");
        content.setGraphic(iconBox);
        setGraphic(content);

        if(modifyType == ModifyType.DELETE)
        {
            if(deleteLine1 == null)
            {
                deleteLine1 = new Line();
                deleteLine1.setStroke(Color.RED);
                deleteLine1.setStrokeWidth(2);
                // Unmanaged, so the HBox does not lay the lines out beside the image; they are
                // drawn over it instead.
                deleteLine1.setManaged(false);

                deleteLine2 = new Line();
                deleteLine2.setStroke(Color.RED);
                deleteLine2.setStrokeWidth(2);
                deleteLine2.setManaged(false);

                iconBox.getChildren().add(deleteLine1);
                iconBox.getChildren().add(deleteLine2);

                deleteLine1.setStartX(2);
                deleteLine1.setStartY(2);
                // Bindings keep each line running corner to corner, inset by 2, as the box
                // resizes.
                deleteLine1.endXProperty().bind(iconBox.widthProperty().subtract(2));
                deleteLine1.endYProperty().bind(iconBox.heightProperty().subtract(2));


                deleteLine2.startXProperty().bind(iconBox.widthProperty().subtract(2));
                deleteLine2.setStartY(2);
                deleteLine2.setEndX(2);
                deleteLine2.endYProperty().bind(iconBox.heightProperty().subtract(2));
            }

            deleteLine1.setVisible(true);
            deleteLine2.setVisible(true);
        }
        else
        {
            if (deleteLine1 != null)
            {
                deleteLine1.setVisible(false);
                deleteLine2.setVisible(false);
            }
        }
    }

    private void setPagePlaceHolderImage(ResourceFilePage page)
    {
        double w = page.getPageWidthInPt();
        double h = page.getPageHeightInPt();
        // Scales to fit inside 100 by 141 while keeping the page ratio: an 842 by 595 page gives
        // sx about 0.119 and sy about 0.237, so the min 0.119 yields about 100 by 71.
        double sx = THUMB_WIDTH / w;
        double sy = THUMB_HEIGHT / h;

        double iw = w * Math.min(sx, sy);
        double ih = h * Math.min(sx, sy);

        // The ratio is already in the fit size, so preserve-ratio is off for the placeholder.
        iconImageView.setPreserveRatio(false);
        iconImageView.setFitWidth(iw);
        iconImageView.setFitHeight(ih);
        iconImageView.setImage(PageBox.PLACE_HOLDER_IMAGE);
    }

    // 管理内容加载完毕之后，页面的变化回调
    @Override
    public void changed(ObservableValue<? extends Image> observable, Image oldValue, Image newValue)
    {
        // Fit sizes of 0 show the loaded image at its own size, which the holder was asked to
        // limit with an ImageDimensionLimit.
        iconImageView.setPreserveRatio(true);
        iconImageView.setFitWidth(0);
        iconImageView.setFitHeight(0);
        iconImageView.setImage(newValue);
    }
}

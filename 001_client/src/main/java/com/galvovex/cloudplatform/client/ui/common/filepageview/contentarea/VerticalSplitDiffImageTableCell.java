/*
 * Renders one row of a page-compare table as two image crops stacked vertically: the old file's
 * diff box on top and the new file's below. For a non-empty row, updateItem looks up both pages
 * through pageFunc. It converts each box from pixels at the current resolution to points and
 * passes the result, with the current zoom and diff-area scale, to the two DiffTextImageViews held
 * in a VerticalSplitPane. The suppliers are read on every update, so changed settings take effect
 * as rows are refreshed. An empty row shows no graphic.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.image.NativeImageLoaderWrapper;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PdfCompareDiffTextBox;

import java.util.LinkedList;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.concurrent.Task;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.TableCell;

/**
 * 竖向表格
 */
class VerticalSplitDiffImageTableCell extends TableCell<DiffBoxWrapper, List<PdfCompareDiffTextBox>> {
    /**
     * Called with true for the old file and false for the new one, plus the diff box's page
     * number.
     */
    private final BiFunction<Boolean, Integer, ResourceFilePage> pageFunc;
    private final Supplier<Double> diffAreaSupplier;
    private final Supplier<Integer> resolutionSupplier;
    private final Supplier<Double> zoomScaleSupplier;
    private final DiffTextImageView topImageView;
    private final DiffTextImageView bottomImageView;
    private final VerticalSplitPane splitPane;
    
    private final List<Task<PageBox.PageImage>> currentImageLoadTasks = new LinkedList<>();

    public VerticalSplitDiffImageTableCell(BiFunction<Boolean, Integer, ResourceFilePage> pageFunc,
                                           Supplier<Integer> resolutionSupplier, Supplier<Double> zoomScaleSupplier,
                                           Supplier<Double> diffAreaSupplier,
                                           Consumer<NativeImageLoaderWrapper> imageLoaderManager) {
        // Both views receive the same imageLoaderManager consumer.
        this.topImageView = new DiffTextImageView(imageLoaderManager);
        this.bottomImageView = new DiffTextImageView(imageLoaderManager);
        this.pageFunc = pageFunc;
        this.resolutionSupplier = resolutionSupplier;
        this.zoomScaleSupplier = zoomScaleSupplier;
        this.diffAreaSupplier = diffAreaSupplier;
        this.splitPane = new VerticalSplitPane(this, topImageView, bottomImageView);

        getStyleClass().add("vertical_split_diff_image_table_cell");
        topImageView.getStyleClass().add("top_image_view");
        bottomImageView.getStyleClass().add("bottom_image_view");
    }

    @Override
    protected void updateItem(List<PdfCompareDiffTextBox> item, boolean empty) {
        super.updateItem(item, empty);
        
        for (Task<PageBox.PageImage> task : currentImageLoadTasks) {
            task.cancel(false);
        }
        currentImageLoadTasks.clear();

        if (empty) {
            setGraphic(null);
        } else {
            // A non-empty item must hold the old file's box at index 0 and the new file's box at
            // index 1.
            PdfCompareDiffTextBox oldFileDiffBox = item.get(0);
            PdfCompareDiffTextBox newFileDiffBox = item.get(1);
            
            int dpi = resolutionSupplier.get();
            ResourceFilePage oldPage = pageFunc.apply(true, oldFileDiffBox.getPageNo());
            ResourceFilePage newPage = pageFunc.apply(false, newFileDiffBox.getPageNo());
            DiffImageDisplayInfo oldDiffImgInfo = createDiffImageDisplayInfo(dpi, zoomScaleSupplier.get(), diffAreaSupplier.get(), oldPage, oldFileDiffBox);
            DiffImageDisplayInfo newDiffImgInfo = createDiffImageDisplayInfo(dpi, zoomScaleSupplier.get(), diffAreaSupplier.get(), newPage, newFileDiffBox);

            topImageView.setDisplayInfo(oldDiffImgInfo);
            bottomImageView.setDisplayInfo(newDiffImgInfo);
            setGraphic(splitPane);
        }
    }
    
    private DiffImageDisplayInfo createDiffImageDisplayInfo(int dpi, double zoomScale, double diffAreaScale, ResourceFilePage page, PdfCompareDiffTextBox diffBox) {
        // Converts pixels at dpi to points; for example, x = 300 at 150 dpi gives 300 / 150 * 72 =
        // 144. The cast keeps the division in floating point.
        double x = ((double)diffBox.getX()) / dpi * 72;
        double y = ((double)diffBox.getY()) / dpi * 72;
        double w = ((double)diffBox.getW()) / dpi * 72;
        double h = ((double)diffBox.getH()) / dpi * 72;
        return new DiffImageDisplayInfo(page, diffBox.getType(), new Rectangle2D(x, y, w, h), zoomScale, diffAreaScale);
    }
}

/*
 * An abstract base for comparison page views that keeps an optional ContrastOverview and forwards
 * page images, diff masks, contrast colour and alignment, and visible regions to it. Each
 * forwarding method does nothing while no overview is set, so subclasses can call them early. It
 * also loads thumbnail images from disk and reads alignment and the compare state through the file
 * controller, which must be set first. The navigation and zoom hooks take the same (Boolean,
 * Point2D) pair the overview's callbacks report.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageAlignment;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageCompareType;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PdfCompareDefectBox;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParams;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Function;

import javafx.beans.property.DoubleProperty;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.image.Image;
import javafx.scene.paint.Color;
import javafx.scene.shape.Shape;

/**
 * 比对页面视图
 */
public abstract class ContrastPageView extends EventListenerOwnerDefaultImpl {

    protected ContrastOverview contrastOverview;

    protected ProofFileController fileController;

    protected PageCompareType pageCompareType;

    public void setPageCompareType(PageCompareType pageCompareType) {
        this.pageCompareType = pageCompareType;
    }

    public void setContrastOverview(ContrastOverview contrastOverview) {
        this.contrastOverview = contrastOverview;
    }

    abstract void updatePageView(boolean updatePageHeader);

    public abstract void onMatchWindowBtnClicked();

    public abstract void onMatchWindowWidthBtnClicked();

    public abstract List<DoubleProperty> scaleProperties();

    public abstract void clearImageViews();

    public abstract void onContrastParamsChange(int eventType);

    public abstract PageAlignmentParams calculatePageAlign();

    /**
     * Same arguments as ContrastOverview's navigation callback: whether the old page is shown, and
     * a fractional top-left.
     */
    protected abstract void onPageBoxNavigation(boolean oldVersionPage, Point2D point2D);

    /**
     * Same arguments as ContrastOverview's zoom callback: whether the old page is shown, and a
     * fractional point.
     */
    protected abstract void onPageBoxZoom(boolean oldVersionPage, Point2D point2D);

    /**
     * Images are passed through unchanged, so the left one ends up as the overview's bottom, old
     * page.
     */
    public void updateContrastOverviewPageImages(PageBox.PageImage leftPageImage, PageBox.PageImage rightPageImage) {
        if (contrastOverview != null) {
            contrastOverview.setPageImages(leftPageImage, rightPageImage);
        }
    }

    public void updateContrastOverviewDiffMask(List<Shape> oldVersionPageDiffShapes, List<Shape> newVersionPageDiffShapes) {
        if (contrastOverview != null) {
            contrastOverview.setDiffMaskShape(oldVersionPageDiffShapes, newVersionPageDiffShapes);
        }
    }

    protected void updateContrastOverviewContrastParams(Color diffColor, PageAlignmentParams pageAlignmentParams) {
        if (contrastOverview != null) {
            contrastOverview.setContrastParams(diffColor, pageAlignmentParams);
        }
    }

    protected void updateContrastOverviewVisibleContentIndicator(Rectangle2D leftVisibleContentRect, Rectangle2D rightVisibleContentRect) {
        if (contrastOverview != null) {
            contrastOverview.setVisibleContentRect(leftVisibleContentRect, rightVisibleContentRect);
        }
    }

    public abstract void updateShowHiResPageImage();

    /**
     * 加载缩略图
     *
     * @param page 文件页
     * @return 加载的图像，可能为空。
     */
    protected PageBox.PageImage loadPageThumbImage(ResourceFilePage page) {
        // Returns null for a null page, a missing thumbnail file or a read failure; the stream is
        // closed once the Image has been built from it.
        if (page != null) {
            Path thumbImageFile = PicUrlUtil.loadPageImageFile(page, PicUrlUtil.DirType.THUMBNAIL, PicUrlUtil.FileType.JPG);
            if (thumbImageFile != null) {
                try (InputStream input = Files.newInputStream(thumbImageFile)) {
                    return new PageBox.PageImage(page, new Image(input));
                } catch (IOException e) {
                    // Failure is only printed, and the caller sees the same null as for a missing
                    // file.
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    public void setFileController(ProofFileController fileController) {
        this.fileController = fileController;
    }

    protected boolean isCompareStarted() {
        // The cast assumes the contrast view's content controller is a ContrastViewController;
        // without a file controller this reports false.
        return fileController != null
                && ((ContrastViewController) fileController.contrastView.getContentController()).isCompareStarted();
    }

    protected PageAlignmentParams getPageAlignmentParams() {
        // Outside pixel mode the default alignment is returned; fileController is dereferenced
        // without a null check, so it must be set.
        PageAlignmentParams pageAlignmentParams = PageAlignmentParams.DEFAULT;
        if (fileController.getContrastMode().isPixelMode()) {
            PixelCompareParams currentPixelCompareParams = fileController.getPixelCompareParams();
            PageAlignment pageAlignment = currentPixelCompareParams.getPageAlignment();
            double pageXOffset = currentPixelCompareParams.getPageXOffset();
            double pageYOffset = currentPixelCompareParams.getPageYOffset();
            // Alignment and both offsets are copied into a new object rather than returned as the
            // compare params object.
            pageAlignmentParams = new PageAlignmentParams(pageAlignment, pageXOffset, pageYOffset);
        }
        return pageAlignmentParams;
    }

    public abstract void updateAnnotations();

    public abstract void installScrollTurnPageEventHandler(Function<Boolean, Boolean> scrollFunction);

    public abstract void clearDiffShapes();

    public abstract void requestUpdateDiffMask(int diffIndex);

    public abstract void centerOnPoint(ResourceFilePage page, Point2D pageLoc, boolean locateHighlight);

    public abstract void blinkDiffMarkShapes(PdfCompareDefectBox oldDefectBox, PdfCompareDefectBox newDefectBox);

    public abstract boolean isPageShowing(boolean oldVersionFile, ResourceFilePage page);
}

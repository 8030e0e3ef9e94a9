/*
 * Supplies a base background task for comparing lists of page pairs, holding an optional
 * annotation cache and three helpers that subclasses call while processing pairs.
 * updateMissingFixState sets a pair's missingFix flag from its compare result and page
 * annotations. generatePageBoxThumbnail scales a caller-owned PageBox to fit a 30-unit square and
 * snapshots it, so it must run on the JavaFX application thread. showCompareErrorMessage posts an
 * error alert there.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationCache;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.CompareProcessException;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageAlignment;

import java.util.List;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.image.WritableImage;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.stage.Window;

public abstract class PageListCompareTaskBase extends Task<Void> {

    // 批注缓存对象, 可为null
    protected PageAnnotationCache annotationCache;

    /**
     * 构造函数
     */
    public PageListCompareTaskBase(PageAnnotationCache annotationCache) {
        this.annotationCache = annotationCache;
    }

    /**
     * 若两页的对比结果为"相同", 则检测两页是否包含批注, 
     * 若包含批注, 则更新missingFix=true; 
     * 若对比结果不是"相同", 则设置missingFix=false
     */
    protected void updateMissingFixState(PagePair pagePair) {

        // 若对比结果不是"相同", 则设置missingFix=false
        CompareResult compareResult = pagePair.getCompareResult();
        // Only result value 3, the value paired with SAME_ICON where results are built, can make
        // missingFix true; a null result takes the same early exit.
        if (compareResult == null || compareResult.getValue() != 3) {
            pagePair.setMissingFix(false);
            return;
        }

        // 获取左右页面对象
        ResourceFilePage leftPage = pagePair.getLeftPage();
        ResourceFilePage rightPage = pagePair.getRightPage();

        // A null cache always gives false. Otherwise at least one side must be a FilePageJson with
        // annotations, e.g. annotated left page and plain right page gives true; a missing page
        // fails the instanceof test.
        pagePair.setMissingFix(annotationCache != null
            && ((leftPage instanceof FilePageJson && !annotationCache.getPageAnnotations((FilePageJson) leftPage).isEmpty())
                || (rightPage instanceof FilePageJson && !annotationCache.getPageAnnotations((FilePageJson) rightPage).isEmpty())));
    }

    /**
     * 根据对比结果生成页面缩略图
     */
    protected WritableImage generatePageBoxThumbnail(PageBox pageBox, 
                                                     ResourceFilePage newVersionPage, ResourceFilePage oldVersionPage,
                                                     List<Shape> diffShapeList,
                                                     PageAlignment pageAlignment, double pageXOffset, double pageYOffset) {

        // 计算内容尺寸
        double[] wh = PageBox.calcContentSizeAndTopPagePosition(newVersionPage, oldVersionPage, oldVersionPage != null, 
            pageAlignment, pageXOffset, pageYOffset);
        double cw = wh[0];
        double ch = wh[1];

        // 计算缩放比例
        double scaleFactor = Math.min(30.0 / cw, 30.0 / ch);

        // pageBox缩放
        int tw = (int) Math.round(scaleFactor * cw);
        // Worked example: content 600 x 800 gives scaleFactor min(0.05, 0.0375) = 0.0375, a clip
        // of round(22.5)=23 by 30 and a box resized to 22.5 by 30; the longer side always lands on
        // 30.
        int th = (int) Math.round(scaleFactor * ch);
        pageBox.setClip(new Rectangle(0, 0, tw, th));
        // Zoom, both images, mask shapes and size are reset on every call, which lets one PageBox
        // be reused for successive thumbnails.
        pageBox.setZoomScale(scaleFactor);

        // 生成图片
        pageBox.setTopPageImage(new PageBox.PageImage(newVersionPage, PageBox.PLACE_HOLDER_IMAGE));
        pageBox.setBottomPageImage(new PageBox.PageImage(oldVersionPage, PageBox.PLACE_HOLDER_IMAGE));
        pageBox.setDiffMaskShapes(diffShapeList);

        // pageBox大小调节
        pageBox.resize(cw * scaleFactor, ch * scaleFactor);

        // 生成缩略图
        return (pageBox.snapshot(null, null));
    }

    /**
     * 在UI线程中提示对比错误信息
     * @param ownerWindow 窗体对象
     * @param e 异常
     */
    protected void showCompareErrorMessage(Window ownerWindow, Exception e) {
        Platform.runLater(() -> {
            // A CompareProcessException's own message, such as a list of failed pages, is shown as
            // is; any other exception gets the generic failure text.
            if (e instanceof CompareProcessException) {
                FXUtil.showAlert(Alert.AlertType.ERROR, ownerWindow, e.getMessage());
            } else {
                FXUtil.showAlert(Alert.AlertType.ERROR, ownerWindow, "对比操作失败!");
            }
        });
    }
}

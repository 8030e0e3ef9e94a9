/*
 * Shared state and coordinate conversion for annotation tools. Subclasses bind a page box, a
 * target page and an annotation. convertToContentPtPoint turns a page-box pixel position into
 * content points, then takes off the offset of whichever displayed page, top or bottom, holds the
 * annotation. calcPageOffsets derives those offsets from the top page position that the page box
 * reports.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationTargetPage;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import javafx.geometry.Point2D;

/** 批注工具基类
 *
 */
public abstract class AnnotationToolBase {

    protected PageBox pageBox;
    protected AnnotationTargetPage targetPage;
    /**
     * All three must be set before either conversion method is called, because both read pageBox
     * and convertToContentPtPoint also reads targetPage and pageAnnotation.
     */
    protected PageAnnotation pageAnnotation;

    /**
     * 计算容器边距
     * @return 返回边距信息
     */
    protected double[] calcPageOffsets() {
        // Only indices 2 and 3, the top page's x and y, are used here.
        double[] result = pageBox.calcContentSizeAndTopPagePosition();
        double topPageX = result[2];
        double topPageY = result[3];
        double topPageOffsetX, topPageOffsetY;
        double bottomPageOffsetX, bottomPageOffsetY;

        // Each axis is handled on its own. A positive position offsets the top page, and a
        // negative one offsets the bottom page by its magnitude. For example, topPageX 20 gives
        // top 20 and bottom 0, while topPageX -15 gives top 0 and bottom 15.
        if (topPageX > 0) {
            topPageOffsetX = topPageX;
            bottomPageOffsetX = 0;
        } else {
            topPageOffsetX = 0;
            bottomPageOffsetX = -topPageX;
        }
        if (topPageY > 0) {
            topPageOffsetY = topPageY;
            bottomPageOffsetY = 0;
        } else {
            topPageOffsetY = 0;
            bottomPageOffsetY = -topPageY;
        }
        // Order of the result: top x, top y, bottom x, bottom y.
        return new double[]{topPageOffsetX, topPageOffsetY, bottomPageOffsetX, bottomPageOffsetY};
    }

    /**
     * 获取页面内容坐标 结果单位为pt
     * @param x x坐标
     * @param y y坐标
     * @return 页面内容坐标
     */
    protected Point2D convertToContentPtPoint(double x, double y) {
        // Both axes become content points first, so the page offsets, also used in points here,
        // can be subtracted directly.
        double pageBoxXInPt = pageBox.convertPosition(x, true, PageBox.ConvertType.PAGEBOX_PIXEL_TO_CONTENT_PT);
        double pageBoxYInPt = pageBox.convertPosition(y, false, PageBox.ConvertType.PAGEBOX_PIXEL_TO_CONTENT_PT);
        ResourceFilePage topPage = pageBox.getTopPage();
        ResourceFilePage bottomPage = pageBox.getBottomPage();

        double[] pageOffsets = calcPageOffsets();
        double topPageOffsetX = pageOffsets[0];
        double topPageOffsetY = pageOffsets[1];
        double bottomPageOffsetX = pageOffsets[2];
        double bottomPageOffsetY = pageOffsets[3];

        // The top offset is taken off only when the annotation's page number matches the displayed
        // top page and the target page allows the top page.
        if ((targetPage == AnnotationTargetPage.TOP_PAGE || targetPage == AnnotationTargetPage.BASED_ON_MOUSE_POSITION) &&
                topPage != null && topPage.getPageNo() == pageAnnotation.getPageNo()) {
            pageBoxXInPt -= topPageOffsetX;
            pageBoxYInPt -= topPageOffsetY;
        }
        // This check is independent of the one above; it takes off the bottom page offset when the
        // annotation sits on the displayed bottom page.
        if ((targetPage == AnnotationTargetPage.BOTTOM_PAGE || targetPage == AnnotationTargetPage.BASED_ON_MOUSE_POSITION) &&
                bottomPage != null && bottomPage.getPageNo() == pageAnnotation.getPageNo()) {
            pageBoxXInPt -= bottomPageOffsetX;
            pageBoxYInPt -= bottomPageOffsetY;
        }

        return new Point2D(pageBoxXInPt, pageBoxYInPt);
    }

}

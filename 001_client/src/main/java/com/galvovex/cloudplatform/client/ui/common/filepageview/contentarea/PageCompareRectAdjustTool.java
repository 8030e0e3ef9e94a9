/*
 * Draws a comparison rectangle over a PageBox and lets the user move it, or resize it by its edges
 * and corners, with the mouse. The rectangle is kept in page points relative to the current page's
 * top-left corner, while nine unmanaged child nodes show it in PageBox pixels; layoutNodes
 * recomputes them whenever the rectangle changes or the PageBox lays out. A press hit-tests the
 * nodes and records a start point and start rectangle, each drag rebuilds the rectangle from that
 * start plus the point delta, and a release clears the drag state. While syncing is on and the
 * partner tool has a page, the partner receives the same pressed node and the same deltas, so its
 * setPartner must have been called before any press. layoutNodes reads rect whenever a page is
 * present, so setCompareRect must be called before a page is shown.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import java.util.function.Consumer;
import java.util.function.Supplier;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.Circle;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

/**
 * 版式比对 比对矩形区域调整工具
 */
public class PageCompareRectAdjustTool implements Consumer<PageBox>, EventHandler<MouseEvent> {

    // 注意：rect的坐标是基于页面左上角的、单位为pt的坐标值，而不是pageBox上的坐标值
    private Rectangle2D rect;
    // 以下9个节点代表矩形的填充区域、四条边、四个角，注意坐标值均为pageBox意义上的坐标值：即相对于PageBox左上角、单位为像素
    private final Rectangle fill = new Rectangle();
    private final Line topEdge = new Line();
    private final Line bottomEdge = new Line();
    private final Line leftEdge = new Line();
    private final Line rightEdge = new Line();
    /**
     * Corner handles have a 5 pixel radius; getNodeAtPosition accepts a press within radius plus
     * 2, that is 7 pixels of a handle's centre.
     */
    private final Circle topLeftCornerHandle = new Circle(5);
    private final Circle topRightCornerHandle = new Circle(5);
    private final Circle bottomLeftCornerHandle = new Circle(5);
    private final Circle bottomRightCornerHandle = new Circle(5);
    private final PageBox pageBox;
    private final Supplier<ResourceFilePage> pageSupplier;
    /**
     * Press position in content points from convertToContentPtPoint; null when no drag is in
     * progress.
     */
    private Point2D startPoint;
    /**
     * Node hit by the press; it selects the kind of adjustment in doAdjust, and null makes moves
     * and drags do nothing. A partner tool may set it directly.
     */
    private Node pressedNode;
    /**
     * Value of rect at the press; each drag rebuilds rect from it, so deltas are always measured
     * from the press and never accumulate.
     */
    private Rectangle2D startRect;
    /**
     * Tool whose drag fields this tool writes directly while syncing; it must be non-null before a
     * press if syncing is on.
     */
    private PageCompareRectAdjustTool partner;
    /**
     * Syncing starts enabled.
     */
    private final BooleanProperty syncWithPartner = new SimpleBooleanProperty(true);
    // 矩形是否被设置或调整过
    private boolean dirty;

    /**
     * Handlers are registered on the PageBox, so event coordinates are relative to the PageBox,
     * which is what getNodeAtPosition expects. The layout callback makes the PageBox call accept
     * after it lays out.
     */
    public PageCompareRectAdjustTool(PageBox pageBox, Supplier<ResourceFilePage> pageSupplier) {
        this.pageBox = pageBox;
        this.pageSupplier = pageSupplier;
        pageBox.addEventHandler(MouseEvent.MOUSE_PRESSED, this);
        pageBox.addEventHandler(MouseEvent.MOUSE_RELEASED, this);
        pageBox.addEventHandler(MouseEvent.MOUSE_MOVED, this);
        pageBox.addEventHandler(MouseEvent.MOUSE_DRAGGED, this);
        pageBox.addLayoutCallback(this);
        // 启用辅助工具
        pageBox.setAuxToolActivated(true);
        // 初始化9个节点
        initNodes(fill, topEdge, bottomEdge, leftEdge, rightEdge,
                topLeftCornerHandle, topRightCornerHandle, bottomLeftCornerHandle, bottomRightCornerHandle);
        // Cursors are only visual; which adjustment happens is decided by getNodeAtPosition's
        // geometry, not by which node received the event.
        fill.setCursor(Cursor.MOVE);
        topLeftCornerHandle.setCursor(Cursor.NW_RESIZE);
        topRightCornerHandle.setCursor(Cursor.NE_RESIZE);
        bottomLeftCornerHandle.setCursor(Cursor.SW_RESIZE);
        bottomRightCornerHandle.setCursor(Cursor.SE_RESIZE);
        topEdge.setCursor(Cursor.N_RESIZE);
        bottomEdge.setCursor(Cursor.S_RESIZE);
        leftEdge.setCursor(Cursor.W_RESIZE);
        rightEdge.setCursor(Cursor.E_RESIZE);

        // Edges and corners share one style class and the fill has its own, so their appearance,
        // including the edge stroke width used in hit testing, can come from CSS.
        FXUtil.addStyleClassSafe("compare_rect_edge_and_corner",
                topLeftCornerHandle, topRightCornerHandle, bottomLeftCornerHandle, bottomRightCornerHandle,
                topEdge, rightEdge, bottomEdge, leftEdge);
        fill.getStyleClass().add("compare_rect_fill");
    }

    /**
     * 定义比对矩形
     * @param rect 依照页面左上角坐标系、单位为pt的矩形
     */
    public void setCompareRect(Rectangle2D rect) {
        // Marks the tool dirty and redraws at once, even when the same rectangle is set again.
        this.rect = rect;
        this.dirty = true;
        layoutNodes();
    }

    /**
     *
     * @return 矩形是否设置或调整过
     */
    public boolean isDirty() {
        return dirty;
    }

    /**
     * 清理掉脏标志（dirty）
     */
    public void clearDirty() {
        this.dirty = false;
    }

    /**
     * Returns the rectangle in page points, including any changes made by dragging.
     */
    public Rectangle2D getCompareRect() {
        return rect;
    }

    /**
     * Pairing is one-way; each of two tools needs its own call to reach the other.
     */
    public void setPartner(PageCompareRectAdjustTool partner) {
        this.partner = partner;
    }

    public BooleanProperty syncWithPartnerProperty() {
        return syncWithPartner;
    }

    /**
     * Unmanaged nodes are not positioned or sized by the PageBox's layout, so their geometry comes
     * only from layoutNodes. Order of adding sets the stacking order: the fill lowest, then edges,
     * then corner handles on top.
     */
    private void initNodes(Node... nodes) {
        for (Node node : nodes) {
            node.setManaged(false);
            pageBox.getChildren().add(node);
        }
    }

    public void handle(MouseEvent event) {
        EventType<? extends MouseEvent> eventType = event.getEventType();
        if (eventType == MouseEvent.MOUSE_PRESSED) {
            onMousePressed(event);
        } else if (eventType == MouseEvent.MOUSE_RELEASED) {
            onMouseReleased(event);
        } else if (eventType == MouseEvent.MOUSE_MOVED || eventType == MouseEvent.MOUSE_DRAGGED) {
            onMouseMovedOrDragged(event);
        }
    }

    /**
     * Plain Euclidean distance in PageBox pixels from the handle's centre.
     */
    private double distance(Circle circle, double x, double y) {
        double cx = circle.getCenterX();
        double cy = circle.getCenterY();
        return Math.sqrt((cx - x) * (cx - x) + (cy - y) * (cy - y));
    }

    /**
     * Corners are tested first, so near a corner the handle wins over the edges that meet there.
     * Edge tests use strict bounds along the edge and a tolerance of half the stroke width across
     * it; with a stroke width of 1 that band is 0.5 pixels either side. The interior test is
     * strict as well, so a point exactly on the fill's border but outside every band gives null.
     */
    private Node getNodeAtPosition(double x, double y) {
        // 注意x、y都是相对于pageBox的坐标值、单位为像素
        // 先判断是不是落在了矩形的四个角
        if (distance(topLeftCornerHandle, x, y) <= topLeftCornerHandle.getRadius() + 2) {
            return topLeftCornerHandle;
        }
        if (distance(topRightCornerHandle, x, y) <= topRightCornerHandle.getRadius() + 2) {
            return topRightCornerHandle;
        }
        if (distance(bottomLeftCornerHandle, x, y) <= bottomLeftCornerHandle.getRadius() + 2) {
            return bottomLeftCornerHandle;
        }
        if (distance(bottomRightCornerHandle, x, y) <= bottomRightCornerHandle.getRadius() + 2) {
            return bottomRightCornerHandle;
        }
        // 再判断是不是落在了矩形的四个边上
        if ((x > fill.getX() && x < fill.getX() + fill.getWidth()) &&
                Math.abs(y - topEdge.getStartY()) <= topEdge.getStrokeWidth() / 2) {
            return topEdge;
        }
        if ((x > fill.getX() && x < fill.getX() + fill.getWidth()) &&
                Math.abs(y - bottomEdge.getStartY()) <= bottomEdge.getStrokeWidth() / 2) {
            return bottomEdge;
        }
        if ((y > fill.getY() && y < fill.getY() + fill.getHeight()) &&
                Math.abs(x - leftEdge.getStartX()) <= leftEdge.getStrokeWidth() / 2) {
            return leftEdge;
        }
        if ((y > fill.getY() && y < fill.getY() + fill.getHeight()) &&
                Math.abs(x - rightEdge.getStartX()) <= rightEdge.getStrokeWidth() / 2) {
            return rightEdge;
        }
        // 最后判断是不是落在了矩形的内部
        if ((x > fill.getX() && x < fill.getX() + fill.getWidth()) &&
                (y > fill.getY() && y < fill.getY() + fill.getHeight())) {
            return fill;
        }
        return null;
    }

    /**
     * Indices 2 and 3 of the PageBox result are used as the top page's position. A positive
     * coordinate becomes the top page's offset; otherwise its negation becomes the bottom page's
     * offset. Example: topPageX 30 gives top offset 30 and bottom offset 0, while topPageX -30
     * gives top 0 and bottom 30. The returned array holds top x, top y, bottom x, bottom y.
     */
    protected double[] calcPageOffsets() {
        double[] result = pageBox.calcContentSizeAndTopPagePosition();
        // 顶部页面的位置
        double topPageX = result[2];
        double topPageY = result[3];

        // 正值计入顶部页面的偏移，否则取反后计入底部页面的偏移
        double topPageOffsetX = topPageX > 0 ? topPageX : 0;
        double topPageOffsetY = topPageY > 0 ? topPageY : 0;
        double bottomPageOffsetX = topPageX > 0 ? 0 : -topPageX;
        double bottomPageOffsetY = topPageY > 0 ? 0 : -topPageY;

        return new double[] { topPageOffsetX, topPageOffsetY, bottomPageOffsetX, bottomPageOffsetY };
    }

    /**
     * Unlike convertToPageBoxPixel, no page offset is applied here; the result is only used as
     * startPoint and curPoint, whose difference is the drag delta.
     */
    private Point2D convertToContentPtPoint(double x, double y) {
        // 转换成实际内容坐标
        double pageBoxXInPt = pageBox.convertPosition(x, true, PageBox.ConvertType.PAGEBOX_PIXEL_TO_CONTENT_PT);
        double pageBoxYInPt = pageBox.convertPosition(y, false, PageBox.ConvertType.PAGEBOX_PIXEL_TO_CONTENT_PT);
        return new Point2D(pageBoxXInPt, pageBoxYInPt);
    }

    /**
     * x and y are in the current page's points; the page is matched to the top or bottom page by
     * page number, and gets that page's offset before conversion to pixels. A page matching
     * neither gets no offset. pageSupplier must return a page here, which layoutNodes checks
     * first.
     */
    private Point2D convertToPageBoxPixel(double x, double y) {
        ResourceFilePage page = pageSupplier.get();
        ResourceFilePage topPage = pageBox.getTopPage();
        ResourceFilePage bottomPage = pageBox.getBottomPage();

        double[] pageOffsets = calcPageOffsets();
        double topPageOffsetX = pageOffsets[0];
        double topPageOffsetY = pageOffsets[1];
        double bottomPageOffsetX = pageOffsets[2];
        double bottomPageOffsetY = pageOffsets[3];

        // 注意！！此处x、y是当前页的坐标！
        // 如果当前页是最上面两页中的任一页，则需要转换成实际内容坐标
        // 通过pageNo判断是否为同一页
        if (topPage != null && topPage.getPageNo() == page.getPageNo()) {
            x += topPageOffsetX;
            y += topPageOffsetY;
        } else if (bottomPage != null && bottomPage.getPageNo() == page.getPageNo()) {
            x += bottomPageOffsetX;
            y += bottomPageOffsetY;
        }
        // 转换成PageBox坐标系
        double xInPixel = pageBox.convertPosition(x, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
        double yInPixel = pageBox.convertPosition(y, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
        return new Point2D(xInPixel, yInPixel);
    }

    /**
     * Only a press on one of the nine nodes starts a drag, and it is consumed; other presses pass
     * through to the PageBox.
     */
    private void onMousePressed(MouseEvent e) {
        pressedNode = getNodeAtPosition(e.getX(), e.getY());
        // 如果“按下”的位置，在9个节点的任一上面，就认为处于调整状态，记下按下的起始位置
        if (pressedNode != null) {
            startPoint = convertToContentPtPoint(e.getX(), e.getY());
            startRect = new Rectangle2D(
                    rect.getMinX(), rect.getMinY(), rect.getWidth(), rect.getHeight()
            );
            // Only startRect and pressedNode are given to the partner, not startPoint, because
            // partner.doAdjust receives its deltas from this tool. A partner without a page is
            // left alone.
            if (syncWithPartnerProperty().get() && partner.pageSupplier.get() != null) {
                // 如果需要跟合作伙伴同步处理，则也要记下起始矩形
                partner.startRect = new Rectangle2D(
                        partner.rect.getMinX(), partner.rect.getMinY(), partner.rect.getWidth(), partner.rect.getHeight()
                );
                // 同时将合作伙伴的pressedNode设置为partner的同类型节点
                if (pressedNode == fill) {
                    // Nodes are matched by identity, so the partner adjusts the same part of its
                    // own rectangle.
                    partner.pressedNode = partner.fill;
                } else if (pressedNode == topEdge) {
                    partner.pressedNode = partner.topEdge;
                } else if (pressedNode == bottomEdge) {
                    partner.pressedNode = partner.bottomEdge;
                } else if (pressedNode == leftEdge) {
                    partner.pressedNode = partner.leftEdge;
                } else if (pressedNode == rightEdge) {
                    partner.pressedNode = partner.rightEdge;
                } else if (pressedNode == topLeftCornerHandle) {
                    partner.pressedNode = partner.topLeftCornerHandle;
                } else if (pressedNode == topRightCornerHandle) {
                    partner.pressedNode = partner.topRightCornerHandle;
                } else if (pressedNode == bottomLeftCornerHandle) {
                    partner.pressedNode = partner.bottomLeftCornerHandle;
                } else if (pressedNode == bottomRightCornerHandle) {
                    partner.pressedNode = partner.bottomRightCornerHandle;
                }
            }
            // 拦截本事件
            e.consume();
        } else {
            // 否则就重置一下起始位置和起始矩形
            startPoint = null;
            startRect = null;
        }
    }

    /**
     * Clears drag state even if no drag began, and clears the partner's while syncing is on
     * whether or not it has a page. Every release is consumed.
     */
    private void onMouseReleased(MouseEvent e) {
        // 不论怎样，都重置起始位置和按下的节点
        startPoint = null;
        startRect = null;
        pressedNode = null;
        if (syncWithPartnerProperty().get()) {
            partner.startPoint = null;
            partner.startRect = null;
            partner.pressedNode = null;
        }
        // 拦截本事件
        e.consume();
    }

    private void onMouseMovedOrDragged(MouseEvent e) {
        // 只有在“按下”过程中，才会发生调整
        if (pressedNode == null) {
            return;
        }
        // 计算相对于按下位置的偏移量，单位为pt
        Point2D curPoint = convertToContentPtPoint(e.getX(), e.getY());
        // Delta from the press in points; for example a press at x 100 and a current x of 130
        // gives dx 30.
        double dx = curPoint.getX() - startPoint.getX();
        double dy = curPoint.getY() - startPoint.getY();
        // 对自己进行调整
        doAdjust(dx, dy);
        // 如果需要跟合作伙伴同步处理，则也要调整合作伙伴
        if (syncWithPartnerProperty().get() && partner.pageSupplier.get() != null) {
            // The partner's rectangle moves by the same point delta, measured from its own start
            // rectangle.
            partner.doAdjust(dx, dy);
        }
        // 拦截本事件
        e.consume();
    }

    /**
     * Each case rebuilds rect from startRect, so only the last delta of a drag counts. Resizing
     * clamps the delta so width or height stays at least 20 points; for example a top edge drag of
     * dy 40 on a height of 50 is clamped to 30, giving minY plus 30 and height 20. A move of the
     * whole rectangle has no bound. If startRect is already under 20, the clamp forces it to grow:
     * height 10 on the top edge allows dy of at most -10, so the height is at least 20.
     */
    private void doAdjust(double dx, double dy) {
        double minSize = 20; // 矩形的最小宽度和高度

        if (pressedNode == fill) {
            // 整体平移矩形
            rect = new Rectangle2D(
                    startRect.getMinX() + dx, startRect.getMinY() + dy, startRect.getWidth(), startRect.getHeight()
            );
        } else if (pressedNode == topEdge) {
            // 移动上边，高度不小于最小值
            dy = Math.min(dy, startRect.getHeight() - minSize);
            rect = new Rectangle2D(
                    startRect.getMinX(), startRect.getMinY() + dy, startRect.getWidth(), startRect.getHeight() - dy
            );
        } else if (pressedNode == bottomEdge) {
            // 移动下边，高度不小于最小值
            dy = Math.max(dy, -startRect.getHeight() + minSize);
            rect = new Rectangle2D(
                    startRect.getMinX(), startRect.getMinY(), startRect.getWidth(), startRect.getHeight() + dy
            );
        } else if (pressedNode == leftEdge) {
            // 移动左边，宽度不小于最小值
            dx = Math.min(dx, startRect.getWidth() - minSize);
            rect = new Rectangle2D(
                    startRect.getMinX() + dx, startRect.getMinY(), startRect.getWidth() - dx, startRect.getHeight()
            );
        } else if (pressedNode == rightEdge) {
            // 移动右边，宽度不小于最小值
            dx = Math.max(dx, -startRect.getWidth() + minSize);
            rect = new Rectangle2D(
                    startRect.getMinX(), startRect.getMinY(), startRect.getWidth() + dx, startRect.getHeight()
            );
        } else if (pressedNode == topLeftCornerHandle) {
            // 移动左上角，宽高不小于最小值
            dx = Math.min(dx, startRect.getWidth() - minSize);
            dy = Math.min(dy, startRect.getHeight() - minSize);
            rect = new Rectangle2D(
                    startRect.getMinX() + dx, startRect.getMinY() + dy, startRect.getWidth() - dx, startRect.getHeight() - dy
            );
        } else if (pressedNode == topRightCornerHandle) {
            // 移动右上角，宽高不小于最小值
            dx = Math.max(dx, -startRect.getWidth() + minSize);
            dy = Math.min(dy, startRect.getHeight() - minSize);
            rect = new Rectangle2D(
                    startRect.getMinX(), startRect.getMinY() + dy, startRect.getWidth() + dx, startRect.getHeight() - dy
            );
        } else if (pressedNode == bottomLeftCornerHandle) {
            // 移动左下角，宽高不小于最小值
            dx = Math.min(dx, startRect.getWidth() - minSize);
            dy = Math.max(dy, -startRect.getHeight() + minSize);
            rect = new Rectangle2D(
                    startRect.getMinX() + dx, startRect.getMinY(), startRect.getWidth() - dx, startRect.getHeight() + dy
            );
        } else if (pressedNode == bottomRightCornerHandle) {
            // 移动右下角，宽高不小于最小值
            dx = Math.max(dx, -startRect.getWidth() + minSize);
            dy = Math.max(dy, -startRect.getHeight() + minSize);
            rect = new Rectangle2D(
                    startRect.getMinX(), startRect.getMinY(), startRect.getWidth() + dx, startRect.getHeight() + dy
            );
        }
        // 被调整过即设为脏
        this.dirty = true;
        layoutNodes();
    }

    /**
     * With no page, every node is hidden and nothing is converted. Otherwise the top-left and
     * bottom-right corners are converted separately and all nine nodes are placed from those two
     * pixel points.
     */
    private void layoutNodes() {
        // 没有页面时隐藏所有节点
        boolean hasPage = pageSupplier.get() != null;
        fill.setVisible(hasPage);
        topEdge.setVisible(hasPage);
        rightEdge.setVisible(hasPage);
        bottomEdge.setVisible(hasPage);
        leftEdge.setVisible(hasPage);
        topLeftCornerHandle.setVisible(hasPage);
        topRightCornerHandle.setVisible(hasPage);
        bottomLeftCornerHandle.setVisible(hasPage);
        bottomRightCornerHandle.setVisible(hasPage);
        if (!hasPage) {
            return;
        }

        // 先转换成PageBox坐标系
        Point2D p1, p2;
        // rect must be non-null from here on.
        p1 = convertToPageBoxPixel(rect.getMinX(), rect.getMinY());
        p2 = convertToPageBoxPixel(rect.getMaxX(), rect.getMaxY());

        fill.setX(p1.getX());
        fill.setY(p1.getY());
        // Size is the pixel distance between the two converted corners, so the fill scales with
        // whatever zoom the conversion applies.
        fill.setWidth(p2.getX() - p1.getX());
        fill.setHeight(p2.getY() - p1.getY());

        topLeftCornerHandle.setCenterX(p1.getX());
        topLeftCornerHandle.setCenterY(p1.getY());
        topRightCornerHandle.setCenterX(p2.getX());
        topRightCornerHandle.setCenterY(p1.getY());
        bottomLeftCornerHandle.setCenterX(p1.getX());
        bottomLeftCornerHandle.setCenterY(p2.getY());
        bottomRightCornerHandle.setCenterX(p2.getX());
        bottomRightCornerHandle.setCenterY(p2.getY());

        topEdge.setStartX(p1.getX());
        topEdge.setStartY(p1.getY());
        topEdge.setEndX(p2.getX());
        topEdge.setEndY(p1.getY());

        bottomEdge.setStartX(p1.getX());
        bottomEdge.setStartY(p2.getY());
        bottomEdge.setEndX(p2.getX());
        bottomEdge.setEndY(p2.getY());

        leftEdge.setStartX(p1.getX());
        leftEdge.setStartY(p1.getY());
        leftEdge.setEndX(p1.getX());
        leftEdge.setEndY(p2.getY());

        rightEdge.setStartX(p2.getX());
        rightEdge.setStartY(p1.getY());
        rightEdge.setEndX(p2.getX());
        rightEdge.setEndY(p2.getY());
    }

    /**
     * Reacts only to layouts of its own PageBox, redoing the pixel positions after the PageBox has
     * laid out.
     */
    @Override
    public void accept(PageBox pageBox) {
        if (pageBox == this.pageBox) {
            layoutNodes();
        }
    }

}

/*
 * Draws a rectangle annotation as a rounded rectangle on a page, plus a curved tail mark at one of
 * four corners chosen by tailPosition. layoutInPageBox creates the path, mark and thick-path nodes
 * on the first call. On every call it rebuilds their geometry from content-point coordinates
 * converted to page-box pixels. When the annotation is cancelled, a triangle below the rectangle
 * and two short vertical strokes near the tail are appended to the same path. The tail corner is
 * saved as a fifth params value and restored by the cancel action. Dragging the "MoveTail" handle
 * into a quadrant around the rectangle centre changes it.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandleIconType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.RoundHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Transform;

/**
 * 删除标记
 */
public class DeleteMark extends RectangularAnnotation {
    /**
     * One of these path-data strings is put into the SVGPath for each corner case. layoutInPageBox
     * places the SVGPath's origin at the corner anchor and scales it by the zoom, so the strings
     * are in unzoomed units.
     */
    private static final String DELETE_MARK_CURVE_0 = "m 0,0 c 2.902504,-2.20278 5.574667,-3.3930251 7.065653,-4.0150251 1.490985,-0.62199 3.2852063,-1.14849 5.2389763,-1.2445 1.95377,-0.096 3.391238,0.39845 4.138541,1.10654 0.747303,0.70809 1.093096,1.79098 0.296947,2.73312 -0.796149,0.94212996 -2.278245,1.04427996 -3.032527,0.38567 -0.754282,-0.65861 -1.155695,-1.56192 -0.32074,-2.82107 0.834955,-1.25915 2.951414,-1.71685 6.980925,-2.47694 3.083614,-0.58166 5.116871,-0.51635 6.887901,-0.42592 2.032177,0.10377 3.114402,0.27952 3.858246,0.98144 0.743844,0.70191 0.617805,2.03595 -0.373705,2.51109 -0.99152,0.47513 -2.084415,0.0978 -2.439405,-0.69662 -0.35498,-0.79448 -0.0945,-1.88743 0.987041,-2.69214 1.081545,-0.80472 8.916286,-4.0535899 19.354366,-4.0650789";
    private static final String DELETE_MARK_CURVE_1 = "M -0.07997508,-2.7441332e-4 C -2.9824588,-2.2030546 -5.6546031,-3.3932998 -7.1455786,-4.0152998 c -1.4909746,-0.6219901 -3.2851844,-1.1484901 -5.2389404,-1.2445001 -1.953756,-0.096 -3.391214,0.39845 -4.138512,1.1065401 -0.747298,0.70809 -1.093088,1.7909801 -0.296945,2.7331202 0.796144,0.94213001 2.278229,1.04428002 3.032506,0.38567 0.754277,-0.65861 1.155687,-1.5619201 0.320738,-2.8210702 -0.83495,-1.2591501 -2.951394,-1.7168501 -6.980877,-2.4769402 -3.083592,-0.58166 -5.116835,-0.51635 -6.887852,-0.42592 -2.032163,0.10377 -3.114381,0.27952 -3.858219,0.98144 -0.743839,0.7019101 -0.617801,2.0359502 0.373702,2.5110902 0.991513,0.4751301 2.0844,0.0978 2.439388,-0.69662 0.354978,-0.7944801 0.0945,-1.8874302 -0.987034,-2.6921402 -1.081538,-0.8047201 -8.916224,-4.05359 -19.35423,-4.065079";
    private static final String DELETE_MARK_CURVE_2 = "M -0.00322278,0.10482713 C -3.4542919,0.02072951 -6.3985705,0.29487829 -7.9001922,0.42586171 -9.4580488,0.5617503 -11.030601,0.83043838 -13.00572,1.3130088 c -1.900226,0.4642725 -3.223513,1.547507 -3.620416,2.4974126 -0.396903,0.9499056 -0.274983,2.0801088 0.834281,2.6195601 1.10926,0.539442 2.50595,0.033192 2.929255,-0.8742887 0.423304,-0.9074803 0.424908,-1.8959635 -0.848108,-2.7096164 -1.273016,-0.8136529 -3.39368,-0.3758821 -7.386158,0.5593892 -3.055271,0.7157278 -4.888236,1.5981225 -6.471233,2.3973902 -1.816416,0.9171289 -2.734989,1.5157262 -3.131224,2.4585897 -0.396241,0.9428544 0.25878,2.1118255 1.357749,2.1451655 1.098973,0.03333 1.945742,-0.753931 1.948951,-1.6240521 0.0032,-0.8701719 -0.677246,-1.7642729 -1.991892,-2.0625742 -1.314655,-0.2983089 -9.793943,-0.099383 -19.344092,4.1134263";
    private static final String DELETE_MARK_CURVE_3 = "M 0.12499342,0.10482732 C 3.576072,0.0207297 6.5203592,0.29487847 8.0219859,0.42586189 9.5798463,0.56175047 11.152403,0.83043854 13.127527,1.3130089 c 1.900232,0.4642725 3.223523,1.547507 3.620427,2.4974126 0.396904,0.9499055 0.274983,2.0801087 -0.834284,2.61956 -1.109263,0.539442 -2.505957,0.033192 -2.929263,-0.8742887 -0.423305,-0.9074803 -0.424909,-1.8959634 0.84811,-2.7096163 1.27302,-0.8136529 3.39369,-0.3758821 7.386179,0.5593892 3.05528,0.7157278 4.88825,1.5981224 6.471252,2.3973901 1.816421,0.9171289 2.734997,1.5157261 3.131233,2.4585896 0.396242,0.9428544 -0.258781,2.1118256 -1.357753,2.1451656 -1.098976,0.03333 -1.945748,-0.7539311 -1.948957,-1.6240522 -0.0032,-0.8701719 0.677248,-1.7642728 1.991898,-2.0625741 1.314659,-0.2983089 9.793971,-0.099383 19.344148,4.1134263";

    /**
     * All three nodes stay null until the first layoutInPageBox call. That call creates path, mark
     * and thickPath together, so a non-null path implies the other two exist.
     */
    private           Path    path       = null;
    private           Path    thickPath  = null;
    private           SVGPath mark       = null;
    /**
     * Only 0, 1 and 2 have their own branches. Any other value, including negatives, takes the
     * bottom-right default branch, and adjust writes 3 for that corner.
     */
    private           int     tailPosition = 0; // 0-右上，1-左上，2-左下，其它-右下

    public int getTailPosition() {
        return tailPosition;
    }

    public void setTailPosition(int tailPosition) {
        this.tailPosition = tailPosition;
    }

    @Override
    public AnnotationType getType() {
        return AnnotationType.DELETE;
    }

    @Override
    public String getParamsString() {
        // Values are written as x, y, width, height and tail position, which is the order
        // setParamsString reads them back.
        return join(getX(), getY(), getWidth(), getHeight(), tailPosition);
    }

    @Override
    public void setParamsString(String params) {
        double[] values = split(params);
        setX(values[0]);
        setY(values[1]);
        setWidth(values[2]);
        setHeight(values[3]);
        // A string with only four values resets the tail to 0 (top-right), so a previous tail
        // value does not carry over. The cast truncates, so 2.0 becomes 2.
        if (values.length >= 5) {
            tailPosition = (int) values[4];
        } else {
            tailPosition = 0;
        }
    }

    @Override
    protected void layoutInPageBox(PageBox pageBox, Group group, double offsetX, double offsetY) {
        // Runs only once per annotation. The nodes are unmanaged so the group's layout never moves
        // them. Adding path before mark draws the mark above the rectangle. updateStyle is called
        // last because it needs the nodes to exist.
        if (path == null) {
            // 绘制路径
            path = new Path();
            path.setManaged(false);

            // 绘制SVG标记
            mark = new SVGPath();
            mark.setManaged(false);
            group.getChildren().add(path);
            group.getChildren().add(mark);

            // 初始化加粗路径
            thickPath = initThickPath(group);
            updateStyle();
        }

        // 计算矩形框绘制的真实坐标
        double x1 = snapToPixel(pageBox.convertPosition(getX() + offsetX, true,
                PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double y1 = snapToPixel(pageBox.convertPosition(getY() + offsetY, false,
                PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double x2 = snapToPixel(pageBox.convertPosition(getX() + offsetX + getWidth(), true,
                PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double y2 = snapToPixel(pageBox.convertPosition(getY() + offsetY + getHeight(), false,
                PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double w  = Math.abs(x2 - x1);
        double h  = Math.abs(y2 - y1);
        // The corner radius is capped at 8px and at a third of the shorter side. For example, w=60
        // and h=12 give min(8, 20, 4) = 4, so thin boxes get small corners.
        double arc = snapToPixel(Math.min(8, Math.min(w / 3.0, h / 3.0)));// 圆角范围

        //
        // 绘制圆角矩形
        //
        path.getElements().clear();
        drawRoundedRect(path, x1, y1, w, h, arc);

        //
        // 绘制SVG标记，起点向矩形内偏移 arc / 6
        //
        double markX, markY;
        // The SVG data is in unzoomed units, so the zoom is applied as a transform. The stroke
        // width is divided by the zoom so it appears at getLineWidth on screen. For example, width
        // 2 at zoom 2 gives a local stroke of 1. The zoom is stored in the node properties so
        // updateStyle can repeat this calculation later.
        double scale = pageBox.getZoomScale();
        switch (tailPosition) {
            case 0: { // 右上
                mark.setContent(DELETE_MARK_CURVE_0);
                // Each anchor sits arc/6 inside the box corner on both axes. For example, arc 6
                // moves it 1px right or left and 1px down or up, depending on the corner.
                markX = x1 + w - arc / 6.0;
                markY = y1 + arc / 6.0;
                break;
            }
            case 1: { // 左上
                mark.setContent(DELETE_MARK_CURVE_1);
                markX = x1 + arc / 6.0;
                markY = y1 + arc / 6.0;
                break;
            }
            case 2: { // 左下
                mark.setContent(DELETE_MARK_CURVE_2);
                markX = x1 + arc / 6.0;
                markY = y1 + h - arc / 6.0;
                break;
            }
            default: { // 右下
                mark.setContent(DELETE_MARK_CURVE_3);
                markX = x1 + w - arc / 6.0;
                markY = y1 + h - arc / 6.0;
                break;
            }
        }
        mark.setLayoutX(markX);
        mark.setLayoutY(markY);
        mark.getTransforms().setAll(Transform.scale(scale, scale));
        mark.getProperties().put("scale", scale);
        mark.setStrokeWidth(getLineWidth() / scale);

        //
        // 绘制作废标记
        //
        if (isCancelled()) {
            double s = pageBox.getZoomScale();

            // 绘制三角标记
            drawReserveMark(path, pageBox, offsetX, offsetY);

            // 绘制作废标记的竖线
            Point2D p1, p2;
            // Offsets are relative to the mark anchor and mirrored by sign for each corner, all
            // multiplied by the zoom. For example, top-right at zoom 1.5 puts p1 at (markX+22.5,
            // markY-15.45). Each stroke runs l=24px downward from its start point.
            double l = 16.0 * s;
            switch (tailPosition) {
                case 0: { // 右上
                    p1 = new Point2D(markX + 15.00 * s, markY - 10.3 * s);
                    p2 = new Point2D(markX + 29.85 * s, markY - 12.3 * s);
                    break;
                }
                case 1: { // 左上
                    p1 = new Point2D(markX - 15.00 * s, markY - 10.3 * s);
                    p2 = new Point2D(markX - 29.85 * s, markY - 12.3 * s);
                    break;
                }
                case 2: { // 左下
                    p1 = new Point2D(markX - 15.00 * s, markY - 3.3 * s);
                    p2 = new Point2D(markX - 28.85 * s, markY + 1.0 * s);
                    break;
                }
                default: { // 右下
                    p1 = new Point2D(markX + 15.00 * s, markY - 3.3 * s);
                    p2 = new Point2D(markX + 28.85 * s, markY + 1.0 * s);
                    break;
                }
            }

            path.getElements().addAll(
                    new MoveTo(p1.getX(), p1.getY()),
                    new LineTo(p1.getX(), p1.getY() + l),
                    new MoveTo(p2.getX(), p2.getY()),
                    new LineTo(p2.getX(), p2.getY() + l)
            );
        }

        //
        // 更新加粗路径，并加入标记尾部的连线
        //
        updateThickPath(thickPath, path, pageBox.getZoomScale());
        thickPath.getElements().add(new MoveTo(markX, markY));

        switch (tailPosition) {
            case 0: { // 右上
                thickPath.getElements().add(new LineTo(markX + 48, markY - 11));
                break;
            }
            case 1: { // 左上
                thickPath.getElements().add(new LineTo(markX - 48, markY - 11));
                break;
            }
            case 2: { // 左下
                thickPath.getElements().add(new LineTo(markX - 48, markY + 11));
                break;
            }
            default: { // 右下
                thickPath.getElements().add(new LineTo(markX + 48, markY + 11));
                break;
            }
        }

        //
        // 绘制序号
        //
        snLabel.autosize();
        // The top-left corner of the sequence label is placed up and left of the box's top-left
        // corner by 60% of the label's size. floor() keeps it on whole pixels. toFront() raises it
        // above the path and mark nodes.
        snLabel.setLayoutX(Math.floor(x1 - snLabel.getWidth() * 0.6));
        snLabel.setLayoutY(Math.floor(y1 - snLabel.getHeight() * 0.6));
        snLabel.toFront();


        //
        // 绘制调整控制点
        //
        layoutAdjustHandles(pageBox, offsetX, offsetY);

        // 尖点拖动
        AdjustHandle moveTailHandle = getAdjustHandleByName("MoveTail");
        // The mark's local bounds times the zoom give its on-screen size. The handle is offset
        // from the anchor by that size in the tail's direction. For example, bounds of 50x8 at
        // zoom 2 move it 100px and 16px.
        if (moveTailHandle != null) {
            Bounds markBounds = mark.getBoundsInLocal();
            double markWidth  = markBounds.getWidth() * pageBox.getZoomScale();
            double markHeight = markBounds.getHeight() * pageBox.getZoomScale();
            if (tailPosition == 0) { // 右上
                setAdjustHandlePosition(moveTailHandle, Pos.CENTER, markX + markWidth, markY - markHeight);
            } else if (tailPosition == 1) { // 左上
                setAdjustHandlePosition(moveTailHandle, Pos.CENTER, markX - markWidth, markY - markHeight);
            } else if (tailPosition == 2) { // 左下
                setAdjustHandlePosition(moveTailHandle, Pos.CENTER, markX - markWidth, markY + markHeight);
            } else { //其它,右下
                setAdjustHandlePosition(moveTailHandle, Pos.CENTER, markX + markWidth, markY + markHeight);
            }
        }
    }

    /**
     * 在矩形下方绘制三角标记
     */
    private void drawReserveMark(Path path, PageBox pageBox, double offsetX, double offsetY) {
        // Works in content points. The apex is centred under the bottom edge, and the two other
        // vertices come from calcPointPosition at π/3 and 2π/3 with distance 11.33. All three
        // points are then converted to pixels, and only the two non-apex y values are snapped.
        double x = getX() + getWidth() / 2.0;
        double y = getY() + getHeight() + 1.4;// 标记距离矩形有1.4个pt的间距

        //
        // 绘制正三角
        //
        double size = 11.33;
        Point2D p1 = calcPointPosition(x, y, Math.PI / 3.0, size);
        Point2D p2 = calcPointPosition(x, y, 2 * Math.PI / 3.0, size);
        double posX = pageBox.convertPosition(x + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
        double posY = pageBox.convertPosition(y + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
        double p1X = pageBox.convertPosition(p1.getX() + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
        double p1Y = snapToPixel(pageBox.convertPosition(p1.getY() + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double p2X = pageBox.convertPosition(p2.getX() + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
        double p2Y = snapToPixel(pageBox.convertPosition(p2.getY() + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        path.getElements().addAll(
                new MoveTo(posX, posY), // 第一个点，即顶点
                new LineTo(p1X, p1Y),
                new LineTo(p2X, p2Y),
                new ClosePath()         // 回到第一点
        );
    }

    @Override
    public void updateStyle() {
        super.updateStyle();

        // 更新矩形样式
        updateStrokeAndColor(path);

        // 绘制删除标记
        if (path != null && mark != null) {
            // Falls back to red when no colour is set. The transparent fill means only the curve's
            // stroke shows.
            Color color = getColor();
            if (color == null) {
                color = Color.RED;
            }
            // Uses the zoom stored by layoutInPageBox, or 1.0 before the first layout, so the
            // stroke width matches what layout set.
            double scale = (Double) mark.getProperties().getOrDefault("scale", 1.0);
            mark.setStrokeWidth(getLineWidth() / scale);
            mark.setStroke(color);
            mark.setFill(Color.TRANSPARENT);
        }
    }

    @Override
    public Runnable getCancelAction(boolean includeDrawingParams) {
        // Captures the tail position when the action is built. Running the action restores the
        // superclass state first and then the tail, so a tail move is undone along with the other
        // parameters.
        final Runnable action      = super.getCancelAction(includeDrawingParams);
        final int      oldTailPos  = tailPosition;
        return () -> {
            action.run();
            setTailPosition(oldTailPos);
        };
    }

    @Override
    protected Point2D getReplyDisplayPosition() {
        // The reply is placed at the rectangle's bottom-left corner, in content points.
        return new Point2D(getX(), getY() + getHeight());
    }

    @Override
    protected List<AdjustHandle> createAdjustHandles() {
        // The superclass handles are copied into a new list and MoveTail is appended. The name
        // "MoveTail" must match the lookups in layoutInPageBox, startAdjust and adjust.
        ArrayList<AdjustHandle> handles = new ArrayList<>(super.createAdjustHandles());

        // 移动尖点
        handles.add(new RoundHandle("MoveTail", AdjustHandleIconType.MOVE));

        return handles;
    }

    @Override
    public Object startAdjust(AdjustHandle handle) {
        if (handle.getName().equals("MoveTail")) {
            // For a tail drag, the start state is just the current tail position. Every other
            // handle uses the superclass state.
            return tailPosition;
        } else {
            return super.startAdjust(handle);
        }
    }

    @Override
    public void adjust(AdjustHandle handle, Object adjustStartState, Point2D startPoint, Point2D currentPoint, boolean shiftDown) {
        if (handle.getName().equals("MoveTail")) { // 移动尖点
            // The quadrant is chosen by comparing the pointer to the rectangle centre. Larger y
            // means below the centre, and a pointer exactly on a centre line counts as left or
            // top. For example, x=100 and w=40 give centerX=120, so a pointer at x=130 above the
            // centre sets tail 0 (top-right).
            double centerX = getX() + getWidth() / 2.0;
            double centerY = getY() + getHeight() / 2.0;
            boolean sx = currentPoint.getX() > centerX;
            boolean sy = currentPoint.getY() > centerY;
            if (sx && sy) {
                tailPosition = 3;
            } else if (sx) {
                tailPosition = 0;
            } else if (sy) {
                tailPosition = 2;
            } else {
                tailPosition = 1;
            }
        } else {
            super.adjust(handle, adjustStartState, startPoint, currentPoint, shiftDown);
        }
    }
}

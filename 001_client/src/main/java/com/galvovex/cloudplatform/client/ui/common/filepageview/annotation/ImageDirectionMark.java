/*
 * Draws an image-direction annotation: a segment between two points, plus an arrow whose stem
 * starts at the segment's midpoint and ends a signed perpendicular distance away. It is created in
 * two stages of update, first by dragging out the segment, then by moving the pointer to one side
 * to place the arrow. Afterwards three named handles move the segment, move its end point or
 * re-aim the arrow through startAdjust and adjust. All five geometry values are kept in content
 * points and converted to page-box pixels only in layoutInPageBox.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandleIconType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.RoundHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import java.util.Arrays;
import java.util.List;

import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;

/**
 * 影象方向标记
 * 
 */
public class ImageDirectionMark extends PageAnnotation
{
    /**
     * Visible path, created on the first layout; it holds the segment, the stem and both barbs.
     */
    private Path path;
    private Path thickPath; // 虚拟的粗略的路徑，便于鼠標選擇

    /**
     * Segment ends in content points; they stay INVALID_VALUE until the first drag, and layout
     * draws nothing until all four are valid.
     */
    private double x1 = INVALID_VALUE;
    private double y1 = INVALID_VALUE;
    private double x2 = INVALID_VALUE;
    private double y2 = INVALID_VALUE;

    /**
     * Its magnitude is the pointer's distance to the segment, set by update or the MoveArrow
     * handle.
     */
    private double arrowOffset = INVALID_VALUE; // 箭头偏移大小，正值为右侧偏移，负值为左侧偏移

    @Override
    public AnnotationType getType()
    {
        return AnnotationType.IMAGE_DIRECTION;

    }

    @Override
    protected void layoutInPageBox(PageBox pageBox, Group group, double offsetX, double offsetY)
    {
        // Nodes are built once per instance, and updateStyle then gives the new path the current
        // stroke and colour.
        if (path == null)
        {
            path = initPath(group);
            thickPath = initThickPath(group);
            updateStyle();
        }

        if (allValid(x1, y1, x2, y2))
        {
            double posX1 = snapToPixel(
                    pageBox.convertPosition(x1 + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double posY1 = snapToPixel(
                    pageBox.convertPosition(y1 + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double posX2 = snapToPixel(
                    pageBox.convertPosition(x2 + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double posY2 = snapToPixel(
                    pageBox.convertPosition(y2 + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));

            // The final MoveTo leaves the pen at the segment midpoint, so the stem LineTo added
            // below starts there and not at the end point.
            path.getElements().setAll(new PathElement[]
            { new MoveTo(posX1, posY1), new LineTo(posX2, posY2),
                    new MoveTo((posX2 - posX1) / 2 + posX1, (posY2 - posY1) / 2 + posY1) });

            // The arrow, thick path, label and handles are laid out only once the offset is known,
            // so the first drag shows just the bare segment.
            if (allValid(arrowOffset))
            {
                double angle = Math.atan2(posY2 - posY1, posX2 - posX1);
                double rightAngle = Math.PI / 2;
                // Fixed angle in radians by which each barb turns from the perpendicular; each
                // barb is 5.6 content units long.
                double arrowAngle = 0.463647609;
                double mpx = x1 + (x2 - x1) / 2;
                double mpy = y1 + (y2 - y1) / 2;
                // ap, where the stem ends and both barbs meet, comes from the midpoint with angle
                // minus a right angle and the signed offset; the barbs are placed around angle
                // plus sign(arrowOffset) times a right angle, so their side flips with the sign.
                Point2D ap = calcPointPosition(mpx, mpy, angle - rightAngle, arrowOffset);
                Point2D ap1 = calcPointPosition(ap.getX(), ap.getY(),
                        angle + Math.signum(arrowOffset) * rightAngle + arrowAngle, 5.6);
                Point2D ap2 = calcPointPosition(ap.getX(), ap.getY(),
                        angle + Math.signum(arrowOffset) * rightAngle - arrowAngle, 5.6);
                double apx = pageBox.convertPosition(ap.getX() + offsetX, true,
                        PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
                double apy = pageBox.convertPosition(ap.getY() + offsetY, false,
                        PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
                double ap1x = pageBox.convertPosition(ap1.getX() + offsetX, true,
                        PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
                double ap1y = pageBox.convertPosition(ap1.getY() + offsetY, false,
                        PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
                double ap2x = pageBox.convertPosition(ap2.getX() + offsetX, true,
                        PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
                double ap2y = pageBox.convertPosition(ap2.getY() + offsetY, false,
                        PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);

                path.getElements().add(new LineTo(apx, apy));
                path.getElements().add(new LineTo(ap1x, ap1y));
                path.getElements().add(new MoveTo(apx, apy));
                path.getElements().add(new LineTo(ap2x, ap2y));

                updateThickPath(thickPath, path, pageBox.getZoomScale());

                // autosize runs first so the width and height are current; the label is centred
                // halfway between the midpoint and ap, rounded to whole pixels.
                snLabel.autosize();
                snLabel.toFront();
                double snLabelWid = snLabel.getWidth();
                double snLabelHei = snLabel.getHeight();
                double labelPosX = pageBox.convertPosition(ap.getX() + (mpx - ap.getX()) / 2 + offsetX, true,
                        PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
                double labelPosY = pageBox.convertPosition(ap.getY() + (mpy - ap.getY()) / 2 + offsetY, false,
                        PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);

                snLabel.setLayoutX(Math.round(labelPosX - snLabelWid / 2));
                snLabel.setLayoutY(Math.round(labelPosY - snLabelHei / 2));

                // These names must match createAdjustHandles: Move sits on the start point, Resize
                // on the end point and MoveArrow on ap.
                AdjustHandle h = getAdjustHandleByName("Move");
                if (h != null)
                {
                    setAdjustHandlePosition(h, Pos.CENTER, posX1, posY1);
                }
                h = getAdjustHandleByName("Resize");
                if (h != null)
                {
                    setAdjustHandlePosition(h, Pos.CENTER, posX2, posY2);
                }
                h = getAdjustHandleByName("MoveArrow");
                if (h != null)
                {
                    setAdjustHandlePosition(h, Pos.CENTER, apx, apy);
                }
            }
        }
    }

    @Override
    public String getParamsString()
    {
        // Values are written as x1, y1, x2, y2, arrowOffset, the order setParamsString reads back.
        return join(x1, y1, x2, y2, arrowOffset);
    }

    @Override
    public void setParamsString(String params)
    {
        // At least five values are needed; fewer makes the indexing below throw.
        double[] values = split(params);
        x1 = values[0];
        y1 = values[1];
        x2 = values[2];
        y2 = values[3];
        arrowOffset = values[4];
    }

    @Override
    public void updateStyle()
    {
        super.updateStyle();
        updateStrokeAndColor(path);
    }

    @Override
    public boolean update(Point2D startPoint, Point2D currentPoint, EventType<?> eventType, int clickIndex,
            boolean controlDown)
    {
        // Stage 0 takes the segment from the press point to the pointer; stage 1 follows the
        // pointer, even with no button held, to set the signed offset.
        if (clickIndex == 0 && (eventType == MouseEvent.MOUSE_DRAGGED || eventType == MouseEvent.MOUSE_RELEASED))
        {
            x1 = startPoint.getX();
            y1 = startPoint.getY();
            x2 = currentPoint.getX();
            y2 = currentPoint.getY();

        }
        else if (clickIndex == 1 && (eventType == MouseEvent.MOUSE_MOVED || eventType == MouseEvent.MOUSE_RELEASED
                || eventType == MouseEvent.MOUSE_DRAGGED))
        {
            Point2D p1 = new Point2D(x1, y1);
            Point2D p2 = new Point2D(x2, y2);
            boolean left = isLeft(p1, p2, currentPoint);
            // A pointer on the left of the segment gives a negative offset, otherwise a positive
            // one.
            arrowOffset = (left ? -1 : 1) * distToSegment(currentPoint, p1, p2);
        }
        // True on a release in stage 1 or later, or on the first release when isAnnotationTooSmall
        // holds.
        return (eventType == MouseEvent.MOUSE_RELEASED && (clickIndex >= 1 || isAnnotationTooSmall()));
    }

    /**
     * 
     * @param a 直线的第一点
     * @param b 直线的第二点
     * @param c 待判断的点
     * @return true：点C在线段AB左侧；false：点C在线段AB右侧或与线段AB共线
     */
    public boolean isLeft(Point2D a, Point2D b, Point2D c)
    {
        // Sign of the cross product of AB and AC: a=(0,0), b=(10,0), c=(0,5) gives 10*5-0*0=50, so
        // true, while c=(0,-5) gives -50, false.
        return ((b.getX() - a.getX()) * (c.getY() - a.getY()) - (b.getY() - a.getY()) * (c.getX() - a.getX())) > 0;
    }

    private double sqr(double x)
    {
        return x * x;
    }

    private double dist2(Point2D v, Point2D w)
    {
        return sqr(v.getX() - w.getX()) + sqr(v.getY() - w.getY());
    }

    /**
     * Projects p onto the line through v and w and clamps t to [0,1] so the nearest point stays on
     * the segment; v=(0,0), w=(10,0), p=(15,3) gives t=1.5, clamped to 1, nearest point (10,0),
     * result 34. A zero-length segment uses the distance to v and avoids dividing by zero.
     */
    private double distToSegmentSquared(Point2D p, Point2D v, Point2D w)
    {
        double l2 = dist2(v, w);
        if (l2 == 0)
        {
            return dist2(p, v);
        }
        double t = ((p.getX() - v.getX()) * (w.getX() - v.getX()) + (p.getY() - v.getY()) * (w.getY() - v.getY())) / l2;
        t = Math.max(0, Math.min(1, t));
        return dist2(p, new Point2D(v.getX() + t * (w.getX() - v.getX()), v.getY() + t * (w.getY() - v.getY())));
    }

    private double distToSegment(Point2D p, Point2D v, Point2D w)
    {
        return Math.sqrt(distToSegmentSquared(p, v, w));
    }

    @Override
    public boolean isAnnotationTooSmall()
    {
        // The segment counts as too small when its length is at or below MIN_SIZE_IN_PT.
        double dist = Math.sqrt(dist2(new Point2D(x1, y1), new Point2D(x2, y2)));
        return dist <= MIN_SIZE_IN_PT;
    }

    @Override
    protected Point2D getReplyDisplayPosition()
    {
        // Segment midpoint shifted 10 left and 6 down, in content points.
        double mx = x1 + (x2 - x1) / 2 - 10;
        double my = y1 + (y2 - y1) / 2 + 6;
        return new Point2D(mx, my);
    }

    @Override
    protected List<AdjustHandle> createAdjustHandles()
    {
        return Arrays.asList(new RoundHandle("Move", AdjustHandleIconType.MOVE),
                new RoundHandle("Resize", AdjustHandleIconType.RESIZE_DIAG_1),
                new RoundHandle("MoveArrow", AdjustHandleIconType.MOVE));
    }

    @Override
    public Object startAdjust(AdjustHandle handle)
    {
        // The snapshot returns to adjust as adjustStartState; Move keeps both points, Resize keeps
        // the end point, and MoveArrow needs none because adjust works the offset out from the
        // pointer alone.
        switch (handle.getName())
        {
            case "Move":
                return new double[]
                { x1, y1, x2, y2 };

            case "Resize":
                return new double[]
                { x2, y2 };

            case "MoveArrow":
                return null;

            default:
                return super.startAdjust(handle);
        }
    }

    @Override
    public void adjust(AdjustHandle handle, Object adjustStartState, Point2D startPoint, Point2D currentPoint,
            boolean shiftDown)
    {
        switch (handle.getName())
        {
            case "Move":
            {
                // Both points shift by the same delta from the snapshot, so length and offset are
                // kept: (10,10)-(30,10) dragged by (5,-2) becomes (15,8)-(35,8).
                double[] startPos = (double[]) adjustStartState;
                double dx = currentPoint.getX() - startPoint.getX();
                double dy = currentPoint.getY() - startPoint.getY();
                x1 = startPos[0] + dx;
                y1 = startPos[1] + dy;
                x2 = startPos[2] + dx;
                y2 = startPos[3] + dy;
            }
            break;

            case "Resize":
            {
                double[] startPos = (double[]) adjustStartState;
                double dx = currentPoint.getX() - startPoint.getX();
                double dy = currentPoint.getY() - startPoint.getY();
                // Only the end point moves; the start point and arrowOffset are left as they were.
                x2 = startPos[0] + dx;
                y2 = startPos[1] + dy;
            }
            break;

            case "MoveArrow":
            {

                // Same signed-distance rule as the second stage of update.
                Point2D p1 = new Point2D(x1, y1);
                Point2D p2 = new Point2D(x2, y2);
                boolean left = isLeft(p1, p2, currentPoint);
                arrowOffset = (left ? -1 : 1) * distToSegment(currentPoint, p1, p2);
            }
            break;

            default:
                super.adjust(handle, adjustStartState, startPoint, currentPoint, shiftDown);
        }
    }

}

/*
 * Lets the user draw freehand strokes on a page. Mouse samples of the stroke being drawn are
 * collected in points, and on release PathFitter turns them into cubic Bézier segments that are
 * appended to segments as one stroke. layoutInPageBox rebuilds one JavaFX Path from the live
 * samples and all finished strokes, converting content points to page box pixels, and places the
 * move handles and the serial label. Drawing spans several clicks: each dragged stroke is kept and
 * a hint popup is shown, while a click without a real drag ends the annotation. Finished strokes
 * are saved and restored through getParamsString and setParamsString.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.common.control.ErrorMessagePopup;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandleIconType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.RoundHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;
import java.util.StringTokenizer;

import javafx.collections.ObservableList;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;

public class FreeHandAnnotation extends PageAnnotation {
    /**
     * Visible path holding both the live polyline and the fitted curves; it is created lazily on
     * the first layout, together with thickPath.
     */
    private Path path;
    /**
     * Built by initThickPath and refreshed from path through updateThickPath after the curves are
     * rebuilt.
     */
    private Path thickPath;

    /**
     * Raw content-point samples of the stroke being dragged; null between strokes, so only an
     * unfinished stroke is drawn as straight lines.
     */
    private List<Point2D> points;
    /**
     * One inner list per finished stroke, holding its fitted anchors with handles stored relative
     * to each anchor. The list index is also the number in the matching "Move_" handle name.
     */
    private List<List<Segment>> segments = new ArrayList<>();

    /**
     * Hint popup shown after each kept stroke; it is dropped on hide, so the next show builds a
     * new one.
     */
    private ErrorMessagePopup infoPopup;

    @Override
    public AnnotationType getType() {
        return AnnotationType.FREE_HAND;
    }

    @Override
    protected void layoutInPageBox(PageBox pageBox, Group group, double dx, double dy) {
        // The paths need the group, so they are created on the first layout, and the style is
        // applied once they exist.
        if (path == null) {
            path = initPath(group);
            thickPath = initThickPath(group);
            updateStyle();
        }

        ObservableList<PathElement> elements = path.getElements();
        elements.clear();
        // While dragging, the samples are drawn as a polyline starting with a MoveTo at the first
        // sample, so the user sees the raw stroke before it is fitted.
        if (points != null && !points.isEmpty()) {
            Point2D p = points.get(0);
            double x = pageBox.convertPosition(p.getX() + dx, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
            double y = pageBox.convertPosition(p.getY() + dy, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
            elements.add(new MoveTo(x, y));
            for (int i = 1; i < points.size(); i++) {
                p = points.get(i);
                x = pageBox.convertPosition(p.getX() + dx, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
                y = pageBox.convertPosition(p.getY() + dy, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
                elements.add(new LineTo(x, y));
            }
        }

        if (!segments.isEmpty()) {
            // k counts only the strokes that are drawn, and it names the "Move_k" handle placed at
            // that stroke's start.
            int k = 0;
            for (List<Segment> segmentList : segments) {
                // A stroke with one anchor has no curve to draw and is skipped; it also gets no
                // handle position.
                if (segmentList.size() <= 1) {
                    continue;
                }

                Segment s = segmentList.get(0);
                double x = pageBox.convertPosition(s.point.x + dx, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
                double y = pageBox.convertPosition(s.point.y + dy, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
                elements.add(new MoveTo(x, y));

                for (int i = 1; i < segmentList.size(); i++) {
                    Segment prev = segmentList.get(i - 1);
                    Segment seg = segmentList.get(i);
                    // Control points are anchor plus handle. For example, prev at (10,10) with
                    // handleOut (5,0) gives ctrl1 (15,10), and seg at (30,10) with handleIn (-5,0)
                    // gives ctrl2 (25,10).
                    Point ctrl1 = prev.point.add(prev.handleOut);
                    Point ctrl2 = seg.point.add(seg.handleIn);
                    Point target = seg.point;

                    double ctrl1X = pageBox.convertPosition(ctrl1.x + dx, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
                    double ctrl1Y = pageBox.convertPosition(ctrl1.y + dy, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
                    double ctrl2X = pageBox.convertPosition(ctrl2.x + dx, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
                    double ctrl2Y = pageBox.convertPosition(ctrl2.y + dy, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
                    double targetX = pageBox.convertPosition(target.x + dx, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
                    double targetY = pageBox.convertPosition(target.y + dy, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
                    elements.add(new CubicCurveTo(ctrl1X, ctrl1Y, ctrl2X, ctrl2Y, targetX, targetY));
                }

                // The move handle for this stroke sits centred on the stroke's first anchor, which
                // is the x and y of its MoveTo.
                AdjustHandle moveHandle = getAdjustHandleByName("Move_" + k);
                if (moveHandle != null) {
                    setAdjustHandlePosition(moveHandle, Pos.CENTER, x, y);
                }
                k++;
            }

            // Runs only when there are finished strokes, after all curves are in path, so the
            // thick path copies the full outline at the current zoom.
            updateThickPath(thickPath, path, pageBox.getZoomScale());

            if (!segments.isEmpty() && !segments.get(0).isEmpty()) {
                Segment s = segments.get(0).get(0);
                double x = pageBox.convertPosition(s.point.x + dx, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
                double y = pageBox.convertPosition(s.point.y + dy, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
                // The serial label is centred on the first anchor of the first stroke and brought
                // to the front, so later strokes do not cover it.
                snLabel.toFront();
                snLabel.autosize();
                snLabel.setLayoutX(Math.round(x - snLabel.getWidth() / 2));
                snLabel.setLayoutY(Math.round(y - snLabel.getHeight() / 2));
            }

        }
    }

    @Override
    public String getParamsString() {
        StringJoiner segmentListJoiner = new StringJoiner(";");
        for (List<Segment> segmentList : segments) {
            // Strokes with one segment or fewer are left out of the saved text, matching the
            // strokes that layout skips.
            if (segmentList.size() <= 1) {
                continue;
            }

            StringJoiner segmentJoiner = new StringJoiner("|");
            for (Segment segment : segmentList) {
                // Each segment is six numbers: anchor x, anchor y, handleIn x and y, then
                // handleOut x and y. A missing handle is written as 0, so it reads back as a
                // zero-length handle.
                segmentJoiner.add(join(segment.point.x, segment.point.y,
                        segment.handleIn != null ? segment.handleIn.x : 0, segment.handleIn != null ? segment.handleIn.y : 0,
                        segment.handleOut != null ? segment.handleOut.x : 0, segment.handleOut != null ? segment.handleOut.y : 0));
            }
            segmentListJoiner.add(segmentJoiner.toString());
        }
        return segmentListJoiner.toString();
    }

    @Override
    public void setParamsString(String value) {
        segments.clear();
        // Strokes are split on ";" and segments on "|". StringTokenizer skips empty tokens, so an
        // empty string or repeated separators add no empty strokes.
        StringTokenizer segmentListTokenizer = new StringTokenizer(value, ";");
        while (segmentListTokenizer.hasMoreTokens()) {
            // This local list shadows the field, which is why the field is reached through
            // this.segments below.
            List<Segment> segments = new ArrayList<>();
            StringTokenizer segmentTokenizer = new StringTokenizer(segmentListTokenizer.nextToken(), "|");
            while (segmentTokenizer.hasMoreTokens()) {
                String segoment = segmentTokenizer.nextToken();
                // The indexing below needs at least six numbers per segment; fewer would throw
                // ArrayIndexOutOfBoundsException.
                double[] numbers = split(segoment);
                Point point = new Point(numbers[0], numbers[1]);
                Point handleIn = new Point(numbers[2], numbers[3]);
                Point handleOut = new Point(numbers[4], numbers[5]);
                Segment segment = new Segment(point, handleIn);
                segment.setHandleOut(handleOut);
                segments.add(segment);
            }
            if (!segments.isEmpty()) {
                this.segments.add(segments);
            }
        }
    }

    @Override
    public void updateStyle() {
        super.updateStyle();
        // Only path gets the stroke and colour; thickPath is left to updateThickPath.
        updateStrokeAndColor(path);
    }

    @Override
    public boolean update(Point2D startPoint, Point2D currentPoint, EventType<?> eventType, int clickIndex, boolean controlDown) {
        boolean finished = false;
        if (eventType == MouseEvent.MOUSE_PRESSED) {
            // A press at clickIndex 0 begins a new annotation and drops earlier strokes. Presses
            // at later clicks keep them, so strokes accumulate.
            if (clickIndex == 0) {
                segments.clear();
            }

            // Each press starts a fresh sample list with the press point.
            points = new ArrayList<>();
            points.add(startPoint);
        } else if (eventType == MouseEvent.MOUSE_DRAGGED) {
            points.add(currentPoint);
        } else if (eventType == MouseEvent.MOUSE_RELEASED) {
            points.add(currentPoint);
            // A press and release with no drag gives exactly two samples, so a plain click ends
            // the drawing without adding a stroke.
            if (points.size() <= 2) {
                finished = true;
                points = null;
            } else {
                PathFitter pathFitter = new PathFitter(points);
                // The fitted list is kept only if it has at least two anchors, since one anchor
                // cannot form a curve.
                List<Segment> segments = pathFitter.fit(2);
                if (segments.size() <= 1) {
                    finished = true;
                    points = null;
                } else {
                    // The stroke is kept and points is cleared. Returning false leaves the
                    // annotation open for another stroke, and the popup tells the user how to
                    // finish.
                    this.segments.add(segments);
                    points = null;
                    showPopupInfo();
                }
            }
        }

        if (finished) {
            hidePopupInfo();
        }
        return finished;
    }

    private void showPopupInfo() {
        if (infoPopup == null) {
            infoPopup = new ErrorMessagePopup(true);
            infoPopup.setText("\u8981\u7ed3\u675f\u7ed8\u5236, \u8bf7\u5355\u51fb\u9f20\u6807\u5de6\u952e");
        }

        PageBox pageBox = getPageBox();
        // The popup is anchored to the nearest ScrollPane above the page box, 20 pixels right of
        // and below its top-left corner on screen; the code assumes such an ancestor exists.
        ScrollPane scrollPane = FXUtil.getAncestorOfClass(ScrollPane.class, pageBox);
        Bounds screenBounds = scrollPane.localToScreen(scrollPane.getBoundsInLocal());
        infoPopup.show(scrollPane, screenBounds.getMinX() + 20, screenBounds.getMinY() + 20);
    }

    private void hidePopupInfo() {
        if (infoPopup != null) {
            infoPopup.hide();
            infoPopup = null;
        }
    }

    @Override
    public boolean isAnnotationTooSmall() {
        // Counts as too small only when no stroke was kept, for example when the first click ends
        // the drawing at once.
        return segments.isEmpty();
    }

    @Override
    protected Point2D getReplyDisplayPosition() {
        // Replies are placed at the first anchor of the first stroke in content points, or at
        // (0,0) when there are no strokes.
        if (!segments.isEmpty() && !segments.get(0).isEmpty()) {
            Segment s = segments.get(0).get(0);
            double x = s.point.x;
            double y = s.point.y;
            return new Point2D(x, y);
        } else {
            return new Point2D(0, 0);
        }
    }

    @Override
    protected List<AdjustHandle> createAdjustHandles() {
        ArrayList<AdjustHandle> handles = new ArrayList<>();
        // Handles are made one per stroke list, named "Move_0", "Move_1" and so on, so their names
        // match the indexes in segments.
        for (int i = 0; i < segments.size(); i++) {
            handles.add(new RoundHandle("Move_" + i, AdjustHandleIconType.MOVE));
        }
        return handles;
    }

    @Override
    public Object startAdjust(AdjustHandle handle) {
        if (handle.getName().contains("_")) {
            int pos = handle.getName().indexOf('_');
            // The number after "_" is the stroke index. "Move_2", for example, snapshots
            // segments.get(2).
            int index = Integer.parseInt(handle.getName().substring(pos + 1));
            // The stroke list is copied, so replacing the stroke during adjust does not change the
            // start state.
            return new ArrayList<>(segments.get(index));
        } else {
            return super.startAdjust(handle);
        }
    }

    @Override
    public void adjust(AdjustHandle handle, Object startState, Point2D startPosition, Point2D currentPosition, boolean shiftDown) {
        if (handle.getName().contains("_")) {
            List<Segment> startSegments = (List<Segment>) startState;

            // Move the segments
            double dx = currentPosition.getX() - startPosition.getX();
            // The offset is measured from the drag start and applied to the snapshot, not added
            // step by step. A drag from (100,50) to (110,45) shifts every anchor of the snapshot
            // by (10,-5).
            double dy = currentPosition.getY() - startPosition.getY();

            int pos = handle.getName().indexOf('_');
            int index = Integer.parseInt(handle.getName().substring(pos + 1));

            List<Segment> newSegments = new ArrayList<>();
            for (Segment s : startSegments) {
                newSegments.add(s.offset(dx, dy));
            }
            // Only the dragged stroke is replaced; the other strokes and their handles keep their
            // positions.
            segments.set(index, newSegments);
        } else {
            super.adjust(handle, startState, startPosition, currentPosition, shiftDown);
        }
    }
}

/*
 * Measures distance and angle between two points on page boxes. activate registers this object as
 * mouse handler and layout callback on every given PageBox, and mouse events drive a small state
 * machine over startPoint, endPoint, measureCompleted and dragged. A first press fixes the start
 * point, and then either a second press or a drag-and-release fixes the end point; moves in
 * between let the end point follow the cursor. Points are kept in content PT coordinates and
 * converted to page-box pixels each time the line, crosses and angle arc are drawn, so accept can
 * redraw them after the current page box lays out again. Each change refreshes labels in a
 * non-modal dialog, and hiding that dialog calls deActivate, which unhooks everything and removes
 * the drawn shapes.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Unit;
import com.galvovex.cloudplatform.client.common.util.UnitValue;

import java.text.DecimalFormat;
import java.util.List;
import java.util.function.Consumer;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.round;
import static java.lang.Math.signum;
import static java.lang.Math.sin;
import static javafx.scene.input.MouseEvent.MOUSE_DRAGGED;
import static javafx.scene.input.MouseEvent.MOUSE_MOVED;
import static javafx.scene.input.MouseEvent.MOUSE_PRESSED;
import static javafx.scene.input.MouseEvent.MOUSE_RELEASED;

/**
 * Serves both as the layout callback (Consumer) and as the one mouse handler registered on every
 * page box; the event source tells which page box an event came from.
 */
public class PageBoxMeasureTool implements Consumer<PageBox>, EventHandler<MouseEvent> {

    /**
     * Each shape exists as a pair, one styled measure_line and one measure_line_fill, given the
     * same geometry so the two styles overlay each other.
     */
    private final Path startCross = new Path();
    private final Path startCrossFill = new Path();
    private final Path endCross = new Path();
    private final Path endCrossFill = new Path();

    private final Path line = new Path();
    private final Path lineFill = new Path();

    /**
     * Both points are in content PT coordinates, not pixels, and null means not yet set;
     * measureCompleted turns true once the end point is fixed by a click or a drag release, and
     * dragged records whether a drag event occurred since the last press.
     */
    private Point2D startPoint = null;
    private Point2D endPoint = null;

    private boolean measureCompleted = false;
    private boolean dragged = false;

    /**
     * Shows at most two decimals without trailing zeros, e.g. 30.964 becomes 30.96 and 45.0
     * becomes 45.
     */
    private final DecimalFormat angleFormat = new DecimalFormat("0.##");

    /**
     * Null whenever the tool is inactive, which deActivate uses as its guard; currentPageBox is
     * the box the current measurement belongs to.
     */
    private List<PageBox> pageBoxes;
    private PageBox currentPageBox;

    /**
     * Created lazily by initInfoDialog and reset to null by deActivate, so each activation builds
     * a new dialog owned by the window of the first page box.
     */
    private Dialog<Void> infoDialog = null;

    private final Label startPointLabel = new Label();
    private final Label endPointLabel = new Label();
    private final Label horDistLabel = new Label();
    private final Label verDistLabel = new Label();
    private final Label distLabel = new Label();
    private final Label angleLabel = new Label();
    /**
     * The six labels, stacked with 10 px spacing, form the dialog content; each is emptied when
     * its value is not available.
     */
    private final VBox infoVBox = new VBox(10, startPointLabel, endPointLabel,
            horDistLabel, verDistLabel, distLabel, angleLabel);

    /**
     * Set true by activate and false by deActivate; exposed read-only through activatedProperty.
     */
    private final BooleanProperty activated = new SimpleBooleanProperty(false);

    public PageBoxMeasureTool() {
        line.getStyleClass().add("measure_line");
        // Unmanaged, so the page box's layout pass neither sizes nor positions the shapes; their
        // geometry comes only from drawLine and drawCrossAt.
        line.setManaged(false);

        lineFill.getStyleClass().add("measure_line_fill");
        lineFill.setManaged(false);

        startCross.getStyleClass().add("measure_line");
        startCross.setManaged(false);

        startCrossFill.getStyleClass().add("measure_line_fill");
        startCrossFill.setManaged(false);

        endCross.getStyleClass().add("measure_line");
        endCross.setManaged(false);

        endCrossFill.getStyleClass().add("measure_line_fill");
        endCrossFill.setManaged(false);

        infoVBox.setMinWidth(300);
        infoVBox.setPadding(new Insets(20));
    }

    @Override
    public void handle(MouseEvent event) {
        // Only the four event types that activate registers are dispatched; any other type is
        // ignored.
        EventType<? extends MouseEvent> eventType = event.getEventType();
        if (eventType == MOUSE_PRESSED) {
            onMousePressed(event);
        } else if (eventType == MOUSE_RELEASED) {
            onMouseReleased(event);
        } else if (eventType == MOUSE_MOVED || eventType == MOUSE_DRAGGED) {
            onMouseMovedOrDragged(event);
        }
    }

    /**
     * Does nothing when a dialog already exists.
     */
    private void initInfoDialog(Window ownerWindow) {
        if (infoDialog == null) {
            infoDialog = new Dialog<>();
            infoDialog.setTitle("测量");
            infoDialog.initStyle(StageStyle.UTILITY);
            infoDialog.initModality(Modality.NONE);
            infoDialog.initOwner(ownerWindow);
            infoDialog.getDialogPane().setContent(infoVBox);
            infoDialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
            // Hiding the dialog, e.g. through its close button, ends the tool; when deActivate
            // itself closes the dialog, this call returns at once because pageBoxes is already
            // null.
            infoDialog.setOnHidden(event -> deActivate());

            Button closeButton = (Button) infoDialog.getDialogPane().lookupButton(ButtonType.CLOSE);
            closeButton.setDefaultButton(true); //按回车响应
            closeButton.setCancelButton(true); //按ESC后响应

            // show does not block, so activate returns and the page boxes keep receiving mouse
            // events while the dialog is open.
            infoDialog.show();
        }
    }

    /**
     * 将pageBox坐标系中的点(x,y)的像素坐标转换为主内容PT坐标
     */
    private Point2D convertToContentPtPoint(PageBox pageBox, double x, double y) {
        // The boolean tells convertPosition which axis the value is on: true for x, false for y.
        double pageBoxXInPt = pageBox.convertPosition(x, true,
                PageBox.ConvertType.PAGEBOX_PIXEL_TO_CONTENT_PT);
        double pageBoxYInPt = pageBox.convertPosition(y, false,
                PageBox.ConvertType.PAGEBOX_PIXEL_TO_CONTENT_PT);
        return new Point2D(pageBoxXInPt, pageBoxYInPt);
    }

    /**
     * 将内容点PT坐标转换为pageBox坐标系的像素坐标
     */
    private Point2D convertToPageBoxPixel(PageBox pageBox, double x, double y) {
        // Used at draw time, so the stored PT points map onto the page box's current pixel
        // geometry.
        double xInPixel = pageBox.convertPosition(x, true,
                PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
        double yInPixel = pageBox.convertPosition(y, false,
                PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL);
        return new Point2D(xInPixel, yInPixel);
    }

    private void onMousePressed(MouseEvent e) {
        //按住Ctrl键时不处理
        if (e.isControlDown()) {
            return;
        }

        // A press on a page box other than currentPageBox discards the measurement held there and
        // starts over on the new box.
        PageBox pageBox = (PageBox) e.getSource();
        if (currentPageBox == null) {
            currentPageBox = pageBox;
        } else if (currentPageBox != pageBox) {
            currentPageBox = pageBox;
            startPoint = null;
            endPoint = null;
            dragged = false;
            measureCompleted = false;
        }

        // Starts a new measurement when none is started or the previous one is finished, so the
        // press after a completed measurement begins again; otherwise the press fixes the end
        // point of the open measurement (click-click mode).
        if (startPoint == null || (endPoint != null && measureCompleted)) {
            startPoint = convertToContentPtPoint(pageBox, e.getX(), e.getY());
            endPoint = null;
            measureCompleted = false;
        } else {
            if (!measureCompleted) {
                //通过鼠标点击设置终点坐标，如果按住shift则终点将调整到水平、垂直或45度线上
                endPoint = convertToContentPtPoint(pageBox, e.getX(), e.getY());
                if (e.isShiftDown()) {
                    modifyEndPoint();
                }
                measureCompleted = true;
            }
        }

        // With only a start point set, layoutMeasureLine hides the shapes and updateInfoProperty
        // fills only the start label.
        layoutMeasureLine(pageBox);
        updateInfoProperty();
        // Cleared on every press so that only drag events after this press can make the following
        // release fix the end point.
        dragged = false;
    }

    /**
     * Snaps endPoint relative to startPoint. When |tan| of the angle lies within 0.4 of 1 (about
     * 31° to 54°), the end moves onto the diagonal at the same distance; otherwise it moves onto
     * the horizontal or vertical, whichever axis has the larger offset. E.g. start (0,0), end
     * (100,80): tan 0.8 picks the diagonal, dist 128.06, end (90.55,90.55); end (100,30): tan 0.3
     * picks horizontal, end (100,0).
     */
    private void modifyEndPoint() {
        double dx = endPoint.getX() - startPoint.getX();
        double dy = endPoint.getY() - startPoint.getY();
        double dist = Math.sqrt(dx * dx + dy * dy);
        double angle = calcAngle(startPoint, endPoint);
        if (Math.abs(Math.abs(Math.tan(angle)) - 1) < 0.4) {
            // 近似45度
            double x = startPoint.getX() + signum(dx) * dist * Math.cos(Math.PI / 4);
            double y = startPoint.getY() + signum(dy) * dist * Math.sin(Math.PI / 4);
            endPoint = new Point2D(x, y);
        } else if (Math.abs(dx) > Math.abs(dy)) {
            endPoint = new Point2D(endPoint.getX(), startPoint.getY());
        } else {
            // Also taken when dx and dy are both zero (atan2 gives 0, tan 0), which leaves the end
            // on the start point.
            endPoint = new Point2D(startPoint.getX(), endPoint.getY());
        }
    }

    private void onMouseReleased(MouseEvent e) {
        //按住Ctrl键时不处理
        if (e.isControlDown()) {
            return;
        }

        PageBox pageBox = (PageBox) e.getSource();
        // Fixes the end point only if a drag happened since the press and the measurement is still
        // open; a plain click-release leaves it open, so the next press sets the end point
        // instead.
        if (startPoint != null && dragged && !measureCompleted) {
            //通过鼠标拖动设置终点，如果按住shift则终点将调整到水平、垂直或45度线上
            endPoint = convertToContentPtPoint(pageBox, e.getX(), e.getY());
            if (e.isShiftDown()) {
                modifyEndPoint();
            }
            measureCompleted = true;
            layoutMeasureLine(pageBox);
            updateInfoProperty();
            // Consumed so the release does not travel on to handlers further up the event chain.
            e.consume();
        }
        dragged = false;
    }

    private void onMouseMovedOrDragged(MouseEvent e) {
        //按住Ctrl键时不处理
        if (e.isControlDown()) {
            return;
        }

        PageBox pageBox = (PageBox) e.getSource();
        // While a measurement is open, the end point follows the cursor as a live preview with the
        // same shift snapping; once it is completed, moves leave it unchanged.
        if (startPoint != null && !measureCompleted) {
            endPoint = convertToContentPtPoint(pageBox, e.getX(), e.getY());
            if (e.isShiftDown()) {
                modifyEndPoint();
            }
            layoutMeasureLine(pageBox);
            updateInfoProperty();
            e.consume();

            // Only a drag sets dragged, so plain movement between two clicks does not let a
            // release complete the measurement.
            if (e.getEventType() == MOUSE_DRAGGED) {
                dragged = true;
            }
        }
    }

    /**
     * Texts are built from the stored PT values, each converted by toSysUnitValue before display.
     */
    private void updateInfoProperty() {
        if (startPoint != null) {
            startPointLabel.setText("起点: " + new UnitValue(startPoint.getX(), Unit.PT).toSysUnitValue() +
                    ", " + new UnitValue(startPoint.getY(), Unit.PT).toSysUnitValue());
        } else {
            startPointLabel.setText("");
        }

        if (endPoint != null) {
            endPointLabel.setText("终点: " + new UnitValue(endPoint.getX(), Unit.PT).toSysUnitValue() +
                    ", " + new UnitValue(endPoint.getY(), Unit.PT).toSysUnitValue());
        } else {
            endPointLabel.setText("");
        }

        if (startPoint != null && endPoint != null) {
            double sx = startPoint.getX(), sy = startPoint.getY(),
                    ex = endPoint.getX(), ey = endPoint.getY();
            double dist = Math.sqrt((ex - sx) * (ex - sx) + (ey - sy) * (ey - sy));
            UnitValue horDistValue = new UnitValue(Math.abs(ex - sx), Unit.PT).toSysUnitValue();
            UnitValue verDistValue = new UnitValue(Math.abs(ey - sy), Unit.PT).toSysUnitValue();
            UnitValue distValue = new UnitValue(dist, Unit.PT).toSysUnitValue();
            // Gives the acute angle between the segment and the horizontal: atan2 in degrees,
            // absolute value, folded when above 90. E.g. start (0,0), end (-100,-100): atan2 gives
            // -135°, abs 135, folded to 45.
            double angle = Math.abs(Math.toDegrees(calcAngle(startPoint, endPoint)));
            if (angle > 90) {
                angle = 180 - angle;
            }

            horDistLabel.setText("水平: " + horDistValue);
            verDistLabel.setText("垂直: " + verDistValue);
            distLabel.setText("距离: " + distValue);
            angleLabel.setText("角度: " + angleFormat.format(angle) + "°");
        } else {
            horDistLabel.setText("");
            verDistLabel.setText("");
            distLabel.setText("");
            angleLabel.setText("");
        }
    }

    /**
     * Shapes are attached to the given page box before drawing; without both points all six are
     * only hidden, not removed.
     */
    private void layoutMeasureLine(PageBox pageBox) {
        if (startPoint != null && endPoint != null) {
            ensureAddedToPageBox(pageBox, line, lineFill, startCross, startCrossFill, endCross, endCrossFill);
            Point2D start = convertToPageBoxPixel(pageBox, startPoint.getX(), startPoint.getY());
            Point2D end = convertToPageBoxPixel(pageBox, endPoint.getX(), endPoint.getY());
            drawLine(line, start, end);
            drawLine(lineFill, start, end);
            drawCrossAt(startCross, start);
            drawCrossAt(startCrossFill, start);
            drawCrossAt(endCross, end);
            drawCrossAt(endCrossFill, end);
            line.setVisible(true);
            lineFill.setVisible(true);
            startCross.setVisible(true);
            startCrossFill.setVisible(true);
            endCross.setVisible(true);
            endCrossFill.setVisible(true);
        } else {
            line.setVisible(false);
            lineFill.setVisible(false);
            startCross.setVisible(false);
            startCrossFill.setVisible(false);
            endCross.setVisible(false);
            endCrossFill.setVisible(false);
        }
    }

    /**
     * Angle of the vector from s to e, measured from the positive x axis.
     */
    private double calcAngle(Point2D s, Point2D e) {
        double y = e.getY() - s.getY();
        double x = e.getX() - s.getX();
        return atan2(y, x); //得到值域为[-Pi, Pi]的弧度
    }

    private void drawLine(Path line, Point2D s, Point2D e) {
        line.getElements().clear();
        //对坐标进行取整加0.5像素偏移，抗锯齿处理
        double sx = round(s.getX()) + 0.5, sy = round(s.getY()) + 0.5,
                ex = round(e.getX()) + 0.5, ey = round(e.getY()) + 0.5;
        double dist = Math.sqrt((ex - sx) * (ex - sx) + (ey - sy) * (ey - sy));
        // For segments of at least 40 px, the path adds a 40 px horizontal reference line from the
        // start toward the end's side and an arc of radius 30 from the segment to that line,
        // marking the displayed angle.
        if (dist >= 40) { //长度不小于40时绘制角度圆弧
            double r = 30; //角度圆弧半径
            double t = 40; //水平参考线长度
            double tx = ex > sx ? sx + t : sx - t, rx = ex > sx ? sx + r : sx - r;
            double angle = calcAngle(s, e);
            double rx1 = sx + r*cos(angle), ry1 = sy + r*sin(angle);
            // False when the end lies right and below, or left-or-level and above-or-level of the
            // start, and true in the other two quadrants, so the arc direction is chosen per
            // quadrant; the small arc is always used.
            boolean sweepFlag = !((ex > sx && ey > sy) || (ex <= sx && ey <= sy));
            line.getElements().add(new MoveTo(tx, sy));
            line.getElements().add(new LineTo(sx, sy));
            line.getElements().add(new LineTo(ex, ey));
            // A second MoveTo starts the arc on the segment at radius r from the start and ends it
            // on the reference line at rx.
            line.getElements().add(new MoveTo(rx1, ry1));
            line.getElements().add(new ArcTo(r, r, 0, rx, sy, false, sweepFlag));
        } else {
            line.getElements().add(new MoveTo(sx, sy));
            line.getElements().add(new LineTo(ex, ey));
        }
    }

    /**
     * Draws a 10 px plus sign centred on pos, rounded the same way as drawLine so the cross centre
     * meets the line end.
     */
    private void drawCrossAt(Path cross, Point2D pos) {
        double halfCrossLen = 5;
        double x = round(pos.getX()) + 0.5, y = round(pos.getY()) + 0.5;
        //对端点进行取整加0.5像素偏移，以使line与cross都能够实现抗锯齿处理
        cross.getElements().setAll(
                new MoveTo(x - halfCrossLen, y),
                new LineTo(x + halfCrossLen, y),
                new MoveTo(x, y - halfCrossLen),
                new LineTo(x, y + halfCrossLen)
        );
    }

    /**
     * Attaches any node not yet a child of pageBox (JavaFX detaches a node from its former parent
     * on add) and brings each node to front in argument order, so the last one ends topmost and
     * all stay above the page content.
     */
    private void ensureAddedToPageBox(PageBox pageBox, Node... nodes) {
        for (Node node : nodes) {
            if (node.getParent() != pageBox) {
                pageBox.getChildren().add(node);
            }
            node.toFront();
        }
    }

    /**
     * Layout callback registered by activate; it redraws only when the box just laid out is
     * currentPageBox, recomputing pixel positions from the PT points.
     */
    @Override
    public void accept(PageBox pageBox) {
        if (currentPageBox == pageBox) {
            layoutMeasureLine(pageBox);
        }
    }

    /**
     * Calls deActivate first so a previous set of page boxes is unhooked and its dialog closed;
     * the list must not be empty because its first element supplies the dialog's owner window.
     */
    public void activate(List<PageBox> pageBoxes) {
        deActivate();

        activated.set(true);

        this.pageBoxes = pageBoxes;

        for (PageBox pageBox : pageBoxes) {
            pageBox.addEventHandler(MOUSE_PRESSED, this);
            pageBox.addEventHandler(MOUSE_RELEASED, this);
            pageBox.addEventHandler(MOUSE_MOVED, this);
            pageBox.addEventHandler(MOUSE_DRAGGED, this);
            pageBox.addLayoutCallback(this);
            pageBox.setCursor(Cursor.CROSSHAIR);
            pageBox.setAuxToolActivated(true);
        }

        // Points and flags restart; currentPageBox stays as it was until a press lands on another
        // box.
        startPoint = null;
        endPoint = null;
        measureCompleted = false;
        dragged = false;

        initInfoDialog(FXUtil.getWindow(pageBoxes.get(0)));
    }

    /**
     * Acts only while activated, so repeated calls do nothing.
     */
    public void deActivate() {
        if (pageBoxes != null) {
            activated.set(false);

            for (PageBox pageBox : pageBoxes) {
                pageBox.removeEventHandler(MOUSE_PRESSED, this);
                pageBox.removeEventHandler(MOUSE_RELEASED, this);
                pageBox.removeEventHandler(MOUSE_MOVED, this);
                pageBox.removeEventHandler(MOUSE_DRAGGED, this);
                pageBox.removeLayoutCallback(this);
                pageBox.setCursor(Cursor.DEFAULT);
                pageBox.setAuxToolActivated(false);
                // Removing the shapes from every box covers whichever box currently holds them.
                ObservableList<Node> children = pageBox.getChildren();
                children.remove(startCross);
                children.remove(startCrossFill);
                children.remove(endCross);
                children.remove(endCrossFill);
                children.remove(line);
                children.remove(lineFill);
            }
            pageBoxes = null;
            startPointLabel.setText("");
            endPointLabel.setText("");
            horDistLabel.setText("");
            verDistLabel.setText("");
            distLabel.setText("");
            angleLabel.setText("");

            if (infoDialog != null) {
                infoDialog.close();
                infoDialog = null;
            }
        }
    }

    public boolean isActivated() {
        return activated.get();
    }

    /**
     * Lets callers observe activation, including deactivation triggered by closing the dialog.
     */
    public ReadOnlyBooleanProperty activatedProperty() {
        return activated;
    }
}

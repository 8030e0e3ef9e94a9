/*
 * Draws a ruler along one edge of a scrolled PageBox, with tick marks and labels in a chosen unit,
 * a red line that follows the mouse over the page, and ways to add, edit or remove guide lines.
 * setScrollPane listens to the scroll pane's content and its scroll value on the ruler's axis, and
 * updatePageBox binds the ruler to the content only when it is a PageBox. Layout callbacks and
 * scroll changes request a new layout, and layoutChildren then redraws the background and ticks
 * from the PageBox's zoom and coordinate conversions. Tick lines and labels are nodes reused by
 * index from two caches, so a redraw hides them all and shows only the ones it positions again.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Unit;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.ContextMenuEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.text.Font;
import javafx.scene.transform.Transform;

class PageBoxRuler extends Pane {

    /**
     * Shared by all rulers and looked up by the current unit in valueToString. The trailing spaces
     * in each pattern are part of the text that calcInterval measures, so they widen the label
     * spacing.
     */
    private static Map<Unit, NumberFormat> unitFormatMap = new HashMap<>();

    /**
     * Must stay in ascending order, because calcInterval returns the first entry larger than the
     * measured label spacing.
     */
    private static double[] predefinedIntervals; // 预定义的多个interval, 从小到大

    static {
        unitFormatMap.put(Unit.PT, new DecimalFormat("0.# pt  "));
        unitFormatMap.put(Unit.CM, new DecimalFormat("0.# cm  "));
        unitFormatMap.put(Unit.MM, new DecimalFormat("0.# mm  "));
        unitFormatMap.put(Unit.INCH, new DecimalFormat("0.## in  "));

        predefinedIntervals = new double[]{0.01, 0.02, 0.05, 0.1, 0.2, 0.5, 1.0, 2.0, 5.0, 10.0, 20.0, 50.0, 100.0,
                200.0, 500.0, 1000.0, 2000.0, 5000.0, 10000.0};
    }

    private boolean hor; // 方向; true表示水平方向

    private double rulerSize = 20; // 标尺的高度或宽度
    private Unit unit = Unit.MM;
    private boolean positiveDirection = true; // 刻度正方向, 水平方向向右为正, 垂直方向向下为正
    /**
     * Used in ruler units, not pixels: convertValueToPosition adds it to a tick value before
     * multiplying by the pixel-per-unit scale.
     */
    private double zeroPosition = 0; // 刻度零点在PageBox的相对位置

    private Font labelFont = new Font(null, 12);

    private PageBox pageBox;
    private ScrollPane scrollPane;
    private Region contentAreaBackground = new Region();
    private Label measureLabel = new Label(); // 用于测量刻度数字字符串的宽度
    private Rectangle clip = new Rectangle();
    private Line mousePositionLine; // 用于指示鼠标在标尺上的位置

    private ArrayList<Line> tickLineCache = new ArrayList<>(); // 刻度线节点
    private ArrayList<Label> tickLabelCache = new ArrayList<>(); // 刻度值的文本节点

    /**
     * The request goes through runLater rather than being made inline, so it is issued after the
     * current PageBox callback has returned.
     */
    private Consumer<PageBox> pageBoxLayoutCallback = (pageBox) -> {
        Platform.runLater(() -> requestLayout());
    };

    // 当水平/垂直滚动发生变化时调用
    private InvalidationListener layoutListener = e -> {
        Platform.runLater(() -> requestLayout());
    };

    /**
     * A new scroll pane content can replace the PageBox, so the ruler re-binds each time the
     * content changes.
     */
    private InvalidationListener scrollPaneContentListener = (Observable o) -> {
        updatePageBox();
    };

    /**
     * -1 means no interval is cached yet; setUnit sets it back to -1 so the next layoutTicks
     * recomputes the interval.
     */
    private double lastZoomScale = -1;
    /**
     * Only read once lastZoomScale matches the current zoom, so this starting value is replaced
     * before it is ever used.
     */
    private double lastTickInterval = 100; // 上次计算的刻度间隔

    private EventHandler<MouseEvent> pageBoxMouseMoveHandler = event -> onPageBoxMouseMove(event);
    private EventHandler<MouseEvent> pageBoxMouseExitHandler = event -> onPageBoxMouseExit(event);

    /**
     * 右键菜单
     */
    private ContextMenu contextMenu = null;
    private MenuItem addGuideLineMenuItem;
    private Menu editGuideLineMenu;
    private Menu removeGuideLineMenu;

    /**
     * Non-null only between a drag that leaves the ruler and the mouse release, or until the
     * pointer comes back inside the ruler.
     */
    private PageBoxGuideLine draggingGuideLine = null; // 当前在拖拽的辅助线

    public PageBoxRuler(boolean hor) {
        getStyleClass().add("pagebox_ruler");
        getStyleClass().add(hor ? "hor" : "ver");

        this.hor = hor;

        contentAreaBackground.getStyleClass().add("content_area");

        getChildren().add(contentAreaBackground);
        getChildren().add(measureLabel);
        // The clip is sized to the ruler in each layoutChildren, so ticks and labels placed past
        // the ruler's edge are cut off.
        setClip(clip);

        // The measuring label stays hidden and unmanaged, so stringWidth can set its text without
        // the label being seen or changing the ruler's preferred size.
        measureLabel.setVisible(false);
        measureLabel.setManaged(false);

        // 防止contentAreaBackground影响到父控件的默认大小
        contentAreaBackground.setManaged(false);

        addEventHandler(MouseEvent.MOUSE_PRESSED, event -> onMousePressed(event));
        addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> onMouseDragged(event));
        addEventHandler(MouseEvent.MOUSE_RELEASED, event -> onMouseReleased(event));
        addEventHandler(ContextMenuEvent.ANY, event -> onContextMenu(event));
    }

    public ScrollPane getScrollPane() {
        return scrollPane;
    }

    /**
     * Listeners are moved from the old pane to the new one, so only one pane at a time can trigger
     * relayouts. A horizontal ruler follows hvalue and a vertical one follows vvalue.
     */
    public void setScrollPane(ScrollPane scrollPane) {
        if (this.scrollPane != null) {
            this.scrollPane.contentProperty().removeListener(scrollPaneContentListener);
            if (hor) {
                this.scrollPane.hvalueProperty().removeListener(layoutListener);
            } else {
                this.scrollPane.vvalueProperty().removeListener(layoutListener);
            }
        }

        this.scrollPane = scrollPane;

        if (scrollPane != null) {
            this.scrollPane.contentProperty().addListener(scrollPaneContentListener);
            if (hor) {
                this.scrollPane.hvalueProperty().addListener(layoutListener);
            } else {
                this.scrollPane.vvalueProperty().addListener(layoutListener);
            }
        }

        updatePageBox();
    }

    /**
     * Handlers are removed from the old PageBox before the new one is looked up. If the content is
     * missing or is not a PageBox, pageBox becomes null, and layout and the mouse handlers then do
     * nothing.
     */
    private void updatePageBox() {
        if (pageBox != null) {
            // 原pageBox移除
            pageBox.removeLayoutCallback(pageBoxLayoutCallback);

            pageBox.removeEventHandler(MouseEvent.MOUSE_MOVED, pageBoxMouseMoveHandler);
            pageBox.removeEventHandler(MouseEvent.MOUSE_DRAGGED, pageBoxMouseMoveHandler);
            pageBox.removeEventHandler(MouseEvent.MOUSE_EXITED, pageBoxMouseExitHandler);
        }

        PageBox pb = null;
        if (scrollPane != null && scrollPane.getContent() instanceof PageBox) {
            pb = (PageBox) scrollPane.getContent();
        }
        pageBox = pb;

        if (pageBox != null) {
            pageBox.addLayoutCallback(pageBoxLayoutCallback);

            pageBox.addEventHandler(MouseEvent.MOUSE_MOVED, pageBoxMouseMoveHandler);
            // Drags over the page go to the same handler as moves, so the position line keeps
            // following the pointer while a button is held.
            pageBox.addEventHandler(MouseEvent.MOUSE_DRAGGED, pageBoxMouseMoveHandler);
            pageBox.addEventHandler(MouseEvent.MOUSE_EXITED, pageBoxMouseExitHandler);
        }
    }

    private void onPageBoxMouseExit(MouseEvent e) {
        if (mousePositionLine != null) {
            mousePositionLine.setVisible(false);
        }
    }

    /**
     * The pointer position is snapped and shifted by 0.5 so the one-pixel line falls on a pixel
     * centre. It is then converted from PageBox pixels to content points and back out to viewport
     * pixels, which is where the ruler draws it.
     */
    private void onPageBoxMouseMove(MouseEvent e) {
        double mousePosInPageBoxPixel = snapPosition(hor ? e.getX() : e.getY()) + 0.5;
        double mousePosInContentPt =
                pageBox.convertPosition(mousePosInPageBoxPixel, hor, PageBox.ConvertType.PAGEBOX_PIXEL_TO_CONTENT_PT);

        double mousePosInViewportPixel =
                pageBox.convertPosition(mousePosInContentPt, hor, PageBox.ConvertType.CONTENT_PT_TO_VIEWPORT_PIXEL);

        Insets insets = getInsets();
        if (hor) {
            drawLine(mousePosInViewportPixel, insets.getTop(), mousePosInViewportPixel,
                    getHeight() - insets.getBottom(), Color.RED, -1);
        } else {
            drawLine(insets.getLeft(), mousePosInViewportPixel, getWidth() - insets.getRight(), mousePosInViewportPixel,
                    Color.RED, -1);
        }
    }

    public double getRulerSize() {
        return rulerSize;
    }

    public void setRulerSize(double rulerSize) {
        this.rulerSize = rulerSize;
        requestLayout();
    }

    public Unit getUnit() {
        return unit;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
        // Switching units changes the label widths and the scale, so the cached tick interval is
        // dropped.
        lastZoomScale = -1;
        requestLayout();
    }

    public Font getLabelFont() {
        return labelFont;
    }

    public void setLabelFont(Font labelFont) {
        this.labelFont = labelFont;
        requestLayout();
    }

    @Override
    protected void layoutChildren() {
        double width = getWidth();
        double height = getHeight();

        clip.setX(0);
        clip.setY(0);
        clip.setWidth(width);
        clip.setHeight(height);

        // Every cached node is hidden first. The drawing calls below make visible again only the
        // nodes they use, so leftover nodes from a longer ruler stay hidden.
        tickLineCache.forEach(line -> line.setVisible(false));
        tickLabelCache.forEach(label -> label.setVisible(false));

        if (scrollPane == null || pageBox == null) {
            contentAreaBackground.setVisible(false);
            return;
        }

        contentAreaBackground.setVisible(true);

        double zoomScale = pageBox.getZoomScale();
        // Index 0 is taken as the content width and index 1 as the height, both in points,
        // depending on the ruler's axis.
        double[] result = pageBox.calcContentSizeAndTopPagePosition();
        Insets padding = getInsets();
        double left = padding.getLeft();
        double top = padding.getTop();
        double right = padding.getRight();
        double bottom = padding.getBottom();

        double pageSizeInPt = result[hor ? 0 : 1];
        double pageSizeInPixel = pageSizeInPt * zoomScale;
        // Content point 0 converted to viewport pixels gives where the page starts on the ruler
        // once scrolling is applied.
        double startPositionInPixel = pageBox.convertPosition(0, hor, PageBox.ConvertType.CONTENT_PT_TO_VIEWPORT_PIXEL);
        if (hor) {
            // The background covers the page's extent along the axis and the ruler's thickness
            // less its insets across it. For example, a 20-pixel ruler with 1-pixel top and bottom
            // insets gives a band 18 pixels tall.
            contentAreaBackground.resizeRelocate(startPositionInPixel, top, pageSizeInPixel, rulerSize - top - bottom);
        } else {
            contentAreaBackground.resizeRelocate(left, startPositionInPixel, rulerSize - left - right, pageSizeInPixel);
        }

        // 绘制刻度线和标签
        if (pageSizeInPt > 0) {
            layoutTicks(startPositionInPixel, pageSizeInPt);
        }
    }

    /**
     * 计算并绘制刻度线和刻度值
     *
     * @param posInPixel    页面起始点在标尺(在PageBox中)的位置
     * @param pageSizeInPt  页面大小
     */
    private void layoutTicks(double posInPixel, double pageSizeInPt) {
        double zoomScale = pageBox.getZoomScale();
        double pageSizeInPixel = pageSizeInPt * zoomScale;

        double interval; // 刻度间隔的值
        // The interval is recomputed only when the zoom or unit changes. Changes to font, zero point
        // or page size alone keep the cached interval, so labels can crowd or spread until the
        // next zoom change.
        if (zoomScale == lastZoomScale) {
            interval = lastTickInterval;
        } else {
            interval = calcInterval(posInPixel, posInPixel + pageSizeInPixel);
            lastZoomScale = zoomScale;
            lastTickInterval = interval;
        }

        double min = posInPixel;
        double max = posInPixel + pageSizeInPixel;

        int tickIndex = 0;
        int tickLabelIndex = 0;

        Insets insets = getInsets();

        // Each tick is a tenth of the interval: with interval 5, tick i sits at value i * 0.5 and
        // every tenth tick (values 0, 5, 10, ...) gets a label. Ticks go from value 0 in one
        // direction until one falls outside the range, then the inner loop goes the other way from
        // -interval/10 until it also leaves the range and returns. Both loops end only through
        // paintTickLine reporting out of range.
        for (int i = 0; ; i++) {
            double f = (i * interval) / 10;
            double tickSize = calcTickSize(i);
            // Value 0 is drawn blue to mark the ruler's zero point, and all other ticks are gray.
            // The tick and label indexes keep counting across both loops, so every drawn node has
            // its own cache slot.
            boolean outOfRange = paintTickLine(posInPixel, f, tickSize, i == 0 ? Color.BLUE : Color.GRAY, tickIndex++,
                    min, max, insets);

            // 每10个刻度线, 绘制一次刻度值
            if (i % 10 == 0) {
                paintTickValue(posInPixel, f, tickLabelIndex++, min, max);
            }

            if (outOfRange) {
                for (int i1 = 1; ; i1++) {
                    f = (-i1 * interval) / 10;

                    tickSize = calcTickSize(i1);
                    outOfRange = paintTickLine(posInPixel, f, tickSize, Color.GRAY, tickIndex++, min, max, insets);

                    // 每10个刻度线, 绘制一次刻度值
                    if (i1 % 10 == 0) {
                        paintTickValue(posInPixel, f, tickLabelIndex++, min, max);
                    }

                    if (outOfRange) {
                        return;
                    }
                }
            }
        }
    }

    /**
     * 计算第i个刻度线的长度
     */
    protected double calcTickSize(int i) {
        if (i % 10 == 0) { // 每10格, 长线; 所占标尺的长度
            return 1.0;
        } else if (i % 5 == 0) { // 每5格, 中线; 所占标尺的长度
            return 0.35;
        } else { // 短线; 所占标尺的长度
            return 0.2;
        }
    }

    /**
     * 把刻度值转为PageBox中的坐标
     */
    private double convertValueToPosition(double value) {
        double scale = pageBox.getZoomScale() * unit.getDotsPerUnit();
        double position;
        if (positiveDirection) {
            // 水平向右, 垂直向下为正
            position = (zeroPosition + value) * scale;
        } else { // 水平向左, 垂直向上为正
            position = (zeroPosition - value) * scale;
        }
        return position;
    }

    /**
     * 绘制刻度线所表示的数字标签
     */
    private void paintTickValue(double startPos, double value, int tickLabelIndex, double min, double max) {
        // Only the upper end is checked here, since labels are drawn only for ticks that
        // paintTickLine has already placed.
        double paintPos = startPos + convertValueToPosition(value);
        if (paintPos > max) {
            return;
        }

        if (hor) {
            // A horizontal label sits 2 pixels to the right of its tick. A vertical label sits 2
            // pixels above its tick and is then rotated below.
            drawString(valueToString(value), paintPos + 2, 0, tickLabelIndex);
        } else {
            drawString(valueToString(value), 0, paintPos - 2, tickLabelIndex);
        }
    }

    private void drawString(String str, double x, double y, int tickLabelIndex) {
        Label label = null;

        // The label at the given index is reused if it exists. Otherwise a new unmanaged label is
        // appended, so the cache grows only to the largest count any layout has needed.
        if (tickLabelIndex < tickLabelCache.size()) {
            label = tickLabelCache.get(tickLabelIndex);
        } else {
            label = new Label();
            label.getStyleClass().add("tick_label");

            label.setManaged(false);

            tickLabelCache.add(label);
            getChildren().add(label);
        }

        label.setText(str);
        double w = label.prefWidth(-1);
        double h = label.prefHeight(-1);

        label.resizeRelocate(x, y - 2, w, h);
        if (!hor) {
            // The transforms are replaced with setAll, not appended, so reusing a label in each
            // layout does not stack rotations. The label turns 90 degrees about its origin and is
            // then shifted by its own height.
            label.getTransforms().setAll(Transform.rotate(90, 0, 0), Transform.translate(6, -h + 2));
        }

        label.setVisible(true);
        label.setFont(labelFont);
    }

    /**
     * 绘制刻度线
     *
     * @return 超出范围后返回true; 否则返回false
     */
    private boolean paintTickLine(double startPos, double value, double tickSize, Color color, int tickLineIndex,
                                  double min, double max, Insets insets) {
        // The check against min comes before drawing, so a tick before the range is never shown. A
        // tick past max is drawn and then reported, so the last tick just beyond the page end
        // stays visible.
        double paintPos = snapPosition(startPos + convertValueToPosition(value)) + 0.5;
        if (paintPos < min) {
            return true;
        }

        if (hor) {
            double hei = getHeight();
            double tickLen = rulerSize * tickSize;
            drawLine(paintPos, hei - insets.getBottom() - tickLen, paintPos, rulerSize - insets.getBottom(), color,
                    tickLineIndex);
        } else {
            double wid = getWidth();
            double tickLen = rulerSize * tickSize;
            drawLine(wid - insets.getRight() - tickLen, paintPos, rulerSize - insets.getRight(), paintPos, color,
                    tickLineIndex);
        }

        if (paintPos > max) {
            return true;
        }

        return false;
    }

    /**
     * 绘制线段
     *
     * @param tickLineIndex 当tickLineIndex为-1时, 绘制鼠标位置线且不加入缓存;
     */
    private void drawLine(double x1, double y1, double x2, double y2, Color color, int tickLineIndex) {
        Line line = null;

        // The mouse-position line is made on first use and brought to the front each time, so it
        // stays above tick lines that are added to the children later.
        if (tickLineIndex < 0) { // 绘制鼠标位置线且不缓存
            if (mousePositionLine == null) {
                mousePositionLine = new Line();
                mousePositionLine.setStrokeLineCap(StrokeLineCap.BUTT);

                mousePositionLine.setManaged(false);

                getChildren().add(mousePositionLine);
            }
            line = mousePositionLine;
            line.toFront();
            line.setVisible(true);
        } else if (tickLineIndex < tickLineCache.size()) {
            line = tickLineCache.get(tickLineIndex);
        } else {
            line = new Line();
            line.setStrokeLineCap(StrokeLineCap.BUTT);

            line.setManaged(false);

            tickLineCache.add(line);
            getChildren().add(line);
        }

        line.setStartX(x1);
        line.setStartY(y1);
        line.setEndX(x2);
        line.setEndY(y2);
        line.setVisible(true);

        line.setStroke(color);
    }

    /**
     * 计算刻度间的间隔值
     */
    private double calcInterval(double rangeMinInPixel, double rangeMaxInPixel) {
        // The visible pixel range is converted to ruler values at both ends, so the widest label
        // the range can show is measured. For example, values running from 0 to 210 in mm give
        // "210 mm  " as the longer string.
        double scale = pageBox.getZoomScale() * unit.getDotsPerUnit();
        double maxValue, minValue;
        if (hor) {
            if (positiveDirection) {
                maxValue = rangeMaxInPixel / scale - zeroPosition;
                minValue = rangeMinInPixel / scale - zeroPosition;
            } else {
                maxValue = zeroPosition - rangeMinInPixel / scale;
                minValue = zeroPosition - rangeMaxInPixel / scale;
            }
        } else {
            if (positiveDirection) {
                maxValue = rangeMaxInPixel / scale - zeroPosition;
                minValue = rangeMinInPixel / scale - zeroPosition;
            } else {
                maxValue = zeroPosition - rangeMinInPixel / scale;
                minValue = zeroPosition - rangeMaxInPixel / scale;
            }
        }

        // 数字字符串
        String maxValueStr = valueToString(maxValue), minValueStr = valueToString(minValue);
        String maxLenStr = maxValueStr.length() > minValueStr.length() ? maxValueStr : minValueStr;

        // 预计字符串宽度
        double labelWid = stringWidth(String.valueOf(maxLenStr)) + 2;
        // The label width in pixels is divided by the pixels per unit, giving the smallest value
        // step whose labels do not overlap. For example, a width of 42 at a scale of 4 gives 10.5,
        // and the loop then picks 20.
        double interval = labelWid / scale;

        // 从预定义interval中选取一个interval
        for (double predefinedInterval : predefinedIntervals) {
            if (interval < predefinedInterval) {
                return predefinedInterval;
            }
        }

        // When even the largest predefined step is too small, the raw, unrounded interval is used.
        return interval;
    }

    private double stringWidth(String str) {
        measureLabel.setText(str);
        return measureLabel.prefWidth(-1);
    }

    /**
     * Uses the unit's decimal pattern. For example, 12.5 in mm gives "12.5 mm  ", 12.0 gives "12
     * mm  ", and inches keep up to two decimals.
     */
    protected String valueToString(double value) {
        return unitFormatMap.get(unit).format(value);
    }

    private void onMousePressed(MouseEvent e) {
        // Only a double-click adds a guide line. A single press does nothing here and lets a drag
        // begin.
        if (pageBox == null || e.getClickCount() < 2) {
            return;
        }

        // 双击增加辅助线
        double mousePosInPixel = hor ? e.getX() : e.getY();
        double positionInContentPt = pageBox.convertPosition(mousePosInPixel, hor,
                PageBox.ConvertType.VIEWPORT_PIXEL_TO_CONTENT_PT);
        // The new guide line runs across the ruler's axis, so a horizontal ruler adds a vertical
        // guide at the clicked X. It is then opened for adding with the same position.
        PageBoxGuideLine guideLine = pageBox.addGuideLine(!hor, positionInContentPt);
        guideLine.addOrEditGuideLine(pageBox, true, positionInContentPt);
    }

    /**
     * 按下左键拖动时, 拖出辅助线
     */
    private void onMouseDragged(MouseEvent e) {
        if (pageBox == null) {
            return;
        }

        // A positive value means the pointer has gone past the ruler's inner edge onto the page.
        // The value is that distance, and it is converted along the other axis.
        double mousePos = hor ? e.getY() - getHeight() : e.getX() - getWidth();
        if (mousePos > 0) { // 当鼠标位置在标尺外部时
            double positionInContentPt = pageBox.convertPosition(mousePos, !hor,
                    PageBox.ConvertType.VIEWPORT_PIXEL_TO_CONTENT_PT);
            // The first drag outside the ruler creates a guide line parallel to the ruler and
            // marks it as being edited. Later drag events only move that line.
            if (draggingGuideLine == null) {
                draggingGuideLine = pageBox.addGuideLine(hor, positionInContentPt);
                FXUtil.addStyleClassSafe("editing", draggingGuideLine);
                setCursor(hor ? Cursor.V_RESIZE : Cursor.H_RESIZE);
            } else {
                pageBox.modifyGuideLinePosition(draggingGuideLine, positionInContentPt);
            }
        } else if (draggingGuideLine != null) {
            pageBox.removeGuideLine(draggingGuideLine);
            draggingGuideLine = null;
        }
    }

    private void onMouseReleased(MouseEvent e) {
        double mousePos = hor ? e.getY() - getHeight() : e.getX() - getWidth();
        // Releasing over the page keeps the dragged line and opens it for adding. Releasing inside
        // the ruler removes it. Either way the drag state and cursor are reset.
        if (mousePos > 0 && draggingGuideLine != null) {
            double positionInContentPt = pageBox.convertPosition(mousePos, !hor,
                    PageBox.ConvertType.VIEWPORT_PIXEL_TO_CONTENT_PT);
            draggingGuideLine.addOrEditGuideLine(pageBox, true, positionInContentPt);
        } else if (draggingGuideLine != null) {
            pageBox.removeGuideLine(draggingGuideLine);
        }

        setCursor(Cursor.DEFAULT);
        draggingGuideLine = null;
    }

    private void onAddGuideLine(ActionEvent e) {
        if (pageBox == null) {
            return;
        }

        // The stored point is where the menu was requested, recorded in onContextMenu, not where
        // the menu item was clicked.
        Point2D pos = (Point2D) addGuideLineMenuItem.getUserData();

        double mousePosInPixel = hor ? pos.getX() : pos.getY();
        double positionInContentPt = pageBox.convertPosition(mousePosInPixel, hor,
                PageBox.ConvertType.VIEWPORT_PIXEL_TO_CONTENT_PT);
        PageBoxGuideLine guideLine = pageBox.addGuideLine(!hor, positionInContentPt);
        guideLine.addOrEditGuideLine(pageBox, true, positionInContentPt);
    }

    private void onEditGuideLine(ActionEvent e) {
        MenuItem menuItem = (MenuItem) e.getSource();
        // Each edit item carries its guide line as user data, set when the menu is rebuilt.
        PageBoxGuideLine guideLine = (PageBoxGuideLine) menuItem.getUserData();
        guideLine.addOrEditGuideLine(pageBox, false, guideLine.getPosition());
    }

    private void onRemoveGuideLine(ActionEvent e) {
        MenuItem menuItem = (MenuItem) e.getSource();
        PageBoxGuideLine guideLine = (PageBoxGuideLine) menuItem.getUserData();
        // The "All" item has no user data, so a null here means every guide line is removed.
        if (guideLine != null) {
            pageBox.removeGuideLine(guideLine);
        } else {
            pageBox.removeAllGuideLines();
        }
    }

    private void onContextMenu(ContextMenuEvent e) {
        // The menu and its three entries are built once. Only the edit and remove submenus are
        // refilled on each request.
        if (contextMenu == null) {
            contextMenu = new ContextMenu();
            addGuideLineMenuItem = new MenuItem("添加辅助线");
            addGuideLineMenuItem.setOnAction(action -> onAddGuideLine((ActionEvent) action));

            editGuideLineMenu = new Menu("编辑辅助线");
            removeGuideLineMenu = new Menu("删除辅助线");

            contextMenu.getItems().add(addGuideLineMenuItem);
            contextMenu.getItems().add(editGuideLineMenu);
            contextMenu.getItems().add(removeGuideLineMenu);
        }

        editGuideLineMenu.getItems().clear();
        removeGuideLineMenu.getItems().clear();

        List<PageBoxGuideLine> guideLines = pageBox == null ? null : pageBox.getGuideLines();
        if (pageBox != null && guideLines != null) {
            // 加入编辑辅助线的子菜单项
            PageBoxGuideLine[] lastLine = new PageBoxGuideLine[1];
            guideLines.stream().sorted().forEach(guideLine -> {
                String name = guideLine.toString();
                MenuItem editMenuItem = new MenuItem(name);
                MenuItem removeMenuItem = new MenuItem(name);
                editMenuItem.setUserData(guideLine);
                removeMenuItem.setUserData(guideLine);
                editMenuItem.setOnAction(action -> onEditGuideLine((ActionEvent) action));
                removeMenuItem.setOnAction(action -> onRemoveGuideLine((ActionEvent) action));

                // In the sorted list, a separator goes where a horizontal line is followed by a
                // vertical one, splitting the two groups in both submenus.
                if (lastLine[0] != null && lastLine[0].isHor() && !guideLine.isHor()) {
                    editGuideLineMenu.getItems().add(new SeparatorMenuItem());
                    removeGuideLineMenu.getItems().add(new SeparatorMenuItem());
                }

                editGuideLineMenu.getItems().add(editMenuItem);
                removeGuideLineMenu.getItems().add(removeMenuItem);

                lastLine[0] = guideLine;
            });
            List<MenuItem> removeMenuItems = removeGuideLineMenu.getItems();
            // The "All" entry is added only when at least one real guide line item exists, so
            // separators alone do not produce it.
            if (removeMenuItems.stream().anyMatch(item -> !(item instanceof SeparatorMenuItem))) {
                // 加入删除所有辅助线的菜单项
                MenuItem removeAllMenuItem = new MenuItem("所有");
                removeAllMenuItem.setOnAction(action -> onRemoveGuideLine((ActionEvent) action));

                removeGuideLineMenu.getItems().add(new SeparatorMenuItem());
                removeGuideLineMenu.getItems().add(removeAllMenuItem);
            }
        }

        addGuideLineMenuItem.setUserData(new Point2D(e.getX(), e.getY()));
        // Submenus with no items are hidden, so with no PageBox or no guide lines only the add
        // item shows.
        editGuideLineMenu.setVisible(!editGuideLineMenu.getItems().isEmpty());
        removeGuideLineMenu.setVisible(!removeGuideLineMenu.getItems().isEmpty());

        contextMenu.show(this, e.getScreenX(), e.getScreenY());
    }
}

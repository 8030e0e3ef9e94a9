/*
 * Marks text for replacement. The user drags one or more rectangles around characters, then
 * single-clicks to place a label showing the replacement text. update adds the rectangles to
 * rectList one drag at a time; a click shorter than 0.1 in both directions sets labelX/labelY and
 * finishes editing. layoutInPageBox rebuilds one Path from rounded rectangles plus a small box
 * with an equals sign at the label point, then lays out the text and the handles. getParamsString
 * and setParamsString store the count, the label point and four values per rectangle. There are
 * per-rectangle "Move_i"/"Resize_i" handles and one "Move" handle for the label.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.common.control.ErrorMessagePopup;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandleIconType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.RoundHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.StringJoiner;

import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;
import javafx.scene.transform.Transform;

/**
 * 替换标记
 */
public class ReplaceMark extends PageAnnotation {

    /**
     * Rectangles are kept in content points. Rectangle2D is immutable, so each edit stores a new
     * instance at the same index.
     */
    private List<Rectangle2D> rectList = new ArrayList<>();
    /**
     * Stays at INVALID_VALUE until a click places the label; while either coordinate is invalid
     * the equals sign and the text are not drawn.
     */
    private double labelX = INVALID_VALUE;
    private double labelY = INVALID_VALUE;

    private Path path; //绘制标记形状
    private Path thickPath = null;

    private Text label; //绘制替换标记提示文本
    private ErrorMessagePopup infoPopup; //绘制标注过程中的操作提示

    @Override
    public AnnotationType getType() {
        return AnnotationType.REPLACE;
    }

    @Override
    protected void layoutInPageBox(PageBox pageBox, Group group, double oriX, double oriY) {
        // The path, the text and the thick path are created and added once; each layout clears and
        // refills the path's elements.
        if (path == null) {
            path = new Path();
            path.setManaged(false); //此类批注的节点不使用流式布局

            label = new Text();
            label.setTextOrigin(VPos.TOP);
            label.setManaged(false);

            group.getChildren().add(path);
            group.getChildren().add(label);

            thickPath = initThickPath(group);

            updateStyle();
        }

        // These sums of snapped rectangle sizes are what size the label box further down.
        double widSum = 0.0;
        double heiSum = 0.0;
        int count = 0;
        path.getElements().clear();
        int index = 0;
        for (Rectangle2D rect : rectList) {
            // Zero-width or zero-height entries, such as the placeholder added on mouse press, are
            // skipped and do not count.
            if (rect.getWidth() == 0.0 || rect.getHeight() == 0.0) {
                continue;
            }
            double x1 = snapToPixel(pageBox.convertPosition(rect.getMinX() + oriX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double y1 = snapToPixel(pageBox.convertPosition(rect.getMinY() + oriY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double x2 = snapToPixel(pageBox.convertPosition(rect.getMaxX() + oriX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double y2 = snapToPixel(pageBox.convertPosition(rect.getMaxY() + oriY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            // The corner radius is a third of the shorter side: a 30x12 pixel rectangle gets r=4.
            double r = Math.min((x2 - x1) / 3.0, (y2 - y1) / 3.0);
            drawRoundedRect(path, x1, y1, x2 - x1, y2 - y1, r);
            count++;
            widSum += (x2 - x1);
            heiSum += (y2 - y1);

            // index counts only the drawn rectangles; it is used to look up the matching "Move_"
            // handle at the top-left and "Resize_" handle at the bottom-right.
            AdjustHandle h = getAdjustHandleByName("Move_" + index);
            if (h != null) {
                setAdjustHandlePosition(h, Pos.CENTER, x1, y1);
            }

            h = getAdjustHandleByName("Resize_" + index);
            if (h != null) {
                setAdjustHandlePosition(h, Pos.CENTER, x2, y2);
            }

            index++;
        }

        //绘制提示符号串和文本框
        //若仅有说明文本，未标注任何字符，则不绘制提示串符号和提示文本
        label.setVisible(false); //提示文本默认不可见
        // The label is drawn only when the label point is valid and at least one rectangle was
        // drawn, so a lone label point shows nothing.
        if (allValid(this.labelX, this.labelY) && count > 0) {
            //计算原点位置
            double lx = snapToPixel(pageBox.convertPosition(this.labelX + oriX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double ly = snapToPixel(pageBox.convertPosition(this.labelY + oriY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            //计算原点方框尺寸
            double s = Math.min(widSum / count, heiSum / count);
            drawRoundedRect(path, lx, ly - s / 2.0, s, s, s / 2.5);
            double scale = pageBox.getZoomScale();
            // Two short horizontal strokes form an equals sign. They run 5 to 13 zoomed units
            // right of the box, at 2 zoomed units above and below ly.
            path.getElements().addAll(
                    new MoveTo(snapToPixel(lx + s + 5.0 * scale), snapToPixel(ly - 2.0 * scale)),
                    new LineTo(snapToPixel(lx + s + 13.0 * scale), snapToPixel(ly - 2.0 * scale)),
                    new MoveTo(snapToPixel(lx + s + 5.0 * scale), snapToPixel(ly + 2.0 * scale)),
                    new LineTo(snapToPixel(lx + s + 13.0 * scale), snapToPixel(ly + 2.0 * scale))
            );

            label.setVisible(true);
            updateTextFont(label);
            label.setText(this.getCorrection());
            // Wrapping is reset to 0 first so that prefWidth measures the unwrapped text; text
            // wider than 200 is then wrapped at 200, before the zoom scale is applied.
            label.setWrappingWidth(0.0);
            if (label.prefWidth(-1) > 200.0) {
                label.setWrappingWidth(200.0);
            } else {
                label.setWrappingWidth(0.0);
            }
            Bounds labelBounds = label.getBoundsInLocal();
            double labelHeight = labelBounds.getHeight();
            // The text starts 35 zoomed units right of the label point and is shifted up by about
            // half its scaled height to line up with the equals sign.
            label.setLayoutX(lx + 35.0 * scale);
            label.setLayoutY(ly - labelHeight / 1.8 * scale);
            // The text is scaled as a node instead of changing its font size, so the font stays at
            // the 18 set in updateStyle.
            label.getTransforms().setAll(new Scale(scale, scale));

            snLabel.autosize();
            snLabel.toFront();
            // Puts the serial-number label over the label box's top-left, offset by 60% of the
            // label's own size.
            snLabel.setLayoutX(Math.round(lx - snLabel.getWidth() * 0.6));
            snLabel.setLayoutY(Math.round(ly - s / 2.0 - snLabel.getHeight() * 0.6));

            AdjustHandle h = getAdjustHandleByName("Move");
            if (h != null) {
                setAdjustHandlePosition(h, Pos.CENTER, lx, ly);
            }
        }

        // The thick path is rebuilt from the finished path at the current zoom, so it also covers
        // the label box and the equals sign.
        updateThickPath(thickPath, path, pageBox.getZoomScale());
    }

    @Override
    public String getParamsString() {
        // Locale.ROOT keeps '.' as the decimal separator so it can't clash with the comma joiner.
        // "0.#" keeps at most one decimal: 12.34 becomes "12.3" and 5.0 becomes "5".
        DecimalFormat df = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT)); //保留一位小数
        StringJoiner sj = new StringJoiner(",");
        // Layout: count, labelX, labelY, then x, y, width, height for each rectangle. One
        // rectangle gives 7 values.
        sj.add(String.valueOf(rectList.size()));
        sj.add(df.format(this.labelX));
        sj.add(df.format(this.labelY));
        for (Rectangle2D rect : rectList) {
            sj.add(df.format(rect.getMinX()));
            sj.add(df.format(rect.getMinY()));
            sj.add(df.format(rect.getWidth()));
            sj.add(df.format(rect.getHeight()));
        }
        return sj.toString();
    }

    @Override
    public void setParamsString(String params) {
        double[] values = split(params);
        // Rectangle i is read from values i*4+3 to i*4+6; the second rectangle is at indexes 7 to
        // 10. The first value is cast to int to get the count.
        int rectCount = (int) values[0];

        this.labelX = values[1];
        this.labelY = values[2];
        rectList.clear();
        for (int i = 0; i < rectCount; i++) {
            double x = values[i * 4 + 3];
            double y = values[i * 4 + 4];
            double width = values[i * 4 + 5];
            double height = values[i * 4 + 6];
            rectList.add(new Rectangle2D(x, y, width, height));
        }
    }

    @Override
    public String getCorrectionRemark() {
        // Returns null when there is no correction text; otherwise the text follows the fixed
        // replacement prefix.
        if (getCorrection() == null || getCorrection().isEmpty()) {
            return null;
        }
        return "替换为: " + getCorrection();
    }

    @Override
    public void updateStyle() {
        super.updateStyle();
        updateStrokeAndColor(path);

        //替换标记字体样式
        if (label != null) {
            Color color = this.getColor();
            // Red is the text colour when the annotation has no colour set.
            if (color == null) {
                color = Color.RED;
            }
            label.setFill(color);
            Font oldFont = label.getFont();
            // Only the size is forced to 18; the current font's family name is kept.
            label.setFont(new Font(oldFont.getName(), 18.0));
        }
    }

    @Override
    public boolean update(Point2D startPoint, Point2D currentPoint,
                          EventType<?> eventType, int clickIndex, boolean controlDown) {
        // Mouse press appends a placeholder rectangle, so each drag or release event below can
        // replace the last entry instead of adding a new one.
        if (eventType == MouseEvent.MOUSE_PRESSED) {
            //此处加入一个临时的rect,然后等鼠标拖动事件一直更新这个临时rect
            rectList.add(new Rectangle2D(0.0, 0.0, 0.0, 0.0));
        } else if (eventType == MouseEvent.MOUSE_DRAGGED || eventType == MouseEvent.MOUSE_RELEASED) {
            // Removes the placeholder, or the previous drag state, before the normalised rectangle
            // for this event is built.
            rectList.remove(rectList.size() - 1);
            double x = Math.min(startPoint.getX(), currentPoint.getX());
            double y = Math.min(startPoint.getY(), currentPoint.getY());
            double w = Math.abs(currentPoint.getX() - startPoint.getX());
            double h = Math.abs(currentPoint.getY() - startPoint.getY());
            Rectangle2D rect = new Rectangle2D(x, y, w, h);
            // A release under 0.1 in both directions counts as a click. The placeholder is already
            // gone, so the click only sets the label point, hides the hint and returns true to end
            // the edit.
            if (eventType == MouseEvent.MOUSE_RELEASED && rect.getWidth() < 0.1 && rect.getHeight() < 0.1) {
                //若生成的rect尺寸特别小，则判断为一个点，可能是用于设定提示标记的位置，所以应当将临时rect删除
                this.labelX = currentPoint.getX();
                this.labelY = currentPoint.getY();
                hidePopupInfo();
                return true;
            }
            // A real drag adds its rectangle and keeps the hint popup showing. The method returns
            // false so the user can draw more rectangles.
            rectList.add(rect);
            showPopupInfo();
        }
        return false;
    }

    /**
     * The mark needs at least one rectangle; a label point alone is too small.
     */
    @Override
    public boolean isAnnotationTooSmall() {
        //至少要画一个圈
        return rectList.isEmpty();
    }

    private void showPopupInfo() {
        // The popup is created lazily with the end-of-edit hint and reused until hidePopupInfo
        // discards it.
        if (this.infoPopup == null) {
            this.infoPopup = new ErrorMessagePopup(true);
            this.infoPopup.setText("单击鼠标左键结束编辑");
        }
        PageBox pageBox = getPageBox();
        // The hint is anchored 20 pixels right of and below the screen top-left of the ScrollPane
        // that encloses the page box.
        ScrollPane scrollPane = FXUtil.getAncestorOfClass(ScrollPane.class, pageBox);
        Bounds bounds = scrollPane.localToScreen(scrollPane.getBoundsInLocal());
        this.infoPopup.show(scrollPane, bounds.getMinX() + 20.0, bounds.getMinY() + 20.0);
    }

    private void hidePopupInfo() {
        if (this.infoPopup != null) {
            this.infoPopup.hide();
            // Setting the field to null makes the next showPopupInfo build a fresh popup.
            this.infoPopup = null;
        }
    }

    /**
     * Also resets the label point to INVALID_VALUE, so the next layout hides the label box and
     * text.
     */
    public void clearRectList() {
        this.rectList.clear();
        this.labelX = INVALID_VALUE;
        this.labelY = INVALID_VALUE;
    }

    @Override
    protected Point2D getReplyDisplayPosition() {
        // Replies appear 8 units left of and 10 units below the label point.
        return new Point2D(this.labelX - 8.0, this.labelY + 10.0);
    }

    @Override
    protected List<AdjustHandle> createAdjustHandles() {
        ArrayList<AdjustHandle> handles = new ArrayList<>();
        // Two handles are made for each rectangle currently in rectList; the index after '_' is
        // the rectangle's position in the list.
        for (int i = 0; i < rectList.size(); i++) {
            handles.add(new RoundHandle("Move_" + i, AdjustHandleIconType.MOVE));
            handles.add(new RoundHandle("Resize_" + i, AdjustHandleIconType.RESIZE_DIAG_1));
        }
        // The plain "Move" handle belongs to the label point and is positioned only when the label
        // is drawn.
        handles.add(new RoundHandle("Move", AdjustHandleIconType.MOVE));
        return handles;
    }

    @Override
    public Object startAdjust(AdjustHandle handle) {
        if (handle.getName().equals("Move")) {
            return new double[]{this.labelX, this.labelY};
        }
        // Any name with '_' is treated as a per-rectangle handle. The number after the underscore
        // selects the rectangle, and that rectangle itself is the start state.
        if (handle.getName().contains("_")) {
            int t = handle.getName().indexOf('_');
            int index = Integer.parseInt(handle.getName().substring(t + 1));
            return rectList.get(index);
        }
        return super.startAdjust(handle);
    }

    @Override
    public void adjust(AdjustHandle handle, Object adjustStartState, Point2D startPoint, Point2D currentPoint, boolean shiftDown) {
        if (handle.getName().equals("Move")) {
            double[] labelStartPos = (double[]) adjustStartState;
            double dx = currentPoint.getX() - startPoint.getX();
            double dy = currentPoint.getY() - startPoint.getY();
            this.labelX = labelStartPos[0] + dx;
            this.labelY = labelStartPos[1] + dy;
        } else if (handle.getName().contains("_")) {
            // Every rectangle edit builds a new rectangle from the start-state rectangle and the
            // pointer delta, then stores it back at the parsed index.
            Rectangle2D rect = (Rectangle2D) adjustStartState;
            double dx = currentPoint.getX() - startPoint.getX();
            double dy = currentPoint.getY() - startPoint.getY();
            int t = handle.getName().indexOf('_');
            int index = Integer.parseInt(handle.getName().substring(t + 1));
            // "Move_" shifts the whole rectangle by the delta and keeps its size.
            if (handle.getName().startsWith("Move_")) {
                Rectangle2D newRect = new Rectangle2D(rect.getMinX() + dx, rect.getMinY() + dy, rect.getWidth(), rect.getHeight());
                rectList.set(index, newRect);
            } else {
                // "Resize_" keeps the top-left corner and grows or shrinks the size by the delta,
                // clamping each side to at least MIN_SIZE_IN_PT.
                Rectangle2D newRect = new Rectangle2D(rect.getMinX(), rect.getMinY(),
                        Math.max(MIN_SIZE_IN_PT, rect.getWidth() + dx),
                        Math.max(MIN_SIZE_IN_PT, rect.getHeight() + dy));
                rectList.set(index, newRect);
            }
        } else {
            super.adjust(handle, adjustStartState, startPoint, currentPoint, shiftDown);
        }
    }
}

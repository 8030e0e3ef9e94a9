/*
 * Lets the user draw one page annotation on a PageBox with the mouse. activate stores the
 * annotation and box, backs up the page opacities, forces annotations visible, and either applies
 * the stored default style (new annotation) or captures a restore action (redraw). It then
 * registers this object for press, release, move and drag events. Each event is converted to
 * content points, optionally snapped, and passed with the click count to the annotation's update,
 * which reports when drawing is finished. The finished annotation is then discarded, confirmed
 * directly or sent to an edit dialog, and every outcome ends in deActivate, which unregisters the
 * handlers, restores the view and clears the fields.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationInputController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationTargetPage;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.LineAnnotationBase;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ReplaceMark;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.page.PageAnnotationTool;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import java.util.prefs.Preferences;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.stage.Window;

public class PageBoxAnnotationTool extends AnnotationToolBase implements EventHandler<MouseEvent> {
    /**
     * Content-point position of the latest press; null until the first press after activation, so
     * moves and releases before it are ignored.
     */
    private Point2D startPoint = null;

    private final ObjectProperty<AnnotationType> annotationTypeProperty = new SimpleObjectProperty<>(null);

    /**
     * Incremented on every release, including one with no prior press, and passed to update so
     * multi-click annotation types can tell their stages apart.
     */
    private int clickIndex = 0; //第几次点击生成该标注

    /**
     * True when an existing annotation is being redrawn; this selects restore instead of removal
     * on cancel or failure, and picks the error text.
     */
    private boolean redraw;

    /**
     * Only set when redraw is true; running it rolls the annotation back to its state before this
     * session.
     */
    private Runnable annotationRestoreAction; //批注还原动作

    private double topPageOpacityBak; //备份进入批注编辑前pageBox顶部页面的透明度
    private double bottomPageOpacityBak; //备份进入批注编辑前pageBox底部页面的透明度

    /**
     * Only the four event types registered in activate reach here; any other type falls through
     * unhandled.
     */
    @Override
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

    private void onMousePressed(MouseEvent e) {//处理鼠标的点击事件
        if (clickIndex == 0) {//当前的点击次数是否是第一次点击
            // The target page is chosen once per annotation, on the first press; later presses of
            // a multi-click annotation keep that page.
            updateAnnotationPageNoByMousePosition(e);
        }

        // Called on every press, before the update, so the annotation is present in the box when
        // it is laid out.
        pageBox.addPageAnnotation(pageAnnotation);

        // Reset on each press, so for multi-click types every segment starts at the latest press
        // point.
        startPoint = convertToContentPtPoint(e.getX(), e.getY());
        // A press alone can finish the annotation, depending on its type and click index.
        boolean endEdit = updateAnnotation(e.getEventType(), startPoint, e.isControlDown());
        if (endEdit) {
            endAnnotationEdit(pageBox);
        }
    }

    private void updateAnnotationPageNoByMousePosition(MouseEvent e) {//更新批注页面的编号，根据鼠标在页面上的位置
        ResourceFilePage topPage = pageBox.getTopPage();
        ResourceFilePage bottomPage = pageBox.getBottomPage();


        // The split is the midpoint between the top page's width and the third value from
        // calcPageOffsets. With width 600 and that value 620 the split is 610, so a click at x=605
        // pt goes to the top page. The chosen page stays opaque and the other is dimmed to 0.1.
        if (targetPage == AnnotationTargetPage.BASED_ON_MOUSE_POSITION && topPage != null && bottomPage != null) {//判断鼠标是否在页面上端或者下端
            //添加事件时如果是第一次点击，则根据鼠标位置确定页
            double[] pageOffsets = calcPageOffsets();
            double bottomPageOffsetX = pageOffsets[2];
            double topPageWidth = topPage.getPageWidthInPt();
            double xInPt = pageBox.convertPosition(e.getX(), true, PageBox.ConvertType.PAGEBOX_PIXEL_TO_CONTENT_PT);
            double centerXBetweenPages = topPageWidth + (bottomPageOffsetX - topPageWidth) / 2;//获取两个页面之间的中点x坐标
            if (xInPt < centerXBetweenPages) {
                pageAnnotation.setPageNo(topPage.getPageNo());//批注添加到上部页面
                pageBox.setTopPageOpacity(1);
                pageBox.setBottomPageOpacity(0.1);
            } else {
                pageAnnotation.setPageNo(bottomPage.getPageNo());//批注添加到下部页面
                pageBox.setTopPageOpacity(0.1);
                pageBox.setBottomPageOpacity(1);
            }

        } else if (targetPage == AnnotationTargetPage.TOP_PAGE && topPage != null) {//判断批注是否在上端页面
            pageAnnotation.setPageNo(topPage.getPageNo());
            pageBox.setTopPageOpacity(1);
            pageBox.setBottomPageOpacity(1);
        } else if (targetPage == AnnotationTargetPage.BOTTOM_PAGE && bottomPage != null) {//判断批注是否在下端页面
            pageAnnotation.setPageNo(bottomPage.getPageNo());
            pageBox.setTopPageOpacity(1);
            pageBox.setBottomPageOpacity(1);
        }
    }

    /**
     * Snaps the end point to horizontal, vertical or 45°. The diagonal applies when |tan| is
     * within 0.4 of 1, about 31° to 54° from horizontal, and it keeps the drag length. From (0,0)
     * to (10,8): tan is 0.8, the length is 12.81, giving (9.06, 9.06). To (10,3): tan is 0.3 and
     * |dx|>|dy|, giving (10,0). Equal points fall to the vertical branch and return the start
     * point.
     */
    public static Point2D modifyCurrentPoint(Point2D startPoint, Point2D currentPoint) {
        double dx = currentPoint.getX() - startPoint.getX();
        double dy = currentPoint.getY() - startPoint.getY();
        double dist = Math.sqrt(dx * dx + dy * dy);

        double angle = calcAngle(startPoint, currentPoint);
        if (Math.abs(Math.abs(Math.tan(angle)) - 1) < 0.4) {
            // 若 tan 值接近 1，表示为 45° 方向
            double x = startPoint.getX() + Math.signum(dx) * dist * Math.cos(Math.PI / 4);
            double y = startPoint.getY() + Math.signum(dy) * dist * Math.sin(Math.PI / 4);
            currentPoint = new Point2D(x, y);

        } else if (Math.abs(dx) > Math.abs(dy)) {
            // 离水平位置最近
            currentPoint = new Point2D(currentPoint.getX(), startPoint.getY());
        } else {
            // 离垂直方向最近
            currentPoint = new Point2D(startPoint.getX(), currentPoint.getY());
        }
        return currentPoint;
    }

    private static double calcAngle(Point2D s, Point2D e) {//计算两个点之间的角度。它将接受两个类型为Point2D的参数s和e，分别代表起点和终点
        double y = e.getY() - s.getY();
        double x = e.getX() - s.getX();
        // atan2 gives the angle in radians in (-π, π]. For a vertical drag tan becomes very large,
        // so the diagonal test fails as intended.
        return Math.atan2(y, x);
    }

    private void onMouseReleased(MouseEvent e) {
        boolean endEdit = false;
        if (startPoint != null) {
            Point2D currentPoint = convertToContentPtPoint(e.getX(), e.getY());
            //对于线段类的批注, 未按Shift键时自动进行水平、竖直或斜45°处理; 对于其他批注, 按Shift键时进行该处理
            boolean isLineAnnotation = (pageAnnotation instanceof LineAnnotationBase);
            // Line annotations snap unless Shift is held, while other annotations snap only with
            // Shift.
            if ((isLineAnnotation && !e.isShiftDown()) || (!isLineAnnotation && e.isShiftDown())) {
                currentPoint = modifyCurrentPoint(startPoint, currentPoint);
            }

            endEdit = updateAnnotation(e.getEventType(), currentPoint, e.isControlDown());
            // Consumed so the release does not propagate to parent nodes.
            e.consume();
        }
        if (endEdit) {
            endAnnotationEdit(pageBox);
        }
        // Incremented after the update, so update sees the index of the click that just completed.
        clickIndex++;
    }

    private void endAnnotationEdit(PageBox pageBox) {
        // Each branch finishes in deActivate, either directly or through the dialog's confirm or
        // cancel callback.
        if (pageAnnotation.isAnnotationTooSmall()) {
            //如果用户绘制的批注因行为（如按住Ctrl键）导致尺寸过小，认为是无效批注，从pageBox中移除或还原。
            removeOrRestoreAnnotation();

        } else {
            // 将PageAnnotation添加到PageBox中，唤醒批注编辑对话框
            // 与文本级有所不同的是，部分类型的图形级批注（如插入），只是在PageBox中添加一个标志，
            // 无复杂编辑动作，不需要唤醒编辑对话框，直接调用确认函数创建标注即可
            if (pageAnnotation.getType().isSkipInputDialog()) {
                onAnnotationInputConfirm();
            } else {
                // The dialog receives the confirm and cancel callbacks; the tool's fields stay set
                // until one of them runs.
                AnnotationInputController.showAnnotationEditDialog(true, pageBox.getScene().getWindow(), pageAnnotation, this::onAnnotationInputConfirm, this::onAnnotationInputCancel);
            }
        }
    }

    private void onAnnotationInputConfirm() {
        // The second argument is passed as false.
        boolean addSuccess = PageAnnotationTool.createOrUpdatePageAnnotation(pageAnnotation, false);
        if (!addSuccess) {
            // The window is looked up before removeOrRestoreAnnotation, because that calls
            // deActivate, which nulls pageBox.
            Window window = FXUtil.getWindow(pageBox);
            removeOrRestoreAnnotation();
            FXUtil.showAlert(Alert.AlertType.ERROR, window, redraw ? "重新绘制页面批注失败!" : "添加页面批注失败!");
        }
        // Runs again after a failure path already deactivated; deActivate accepts null fields, so
        // the repeat only clears the type property.
        deActivate();
    }

    private void onAnnotationInputCancel() {
        removeOrRestoreAnnotation();
        deActivate();
    }

    private void removeOrRestoreAnnotation() {
        // A new annotation is removed from the box. A redrawn one is rolled back, restyled and
        // laid out again, which needs pageBox before deActivate nulls it.
        if (!redraw) {
            pageBox.removePageAnnotation(pageAnnotation);
        } else {
            annotationRestoreAction.run();
            pageAnnotation.updateStyle();
            pageBox.requestLayout();
        }
        deActivate();
    }

    private void onMouseMovedOrDragged(MouseEvent e) {
        if (startPoint != null) {
            //根据用户按下并拖动而绘出的图形, 处理批注的水平页码
            AnnotationType annotationType = pageAnnotation.getType();
            // While dragging, sticky notes and direction corrections re-pick their page on every
            // event. INSERT does so only before its first release, because the clickIndex
            // condition binds to INSERT alone.
            if (e.getEventType() == MouseEvent.MOUSE_DRAGGED && (
                    annotationType == AnnotationType.STICKY_NOTE || annotationType == AnnotationType.DIRECTION_CORRECTION ||
                            (annotationType == AnnotationType.INSERT) && clickIndex == 0)) {
                updateAnnotationPageNoByMousePosition(e);
            }
            Point2D currentPoint = convertToContentPtPoint(e.getX(), e.getY());
            //对于线段类的批注, 未按Shift键时自动进行水平、竖直或斜45°处理; 对于其他批注, 按Shift键时进行该处理
            boolean isLineAnnotation = (pageAnnotation instanceof LineAnnotationBase);
            if ((isLineAnnotation && !e.isShiftDown()) || (!isLineAnnotation && e.isShiftDown())) {
                currentPoint = modifyCurrentPoint(startPoint, currentPoint);
            }

            boolean endEdit = updateAnnotation(e.getEventType(), currentPoint, e.isControlDown());
            e.consume();
            if (endEdit) {
                endAnnotationEdit(pageBox);
            }
        }
    }


    private boolean updateAnnotation(EventType<?> eventType, Point2D currentPoint, boolean controlDown) {//更新批注，更新批注类型、批注事件、控制状态
        // startPoint stays fixed between press and release, so the annotation is reshaped from
        // that anchor to the current point.
        boolean endEdit = pageAnnotation.update(startPoint, currentPoint, eventType, clickIndex, controlDown);//更新批注信息
        if (pageBox != null) {
            //刷新PageBox布局, 用以绘出添加的批注
            pageBox.requestLayout();
        }
        return endEdit;
    }


    public void activate(PageAnnotation pageAnnotation, PageBox pageBox, AnnotationTargetPage targetPage, boolean redraw) {

        // deActivate clears any previous session first: it removes the handlers from the old box,
        // restores that box's opacities and sets the type to null.
        this.redraw = redraw;
        this.targetPage = targetPage;
        deActivate();

        // Set after deActivate cleared it; a non-null value is what isActivated reports as active.
        annotationTypeProperty.set(pageAnnotation.getType());

        this.pageAnnotation = pageAnnotation;
        this.pageBox = pageBox;
        //强制刷新该PageAnnotation的Tooltip(该Annotation可能已存在，但其关联的Tooltip为null)
        this.pageAnnotation.requestUpdateTooltip();
        //使PageAnnotation进入编辑状态
        this.pageAnnotation.setEditing(true);

        //在进入批注级编辑期间，图形化批注将强制可见
        topPageOpacityBak = this.pageBox.getTopPageOpacity();
        // Backed up only after the previous session's restore, so deActivate later restores this
        // box's own values.
        bottomPageOpacityBak = this.pageBox.getBottomPageOpacity();
        PageBox.AnnotationDisplaySetting settings = this.pageBox.getAnnotationDisplaySettings();
        if (targetPage == AnnotationTargetPage.TOP_PAGE) {
            settings.setTopForceShowAnnotation(true);
        } else if (targetPage == AnnotationTargetPage.BOTTOM_PAGE) {
            settings.setBottomForceShowAnnotation(true);
        } else {
            settings.setTopForceShowAnnotation(true);
            settings.setBottomForceShowAnnotation(true);
        }

        if (redraw) {
            // Captured before REPLACE marks are cleared, so cancelling can bring back the original
            // state.
            annotationRestoreAction = pageAnnotation.getCancelAction(true);
            if (pageAnnotation.getType() == AnnotationType.REPLACE) {    //替换重绘时需先清除
                ((ReplaceMark) pageAnnotation).clearRectList();
            }
        } else {
            Preferences pref = PreferenceManager.settingNode();
            // Missing keys fall back to width 1, the given colour at opacity 1, and the
            // annotation's default font.
            int lineWidth = pref.getInt("AnnotationDefaultLineWidth", 1);    //默认线宽
            String color = pref.get("AnnotationDefaultColor", "#ff0000");  //默认颜色
            double opacity = pref.getDouble("AnnotationDefaultColorOpacity", 1); //默认颜色透明度
            String font = pref.get("AnnotationDefaultFont", PageAnnotation.DEFAULT_FONT);    //默认字体

            this.pageAnnotation.setColor(Color.web(color, opacity));
            this.pageAnnotation.setLineWidth(lineWidth);
            this.pageAnnotation.setFont(font);
            this.pageAnnotation.updateStyle();    //先生效配置项
        }

        // The same object handles all four types; deActivate removes exactly these four.
        pageBox.addEventHandler(MouseEvent.MOUSE_PRESSED, this);
        pageBox.addEventHandler(MouseEvent.MOUSE_RELEASED, this);
        pageBox.addEventHandler(MouseEvent.MOUSE_MOVED, this);
        pageBox.addEventHandler(MouseEvent.MOUSE_DRAGGED, this);

        pageBox.setAuxToolActivated(true);
        pageBox.setCursor(Cursor.CROSSHAIR);

        // Reset last, so the new session starts with no press and click index 0.
        startPoint = null;
        clickIndex = 0;
    }

    /**
     * Can be called repeatedly and with no active session; the null checks skip all view
     * restoration when no box is set.
     */
    public void deActivate() {
        annotationTypeProperty.set(null);
        if (pageAnnotation != null)
            pageAnnotation.setEditing(false);

        if (pageBox != null) {
            pageBox.removeEventHandler(MouseEvent.MOUSE_PRESSED, this);
            pageBox.removeEventHandler(MouseEvent.MOUSE_RELEASED, this);
            pageBox.removeEventHandler(MouseEvent.MOUSE_MOVED, this);
            pageBox.removeEventHandler(MouseEvent.MOUSE_DRAGGED, this);
            pageBox.setCursor(Cursor.DEFAULT);
            pageBox.setAuxToolActivated(false);

            //复原由于在批注级编辑将批注强制设为可见的页面
            pageBox.setTopPageOpacity(topPageOpacityBak);
            pageBox.setBottomPageOpacity(bottomPageOpacityBak);
            pageBox.getAnnotationDisplaySettings().setTopForceShowAnnotation(false);
            pageBox.getAnnotationDisplaySettings().setBottomForceShowAnnotation(false);
        }
        // Cleared after restoration so a later call or dialog callback does not act on the old box
        // or annotation.
        pageBox = null;
        pageAnnotation = null;
    }


    public ObjectProperty<AnnotationType> annotationTypePropertyProperty() {
        // Holds the active annotation's type, or null when no session is active, so other controls
        // can bind to it.
        return annotationTypeProperty;
    }

    public AnnotationType getAnnotationType() {
        return annotationTypeProperty.get();
    }

    public boolean isActivated() {
        return annotationTypeProperty.get() != null;
    }


}

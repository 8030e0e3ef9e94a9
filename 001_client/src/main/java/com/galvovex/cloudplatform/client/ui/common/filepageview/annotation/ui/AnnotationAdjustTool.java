/*
 * Drives the adjustment of one page annotation. Activation creates the annotation's handles, marks
 * the page box as busy with an auxiliary tool, and opens a floating confirm dialog. Handles
 * forward their mouse events to this handler. A press records a start point and a start state,
 * each drag asks the annotation to adjust from that start, and a release shows the handles again.
 * Confirm saves through PageAnnotationTool and cancel reverts through the annotation's cancel
 * action; both paths end in deActivate, which clears all the state.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.page.PageAnnotationTool;

import java.util.Set;

import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseEvent;

/** 批注调整工具
 *
 */
public class AnnotationAdjustTool extends AnnotationToolBase implements EventHandler<MouseEvent> {

    /**
     * Opaque snapshot returned by startAdjust on press and handed back unchanged on every drag of
     * the same gesture.
     */
    private Object adjustStartState;
    /**
     * Press position in content points, in the same coordinate system as each drag point.
     */
    private Point2D startPoint;
    private ConfirmDialog confirmDialog;
    /**
     * Reverts the annotation's edits; deActivate runs it unless a successful confirm has cleared
     * it first.
     */
    private Runnable cancelAction;


    /**
     * 事件回调
     *
     * @param event 鼠标事件
     */
    @Override
    public void handle(MouseEvent event) {
        EventType<? extends MouseEvent> eventType = event.getEventType();
        if (eventType == MouseEvent.MOUSE_PRESSED) {
            onMousePressed(event);
        } else if (eventType == MouseEvent.MOUSE_RELEASED) {
            onMouseReleased(event);
        } else if (eventType == MouseEvent.MOUSE_DRAGGED) {
            onMouseMovedOrDragged(event);
        }
        // Consuming the event here, as well as in each branch, stops handle events from also
        // reaching the page box underneath.
        event.consume();
    }

    /** 鼠标拖动事件
     *
     * @param event 鼠标事件
     */
    private void onMouseMovedOrDragged(MouseEvent event) {
        event.consume();
        AdjustHandle handle = (AdjustHandle) event.getSource();
        // Event coordinates are local to the handle, so the handle's offset within the page box is
        // added before the conversion to content points.
        Point2D handlePosInPageBox = FXUtil.getNodeLocationRelativeTo(handle, pageBox);
        double x = event.getX() + handlePosInPageBox.getX();
        double y = event.getY() + handlePosInPageBox.getY();
        Point2D currentPoint = convertToContentPtPoint(x, y);

        // Each drag passes the original start state and start point, so the annotation recomputes
        // from the gesture start rather than adding up small steps; Shift is forwarded as a
        // modifier flag.
        pageAnnotation.adjust(handle, adjustStartState, startPoint, currentPoint, event.isShiftDown());
        pageBox.requestLayout();
    }

    /** 鼠标松开事件
     *
     * @param event 鼠标事件
     */
    private void onMouseReleased(MouseEvent event) {
        event.consume();
        AdjustHandle handle = (AdjustHandle) event.getSource();
        // All handles share one parent, so searching that parent for the style class finds every
        // sibling and restores the cursor and opacity that the press hid.
        Set<Node> handles = handle.getParent().lookupAll(".adjust_handle");
        handles.forEach(h -> {
            h.setCursor(((AdjustHandle) h).getHandleCursor());
            h.setOpacity(1.0);
        });

    }

    /** 鼠标按下事件
     *
     * @param event 鼠标事件
     */
    private void onMousePressed(MouseEvent event) {
        event.consume();
        AdjustHandle handle = (AdjustHandle) event.getSource();
        Set<Node> handles = handle.getParent().lookupAll(".adjust_handle");
        // Every handle is hidden and its cursor removed for the length of the drag;
        // onMouseReleased undoes this.
        handles.forEach(h -> {
            h.setCursor(Cursor.NONE);
            h.setOpacity(0.0);
        });

        Point2D handlePosInPageBox = FXUtil.getNodeLocationRelativeTo(handle, pageBox);
        double x = event.getX() + handlePosInPageBox.getX();
        double y = event.getY() + handlePosInPageBox.getY();
        startPoint = convertToContentPtPoint(x, y);
        // startAdjust runs after startPoint is set, so both values describe the same press.
        adjustStartState = pageAnnotation.startAdjust(handle);
    }

    /**
     * 是否激活状态
     * 
     * @return 是否激活状态
     */
    public boolean isActivated() {
        // The tool counts as active exactly while an annotation is bound; deActivate sets it back
        // to null.
        return pageAnnotation != null;
    }

    /** 激活批注工具
     *
     * @param pageAnnotation 批注对象
     * @param pageBox 批注内容容器
     */
    public void activate(PageAnnotation pageAnnotation, PageBox pageBox) {
        this.pageAnnotation = pageAnnotation;
        // The cancel action is captured before any handle is created or moved, so running it
        // returns the annotation to its state at activation.
        this.cancelAction = pageAnnotation.getCancelAction(true);

        this.pageBox = pageBox;
        this.pageBox.setAuxToolActivated(true);
        pageAnnotation.createAdjustHandles(this);
        pageBox.requestLayout();
        pageAnnotation.setEditing(true);

        // The dialog is placed over the enclosing scroll pane; ConfirmDialog.show puts it 10 px
        // inside that pane's top-left corner on screen.
        ScrollPane scrollPane = FXUtil.getAncestorOfClass(ScrollPane.class, pageBox);
        confirmDialog = new ConfirmDialog(FXUtil.getWindow(pageBox), this::onConfirm, this::onCancel);
        confirmDialog.show(scrollPane);
    }

    /**
     * 确认
     */
    private void onConfirm() {
        // When the save succeeds, clearing cancelAction keeps the adjusted annotation through
        // deActivate. When it fails, an error is shown and deActivate reverts the annotation.
        boolean editSuccess = PageAnnotationTool.createOrUpdatePageAnnotation(pageAnnotation, true);
        if (editSuccess) {
            cancelAction = null;
        } else {
            FXUtil.showAlert(Alert.AlertType.ERROR, pageBox.getScene().getWindow(), "调整页面批注失败!");
        }
        deActivate();
    }

    /**
     * 取消
     */
    private void onCancel() {
        deActivate();
    }

    /**
     * 解除工具关联的批注 并解除绑定的事件
     */
    public void deActivate() {
        if (cancelAction != null) {
            cancelAction.run();
            cancelAction = null;
        }
        if (pageBox != null) {
            pageBox.setAuxToolActivated(false);
            pageBox.requestLayout();
        }
        if (pageAnnotation != null) {
            pageAnnotation.destroyAdjustHandles();
            pageAnnotation.setEditing(false);
        }
        pageAnnotation = null;
        adjustStartState = null;

        pageBox = null;
        cancelAction = null;
        if (confirmDialog != null) {
            // Stage.hide does not fire the close-request handler, so hiding here does not call
            // onCancel again.
            confirmDialog.hide();
            confirmDialog = null;
        }
    }
}

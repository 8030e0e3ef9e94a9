/*
 * Moves a window by dragging a node inside it. A press records the mouse's and the window's screen
 * positions, each drag shifts the window by the mouse's offset from that start, and a release
 * clears both. Maximized windows are not moved, and when enabled at install a double press toggles
 * maximize.
 */
package com.galvovex.cloudplatform.client.common.eventhandler;

import com.galvovex.cloudplatform.client.common.util.FXUtil;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.stage.Window;

/**
 * 窗口拖动事件处理器, 用于控制无边框窗口, 拖动事件只在 javafx 的 MouseEvent MOUSE_PRESSED,
 * MOUSE_DRAGGED, MOUSE_RELEASED 这三个事件
 */
public class WindowDragHandler implements EventHandler<MouseEvent> {
    private Point2D mouseStartPoint = null;
    private Point2D windowStartPoint = null;
    private boolean doubleClickMaxRestore = false;

    @Override
    public void handle(MouseEvent event) {
        Node node = (Node) event.getSource();
        Window window = node.getScene().getWindow();

        if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
            if (!FXUtil.isWindowMaximized(window)) {
                mouseStartPoint = new Point2D(event.getScreenX(), event.getScreenY());
                windowStartPoint = new Point2D(window.getX(), window.getY());
            }

            if (event.getClickCount() == 2 && doubleClickMaxRestore) {
                //双击事件放到 MOUSE_PRESSED 中
                FXUtil.setWindowMaximized(window, !FXUtil.isWindowMaximized(window));
            }
        } else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            // Skipped when the press landed on a maximized window, because the start points were
            // then left null by the last release or from construction.
            if (!FXUtil.isWindowMaximized(window) && mouseStartPoint != null && windowStartPoint != null) {
                double mouseX = event.getScreenX();
                double mouseY = event.getScreenY();

                // Example: the window starts at (100, 50) and the mouse is pressed at (300, 200),
                // then dragged to (340, 190), giving a new position of (140, 40).
                double newWindowX = windowStartPoint.getX() + (mouseX - mouseStartPoint.getX());
                double newWindowY = windowStartPoint.getY() + (mouseY - mouseStartPoint.getY());

                window.setX(newWindowX);
                window.setY(newWindowY);
            }
        } else if (event.getEventType() == MouseEvent.MOUSE_RELEASED) {
            mouseStartPoint = null;
            windowStartPoint = null;
        }
    }

    /**
     * 安装到指定节点上以控制对应窗口的拖动事件
     *
     * @param node               节点
     * @param doubleClickMaxRestore 是否执行双击最大化/还原事件
     */
    public void installOnNode(Node node, boolean doubleClickMaxRestore) {
        // The flag belongs to the instance, so installing the same handler on another node changes
        // it for every node.
        this.doubleClickMaxRestore = doubleClickMaxRestore;
        node.addEventHandler(MouseEvent.MOUSE_PRESSED, this);
        node.addEventHandler(MouseEvent.MOUSE_DRAGGED, this);
        node.addEventHandler(MouseEvent.MOUSE_RELEASED, this);
    }
}

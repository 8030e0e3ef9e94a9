package com.galvovex.cloudplatform.client.common.eventhandler;

import com.galvovex.cloudplatform.client.common.util.FXUtil;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.geometry.Dimension2D;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;

/**
 * 窗口拖动改变窗口大小的事件处理器
 * 用于把这个处理器安装到一个 Node 上, 该 Node 最好是透明的以避免看到这个 Node
 */
public class WindowResizeHandler implements EventHandler<MouseEvent> {
    /**
     * 改变窗口大小的控制区域在渲染区域的位置
     */
    //北(上)方
    public static final int NORTH = 0x00;
    //西(左)方
    public static final int WEST = 0x01;
    //南(下)方
    public static final int SOUTH = 0x02;
    //东(右)方
    public static final int EAST = 0x03;
    //东北(右上)方
    public static final int NORTH_EAST = 0x04;
    //西北(左上)方
    public static final int NORTH_WEST = 0x05;
    //西南(左下)方
    public static final int SOUTH_WEST = 0x06;
    //东南(右下)方
    public static final int SOUTH_EAST = 0x07;

    //当前处理器托管的改变窗口大小的控制区域在渲染区域的位置
    private int position;
    //当前处理器托管的窗口的最小宽度
    private double minWindowWidth;
    //当前处理器托管的窗口的最小高度
    private double minWindowHeight;

    //鼠标按下时屏幕 X 坐标
    private double mouseStartX;
    //鼠标按下时屏幕 Y 坐标
    private double mouseStartY;
    //窗口鼠标按下时的 X 坐标
    private double windowStartX;
    //窗口鼠标按下时的 Y 坐标
    private double windowStartY;
    //窗口鼠标按下时的宽度
    private double windowStartWid;
    //窗口鼠标按下时的高度
    private double windowStartHei;


    /**
     * 用于为窗口控件创建默认的控制拖动改变窗口大小的控制区域
     * <p>
     * 控制区域的实现使用了 resizeRelocate 来设置大小和位置, 因此 parent 不要是 Group
     *
     * @param parent                 渲染区域的父节点
     * @param minWindowWidth         渲染窗口允许的最小宽度
     * @param minWindowHeight        渲染窗口允许的最小高度
     * @param controlSizeCallback    控制回调方法, 根据参数确定控制区域的大小
     * @param controlCallback        控制的构建方法, 根据参数确定需要构建的控制, 应返回一个全新的控制节点对象
     * @return 创建好的8个控制区域的 Region 对象
     */
    public static Region[] createAndInstallDefaultResizeControls(Pane parent, int minWindowWidth, int minWindowHeight,
                                                                 Callback<Integer, Dimension2D> controlSizeCallback, Callback<Integer, Region> controlCallback) {
        //初始化设置窗口的最小宽度和高度
        FXUtil.nodeAddToWindowEvent(parent, () -> FXUtil.setWindowMinSize(parent.getScene().getWindow(), minWindowWidth, minWindowHeight));

        // One control per position constant, NORTH at 0 through SOUTH_EAST at 7, so the array
        // index equals the position.
        final Region[] controls = new Region[WindowResizeHandler.SOUTH_EAST + 1];

        for (int i = 0; i < controls.length; i++) {
            controls[i] = controlCallback.call(i);
            // Unmanaged so parent layout does not size it; updateResizeControlBounds places it
            // instead.
            controls[i].setManaged(false);
            parent.getChildren().add(controls[i]);
            Dimension2D size = controlSizeCallback.call(i);
            new WindowResizeHandler(i, minWindowWidth, minWindowHeight).installOnNode(parent, controls[i], size.getWidth(), size.getHeight());
        }

        parent.getChildren().addListener(new InvalidationListener() {
            private boolean skip = false;

            @Override
            public void invalidated(Observable observable) {
                // Prevents an endless loop, since toFront reorders the children and fires this
                // listener again.
                if (skip) return;

                //延后把控制区域置顶, 并用 skip 忽略 toFront 自身引起的子节点变化
                Platform.runLater(() -> {
                    skip = true;
                    for (Region control : controls) {
                        control.toFront();
                    }
                    skip = false;
                });
            }
        });

        return controls;
    }

    /**
     * Create a new WindowResizeHandler for the given position and the given minimum window size
     *
     * @param position        指定边框的位置
     * @param minWindowWidth  最小窗口宽度
     * @param minWindowHeight 最小窗口高度
     */
    public WindowResizeHandler(int position, int minWindowWidth, int minWindowHeight) {
        this.position = position;
        this.minWindowWidth = minWindowWidth;
        this.minWindowHeight = minWindowHeight;
    }

    @Override
    public void handle(MouseEvent event) {
        final Node node = (Node) event.getSource();
        final Window window = node.getScene().getWindow();

        if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
            mouseStartX = event.getScreenX();
            mouseStartY = event.getScreenY();
            windowStartX = window.getX();
            windowStartY = window.getY();
            windowStartWid = window.getWidth();
            windowStartHei = window.getHeight();
        } else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            double mouseX = event.getScreenX();
            double mouseY = event.getScreenY();

            double dx = mouseX - mouseStartX;
            double dy = mouseY - mouseStartY;

            double newWindowX = windowStartX;
            double newWindowY = windowStartY;
            double newWindowWid = windowStartWid;
            double newWindowHei = windowStartHei;

            //根据 position 确定不同的操作
            //各个操作的含义: 这里的方向是相对屏幕, 而不是相对窗口本身来说
            //1) 北(上)方: 上方位置上下移动时, 宽度不变, 高度变化, 窗口的 x 坐标不变, y 坐标变化
            //2) 西(左)方: 左方位置左右移动时, 高度不变, 宽度变化, 窗口的 y 坐标不变, x 坐标变化
            //3) 南(下)方: 下方位置上下移动时, 宽度不变, 高度变化, 窗口的 x 坐标和 y 坐标都不变
            //4) 东(右)方: 右方位置左右移动时, 高度不变, 宽度变化, 窗口的 x 坐标和 y 坐标都不变
            //5) 东北(右上)方: 右方位置左右移动时, 高度不变, 宽度变化, 窗口的 y 坐标不变, x 坐标不变
            //                  上方位置上下移动时, 宽度不变, 高度变化, 窗口的 y 坐标变化, x 坐标不变
            //6) 西北(左上)方: 左方位置左右移动时, 高度不变, 宽度变化, 窗口的 y 坐标不变, x 坐标变化
            //                  上方位置上下移动时, 宽度不变, 高度变化, 窗口的 y 坐标变化, x 坐标不变
            //7) 西南(左下)方: 左方位置左右移动时, 高度不变, 宽度变化, 窗口的 y 坐标不变, x 坐标变化
            //                  下方位置上下移动时, 宽度不变, 高度变化, 窗口的 y 坐标不变, x 坐标不变
            //8) 东南(右下)方: 右方位置左右移动时, 高度不变, 宽度变化, 窗口的 y 坐标不变, x 坐标不变
            //                  下方位置上下移动时, 宽度不变, 高度变化, 窗口的 y 坐标不变, x 坐标不变

            //处理高度和 y 坐标
            if (position == NORTH || position == NORTH_EAST || position == NORTH_WEST) {
                //如果高度小于最小高度则不能再拖动了
                newWindowHei = Math.max(minWindowHeight, windowStartHei - dy);
                // Keeps the bottom edge fixed: height 400 dragged down by dy 50 gives 350, and y
                // moves down by 50. At the minimum height, y stops moving.
                newWindowY = windowStartY + (windowStartHei - newWindowHei);
            } else if (position == SOUTH || position == SOUTH_EAST || position == SOUTH_WEST) {
                newWindowHei = Math.max(minWindowHeight, windowStartHei + dy);
            }

            //处理宽度和 x 坐标
            if (position == WEST || position == NORTH_WEST || position == SOUTH_WEST) {
                newWindowWid = Math.max(minWindowWidth, windowStartWid - dx);
                // Keeps the right edge fixed while the left edge moves, and stops at the minimum
                // width just as NORTH does.
                newWindowX = windowStartX + (windowStartWid - newWindowWid);
            } else if (position == EAST || position == NORTH_EAST || position == SOUTH_EAST) {
                newWindowWid = Math.max(minWindowWidth, windowStartWid + dx);
            }

            // All four values are set on every drag, including unchanged ones, taken from the
            // values saved at the press.
            window.setX(newWindowX);
            window.setY(newWindowY);
            window.setWidth(newWindowWid);
            window.setHeight(newWindowHei);
        }
    }

    /**
     * 安装到指定节点上以控制对应窗口的改变窗口大小事件
     *
     * @param parent          渲染区域的父节点
     * @param resizeControl   调整窗口大小的控制区域
     * @param controlWidth    调整窗口大小的控制区域宽度
     * @param controlHeight   调整窗口大小的控制区域高度
     */
    public void installOnNode(Region parent, Region resizeControl, double controlWidth, double controlHeight) {
        // Listens only for press and drag; the start values stay until the next press.
        resizeControl.setManaged(false);//手动设置大小
        resizeControl.addEventHandler(MouseEvent.MOUSE_PRESSED, this);
        resizeControl.addEventHandler(MouseEvent.MOUSE_DRAGGED, this);

        updateCursor(resizeControl);
        updateResizeControlBounds(parent, resizeControl, controlWidth, controlHeight);

        ChangeListener<Number> listener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                updateResizeControlBounds(parent, resizeControl, controlWidth, controlHeight);
            }
        };

        // Re-places the control whenever the parent resizes; visibility is also rechecked only at
        // these times.
        parent.widthProperty().addListener(listener);
        parent.heightProperty().addListener(listener);
    }

    private void updateCursor(Region node) {
        if (position == EAST) {
            node.setCursor(Cursor.E_RESIZE);
        } else if (position == WEST) {
            node.setCursor(Cursor.W_RESIZE);
        } else if (position == NORTH) {
            node.setCursor(Cursor.N_RESIZE);
        } else if (position == SOUTH) {
            node.setCursor(Cursor.S_RESIZE);
        } else if (position == NORTH_EAST) {
            node.setCursor(Cursor.NE_RESIZE);
        } else if (position == NORTH_WEST) {
            node.setCursor(Cursor.NW_RESIZE);
        } else if (position == SOUTH_EAST) {
            node.setCursor(Cursor.SE_RESIZE);
        } else if (position == SOUTH_WEST) {
            node.setCursor(Cursor.SW_RESIZE);
        }
    }

    private void updateResizeControlBounds(Region parent, Region resizeControl, double controlWid, double controlHei) {
        //仅在非最大化, 非最小化时才显示
        if (parent.getScene() != null) {
            Window window = parent.getScene().getWindow();
            // Only a Stage can be checked for maximized or iconified; other windows leave
            // visibility unchanged.
            if (window instanceof Stage) {
                Stage stage = (Stage) window;
                if (FXUtil.isWindowMaximized(stage) || stage.isIconified()) {
                    // A hidden node gets no mouse events, so no resize happens while the window is
                    // maximized or minimized.
                    resizeControl.setVisible(false);//隐藏, 不响应鼠标事件
                } else {
                    resizeControl.setVisible(true);
                }
            }
        }

        double x = 0;
        double y = 0;
        double w = controlWid;
        double h = controlHei;

        double parentWid = parent.getWidth();
        double parentHei = parent.getHeight();

        if (position == EAST) {
            // Edge controls span the full side, corner controls are controlWid by controlHei, e.g.
            // in a parent 800 wide with controlWid 5, EAST sits at x 795.
            x = parentWid - controlWid;
            y = 0;
            w = controlWid;
            h = parentHei;
        } else if (position == WEST) {
            x = 0;
            y = 0;
            w = controlWid;
            h = parentHei;
        } else if (position == NORTH) {
            x = 0;
            y = 0;
            w = parentWid;
            h = controlHei;
        } else if (position == SOUTH) {
            x = 0;
            y = parentHei - controlHei;
            w = parentWid;
            h = controlHei;
        } else if (position == NORTH_EAST) {
            x = parentWid - controlWid;
            y = 0;
            w = controlWid;
            h = controlHei;
        } else if (position == NORTH_WEST) {
            x = 0;
            y = 0;
            w = controlWid;
            h = controlHei;
        } else if (position == SOUTH_EAST) {
            x = parentWid - controlWid;
            y = parentHei - controlHei;
            w = controlWid;
            h = controlHei;
        } else if (position == SOUTH_WEST) {
            x = 0;
            y = parentHei - controlHei;
            w = controlWid;
            h = controlHei;
        }

        resizeControl.resizeRelocate(x, y, w, h);
    }
}

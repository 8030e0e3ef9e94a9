/*
 * Lays out an optional left sidebar, a center node and an optional right sidebar across the pane's
 * width. Each sidebar has a 5-pixel divider that can be dragged to resize it and an arrow toggle
 * that folds or unfolds it. Sidebar widths and folded flags live in the shared SideBarLayout.
 * Setting any of the three node properties swaps the matching child, and changes to sidebars,
 * widths or folded flags request a new layout. layoutChildren places the left bar first, then the
 * right bar, and gives the center whatever space remains. It then hands queued one-off callbacks
 * to Platform.runLater. The toggles appear when the pointer comes within 50 pixels of a divider
 * and are hidden through a delayed task after it moves away.
 */
package com.galvovex.cloudplatform.client.common.control;

import com.galvovex.cloudplatform.client.common.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;

public class SideBarPane extends Pane {
    /**
     * Loaded once per class and shared by every instance, so both toggles of every pane draw from
     * these two images.
     */
    private static final Image LEFT_ARROW_IMG = new Image(SideBarPane.class.getResourceAsStream("/images/control/left_arrow.png"));
    private static final Image RIGHT_ARROW_IMG = new Image(SideBarPane.class.getResourceAsStream("/images/control/right_arrow.png"));

    private final ImageView leftToggleBtn = new ImageView();
    private final ImageView rightToggleBtn = new ImageView();
    /**
     * The three content slots; the listeners in the constructor keep the children list and the
     * visibility bindings in step with them.
     */
    private final SimpleObjectProperty<Node> leftSideBar = new SimpleObjectProperty<>();
    private final Region leftDivider = new Region();
    private final SimpleObjectProperty<Node> centerContent = new SimpleObjectProperty<>();
    private final Region rightDivider = new Region();
    private final SimpleObjectProperty<Node> rightSideBar = new SimpleObjectProperty<>();
    private final SideBarLayout sideBarLayout = new SideBarLayout();
    /**
     * Drag state, written in dividerMousePressed and read by each following dividerMouseDragged
     * call.
     */
    private Region pressedDivider;
    private double pressedPosition;
    private double sidebarStartWidth;
    /**
     * Filled by addOneOffLayoutCallback and emptied at the end of each layoutChildren pass.
     */
    private final List<Runnable> oneOffLayoutCallbacks = new ArrayList<>();

    public SideBarPane() {
        leftSideBar.addListener((observable, oldValue, newValue) -> nodeChanged(observable, oldValue, newValue));
        centerContent.addListener((observable, oldValue, newValue) -> nodeChanged(observable, oldValue, newValue));
        rightSideBar.addListener((observable, oldValue, newValue) -> nodeChanged(observable, oldValue, newValue));
        // Only the two sidebar properties get this handler; center changes go through nodeChanged
        // alone.
        InvalidationListener relayoutHandler = o -> requestLayout();
        leftSideBar.addListener(relayoutHandler);
        rightSideBar.addListener(relayoutHandler);
        // Dividers and toggles are added before any content, and nodeChanged raises them again
        // each time content is swapped, so they stay on top.
        getChildren().addAll(leftDivider, leftToggleBtn, rightDivider, rightToggleBtn);
        // A folded sidebar's divider shows the default cursor because dividerMouseDragged ignores
        // drags while that side is folded.
        leftDivider.cursorProperty().bind(Bindings.when(sideBarLayout.leftSideBarFoldedProperty()).then(Cursor.DEFAULT).otherwise(Cursor.H_RESIZE));
        rightDivider.cursorProperty().bind(Bindings.when(sideBarLayout.rightSideBarFoldedProperty()).then(Cursor.DEFAULT).otherwise(Cursor.H_RESIZE));
        leftToggleBtn.setCursor(Cursor.DEFAULT);
        rightToggleBtn.setCursor(Cursor.DEFAULT);
        // Hidden until the mouse-move handler below finds the pointer near a divider.
        leftToggleBtn.setVisible(false);
        rightToggleBtn.setVisible(false);
        leftDivider.setOnMousePressed(event -> dividerMousePressed(event));
        leftDivider.setOnMouseDragged(event -> dividerMouseDragged(event));
        rightDivider.setOnMousePressed(event -> dividerMousePressed(event));
        rightDivider.setOnMouseDragged(event -> dividerMouseDragged(event));
        // A missing sidebar gives a null image, which layoutChildren uses to skip placing that
        // toggle. A folded left bar shows the right arrow and an open one shows the left arrow;
        // the right toggle is mirrored.
        leftToggleBtn.imageProperty().bind(Bindings.when(leftSideBar.isNull()).then((Image) null)
                .otherwise(Bindings.when(sideBarLayout.leftSideBarFoldedProperty()).then(RIGHT_ARROW_IMG).otherwise(LEFT_ARROW_IMG)));
        rightToggleBtn.imageProperty().bind(Bindings.when(rightSideBar.isNull()).then((Image) null)
                .otherwise(Bindings.when(sideBarLayout.rightSideBarFoldedProperty()).then(LEFT_ARROW_IMG).otherwise(RIGHT_ARROW_IMG)));
        // Flipping the folded flag is enough, because the flag drives the sidebar's visibility
        // binding, the arrow image and, through relayoutHandler, a new layout.
        leftToggleBtn.setOnMouseReleased(event -> {
            Node leftNode = leftSideBar.get();
            if (leftNode != null) {
                sideBarLayout.setLeftSideBarFolded(!sideBarLayout.isLeftSideBarFolded());
            }
        });
        rightToggleBtn.setOnMouseReleased(event -> {
            Node rightNode = rightSideBar.get();
            if (rightNode != null) {
                sideBarLayout.setRightSideBarFolded(!sideBarLayout.isRightSideBarFolded());
            }
        });
        sideBarLayout.leftSideBarWidthProperty().addListener(relayoutHandler);
        sideBarLayout.rightSideBarWidthProperty().addListener(relayoutHandler);
        sideBarLayout.leftSideBarFoldedProperty().addListener(relayoutHandler);
        sideBarLayout.rightSideBarFoldedProperty().addListener(relayoutHandler);
        // Key under which this pane's pending hide task is requested, checked and cancelled.
        String delayKey = Util.generateUniqueId();
        addEventHandler(MouseEvent.MOUSE_MOVED, event -> {
            boolean inToggleArea = false;
            if (leftSideBar.get() != null) {
                // Both values are in this pane's coordinates. With the divider at x 200, a pointer
                // at x 240 is 40 away, which is within 50, so it counts as inside.
                if (Math.abs(event.getX() - leftDivider.getLayoutX()) <= 50) {
                    inToggleArea = true;
                }
            }
            if (!inToggleArea && rightSideBar.get() != null) {
                if (Math.abs(event.getX() - rightDivider.getLayoutX()) <= 50) {
                    inToggleArea = true;
                }
            }
            // Both toggles are shown together even if only one side is near. Cancelling the
            // pending hide first keeps an earlier request from hiding them right after.
            if (inToggleArea) {
                if (!leftToggleBtn.isVisible()) {
                    Util.cancelDelayExecute(delayKey);
                    leftToggleBtn.setVisible(true);
                    rightToggleBtn.setVisible(true);
                }
            } else {
                // A hide is requested only while none exists under the key, so further moves away
                // from the dividers do not restart the 2000 delay.
                if (leftToggleBtn.isVisible() && !Util.isDelayExecuteTaskExist(delayKey)) {
                    Util.requestDelayExecute(delayKey, 2000, true, () -> {
                        leftToggleBtn.setVisible(false);
                        rightToggleBtn.setVisible(false);
                    });
                }
            }
        });
        // Leaving the pane requests the same delayed hide, with the same once-only check.
        addEventHandler(MouseEvent.MOUSE_EXITED, event -> {
            if (!Util.isDelayExecuteTaskExist(delayKey)) {
                Util.requestDelayExecute(delayKey, 2000, true, () -> {
                    leftToggleBtn.setVisible(false);
                    rightToggleBtn.setVisible(false);
                });
            }
        });
    }

    /**
     * Screen X is used because the divider itself moves during the drag. Recording the starting
     * width lets each drag event compute an offset from the press, not from the last event.
     */
    private void dividerMousePressed(MouseEvent e) {
        pressedDivider = (Region) e.getSource();
        pressedPosition = e.getScreenX();
        sidebarStartWidth = pressedDivider == leftDivider ? sideBarLayout.getLeftSideBarWidth() : sideBarLayout.getRightSideBarWidth();
    }

    /**
     * Left example: pressed at screen x 300 with width 200, dragging to 340 gives dx 40 and width
     * 240. Right example: dragging to the left shrinks dx, so start 250 dragged to 280 gives 220.
     * The max clamp is applied before the min clamp, so when minWidth exceeds maxWidth the
     * minWidth wins.
     */
    private void dividerMouseDragged(MouseEvent e) {
        double dx = e.getScreenX() - pressedPosition;
        if (pressedDivider == leftDivider) {
            if (sideBarLayout.isLeftSideBarFolded()) { return; }
            double newWid = sidebarStartWidth + dx;
            if (leftSideBar.get() != null) {
                newWid = Math.min(newWid, leftSideBar.get().maxWidth(-1));
                newWid = Math.max(newWid, leftSideBar.get().minWidth(-1));
            }
            sideBarLayout.setLeftSideBarWidth(newWid);
        } else {
            if (sideBarLayout.isRightSideBarFolded()) { return; }
            double newWid = sidebarStartWidth - dx;
            if (rightSideBar.get() != null) {
                newWid = Math.min(newWid, rightSideBar.get().maxWidth(-1));
                newWid = Math.max(newWid, rightSideBar.get().minWidth(-1));
            }
            sideBarLayout.setRightSideBarWidth(newWid);
        }
        requestLayout();
    }

    /**
     * Gives callers access to the widths and folded flags; changing them here relayouts the pane
     * through the constructor's listeners.
     */
    public SideBarLayout getSideBarLayout() {
        return sideBarLayout;
    }

    public Node getLeftSideBar() {
        return leftSideBar.get();
    }

    public void setLeftSideBar(Node leftSideBar) {
        this.leftSideBar.set(leftSideBar);
    }

    public ObjectProperty<Node> leftSideBarProperty() {
        return leftSideBar;
    }

    public Node getCenterContent() {
        return centerContent.get();
    }

    public void setCenterContent(Node centerContent) {
        this.centerContent.set(centerContent);
    }

    public ObjectProperty<Node> centerContentProperty() {
        return centerContent;
    }

    public Node getRightSideBar() {
        return rightSideBar.get();
    }

    public void setRightSideBar(Node rightSideBar) {
        this.rightSideBar.set(rightSideBar);
    }

    public ObjectProperty<Node> rightSideBarProperty() {
        return rightSideBar;
    }

    /**
     * Shared by all three node properties; the observable tells which slot changed.
     */
    private void nodeChanged(ObservableValue<? extends Node> observable, Node oldValue, Node newValue) {
        if (oldValue != null) {
            getChildren().remove(oldValue);
            // The old sidebar is unbound so it no longer follows the folded flag after leaving the
            // pane.
            if (observable == leftSideBar || observable == rightSideBar) {
                oldValue.visibleProperty().unbind();
            }
        }
        if (newValue != null) {
            if (observable == centerContent) {
                // Index 0 puts the center beneath the sidebars, dividers and toggles.
                getChildren().add(0, newValue);
            } else if (observable == leftSideBar) {
                getChildren().add(newValue);
                // A sidebar is shown only while its side is not folded.
                newValue.visibleProperty().bind(sideBarLayout.leftSideBarFoldedProperty().not());
            } else if (observable == rightSideBar) {
                getChildren().add(newValue);
                newValue.visibleProperty().bind(sideBarLayout.rightSideBarFoldedProperty().not());
            }
        }
        // Newly added sidebars land above the dividers and toggles, so these four are raised again
        // to stay clickable.
        leftDivider.toFront();
        leftToggleBtn.toFront();
        rightDivider.toFront();
        rightToggleBtn.toFront();
    }

    @Override
    protected void layoutChildren() {
        // Example with width 1000, no padding, left width 200 and right width 250. The left bar
        // spans 0 to 200 with its divider at x 200, and the right bar spans 750 to 1000 with its
        // divider at x 750. The center spans 200 to 750, so the 5-pixel dividers sit over its
        // edges.
        Insets padding = getPadding();
        double y = padding.getTop();
        double left = padding.getLeft();
        double right = getWidth() - padding.getRight();
        double hei = getHeight() - y - padding.getBottom();
        double rightBarWid = sideBarLayout.getRightSideBarWidth();
        double leftBarWid = sideBarLayout.getLeftSideBarWidth();
        // Layout the left side bar and the left divider
        Node leftBar = leftSideBar.get();
        final double dividerWidth = 5;
        if (leftBar != null && !sideBarLayout.isLeftSideBarFolded()) {
            // The stored width is raised to the sidebar's minWidth for this pass only;
            // SideBarLayout keeps its own value.
            leftBarWid = Math.max(leftBarWid, leftBar.minWidth(-1));
            leftBar.resizeRelocate(left, y, leftBarWid, hei);
            left += leftBarWid;
            leftDivider.resizeRelocate(left, y, dividerWidth, hei);
        } else if (leftBar != null) {
            // When folded, the bar takes no space but its divider stays at the left edge, so the
            // toggle still has a place.
            leftDivider.resizeRelocate(left, y, dividerWidth, hei);
        } else {
            // Without a left sidebar the divider shrinks to zero size at the origin.
            leftDivider.resizeRelocate(0, 0, 0, 0);
        }
        if (leftToggleBtn.getImage() != null) {
            // The toggle starts at the divider's x and is centered vertically on it using the
            // image height.
            leftToggleBtn.relocate(leftDivider.getLayoutX(), leftDivider.getLayoutY() + leftDivider.getHeight() / 2 - leftToggleBtn.getImage().getHeight() / 2);
        }
        // Layout the right side bar and the right divider
        Node rightBar = rightSideBar.get();
        if (rightBar != null && !sideBarLayout.isRightSideBarFolded()) {
            rightBarWid = Math.max(rightBarWid, rightBar.minWidth(-1));
            rightBar.resizeRelocate(right - rightBarWid, y, rightBarWid, hei);
            right -= rightBarWid;
            rightDivider.resizeRelocate(right, y, dividerWidth, hei);
        } else if (rightBar != null) {
            // When the right bar is folded, its divider sits flush against the right edge.
            rightDivider.resizeRelocate(right - dividerWidth, y, dividerWidth, hei);
        } else {
            rightDivider.resizeRelocate(0, 0, 0, 0);
        }
        if (rightToggleBtn.getImage() != null) {
            // The right toggle is shifted left by its image width so it sits just inside the
            // divider.
            rightToggleBtn.relocate(rightDivider.getLayoutX() - rightToggleBtn.getImage().getWidth(), rightDivider.getLayoutY() + rightDivider.getHeight() / 2 - rightToggleBtn.getImage().getHeight() / 2);
        }
        // Layout the central content
        Node content = centerContent.get();
        if (content != null) {
            content.resizeRelocate(left, y, right - left, hei);
        }
        // Invoke one-off layout callbacks after other children layout,
        // using Platform.runLater to make it run after owner Pane's layoutChildren
        if (!oneOffLayoutCallbacks.isEmpty()) {
            Iterator<Runnable> iter = oneOffLayoutCallbacks.iterator();
            while (iter.hasNext()) {
                Platform.runLater(iter.next());
                iter.remove();
            }
        }
    }

    /**
     * Adds a one-off layout callback, it will be invoked after the next layout pass.
     */
    public void addOneOffLayoutCallback(Runnable callback) {
        // Adding a callback does not request a layout, so it runs only when some other change
        // triggers one.
        oneOffLayoutCallbacks.add(callback);
    }
}

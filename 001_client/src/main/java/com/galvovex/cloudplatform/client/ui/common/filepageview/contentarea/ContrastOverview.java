/*
 * A pane that shows two compared pages in a small page box, with a rectangle over it marking the
 * part of the old or new page currently visible, and a toggle button choosing which of the two is
 * shown. The visible regions arrive as fractions through setVisibleContentRect, and layoutChildren
 * turns them into pixels inside the page box's content bounds. Pressing or dragging reports a new
 * rectangle top-left, as a fraction of the content bounds, through the navigation callback. A
 * double click reports the clicked point as a fraction through the zoom callback. The toggle state
 * decides which visible rect and which stored diff shape list are used.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.mrp.web.jsonEntity.pageCompare.PageAlignment;

import java.util.List;
import java.util.function.BiConsumer;

import javafx.geometry.Bounds;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;

/**
 * 对比概览
 */
public class ContrastOverview extends Pane {

    private final PageBox pageBox = new PageBox(false, false);

    /**
     * Fractions of the content bounds on each axis, so the default covers the whole content; the
     * left rect is used while the old page is shown, the right one otherwise.
     */
    private Rectangle2D leftVisibleContentRect = new Rectangle2D(0, 0, 1, 1);
    private Rectangle2D rightVisibleContentRect = new Rectangle2D(0, 0, 1, 1);

    private final Rectangle visibleContentIndicator = new Rectangle();

    /**
     * Receives whether the old page is shown and the indicator's wanted top-left as fractions of
     * the content width and height.
     */
    private BiConsumer<Boolean, Point2D> pageBoxNavigationCallback;

    /**
     * Receives whether the old page is shown and the double-clicked point as fractions of the
     * content bounds.
     */
    private BiConsumer<Boolean, Point2D> pageBoxZoomCallback;

    /**
     * Offset from the indicator's top-left to the point being held; set on each press and
     * subtracted in navigateTo, so a drag keeps that point under the cursor.
     */
    private Point2D navStartPoint;

    private boolean showOldVersionPage;
    private List<Shape> oldVersionPageDiffShapes;
    private List<Shape> newVersionPageDiffShapes;

    private final ToggleButton versionToggleButton = new ToggleButton();

    public ContrastOverview() {
        this.getStyleClass().add("contrast_overview");

        pageBox.setPadding(new Insets(10, 10, 10, 10));
        pageBox.setPageMode(PageBox.Mode.TWO_PAGE);
        // Unmanaged children are not sized by Pane's own layout; layoutChildren places all three
        // by hand.
        pageBox.setManaged(false);
        pageBox.setZoomScale(-1.0);
        pageBox.setDiffMaskStrokeWidth(3);
        visibleContentIndicator.getStyleClass().add("visible_content_indicator");
        visibleContentIndicator.setManaged(false);
        versionToggleButton.setManaged(false);

        // Children later in the list paint on top, so the indicator is drawn over the pages and
        // the button over both.
        this.getChildren().addAll(pageBox, visibleContentIndicator, versionToggleButton);

        this.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> onMousePressed(event));
        this.addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> onMouseDragged(event));
        this.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> onMouseClicked(event));

        versionToggleButton.getStyleClass().add("contrast_overview_toggle");
        versionToggleButton.setOnAction(event -> setShowOldVersionPage(versionToggleButton.isSelected()));
        // Starts on the new page, matching the unselected toggle, so the opacities and mask are
        // set before any image arrives.
        setShowOldVersionPage(false);
    }

    /**
     * The old page is the bottom image, shown by making the top image fully transparent; layout is
     * requested because the indicator switches to the other page's visible rect.
     */
    private void setShowOldVersionPage(boolean showOldVersionPage) {
        this.showOldVersionPage = showOldVersionPage;
        if (showOldVersionPage) {
            pageBox.setTopPageOpacity(0.0);
            pageBox.setBottomPageOpacity(1.0);
            pageBox.setDiffMaskShapes(oldVersionPageDiffShapes);
        } else {
            pageBox.setTopPageOpacity(1.0);
            pageBox.setBottomPageOpacity(0.0);
            pageBox.setDiffMaskShapes(newVersionPageDiffShapes);
        }
        requestLayout();
    }

    private void onMouseClicked(MouseEvent event) {
        // Any even click count, such as 2 or 4, zooms; the press in the same gesture has already
        // navigated. Example: content minX 10 and width 200, a click at x 110 gives px 0.5.
        if (event.getClickCount() % 2 == 0) {
            double x = event.getX();
            double y = event.getY();
            Rectangle2D contentBounds = pageBox.calcContentBounds();
            double px = (x - contentBounds.getMinX()) / contentBounds.getWidth();
            double py = (y - contentBounds.getMinY()) / contentBounds.getHeight();
            if (pageBoxZoomCallback != null) {
                pageBoxZoomCallback.accept(showOldVersionPage, new Point2D(px, py));
            }
        }
    }

    private void onMousePressed(MouseEvent event) {
        double x = event.getX();
        double y = event.getY();
        Bounds bounds = visibleContentIndicator.getBoundsInParent();
        //如果已经按下了显示内容指示框内，记录一个instance用于与后续的拖动时计算差值。
        if (bounds.contains(x, y)) {
            // Example: pressing at (50, 40) on a box whose top-left is (30, 20) stores (20, 20).
            navStartPoint = new Point2D(x - bounds.getMinX(), y - bounds.getMinY());
        } else {
            //按下了显示内容指示框以外的地方，将该位置设置为框的中点，实现“点哪里跳到哪里”的功能。
            navStartPoint = new Point2D(bounds.getWidth() / 2.0, bounds.getHeight() / 2.0);
            // Treats the press as a drag to the clicked point, so the box centre jumps there.
            navigateTo(x, y);
        }
    }

    private void onMouseDragged(MouseEvent event) {
        double x = event.getX();
        double y = event.getY();
        navigateTo(x, y);
    }

    /**
     * The new top-left is the cursor minus the grip offset, relative to the content origin,
     * clamped between -1 and the content size minus the box size plus 3. Example: content minX 10
     * and width 200, box width 50, grip 25, x 300 gives 265, clamped to 153, reported as 0.765.
     * The indicator itself is not moved here; it only moves when new rects come back through
     * setVisibleContentRect.
     */
    private void navigateTo(double x, double y) {
        //TODO: 判断没有显示同时版或者三版图像的情况
        Rectangle2D contentBounds = pageBox.calcContentBounds();

        Bounds bounds = visibleContentIndicator.getBoundsInParent();
        double rectWid = bounds.getWidth();
        double rectHei = bounds.getHeight();
        double rectX = Math.max(-1, x - navStartPoint.getX() - contentBounds.getMinX());
        double rectY = Math.max(-1, y - navStartPoint.getY() - contentBounds.getMinY());

        rectX = Math.min(rectX, contentBounds.getWidth() - rectWid + 3);
        rectY = Math.min(rectY, contentBounds.getHeight() - rectHei + 3);
        if (pageBoxNavigationCallback != null) {
            pageBoxNavigationCallback.accept(showOldVersionPage,
                    new Point2D(rectX / contentBounds.getWidth(), rectY / contentBounds.getHeight()));
        }
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();

        double width = getWidth();
        double height = getHeight();

        // The page box fills the whole pane, and its content bounds are read after resizing so the
        // indicator matches the new size.
        pageBox.resizeRelocate(0, 0, width, height);
        Rectangle2D contentBounds = pageBox.calcContentBounds();

        Rectangle2D visibleContentRect = showOldVersionPage ? leftVisibleContentRect : rightVisibleContentRect;

        // Example: content minX 10 and width 200 with a rect minX 0.25 and width 0.5 gives x 60
        // and width 100; snapping keeps edges on whole pixels.
        visibleContentIndicator.setX(snapPosition(contentBounds.getMinX() + contentBounds.getWidth() * visibleContentRect.getMinX()));
        visibleContentIndicator.setY(snapPosition(contentBounds.getMinY() + contentBounds.getHeight() * visibleContentRect.getMinY()));
        visibleContentIndicator.setWidth(snapSize(contentBounds.getWidth() * visibleContentRect.getWidth()));
        visibleContentIndicator.setHeight(snapSize(contentBounds.getHeight() * visibleContentRect.getHeight()));
        // A zero-sized rect hides the indicator instead of drawing an empty outline.
        visibleContentIndicator.setVisible(visibleContentIndicator.getWidth() > 0 && visibleContentIndicator.getHeight() > 0);

        versionToggleButton.autosize();
        versionToggleButton.setLayoutX(10);
        versionToggleButton.setLayoutY(5);
    }

    /**
     * Left goes to the bottom page and right to the top, the same pairing setShowOldVersionPage
     * uses for old and new.
     */
    public void setPageImages(PageBox.PageImage leftPageImage, PageBox.PageImage rightPageImage) {
        pageBox.setTopPageImage(rightPageImage);
        pageBox.setBottomPageImage(leftPageImage);
        requestLayout();
    }

    /**
     * Both lists are kept so a later toggle can swap masks; only the one for the current page is
     * applied now.
     */
    public void setDiffMaskShape(List<Shape> oldVersionPageDiffShapes, List<Shape> newVersionPageDiffShapes) {
        this.oldVersionPageDiffShapes = oldVersionPageDiffShapes;
        this.newVersionPageDiffShapes = newVersionPageDiffShapes;
        if (showOldVersionPage) {
            pageBox.setDiffMaskShapes(oldVersionPageDiffShapes);
        } else {
            pageBox.setDiffMaskShapes(newVersionPageDiffShapes);
        }
    }

    public void setContrastParams(Color diffColor, PageAlignmentParams pageAlignmentParams) {

        PageAlignment pageAlign = pageAlignmentParams.getPageAlignment();
        double pageXOffset = pageAlignmentParams.getPageXOffset();
        double pageYOffset = pageAlignmentParams.getPageYOffset();

        // Colour falls back from the given one, to the page box's current colour, then to red;
        // only a null or the Color.TRANSPARENT constant counts as missing.
        if (diffColor == null || diffColor == Color.TRANSPARENT) {
            diffColor = pageBox.getDiffColor();
        }
        if (diffColor == null || diffColor == Color.TRANSPARENT) {
            diffColor = Color.RED;
        }
        pageBox.setDiffColor(diffColor);
        // The alignment and offsets apply to the top page, which is the new, right page.
        pageBox.setTopPageAlignmentAndOffset(pageAlign, pageXOffset, pageYOffset);
    }

    /**
     * Both rects are fractions of the content bounds, as layoutChildren reads them.
     */
    public void setVisibleContentRect(Rectangle2D leftVisibleContentRect, Rectangle2D rightVisibleContentRect) {
        this.leftVisibleContentRect = leftVisibleContentRect;
        this.rightVisibleContentRect = rightVisibleContentRect;
        requestLayout();
    }

    public void setPageBoxNavigationCallback(BiConsumer<Boolean, Point2D> pageBoxNavigationCallback) {
        this.pageBoxNavigationCallback = pageBoxNavigationCallback;
    }

    public void setPageBoxZoomCallback(BiConsumer<Boolean, Point2D> pageBoxZoomCallback) {
        this.pageBoxZoomCallback = pageBoxZoomCallback;
    }
}

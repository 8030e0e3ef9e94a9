/*
 * Displays one page image, or a top page laid over a bottom page, scaled by a zoom factor and
 * centred inside the padding, and places overlays (diff mask shapes, guide and content-area lines,
 * highlight boxes, annotations, compare rectangles) in the same coordinate system.
 * calcContentSizeAndTopPagePosition gives the content size in points and the top page's offset
 * from the bottom page; layoutChildren, calcContentBounds, getPageImageVisibleRect and
 * convertPosition all rebuild the same centring from it, so a change to one must be mirrored in
 * the others. Mouse zooming first stores a fractional zoomCenterPoint, which the next layout turns
 * into ScrollPane scroll values and then clears. setPageMode must run with a two-page mode before
 * setBottomPageImage, because only then does the bottom ImageView exist.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.BookmarkAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageAlignment;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PdfCompareDefectBox;

import java.net.MalformedURLException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

import javafx.animation.FadeTransition;
import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.geometry.Bounds;
import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeType;
import javafx.scene.transform.Transform;
import javafx.util.Duration;

/**
 * 页图片容器，展示一个或两个页图片
 */
public class PageBox extends Pane {

    /**
     * Static, so this single blank 10 by 10 pixel image is shared by every PageBox.
     */
    public static final Image PLACE_HOLDER_IMAGE = new WritableImage(10, 10);

    /**
     * TWO_PAGE_SHOW_ONE keeps the bottom view and its background but hides them, so content size
     * and page offsets are still computed from both pages; only ONE_PAGE drops the bottom view
     * entirely.
     */
    public enum Mode {
        ONE_PAGE,//单页模式，仅展示顶部页
        TWO_PAGE,//同时展示顶部页和底部页
        TWO_PAGE_SHOW_ONE;//同时展示顶部页和底部页，但只显示顶部页
    }

    /**
     * Screen pixels per page point, where 1 is 100%. A negative value means fit-to-size:
     * layoutChildren, calcContentBounds and getPageImageVisibleRect then replace it with
     * calcZoomScaleByFitSize for the current box size.
     */
    private DoubleProperty zoomScale = new SimpleDoubleProperty(1);

    /*页最顶层（Mode.TWO_PAGE模式下最顶层页）图片容器*/
    private ImageView topImageView;
    /*Mode.TWO_PAGE模式下底部页图片容器*/
    private ImageView bottomImageView;

    /**
     * White page background sized to the top page; it lives in backgroundGroup, so its position is
     * relative to the content origin, not to the PageBox.
     */
    private Region topImageBackground = new Region();
    /**
     * Exists only while a two-page mode is set; null in ONE_PAGE mode or before setPageMode.
     */
    private Region bottomImageBackground;//底部页图片背景
    /**
     * Grouping both backgrounds lets one drop shadow cover them and lets layoutChildren move them
     * together by setting the group's layout position to the content origin.
     */
    private Group backgroundGroup = new Group(topImageBackground);//页图片背景容器
    /**
     * Stroke width in screen pixels; layoutChildren divides it by the mask's scale so the border
     * keeps this width on screen at any zoom.
     */
    private double diffMaskStrokeWidth = 1d;//差异掩码默认边框宽度
    /**
     * Shapes are drawn in unscaled content coordinates and scaled during layout. Each shape's
     * properties map must carry a Double "ShapeScale", because layoutChildren unboxes it, and may
     * carry "StrokeWidth", "CustomColor", "DefectBox" and "BlinkTransition".
     */
    protected List<Shape> diffMaskShapes = null;
    /**
     * Null until setPageMode is first called.
     */
    private Mode pageMode;//页展示模式（单页，双页）

    //鼠标拖选区域框
    private Rectangle selectRect = new Rectangle();
    /**
     * Set only by a Ctrl + primary-button press that no other handler consumed, and cleared on
     * every release, so a drag only draws the selection after such a press.
     */
    private Point2D pressedPoint;
    //缩放后显示区域中心位置（0-1之间的比例值，非绝对像素值），为null时不做定位
    private Point2D zoomCenterPoint;

    /**
     * One-way link: calcZoomCenterPoint hands this box's zoom centre to the partner, which applies
     * it on its own next layout. setPartner does not set the reverse link.
     */
    private PageBox partner;

    /**
     * Color.TRANSPARENT hides every diff mask instead of recolouring it; any other colour becomes
     * the fill and stroke of masks without a custom colour.
     */
    protected Color diffColor = Color.RED;

    /**
     * Holds the page metadata, the image and an optional sub-region; null clears the top page.
     */
    private PageImage topPageImage;//上面页图片
    private PageImage bottomPageImage;//下面页图片

    //设定UI上页之间的相对位置，默认：居中对齐
    private PageAlignment topPageAlignment = PageAlignment.CENTER;

    /**
     * Created on the first addLayoutCallback; every callback runs in insertion order at the end of
     * each layoutChildren pass.
     */
    private List<Consumer<PageBox>> layoutCallbacks = null;

    /**
     * Both lists are created lazily and set back to null by their removeAll methods, so null and
     * empty mean the same thing here.
     */
    private LinkedList<PageBoxGuideLine> guideLines = null;//页辅助线
    private LinkedList<PageBoxLine> contentAreaLines = null;//页内容区域边界
    /**
     * Offsets in points, passed with topPageAlignment to PageAlignment.alignRect to place the top
     * page relative to the bottom page.
     */
    private double topPageOffsetX = 0;//上方页水平偏移
    private double topPageOffsetY = 0;//上方页垂直偏移

    /**
     * Iteration order decides the per-page serial numbers assigned in layoutPageAnnotations.
     */
    private List<PageAnnotation> pageAnnotations = null;

    /**
     * Rectangles in page points relative to each page's own origin; the matching Rectangle shapes
     * are created lazily during layout and then reused.
     */
    private Rectangle2D topPageCompareRect;
    private Rectangle2D bottomPageCompareRect;
    private Rectangle topPageCompareRectShape;
    private Rectangle bottomPageCompareRectShape;

    /**
     * Each box is laid out when it is added and again on every layoutChildren pass.
     */
    private LinkedList<HighLightBox> highLightBoxes = null;

    /**
     * Checked by the press, drag and double-click handlers, so while it is set no selection drag
     * can start and double-click does not zoom.
     */
    private boolean auxToolActivated = false;//是否启用辅助工具（若启用则页图片无法通过鼠标交互缩放）

    /**
     * Final, so callers keep one settings object per box; its setters request layout of this box
     * through the inner-class reference.
     */
    private final AnnotationDisplaySetting annotationDisplaySettings = new AnnotationDisplaySetting();

    /**
     * Blink requests that matched no diff mask when blinkDiffMaskShape ran; setDiffMaskShapes
     * replays them once new masks arrive.
     */
    private List<PdfCompareDefectBox> waitingBlinkBoxes;

    /**
     * Enables mouse zooming and keeps the page shadow.
     */
    public PageBox() {
        this(true, false);
    }

    /**
     * 构造器
     *
     * @param enableUserZoom      是否启用页图片交互缩放（通过选区域和双击）
     * @param disableShadowEffect 是否禁用页面阴影效果
     */
    public PageBox(boolean enableUserZoom, boolean disableShadowEffect) {
        // The view keeps the image's aspect ratio and takes its fit width and height from
        // layoutChildren; unmanaged nodes are not sized or placed by Pane, so layoutChildren alone
        // positions them.
        topImageView = new ImageView();
        topImageView.setPreserveRatio(true);
        topImageView.setSmooth(false);
        topImageView.setManaged(false);
        topImageBackground.setManaged(false);
        topImageBackground.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));
        // Every change to the zoom scale schedules a new layout. A DoubleProperty notifies
        // invalidation only while its value is valid, and layoutChildren reads the value, which
        // re-arms the listener for the next change; setting the same value notifies nothing.
        zoomScale.addListener((InvalidationListener) observable -> this.requestLayout());
        backgroundGroup.setManaged(false);
        if (!disableShadowEffect) {
            // The shadow goes on the group rather than on each page background, so both pages cast
            // it together.
            backgroundGroup.setEffect(new DropShadow(5, Color.BLACK));//页阴影效果
        }
        //鼠标拖选区域框
        selectRect.setStyle("-fx-fill: rgba(120, 174, 229, 0.4); -fx-stroke: #78aee5;");
        // Hidden until a qualifying drag starts; it also serves as a zero-size marker for the
        // double-click and zoomAt centre points.
        selectRect.setManaged(false);
        selectRect.setVisible(false);
        // Padding of 20 pixels on every side; the size, fit and centring calculations all subtract
        // it.
        setPadding(new Insets(20, 20, 20, 20));
        // Child order is z-order: backgrounds at the back, the page image above, the selection
        // rectangle on top; overlays added later stack above these.
        getChildren().addAll(backgroundGroup, topImageView, selectRect);

        // setOnScroll replaces any earlier scroll handler on this node, unlike the addEventHandler
        // calls below, which add to existing ones.
        if (enableUserZoom) {
            //鼠标指针位于页图片上方时通过Ctrl + 滚轮可放大缩小页图片显示比例
            this.setOnScroll(event -> PageBox.this.onScroll(event));
            addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
                if (!event.isConsumed()
                        && event.getButton() == MouseButton.PRIMARY
                        && event.isControlDown()
                        && !auxToolActivated) {
                    // Stored in PageBox coordinates and used as the fixed corner of the selection.
                    pressedPoint = new Point2D(event.getX(), event.getY());
                }
            });

            addEventHandler(MouseEvent.MOUSE_DRAGGED, event -> {
                if (pressedPoint != null
                        && event.getButton() == MouseButton.PRIMARY
                        && event.isControlDown()
                        && !auxToolActivated) {
                    // Taking the min and abs of both corners lets the drag go in any direction;
                    // the 0.5 offset puts the one-pixel stroke on a pixel centre so it draws
                    // sharply.
                    selectRect.setX(Math.min(pressedPoint.getX(), event.getX()) + 0.5);
                    selectRect.setY(Math.min(pressedPoint.getY(), event.getY()) + 0.5);
                    selectRect.setWidth(Math.abs(pressedPoint.getX() - event.getX()));
                    selectRect.setHeight(Math.abs(pressedPoint.getY() - event.getY()));
                    selectRect.setVisible(true);
                    selectRect.toFront();
                    // Consuming the drag keeps it from reaching handlers further up the dispatch
                    // chain while a selection is being drawn.
                    event.consume();
                }
            });

            addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
                // A selection must be wider and taller than 10 pixels to zoom, so a Ctrl-click or
                // a tiny drag is ignored.
                if (pressedPoint != null) {
                    if (selectRect.isVisible()
                            && (selectRect.getWidth() > 10)
                            && (selectRect.getHeight() > 10)) {
                        zoomInSelectRect();
                    }
                }
                // Runs on every release, not only after a zoom drag, so a stale selection or press
                // point never survives into the next gesture.
                selectRect.setVisible(false);
                pressedPoint = null;
            });
            //双击鼠标：依据双击位置放大至400%，已为400%时适配ScrollPane大小
            addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
                // Every even click count of one click series qualifies, so the 2nd, 4th and later
                // rapid clicks each toggle the zoom. A zero-size selection at the cursor gives
                // calcZoomCenterPoint the click point, and it is measured before the scale changes
                // so it refers to the current layout. At exactly 4 the box fits the ScrollPane,
                // otherwise it jumps to 400%; in both cases the next layout scrolls back to the
                // clicked point.
                if (!event.isConsumed() && (event.getClickCount() % 2 == 0) && !auxToolActivated) {
                    selectRect.setX(event.getX());
                    selectRect.setY(event.getY());
                    selectRect.setWidth(0);
                    selectRect.setHeight(0);
                    calcZoomCenterPoint();
                    if (zoomScale.get() == 4) {
                        fitToScrollPane();
                    } else {
                        zoomScale.set(4);
                    }
                }
            });
        }
    }

    /**
     * A null path resets to plain white; otherwise the file URL becomes a CSS background image
     * stretched to 100% in both directions. If the URL cannot be formed, the stack trace is
     * printed and the previous style stays.
     */
    public void setTopImageBackground(Path backgroundImageFile) {
        if (backgroundImageFile == null) {
            topImageBackground.setStyle("-fx-background-image: null; -fx-background-color: white");
        } else {
            try {
                String bgImgFileUrl = backgroundImageFile.toUri().toURL().toExternalForm();
                topImageBackground.setStyle("-fx-background-image: url(" + bgImgFileUrl + ");" + "-fx-background-size:100% 100%");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Has no effect while bottomImageBackground is null (ONE_PAGE or before setPageMode), and such
     * a call is not remembered for a later mode change.
     */
    public void setBottomImageBackground(Path backgroundImageFile) {
        if (backgroundImageFile == null) {
            if (bottomImageBackground != null) {
                bottomImageBackground.setStyle("-fx-background-image: null; -fx-background-color: white");
            }
        } else if (bottomImageBackground != null) {
            try {
                String bgImgFileUrl = backgroundImageFile.toUri().toURL().toExternalForm();
                bottomImageBackground.setStyle("-fx-background-image: url(" + bgImgFileUrl + ");" + "-fx-background-size:100% 100%");
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
    }

    /*若差异掩码边框不需自动关闭（diffColor != Color.TRANSPARENT），需依据当前diffColor更新差异边框颜色*/
    protected void updateDiffMaskColor() {
        // Strokes are placed outside the shape so the border does not cover the marked area. Masks
        // without the "CustomColor" flag get a fill at 20% alpha and a fully opaque stroke of
        // diffColor; flagged masks keep their colours but still follow the visibility switch.
        if (diffMaskShapes != null) {
            for (Shape diffMaskShape : diffMaskShapes) {
                diffMaskShape.setStrokeType(StrokeType.OUTSIDE);
                if (diffColor == Color.TRANSPARENT) {
                    diffMaskShape.setVisible(false);
                } else {
                    diffMaskShape.setVisible(true);
                    if (!Boolean.TRUE.equals(diffMaskShape.getProperties().get("CustomColor"))) {
                        //未设置自定义颜色时，由当前成员diffColor决定其填充和边框颜色
                        diffMaskShape.setFill(new Color(diffColor.getRed(), diffColor.getGreen(), diffColor.getBlue(), 0.2));
                        diffMaskShape.setStroke(new Color(diffColor.getRed(), diffColor.getGreen(), diffColor.getBlue(), 1));
                    }
                }
            }
        }
    }

    /*鼠标拖选显示区域执行放大操作*/
    private void zoomInSelectRect() {
        // Needs a ScrollPane ancestor and does nothing without one. Example: a viewport of 816 by
        // 616 and a 200 by 100 selection give scaleX = 800 / 200 = 4 and scaleY = 600 / 100 = 6;
        // the smaller, 4, is applied, so a box at 0.5 goes to 2.0. The result is clamped to [0.1,
        // 4], and the centre point is taken before the scale changes so it refers to the old
        // layout.
        ScrollPane scrollPane = FXUtil.getAncestorOfClass(ScrollPane.class, this);
        if (scrollPane != null) {
            Bounds viewportBounds = scrollPane.getViewportBounds();

            double selRectWid = selectRect.getWidth();
            double selRectHei = selectRect.getHeight();
            double scaleX = (viewportBounds.getWidth() - 16) / selRectWid;//16:预留滚动条宽度
            double scaleY = (viewportBounds.getHeight() - 16) / selRectHei;//16:预留滚动条高度
            double scale = Math.min(scaleX, scaleY);
            double oldScale = zoomScale.get();
            double newScale = Math.max(0.1, Math.min(4, oldScale * scale));//页图片显示比例限定在[10%, 400%]范围之间
            calcZoomCenterPoint();
            zoomScale.set(newScale);
        }
    }

    /*计算放大后的中心点相对位置*/
    private void calcZoomCenterPoint() {
        // Turns the selection's centre into a 0 to 1 fraction of the content bounds. Example:
        // content starting at x = 20 with width 600 and a selection centred at x = 320 gives nx =
        // 300 / 600 = 0.5. The partner gets the same Point2D, so both boxes scroll to the same
        // relative spot.
        Rectangle2D contentBounds = calcContentBounds();
        Bounds selRectBounds = selectRect.getBoundsInParent();
        double nx = (selRectBounds.getMinX() + selRectBounds.getWidth() / 2 - contentBounds.getMinX()) / contentBounds.getWidth();
        double ny = (selRectBounds.getMinY() + selRectBounds.getHeight() / 2 - contentBounds.getMinY()) / contentBounds.getHeight();
        zoomCenterPoint = new Point2D(nx, ny);
        if (partner != null) {
            partner.zoomCenterPoint = zoomCenterPoint;
        }
    }

    /*Ctrl + 滚轮放大缩小页显示比例（以10%尺度递增或递减，范围：10%至400%）*/
    private void onScroll(ScrollEvent event) {
        // Only Ctrl + wheel is handled, and consuming it keeps the ScrollPane from also scrolling.
        // This path sets no zoom centre, so the scroll position is not re-aimed after the scale
        // changes.
        if (event.isControlDown()) {
            event.consume();//屏蔽后续对事件的处理
            //代码中处理比例增减值，依据当前比例值与整10%的历史步进值的关系取整
            int scale = (int) (zoomScale.get() * 100 + 0.5);
            if (event.getDeltaY() < 0) {//鼠标滚轮向下 ==> 缩小比例（以10%取整比例间距递减）
                double newScale = ((scale % 10) == 0) ? scale - 10 : Math.floor(scale / 10.0) * 10;
                newScale = Math.max(10, newScale);
                zoomScale.set(newScale / 100.0);
            } else if (event.getDeltaY() > 0) {//鼠标滚轮向上 ==> 放大比例（以10%取整比例间距递增）
                double newScale = ((scale % 10) == 0) ? scale + 10 : Math.ceil(scale / 10.0) * 10;
                newScale = Math.min(400, newScale);
                zoomScale.set(newScale / 100.0);
            }
        }
    }

    /**
     * The box set by setPartner, or null.
     */
    public PageBox getPartner() {
        return partner;
    }

    public void setPartner(PageBox partner) {
        this.partner = partner;
    }

    /**
     * Null until setPageMode has been called.
     */
    public Mode getPageMode() {
        return pageMode;
    }

    public void setPageMode(Mode pageMode) {
        // The bottom view and its background are created once and then reused between the two
        // two-page modes.
        this.pageMode = pageMode;

        if (pageMode != Mode.ONE_PAGE) {
            if (bottomImageView == null) {
                bottomImageView = new ImageView();
                bottomImageView.setPreserveRatio(true);
                bottomImageView.setSmooth(false);
                bottomImageView.setManaged(false);

                bottomImageBackground = new Region();
                bottomImageBackground.setManaged(false);
                bottomImageBackground.setBackground(new Background(new BackgroundFill(Color.WHITE, null, null)));

                backgroundGroup.getChildren().add(bottomImageBackground);
                // setAll rebuilds the child list with the bottom view under the top view, which
                // also removes every overlay already added (diff masks, guide lines, compare
                // shapes and others), so the mode should be set before overlays are attached.
                getChildren().setAll(backgroundGroup, bottomImageView, topImageView, selectRect);
            }
            if (pageMode == Mode.TWO_PAGE) {
                bottomImageView.setVisible(true);//图片显示可见
                bottomImageBackground.setVisible(true);//图片背景可见
            } else {//pageMode == Mode.TWO_PAGE_SHOW_ONE（在双页模式中仅显示最顶层页）
                bottomImageView.setVisible(false);
                bottomImageBackground.setVisible(false);
            }
        } else if (bottomImageView != null) {//pageMode == Mode.ONE_PAGE（普通单页模式）
            // ONE_PAGE discards the bottom nodes; the bottomPageImage field is kept, but layout no
            // longer counts a bottom page because bottomImageView is null.
            backgroundGroup.getChildren().remove(bottomImageBackground);
            getChildren().remove(bottomImageView);
            bottomImageBackground = null;
            bottomImageView = null;
        }
    }

    /**
     * The preferred size is padding plus the content size at the current scale, e.g. 20 + 600 pt *
     * 1.5 + 20 = 940 pixels wide.
     */
    protected double computePrefWidth(double height) {
        double[] result = calcContentSizeAndTopPagePosition();
        double contentWidth = result[0];

        Insets padding = getPadding();
        return padding.getLeft() + contentWidth * zoomScale.get() + padding.getRight();
    }

    protected double computePrefHeight(double width) {
        double[] result = calcContentSizeAndTopPagePosition();
        double contentHeight = result[1];

        Insets padding = getPadding();
        return padding.getTop() + contentHeight * zoomScale.get() + padding.getBottom();
    }

    /**
     * The minimum equals the preferred size, so a parent cannot squeeze the box below the zoomed
     * page, and an enclosing ScrollPane shows scrollbars instead.
     */
    protected double computeMinWidth(double height) {
        return computePrefWidth(height);
    }

    protected double computeMinHeight(double width) {
        return computePrefHeight(width);
    }

    /**
     * Null when no top PageImage is set or when it was built without a page.
     */
    public ResourceFilePage getTopPage() {
        return topPageImage == null ? null : topPageImage.getPage();
    }

    public ResourceFilePage getBottomPage() {
        return bottomPageImage == null ? null : bottomPageImage.getPage();
    }

    public void setTopPageImage(PageImage topPageImage) {
        // A null argument clears the view and also runs FXUtil.fixImageViewMemLeakHack on it.
        this.topPageImage = topPageImage;
        topImageView.setImage(topPageImage == null ? null : topPageImage.getImage());

        if (topPageImage == null) {
            FXUtil.fixImageViewMemLeakHack(topImageView);
        }

        requestLayout();
    }

    public void setBottomPageImage(PageImage bottomPageImage) {
        // Requires a two-page mode to have been set first, because bottomImageView is created only
        // by setPageMode.
        this.bottomPageImage = bottomPageImage;
        bottomImageView.setImage(bottomPageImage == null ? null : bottomPageImage.getImage());

        if (bottomPageImage == null) {
            FXUtil.fixImageViewMemLeakHack(bottomImageView);
        }

        requestLayout();
    }

    public DoubleProperty zoomScaleProperty() {
        return zoomScale;
    }

    public double getZoomScale() {
        return zoomScale.get();
    }

    public void setZoomScale(double value) {
        this.zoomScale.set(value);
    }

    public void setDiffMaskShape(Shape diffMaskShape) {
        // Wraps one shape as a single-element list; null removes all current masks.
        setDiffMaskShapes(diffMaskShape == null ? null : Collections.singletonList(diffMaskShape));
    }

    /**
     * Synchronized with blinkDiffMaskShape and the blink-finish handler, which also read the masks
     * and their properties. The list is kept by reference, and a request to blink before any mask
     * matched is replayed against the new shapes. Blink boxes that still match nothing are
     * dropped, because the waiting list is set to null after the replay.
     */
    public synchronized void setDiffMaskShapes(List<Shape> diffMaskShapes) {
        //移除之前设置的差异区域掩码
        if (this.diffMaskShapes != null) {
            getChildren().removeAll(this.diffMaskShapes);
        }
        this.diffMaskShapes = diffMaskShapes;

        //挂载当前设置的差异区域掩码
        if (diffMaskShapes != null) {
            for (Shape diffMaskShape : diffMaskShapes) {
                // Unmanaged so Pane leaves them alone; layoutChildren places and scales them.
                diffMaskShape.setManaged(false);
                getChildren().add(diffMaskShape);
            }

            updateDiffMaskColor();
        }
        if (waitingBlinkBoxes != null) {
            blinkDiffMaskShape(waitingBlinkBoxes);
            waitingBlinkBoxes = null;
        }

        requestLayout();
    }

    public double[] calcContentSizeAndTopPagePosition() {
        // Passing bottomImageView != null means TWO_PAGE_SHOW_ONE still sizes the content to
        // include the hidden bottom page.
        return calcContentSizeAndTopPagePosition(
                getTopPage(),
                getBottomPage(),
                bottomImageView != null,
                topPageAlignment,
                topPageOffsetX,
                topPageOffsetY);
    }

    /**
     * Returns {contentWidth, contentHeight, topPageX, topPageY} in points; topPageX and topPageY
     * place the top page relative to the bottom page's origin, and a missing page counts as 0 by
     * 0. The content is the union of both page rectangles. Example: a 640 by 700 top page that
     * alignRect places at (-20, 30) over a 600 by 800 bottom page gives width max(600, 620) -
     * min(0, -20) = 640 and height max(800, 730) - 0 = 800.
     */
    public static double[] calcContentSizeAndTopPagePosition(ResourceFilePage topPage, ResourceFilePage bottomPage, boolean hasBottomPage, PageAlignment topPageAlignment, double topPageOffsetX, double topPageOffsetY) {
        double topPageWidth = topPage == null ? 0d : topPage.getPageWidthInPt();
        double topPageHeight = topPage == null ? 0d : topPage.getPageHeightInPt();

        double contentWidth = topPageWidth;
        double contentHeight = topPageHeight;

        double topPageX = 0;
        double topPageY = 0;

        if (hasBottomPage) {
            double bottomPageWidth = bottomPage == null ? 0d : bottomPage.getPageWidthInPt();
            double bottomPageHeight = bottomPage == null ? 0d : bottomPage.getPageHeightInPt();

            double[] topPagePosition = topPageAlignment.alignRect(bottomPageWidth, bottomPageHeight, topPageWidth, topPageHeight, topPageOffsetX, topPageOffsetY);
            topPageX = topPagePosition[0];
            topPageY = topPagePosition[1];

            // When topPageX is negative, the top page sits at the content's left edge and the
            // bottom page is shifted right by -topPageX; all layout code follows this rule.
            contentWidth = Math.max(bottomPageWidth, topPageX + topPageWidth) - Math.min(0, topPageX);
            contentHeight = Math.max(bottomPageHeight, topPageY + topPageHeight) - Math.min(0, topPageY);
        }

        return new double[]{contentWidth, contentHeight, topPageX, topPageY};
    }

    public Image getTopImage() {
        return topPageImage == null ? null : topPageImage.getImage();
    }

    /**
     * Taken from the PageImage, whereas the content size above comes from its ResourceFilePage.
     */
    public double getTopPageHeight() {
        return topPageImage == null ? 0 : topPageImage.getPageHeight();
    }

    public double getTopPageWidth() {
        return topPageImage == null ? 0 : topPageImage.getPageWidth();
    }

    public Image getBottomImage() {
        return bottomPageImage == null ? null : bottomPageImage.getImage();
    }

    public double getBottomPageHeight() {
        return bottomPageImage == null ? 0 : bottomPageImage.getPageHeight();
    }

    public double getBottomPageWidth() {
        return bottomPageImage == null ? 0 : bottomPageImage.getPageWidth();
    }

    /*获取内容区域*/
    public Rectangle2D calcContentBounds() {
        // Returns the content rectangle in PageBox pixels, centred in the padded area and snapped
        // to whole pixels, using the same arithmetic as layoutChildren. Example: box width 1000,
        // padding 20 each side, 600 pt content at scale 1 gives x = (1000 - 40 - 600) / 2 + 20 =
        // 200 and width 600.
        double[] result = calcContentSizeAndTopPagePosition();
        double contentWidth = result[0];
        double contentHeight = result[1];

        //与布局效果保持一致
        double scale = zoomScale.get();
        Insets padding = getPadding();
        double pageBoxWidth = getWidth();
        double pageBoxHeight = getHeight();
        if (scale < 0) {//按显示宽度或高度自适应
            scale = calcZoomScaleByFitSize(pageBoxWidth, pageBoxHeight);
        }
        double x = snapPosition((pageBoxWidth - padding.getLeft() - padding.getRight() - contentWidth * scale) / 2.0 + padding.getLeft());//向对齐像素边缘
        double y = snapPosition((pageBoxHeight - padding.getTop() - padding.getBottom() - contentHeight * scale) / 2.0 + padding.getTop());//向对齐像素边缘

        return new Rectangle2D(x, y, contentWidth * scale, contentHeight * scale);
    }

    /**
     * Lays out the page images and backgrounds first, then the masks, highlight boxes, lines,
     * annotations and compare rectangles, then applies any pending zoom centre, and finally runs
     * the layout callbacks. The scroll and callback steps are last so that they see the finished
     * positions.
     */
    @Override
    protected void layoutChildren() {
        double topPageWidth = getTopPageWidth();
        double topPageHeight = getTopPageHeight();
        double bottomPageWidth = getBottomPageWidth();
        double bottomPageHeight = getBottomPageHeight();

        double[] result = calcContentSizeAndTopPagePosition();
        double contentWidth = result[0];
        double contentHeight = result[1];
        double topPageX = result[2];
        double topPageY = result[3];

        double scale = zoomScale.get();
        Insets padding = getPadding();
        double pageBoxWidth = getWidth();
        double pageBoxHeight = getHeight();

        if (scale < 0) {//按显示宽度或高度自适应
            scale = calcZoomScaleByFitSize(pageBoxWidth, pageBoxHeight);
        }

        // An image region is the fraction of the page that the image covers. Example: region (0.5,
        // 0, 0.5, 1) on a 600 pt page at scale 2 gives a fit width of 600 pixels and a layout X
        // shifted by 600 pixels into the page.
        Rectangle2D topImageRegion = topPageImage == null ? null : topPageImage.getImageRegion();
        if (topImageRegion == null) {
            topImageView.setFitWidth(topPageWidth * scale);
            topImageView.setFitHeight(topPageHeight * scale);
        } else {
            topImageView.setFitWidth(topPageWidth * topImageRegion.getWidth() * scale);
            topImageView.setFitHeight(topPageHeight * topImageRegion.getHeight() * scale);
        }
        // Offsets are relative to backgroundGroup, which sits at the content origin; the page with
        // a positive offset moves by it, the other stays at zero.
        topImageBackground.resizeRelocate((topPageX > 0 ? topPageX : 0) * scale, (topPageY > 0 ? topPageY : 0) * scale, topPageWidth * scale, topPageHeight * scale);

        if (bottomImageView != null) {
            Rectangle2D bottomImageRegion = bottomPageImage == null ? null : bottomPageImage.getImageRegion();
            if (bottomImageRegion == null) {
                bottomImageView.setFitWidth(bottomPageWidth * scale);
                bottomImageView.setFitHeight(bottomPageHeight * scale);
            } else {
                bottomImageView.setFitWidth(bottomPageWidth * bottomImageRegion.getWidth() * scale);
                bottomImageView.setFitHeight(bottomPageHeight * bottomImageRegion.getHeight() * scale);
            }
            // Mirrors the top-page rule: the bottom page moves only when the top page's offset is
            // negative.
            bottomImageBackground.resizeRelocate((topPageX > 0 ? 0 : -topPageX) * scale, (topPageY > 0 ? 0 : -topPageY) * scale, bottomPageWidth * scale, bottomPageHeight * scale);
        }

        // Centring within the padded area; when the zoomed content is wider than the box the
        // result falls below the left padding.
        double x = snapPosition((pageBoxWidth - padding.getLeft() - padding.getRight() - contentWidth * scale) / 2.0 + padding.getLeft());//向对齐像素边缘
        double y = snapPosition((pageBoxHeight - padding.getTop() - padding.getBottom() - contentHeight * scale) / 2.0 + padding.getTop());//向对齐像素边缘

        // Pixel position of the top page before any image-region shift.
        double topImgX = topPageX > 0 ? (x + topPageX * scale) : x;
        double topImgY = topPageY > 0 ? (y + topPageY * scale) : y;
        if (topImageRegion == null) {
            topImageView.setLayoutX(topImgX);
            topImageView.setLayoutY(topImgY);
        } else {
            topImageView.setLayoutX(topImgX + topPageWidth * topImageRegion.getMinX() * scale);
            topImageView.setLayoutY(topImgY + topPageHeight * topImageRegion.getMinY() * scale);
        }

        backgroundGroup.setLayoutX(x);
        backgroundGroup.setLayoutY(y);

        if (bottomImageView != null) {
            // Bottom page position under the same sign rule as its background.
            double bottomImgX = topPageX > 0 ? x : (x - topPageX * scale);
            double bottomImgY = topPageY > 0 ? y : (y - topPageY * scale);
            Rectangle2D bottomImageRegion = bottomPageImage == null ? null : bottomPageImage.getImageRegion();
            if (bottomImageRegion == null) {
                bottomImageView.setLayoutX(bottomImgX);
                bottomImageView.setLayoutY(bottomImgY);
            } else {
                bottomImageView.setLayoutX(bottomImgX + bottomPageWidth * bottomImageRegion.getMinX() * scale);
                bottomImageView.setLayoutY(bottomImgY + bottomPageHeight * bottomImageRegion.getMinY() * scale);
            }
        }

        if (diffMaskShapes != null) {
            for (Shape diffMaskShape : diffMaskShapes) {
                // Masks sit at the content origin, not at a page origin, so their coordinates are
                // measured from the content's top-left corner.
                diffMaskShape.setLayoutX(x);
                diffMaskShape.setLayoutY(y);

                // The mask's own "ShapeScale" times the zoom gives the scale transform, and the
                // stroke is divided by the same product to keep it constant on screen. Example:
                // zoom 2 and ShapeScale 0.5 give a transform of 1 and a stroke of 1 / 1 = 1 pixel.
                double s = (Double) diffMaskShape.getProperties().get("ShapeScale");
                Double strokeWidth = (Double) diffMaskShape.getProperties().get("StrokeWidth");
                diffMaskShape.getTransforms().setAll(Transform.scale(scale * s, scale * s));
                diffMaskShape.setStrokeWidth((strokeWidth == null ? diffMaskStrokeWidth : strokeWidth) / (scale * s));
            }
        }

        layoutHighLightBoxes();

        layoutGuideLines();

        layoutPageAnnotations(topPageX, topPageY);

        layoutPageCompareRect(topPageX, topPageY);

        // Runs after positions are final because it reads calcContentBounds and the ScrollPane
        // viewport.
        if (zoomCenterPoint != null) {//页图片缩放后滚动条定位（滚动至中心对准点位）
            zoomToCenterPoint();
        }
        if (layoutCallbacks != null) {
            for (Consumer<PageBox> callback : layoutCallbacks) {
                callback.accept(this);
            }
        }
    }

    /*页图片缩放后滚动条定位为指定中心点*/
    private void zoomToCenterPoint() {
        // Converts the fractional centre to pixels within the content and sets scroll values that
        // put it at the viewport's middle. When the parent is an HBox of side-by-side boxes, the
        // HBox size is used and, for a box other than the first, the first box's content width
        // plus spacing is added. Example: content 2400 wide, centre 0.5, viewport 800, padding 20,
        // total width 2440: (1200 - 400 + 20) / (2440 - 800) = 0.5. The point is cleared even
        // without a ScrollPane, so it is applied at most once.
        Insets padding = getPadding();
        double pageBoxWidth = getWidth();
        double pageBoxHeight = getHeight();
        ScrollPane scrollPane = FXUtil.getAncestorOfClass(ScrollPane.class, this);
        if (scrollPane != null) {
            Rectangle2D contentBounds = calcContentBounds();
            Point2D centerPoint = new Point2D(zoomCenterPoint.getX() * contentBounds.getWidth(), zoomCenterPoint.getY() * contentBounds.getHeight());
            Dimension2D pageBoxSize;
            if (getParent() instanceof HBox) {
                HBox pageViewHBox = (HBox) getParent();
                pageBoxSize = new Dimension2D(pageViewHBox.getWidth(), pageViewHBox.getHeight());

                // Casts the HBox's first child to PageBox, so this branch requires the HBox to
                // contain PageBoxes.
                PageBox leftPageBox = (PageBox) pageViewHBox.getChildren().get(0);
                if (this != leftPageBox) {
                    Rectangle2D leftContentBounds = leftPageBox.calcContentBounds();
                    centerPoint = new Point2D(leftContentBounds.getWidth() + pageViewHBox.getSpacing() + centerPoint.getX(), centerPoint.getY());
                }
            } else {
                pageBoxSize = new Dimension2D(pageBoxWidth, pageBoxHeight);
            }

            Bounds viewportBounds = scrollPane.getViewportBounds();
            double viewportWidth = viewportBounds.getWidth();
            double viewportX = centerPoint.getX() - viewportWidth / 2.0 + padding.getLeft();
            double hValue = viewportX / (pageBoxSize.getWidth() - viewportWidth);

            double viewportHeight = viewportBounds.getHeight();
            double viewportY = centerPoint.getY() - viewportHeight / 2.0 + padding.getTop();
            double vValue = viewportY / (pageBoxSize.getHeight() - viewportHeight);

            scrollPane.setHvalue(Math.max(0.0, Math.min(1.0, hValue)));
            scrollPane.setVvalue(Math.max(0.0, Math.min(1.0, vValue)));
        }
        zoomCenterPoint = null;
    }

    public void fitToScrollPaneWidth() {
        // Fits the width only: fitToWidth passes a very large height so the width term always
        // wins.
        ScrollPane scrollPane = FXUtil.getAncestorOfClass(ScrollPane.class, this);
        if (scrollPane != null) {
            double width = scrollPane.getWidth();
            fitToWidth(width);
        }
    }

    /**
     * Uses the ScrollPane's outer size; calcZoomScaleByFitSize subtracts the 20-pixel scrollbar
     * reserve and the padding from it.
     */
    public void fitToScrollPane() {
        ScrollPane scrollPane = FXUtil.getAncestorOfClass(ScrollPane.class, this);
        if (scrollPane != null) {
            double width = scrollPane.getWidth();
            double height = scrollPane.getHeight();

            fitToSize(width, height);
        }
    }

    //宽度适配显示
    private void fitToWidth(double width) {
        fitToSize(width, 1000000);
    }

    //按页图片大小按宽度或高度比例适配显示
    protected void fitToSize(double width, double height) {
        // A non-positive target size or an empty top page leaves the scale unchanged, which keeps
        // fit calculations away from zero sizes.
        if (width <= 0 || height <= 0
                || getTopPageWidth() == 0 || getTopPageHeight() == 0) {
            return;
        }

        zoomScale.set(calcZoomScaleByFitSize(width, height));
    }

    /**
     * Takes the smaller of the width and height ratios, so the whole content fits. Example: target
     * 1000 by 800, padding 20 each side, content 600 by 800 pt: width (1000 - 20 - 40) / 600 =
     * 1.567, height (800 - 60) / 800 = 0.925, result 0.925. The result is not clamped to the
     * 10%..400% range.
     */
    private double calcZoomScaleByFitSize(double width, double height) {
        double[] result = calcContentSizeAndTopPagePosition();
        double contentWidth = result[0];
        double contentHeight = result[1];

        Insets padding = getPadding();
        return Math.min((width - 20 - padding.getLeft() - padding.getRight()) / contentWidth,//减去20个像素防止被滚动条遮住
                (height - 20 - padding.getTop() - padding.getBottom()) / contentHeight);//减去20个像素防止被滚动条遮住
    }

    /**
     * @return 获取上方页图片透明度
     */
    public double getTopPageOpacity() {
        // Opacity of the top ImageView only; the compare rectangle shapes are not included.
        return topImageView.getOpacity();
    }

    /**
     * 设置上方页图片透明度
     *
     * @param opacity 上方页图片透明度
     */
    public void setTopPageOpacity(double opacity) {
        // Cross-fades the compare rectangles: the top rectangle follows the given opacity and the
        // bottom one gets 1 - opacity. A later setBottomPageOpacity overrides the bottom
        // rectangle's value.
        topImageView.setOpacity(opacity);

        if (topPageCompareRectShape != null) {
            topPageCompareRectShape.setOpacity(opacity);
        }
        if (bottomPageCompareRectShape != null) {
            bottomPageCompareRectShape.setOpacity(1 - opacity);
        }
    }

    /**
     * @return 获取下方页图片透明度
     */
    public double getBottomPageOpacity() {
        // Reports 1 when there is no bottom view, as in ONE_PAGE mode.
        return bottomImageView == null ? 1 : bottomImageView.getOpacity();
    }

    /**
     * 设置下方页图片透明度
     *
     * @param opacity 下方页图片透明度
     */
    public void setBottomPageOpacity(double opacity) {
        if (bottomImageView != null) {
            bottomImageView.setOpacity(opacity);
        }
        if (bottomPageCompareRectShape != null) {
            bottomPageCompareRectShape.setOpacity(opacity);
        }
    }

    /**
     * 设置上方页图片相对于下方页图片位置与偏移
     *
     * @param pageAlign   上方页对齐方式
     * @param pageXOffset 上方页水平偏移
     * @param pageYOffset 上方页垂直偏移
     */
    public void setTopPageAlignmentAndOffset(PageAlignment pageAlign, double pageXOffset, double pageYOffset) {
        // Requests layout only when the alignment or an offset actually changes.
        if ((topPageAlignment != pageAlign) || topPageOffsetX != pageXOffset || topPageOffsetY != pageYOffset) {
            topPageAlignment = pageAlign;
            topPageOffsetX = pageXOffset;
            topPageOffsetY = pageYOffset;

            requestLayout();
        }
    }

    public PageAlignment getTopPageAlignment() {
        return topPageAlignment;
    }

    public double getTopPageOffsetX() {
        return topPageOffsetX;
    }

    public double getTopPageOffsetY() {
        return topPageOffsetY;
    }

    /**
     * @return 获取差异区域边框高亮显示颜色
     */
    public Color getDiffColor() {
        return diffColor;
    }

    /**
     * @param diffColor 设置差异区域边框高亮显示颜色
     */
    public void setDiffColor(Color diffColor) {
        // Recolours the masks only when the colour differs by equals, so repeating the same colour
        // does no work.
        if (!this.diffColor.equals(diffColor)) {
            this.diffColor = diffColor;
            updateDiffMaskColor();
        }
    }

    /**
     * The same object is returned on every call; changes to it apply to this box.
     */
    public AnnotationDisplaySetting getAnnotationDisplaySettings() {
        return annotationDisplaySettings;
    }

    /**
     * Inner class, so its setters can request layout of the owning box. The reply and comment
     * setters do not request layout; their values take effect on the next layout pass.
     * layoutPageAnnotations reads the top flags for annotations on the top page and the bottom
     * flags for the bottom page.
     */
    public class AnnotationDisplaySetting {
        /**
         * Either the force flag or the show flag makes annotation graphics visible; the force flag
         * does not bypass the cancelled filter.
         */
        private boolean topForceShowAnnotation = false;
        private boolean topShowAnnotation = true;
        private boolean topShowCancelled = false;
        private boolean topShowSn = true;
        private boolean topShowReplies = true;
        private boolean topShowComments = true;

        private boolean bottomForceShowAnnotation = false;
        private boolean bottomShowAnnotation = true;
        private boolean bottomShowCancelled = false;
        private boolean bottomShowSn = true;
        private boolean bottomShowReplies = true;
        private boolean bottomShowComments = true;

        public boolean isTopForceShowAnnotation() {
            return topForceShowAnnotation;
        }

        public void setTopForceShowAnnotation(boolean topForceShowAnnotation) {
            this.topForceShowAnnotation = topForceShowAnnotation;
            PageBox.this.requestLayout();
        }

        public boolean isTopShowAnnotation() {
            return topShowAnnotation;
        }

        public void setTopShowAnnotation(boolean topShowAnnotation) {
            this.topShowAnnotation = topShowAnnotation;
            PageBox.this.requestLayout();
        }

        public boolean isTopShowCancelled() {
            return topShowCancelled;
        }

        public void setTopShowCancelled(boolean topShowCancelled) {
            this.topShowCancelled = topShowCancelled;
            PageBox.this.requestLayout();
        }

        public boolean isTopShowSn() {
            return topShowSn;
        }

        public void setTopShowSn(boolean topShowSn) {
            this.topShowSn = topShowSn;
            PageBox.this.requestLayout();
        }

        public boolean isTopShowReplies() {
            return topShowReplies;
        }

        public void setTopShowReplies(boolean topShowReplies) {
            this.topShowReplies = topShowReplies;
        }

        public boolean isTopShowComments() {
            return topShowComments;
        }

        public void setTopShowComments(boolean topShowComments) {
            this.topShowComments = topShowComments;
        }

        public boolean isBottomForceShowAnnotation() {
            return bottomForceShowAnnotation;
        }

        public void setBottomForceShowAnnotation(boolean bottomForceShowAnnotation) {
            this.bottomForceShowAnnotation = bottomForceShowAnnotation;
            PageBox.this.requestLayout();
        }

        public boolean isBottomShowAnnotation() {
            return bottomShowAnnotation;
        }

        public void setBottomShowAnnotation(boolean bottomShowAnnotation) {
            this.bottomShowAnnotation = bottomShowAnnotation;
            PageBox.this.requestLayout();
        }

        public boolean isBottomShowCancelled() {
            return bottomShowCancelled;
        }

        public void setBottomShowCancelled(boolean bottomShowCancelled) {
            this.bottomShowCancelled = bottomShowCancelled;
            PageBox.this.requestLayout();
        }

        public boolean isBottomShowSn() {
            return bottomShowSn;
        }

        public void setBottomShowSn(boolean bottomShowSn) {
            this.bottomShowSn = bottomShowSn;
            PageBox.this.requestLayout();
        }

        public boolean isBottomShowReplies() {
            return bottomShowReplies;
        }

        public void setBottomShowReplies(boolean bottomShowReplies) {
            this.bottomShowReplies = bottomShowReplies;
        }

        public boolean isBottomShowComments() {
            return bottomShowComments;
        }

        public void setBottomShowComments(boolean bottomShowComments) {
            this.bottomShowComments = bottomShowComments;
        }
    }

    /*获取当前页可视区域范围（相对于PageBox的值）*/
    private Rectangle2D getVisibleBounds() {
        // Walks from this box up to the ScrollPane, mapping the origin through each parent, which
        // gives this box's offset inside the scrolled view. Negating it gives the viewport's
        // top-left corner in PageBox coordinates, shifted by one pixel, with the viewport's size.
        // Returns null without a ScrollPane ancestor.
        ScrollPane scrollPane = FXUtil.getAncestorOfClass(ScrollPane.class, this);
        if (scrollPane == null) {
            return null;
        }

        Point2D point = new Point2D(0, 0);
        for (Node node = this; node != null && node != scrollPane; node = node.getParent()) {
            point = node.localToParent(point);//整个滚动窗口布局定位
        }

        Bounds viewportBounds = scrollPane.getViewportBounds();
        return new Rectangle2D(-point.getX() + 1, -point.getY() + 1, viewportBounds.getWidth(), viewportBounds.getHeight());//左上角定位偏移像素，宽高
    }

    /*获取当前PageBox可见的内容区域百分比*/
    public Rectangle2D getVisibleContentRect() {
        // Returns the visible part of the content as fractions of the content size in points, or
        // the whole content (0, 0, 1, 1) without a ScrollPane. Example: scale 2, 600 pt content
        // spanning pixels 20..1220, viewport covering 320..1120: x = 300 / 2 / 600 = 0.25 and
        // width = 800 / 2 / 600 = 0.667.
        double scale = getZoomScale();
        Rectangle2D visibleBounds = getVisibleBounds();
        if (visibleBounds == null) {
            return new Rectangle2D(0, 0, 1, 1);
        } else {
            Rectangle2D contentBounds = calcContentBounds();
            double contentBoundsX = contentBounds.getMinX();
            double contentBoundsY = contentBounds.getMinY();
            double x1 = Math.max(visibleBounds.getMinX(), contentBounds.getMinX());
            double y1 = Math.max(visibleBounds.getMinY(), contentBounds.getMinY());
            double x2 = Math.min(visibleBounds.getMaxX(), contentBounds.getMaxX());
            double y2 = Math.min(visibleBounds.getMaxY(), contentBounds.getMaxY());

            double[] result = calcContentSizeAndTopPagePosition();
            double contentWidthInPt = result[0];
            double contentHeightInPt = result[1];

            return new Rectangle2D((x1 - contentBoundsX) / scale / contentWidthInPt,
                    (y1 - contentBoundsY) / scale / contentHeightInPt,
                    Math.abs(x2 - x1) / scale / contentWidthInPt,
                    Math.abs(y2 - y1) / scale / contentHeightInPt);
        }
    }

    /*获取当前页可视区域范围（百分比）*/
    public Rectangle2D[] getPageImageVisibleRect() {
        // Returns {top, bottom} visible fractions of each page. Both entries are null without a
        // ScrollPane, the bottom entry is null when there is no bottom view, and a page that is
        // out of view gets (0, 0, 0, 0). Page rectangles are rebuilt with the same centring and
        // offset rules as layoutChildren.
        Rectangle2D[] ret = new Rectangle2D[2];
        double topPageWidth = getTopPageWidth();
        double topPageHeight = getTopPageHeight();
        double bottomPageWidth = getBottomPageWidth();
        double bottomPageHeight = getBottomPageHeight();

        double[] result = calcContentSizeAndTopPagePosition();
        double contentWidth = result[0];
        double contentHeight = result[1];
        double topPageX = result[2];
        double topPageY = result[3];

        double scale = zoomScale.get();
        Insets padding = getPadding();
        double pageBoxWidth = getWidth();
        double pageBoxHeight = getHeight();
        if (scale < 0) {//按显示宽度或高度自适应
            scale = calcZoomScaleByFitSize(pageBoxWidth, pageBoxHeight);
        }
        double contentX = snapPosition((pageBoxWidth - padding.getLeft() - padding.getRight() - contentWidth * scale) / 2.0 + padding.getLeft());//向对齐像素边缘
        double contentY = snapPosition((pageBoxHeight - padding.getTop() - padding.getBottom() - contentHeight * scale) / 2.0 + padding.getTop());//向对齐像素边缘

        Rectangle2D visibleBounds = getVisibleBounds();
        if (visibleBounds != null) {
            Rectangle2D topPageImageRect = new Rectangle2D(
                    contentX + (topPageX > 0 ? topPageX : 0) * scale,
                    contentY + (topPageY > 0 ? topPageY : 0) * scale,
                    topPageWidth * scale,
                    topPageHeight * scale);
            Rectangle2D topPageVisibleRect = intersect(topPageImageRect, visibleBounds);
            if (topPageVisibleRect != null) {
                // Fractions are clamped to 0..1 so rounding at the page edges cannot push them out
                // of range.
                double x = Math.max(0, (topPageVisibleRect.getMinX() - topPageImageRect.getMinX()) / (topPageWidth * scale));
                double y = Math.max(0, (topPageVisibleRect.getMinY() - topPageImageRect.getMinY()) / (topPageHeight * scale));
                double w = Math.min(1, topPageVisibleRect.getWidth() / (topPageWidth * scale));
                double h = Math.min(1, topPageVisibleRect.getHeight() / (topPageHeight * scale));
                ret[0] = new Rectangle2D(x, y, w, h);
            } else {
                ret[0] = new Rectangle2D(0, 0, 0, 0);
            }

            if (bottomImageView != null) {
                Rectangle2D bottomPageImageRect = new Rectangle2D(
                        contentX + (topPageX > 0 ? 0 : -topPageX) * scale,
                        contentY + (topPageY > 0 ? 0 : -topPageY) * scale,
                        bottomPageWidth * scale,
                        bottomPageHeight * scale);
                Rectangle2D bottomPageVisibleRect = intersect(bottomPageImageRect, visibleBounds);
                if (bottomPageVisibleRect != null) {
                    double x = Math.max(0, (bottomPageVisibleRect.getMinX() - bottomPageImageRect.getMinX()) / (bottomPageWidth * scale));
                    double y = Math.max(0, (bottomPageVisibleRect.getMinY() - bottomPageImageRect.getMinY()) / (bottomPageHeight * scale));
                    double w = Math.min(1, bottomPageVisibleRect.getWidth() / (bottomPageWidth * scale));
                    double h = Math.min(1, bottomPageVisibleRect.getHeight() / (bottomPageHeight * scale));
                    ret[1] = new Rectangle2D(x, y, w, h);
                } else {
                    ret[1] = new Rectangle2D(0, 0, 0, 0);
                }
            }
        }
        return ret;
    }

    /*计算两个矩形交集范围*/
    private static Rectangle2D intersect(Rectangle2D src1, Rectangle2D src2) {
        // Returns null unless the overlap has positive width and height, so rectangles that only
        // touch at an edge do not intersect.
        double x1 = Math.max(src1.getMinX(), src2.getMinX());
        double y1 = Math.max(src1.getMinY(), src2.getMinY());
        double x2 = Math.min(src1.getMaxX(), src2.getMaxX());
        double y2 = Math.min(src1.getMaxY(), src2.getMaxY());
        double w = x2 - x1;
        double h = y2 - y1;
        return w > 0 && h > 0 ? new Rectangle2D(x1, y1, w, h) : null;
    }

    /**
     * The callback runs after every later layout pass, not immediately.
     */
    public void addLayoutCallback(Consumer<PageBox> layoutCallback) {
        if (layoutCallbacks == null) {
            this.layoutCallbacks = new LinkedList<>();
        }
        layoutCallbacks.add(layoutCallback);
    }

    public void removeLayoutCallback(Consumer<PageBox> layoutCallback) {
        // Removes the first equal callback, if any; the list itself stays allocated.
        if (layoutCallbacks != null) {
            layoutCallbacks.remove(layoutCallback);
        }
    }

    public double getDiffMaskStrokeWidth() {
        return diffMaskStrokeWidth;
    }

    /**
     * The new width reaches masks without their own "StrokeWidth" on the next layout, which this
     * call requests.
     */
    public void setDiffMaskStrokeWidth(double diffMaskStrokeWidth) {
        this.diffMaskStrokeWidth = diffMaskStrokeWidth;
        requestLayout();
    }

    public void navigateTo(double px, double py) {
        // Sets scroll values so the point at fraction (px, py) of the content lands near the
        // viewport's top-left corner, unlike zoomToCenterPoint, which centres it. It uses this
        // box's own size rather than an enclosing HBox's, and does nothing without a ScrollPane.
        ScrollPane scrollPane = FXUtil.getAncestorOfClass(ScrollPane.class, this);
        if (scrollPane != null) {
            Insets padding = getPadding();
            Rectangle2D contentBounds = calcContentBounds();

            Bounds viewportBounds = scrollPane.getViewportBounds();
            double viewportWidth = viewportBounds.getWidth();
            double viewportX = px * contentBounds.getWidth() + padding.getLeft();
            double hValue = viewportX / (getWidth() - viewportWidth);

            double viewportHeight = viewportBounds.getHeight();
            double viewportY = py * contentBounds.getHeight() + padding.getTop();
            double vValue = viewportY / (getHeight() - viewportHeight);

            scrollPane.setHvalue(Math.max(0.0, Math.min(1.0, hValue)));
            scrollPane.setVvalue(Math.max(0.0, Math.min(1.0, vValue)));
        }
    }

    /**
     * Programmatic form of the double-click zoom: a zero-size selection at the fractional point
     * gives the zoom centre, which the partner also receives. The explicit requestLayout makes the
     * scroll happen even when newZoomScale equals the current scale and the property fires
     * nothing.
     */
    public void zoomAt(double px, double py, double newZoomScale) {
        Rectangle2D contentBounds = calcContentBounds();
        selectRect.setX(contentBounds.getMinX() + contentBounds.getWidth() * px);
        selectRect.setY(contentBounds.getMinY() + contentBounds.getHeight() * py);
        selectRect.setWidth(0);
        selectRect.setHeight(0);
        calcZoomCenterPoint();
        zoomScale.set(newZoomScale);
        this.requestLayout();
    }

    /**
     * Content points are page-space coordinates; PageBox pixels are local to this node; viewport
     * pixels are relative to the enclosing ScrollPane's visible area.
     */
    public static enum ConvertType {
        CONTENT_PT_TO_PAGEBOX_PIXEL,//pt坐标值转换为相对PageBox像素坐标值
        CONTENT_PT_TO_VIEWPORT_PIXEL,//pt坐标值转换为相对PageBox所在ScrollPane视窗像素坐标值
        PAGEBOX_PIXEL_TO_CONTENT_PT,//PageBox像素坐标值转换为pt坐标值
        VIEWPORT_PIXEL_TO_CONTENT_PT,//PageBox所在ScrollPane视窗像素坐标值转换为pt坐标值
    }

    /**
     * Converts one axis, chosen by hor, between content points and pixels. When the ScrollPane
     * fits this axis and the padded content is larger than the viewport, content starts at
     * paddingStart, and viewport conversions also subtract the scroll offset. Otherwise the
     * content is centred in the viewport size. Viewport conversions return NaN without a
     * ScrollPane.
     */
    public double convertPosition(double inputPosition, boolean hor, ConvertType convertType) {
        ScrollPane scrollPane = FXUtil.getAncestorOfClass(ScrollPane.class, this);
        if (scrollPane == null && (convertType == ConvertType.VIEWPORT_PIXEL_TO_CONTENT_PT || convertType == ConvertType.CONTENT_PT_TO_VIEWPORT_PIXEL)) {
            return Double.NaN;
        }
        boolean scrollPaneFitToSize = (scrollPane != null) && (hor ? scrollPane.isFitToWidth() : scrollPane.isFitToHeight());//PageBox宽度或高度已自适应ScrollPane可视大小
        double scale = zoomScale.get();

        double[] contentSizeAndTopPagePosition = calcContentSizeAndTopPagePosition();
        double pageSizeInPt = contentSizeAndTopPagePosition[hor ? 0 : 1];
        // Uses getInsets, which include any border, whereas the layout code uses getPadding.
        Insets pageBoxInsets = getInsets();
        double paddingStart = hor ? pageBoxInsets.getLeft() : pageBoxInsets.getTop();//左边缘（或顶部）填充像素大小
        double paddingEnd = hor ? pageBoxInsets.getRight() : pageBoxInsets.getBottom();//右边缘（或底部）填充像素大小
        double pageSizeInPixel = pageSizeInPt * scale;

        double contentSizeInPixel = paddingStart + pageSizeInPixel + paddingEnd;

        double viewportSize;
        if (scrollPane != null) {
            // Starts from the ScrollPane's outer size and subtracts a visible scrollbar on the
            // crossing axis to get the usable viewport length.
            viewportSize = hor ? scrollPane.getWidth() : scrollPane.getHeight();

            if (hor) {//计算可视内容部分水平方向大小
                ScrollBar verScrollBar = FXUtil.getScrollBarOfScrollPane(scrollPane, false);//false:垂直滚动条
                if (verScrollBar != null && verScrollBar.isVisible()) {
                    viewportSize -= verScrollBar.getWidth();
                }
            } else {//计算可视内容部分垂直方向大小
                ScrollBar horScrollBar = FXUtil.getScrollBarOfScrollPane(scrollPane, true);//true:水平滚动条
                if (horScrollBar != null && horScrollBar.isVisible()) {
                    viewportSize -= horScrollBar.getHeight();
                }
            }
        } else {//无滚动条
            // Without a ScrollPane the viewport equals the scaled page, so the centred start below
            // becomes (paddingStart - paddingEnd) / 2, which is zero for the default even padding.
            viewportSize = pageSizeInPixel;
        }

        if ((contentSizeInPixel > viewportSize) && scrollPaneFitToSize) {//内容区域尺寸大于可视区域
            if (convertType == ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL) {
                return paddingStart + (inputPosition * scale);
            } else if (convertType == ConvertType.CONTENT_PT_TO_VIEWPORT_PIXEL) {
                double scrollValue = hor ? scrollPane.getHvalue() : scrollPane.getVvalue();
                // Example: 600 pt at scale 2 with padding 20 gives 1240 pixels; with an 800-pixel
                // viewport and a scroll value of 0.5 the offset is 220, so content point 100 maps
                // to -220 + 20 + 200 = 0, the viewport's left edge.
                double scrollPosition = (contentSizeInPixel - viewportSize) * scrollValue;
                return -scrollPosition + paddingStart + inputPosition * scale;
            } else if (convertType == ConvertType.PAGEBOX_PIXEL_TO_CONTENT_PT) {
                return (inputPosition - paddingStart) / scale;
            } else {//ConvertType.VIEWPORT_PIXEL_TO_CONTENT_PT
                double scrollValue = (hor ? scrollPane.getHvalue() : scrollPane.getVvalue());
                double scrollPosition = (contentSizeInPixel - viewportSize) * scrollValue;
                return (inputPosition + scrollPosition - paddingStart) / scale;
            }
        } else {//内容居中显示于可视区域
            // Start of the centred content in pixels; for the centred case the PageBox and
            // viewport conversions share this formula and ignore scrolling.
            double startPosInPixel = (viewportSize - paddingStart - paddingEnd - pageSizeInPixel) / 2 + paddingStart;
            if (convertType == ConvertType.VIEWPORT_PIXEL_TO_CONTENT_PT
                    || convertType == ConvertType.PAGEBOX_PIXEL_TO_CONTENT_PT) {
                return (inputPosition - startPosInPixel) / scale;
            } else {//ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL或ConvertType.CONTENT_PT_TO_VIEWPORT_PIXEL
                return startPosInPixel + (inputPosition * scale);
            }
        }
    }

    private void layoutHighLightBoxes() {
        if (highLightBoxes != null) {
            for (HighLightBox highLightBox : highLightBoxes) {
                // Each box positions itself through its own layoutInPageBox, using this PageBox's
                // geometry.
                highLightBox.layoutInPageBox(this);
            }
        }
    }

    /**
     * Lays out guide lines and then content-area lines; both lists may be null.
     */
    private void layoutGuideLines() {
        if (guideLines != null) {
            for (PageBoxGuideLine guideLine : guideLines) {
                guideLine.layoutInPageBox(this);
            }
        }
        if (contentAreaLines != null) {
            for (PageBoxLine line : contentAreaLines) {
                line.layoutInPageBox(this);
            }
        }
    }

    /**
     * The line is laid out at once rather than waiting for the next pass, and the returned object
     * is the handle for modifyGuideLinePosition and removeGuideLine.
     */
    public PageBoxGuideLine addGuideLine(boolean hor, double position) {
        if (guideLines == null) {
            guideLines = new LinkedList<>();
        }
        PageBoxGuideLine guideLine = new PageBoxGuideLine(hor, position);
        guideLines.add(guideLine);
        guideLine.layoutInPageBox(this);
        return guideLine;
    }

    public List<PageBoxGuideLine> getGuideLines() {
        // Returns a read-only view, or null when no guide line exists, including after
        // removeAllGuideLines.
        return guideLines == null ? null : Collections.unmodifiableList(guideLines);
    }

    public void removeGuideLine(PageBoxGuideLine guideLine) {
        // Detaches the node even if the list was never created.
        getChildren().remove(guideLine);
        if (guideLines != null) {
            guideLines.remove(guideLine);
        }
    }

    public void modifyGuideLinePosition(PageBoxGuideLine guideLine, double pos) {
        // Updates this line alone without a full layout pass.
        guideLine.setPosition(pos);
        guideLine.layoutInPageBox(this);
    }

    public void removeAllGuideLines() {
        if (guideLines != null) {
            // Detaches the line nodes and drops the list; the next addGuideLine starts a new one.
            getChildren().removeAll(guideLines);
            guideLines = null;
        }
    }

    public PageBoxLine addContentAreaLine(boolean hor, double position) {
        if (contentAreaLines == null) {
            contentAreaLines = new LinkedList<>();
        }
        PageBoxLine line = new PageBoxLine(hor, position);
        // The style class lets a stylesheet draw content-area lines apart from guide lines.
        line.getStyleClass().add("page_content_area_line");
        contentAreaLines.add(line);
        line.layoutInPageBox(this);
        return line;
    }

    public void removeAllContentAreaLines() {
        if (contentAreaLines != null) {
            getChildren().removeAll(contentAreaLines);
            contentAreaLines = null;
        }
    }

    public void addPageAnnotation(PageAnnotation pageAnnotation) {
        // Bookmark annotations are ignored, and an annotation already in the list (by equals) is
        // not added twice; only an actual addition requests layout.
        if (pageAnnotation instanceof BookmarkAnnotation) {
            return;
        }
        if (pageAnnotations == null) {
            pageAnnotations = new ArrayList<>();
        }
        if (!pageAnnotations.contains(pageAnnotation)) {
            pageAnnotations.add(pageAnnotation);
            this.requestLayout();
        }
    }

    public void removePageAnnotation(PageAnnotation pageAnnotation) {
        // Tells the annotation to detach itself whenever the list exists, even if it was not in
        // it; no layout is requested, so the remaining serial numbers update on the next pass.
        if (pageAnnotations != null) {
            pageAnnotations.remove(pageAnnotation);
            pageAnnotation.removeFromPageBox();
        }
    }

    public void clearPageAnnotation() {
        if (pageAnnotations != null) {
            // Each annotation detaches itself before the list is emptied; the list object is kept
            // for reuse.
            for (PageAnnotation pageAnnotation : pageAnnotations) {
                pageAnnotation.removeFromPageBox();
            }
            pageAnnotations.clear();
        }
    }

    public void setTopPageCompareRect(Rectangle2D topPageCompareRect) {
        // Takes effect on the next layout pass; null removes the shape then.
        this.topPageCompareRect = topPageCompareRect;
    }

    public void setBottomPageCompareRect(Rectangle2D bottomPageCompareRect) {
        this.bottomPageCompareRect = bottomPageCompareRect;
    }

    private void layoutPageCompareRect(double topPageX, double topPageY) {
        // Each shape is created once and reused; a null rectangle only detaches the shape, so its
        // object and opacity survive for the next time. Offsets follow the same page-sign rule as
        // the page backgrounds.
        if (topPageCompareRect != null) {
            if (topPageCompareRectShape == null) {
                this.topPageCompareRectShape = createPageCompareRectShape();
            }
            double offsetX = topPageX > 0 ? topPageX : 0;
            double offsetY = topPageY > 0 ? topPageY : 0;
            layoutPageCompareRect(topPageCompareRect, topPageCompareRectShape, offsetX, offsetY);
        } else if (topPageCompareRectShape != null && topPageCompareRectShape.getParent() == this) {
            getChildren().remove(topPageCompareRectShape);
        }

        if (bottomPageCompareRect != null) {
            if (bottomPageCompareRectShape == null) {
                this.bottomPageCompareRectShape = createPageCompareRectShape();
            }
            double offsetX = topPageX > 0 ? 0 : (-topPageX);
            double offsetY = topPageY > 0 ? 0 : (-topPageY);
            layoutPageCompareRect(bottomPageCompareRect, bottomPageCompareRectShape, offsetX, offsetY);
        } else if (bottomPageCompareRectShape != null && bottomPageCompareRectShape.getParent() == this) {
            getChildren().remove(bottomPageCompareRectShape);
        }
    }

    private Rectangle createPageCompareRectShape() {
        // The style class supplies the look; the shape is unmanaged so only this code positions
        // it.
        Rectangle shape = new Rectangle();
        shape.getStyleClass().add("page_compare_rect_shape");
        shape.setManaged(false);

        return shape;
    }

    private void layoutPageCompareRect(Rectangle2D rect, Rectangle shape, double offsetX, double offsetY) {
        // The shape is added on first use or again after being detached.
        if (shape.getParent() != this) {
            getChildren().add(shape);
        }
        // Each corner goes from points to PageBox pixels through convertPosition, is snapped to a
        // whole pixel, then offset by 0.5 so a one-pixel stroke draws sharply.
        double x1 = 0.5 + snapPosition(convertPosition(rect.getMinX() + offsetX, true, ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double y1 = 0.5 + snapPosition(convertPosition(rect.getMinY() + offsetY, false, ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double x2 = 0.5 + snapPosition(convertPosition(rect.getMaxX() + offsetX, true, ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double y2 = 0.5 + snapPosition(convertPosition(rect.getMaxY() + offsetY, false, ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));

        shape.setX(x1);
        shape.setY(y1);
        // abs keeps the size positive even if convertPosition returns the corners in reverse
        // order.
        shape.setWidth(Math.abs(x2 - x1));
        shape.setHeight(Math.abs(y2 - y1));
    }

    /**
     * Matches each annotation to the top page first, then the bottom page, by proof-record id and
     * page number, and only while that page's view is visible, so bottom annotations stay hidden
     * in TWO_PAGE_SHOW_ONE. The serial counter is shared by both pages and counts every matched
     * annotation, shown or not. Example: A on the top page, B on another page and C on the bottom
     * page get A = 1 and C = 2, while B is hidden.
     */
    private void layoutPageAnnotations(double topPageX, double topPageY) {
        if (pageAnnotations != null) {
            double topPageOffsetX = topPageX > 0 ? topPageX : 0;
            double topPageOffsetY = topPageY > 0 ? topPageY : 0;
            double bottomPageOffsetX = topPageX > 0 ? 0 : (-topPageX);
            double bottomPageOffsetY = topPageY > 0 ? 0 : (-topPageY);

            int snInPage = 1;
            for (PageAnnotation pageAnnotation : pageAnnotations) {
                boolean cancelled = pageAnnotation.isCancelled();

                int pageNo = pageAnnotation.getPageNo();
                int fileProofRecordId = pageAnnotation.getFileProofRecordId();
                // Pages that are not FilePageJson keep record id 0 here, so they match annotations
                // whose record id is 0.
                int topPageProofRecordId = 0;
                int bottomPageProofRecordId = 0;
                if (topPageImage != null && topPageImage.getPage() instanceof FilePageJson) {
                    topPageProofRecordId = ((FilePageJson) topPageImage.getPage()).getFileProofRecordId();
                }
                if (bottomPageImage != null && bottomPageImage.getPage() instanceof FilePageJson) {
                    bottomPageProofRecordId = ((FilePageJson) bottomPageImage.getPage()).getFileProofRecordId();
                }
                if (topImageView != null && topImageView.isVisible() && topPageImage != null && topPageImage.getPage() != null && (topPageProofRecordId == fileProofRecordId) && (topPageImage.getPage().getPageNo() == pageNo)) {
                    pageAnnotation.setSnInPage(snInPage);
                    pageAnnotation.setSnVisible(annotationDisplaySettings.isTopShowSn());
                    snInPage++;

                    pageAnnotation.setCommentsVisible(annotationDisplaySettings.isTopShowComments());
                    pageAnnotation.setReplyGraphicsVisible(annotationDisplaySettings.isTopShowReplies());

                    // Cancelled annotations are shown only when the matching show-cancelled flag
                    // is on.
                    if ((annotationDisplaySettings.isTopShowAnnotation() || annotationDisplaySettings.isTopForceShowAnnotation())
                            && (annotationDisplaySettings.isTopShowCancelled() || !cancelled)) {
                        pageAnnotation.setGraphicsVisible(true);
                        pageAnnotation.layoutInPageBox(this, topPageOffsetX, topPageOffsetY);
                    } else {
                        pageAnnotation.setGraphicsVisible(false);
                    }
                } else if (bottomImageView != null && bottomImageView.isVisible() && bottomPageImage != null && bottomPageImage.getPage() != null && (bottomPageProofRecordId == fileProofRecordId) && (bottomPageImage.getPage().getPageNo() == pageNo)) {
                    pageAnnotation.setSnInPage(snInPage);
                    pageAnnotation.setSnVisible(annotationDisplaySettings.isBottomShowSn());
                    snInPage++;

                    pageAnnotation.setCommentsVisible(annotationDisplaySettings.isBottomShowComments());
                    pageAnnotation.setReplyGraphicsVisible(annotationDisplaySettings.isBottomShowReplies());

                    if ((annotationDisplaySettings.isBottomShowAnnotation() || annotationDisplaySettings.isBottomForceShowAnnotation())
                            && (annotationDisplaySettings.isBottomShowCancelled() || !cancelled)) {
                        pageAnnotation.setGraphicsVisible(true);
                        pageAnnotation.layoutInPageBox(this, bottomPageOffsetX, bottomPageOffsetY);
                    } else {
                        pageAnnotation.setGraphicsVisible(false);
                    }
                } else {//批注不属于当前可见的页
                    // Annotations for pages not shown keep neither graphics nor serial number
                    // visible.
                    pageAnnotation.setGraphicsVisible(false);
                    pageAnnotation.setSnVisible(false);
                }
            }
        }
    }

    /**
     * Immutable pairing of an image with the page size it represents; every field is final and set
     * once in a constructor.
     */
    public static class PageImage {
        private final ResourceFilePage page;
        private final Image image;
        private final double pageWidth;
        private final double pageHeight;
        /**
         * Fractions of the page, 0 to 1, that the image covers; layoutChildren scales and offsets
         * the view by them.
         */
        private final Rectangle2D imageRegion;//图片对应的页区域比例，为null时为整页

        /**
         * With this constructor getPage returns null, so calcContentSizeAndTopPagePosition counts
         * the page as 0 by 0, while getPageWidth and getPageHeight return the given size.
         */
        public PageImage(Image image, double pageWidth, double pageHeight) {
            this.page = null;
            this.image = image;
            this.pageWidth = pageWidth;
            this.pageHeight = pageHeight;
            this.imageRegion = null;
        }

        public PageImage(ResourceFilePage page, Image image, Rectangle2D imageRegion) {
            this.page = page;
            this.image = image;
            // A null page gives a 0 by 0 size, which fitToSize treats as nothing to fit.
            this.pageWidth = page == null ? 0d : page.getPageWidthInPt();
            this.pageHeight = page == null ? 0d : page.getPageHeightInPt();
            this.imageRegion = imageRegion;
        }

        public PageImage(ResourceFilePage page, Image image) {
            this(page, image, null);
        }

        public ResourceFilePage getPage() {
            return page;
        }

        public Image getImage() {
            return image;
        }

        public double getPageWidth() {
            return pageWidth;
        }

        public double getPageHeight() {
            return pageHeight;
        }

        public Rectangle2D getImageRegion() {
            return imageRegion;
        }
    }

    public void setAuxToolActivated(boolean auxToolActivated) {
        // Read only by the mouse handlers installed when user zoom is enabled.
        this.auxToolActivated = auxToolActivated;
    }

    private List<Shape> findDiffMaskShapeInBlinkBox(PdfCompareDefectBox blinkBox) {
        // Returns the masks whose "DefectBox" property overlaps the blink box, or null rather than
        // an empty list when none matches.
        List<Shape> shapes = null;
        if (diffMaskShapes != null) {
            for (Shape diffMaskShape : diffMaskShapes) {
                PdfCompareDefectBox defectBox = (PdfCompareDefectBox) diffMaskShape.getProperties().get("DefectBox");
                if (defectBox != null && box1IntersectBox2(blinkBox, defectBox)) {
                    if (shapes == null) {
                        shapes = new ArrayList<>();
                    }
                    shapes.add(diffMaskShape);
                }
            }
        }
        return shapes;
    }

    private boolean box1IntersectBox2(PdfCompareDefectBox box1, PdfCompareDefectBox box2) {
        // Boxes match only when their isTpl flags agree and their areas overlap strictly. Example:
        // box1 at x 0 with width 10 and box2 at x 10: 10 > 0 holds but 10 < 10 fails, so boxes
        // that only touch do not match.
        if (box1 != null && box2 != null && box1.isTpl() == box2.isTpl()) {
            int box1W = box1.getW();
            int box1H = box1.getH();
            int box1X = box1.getX();
            int box1Y = box1.getY();
            int box2W = box2.getW();
            int box2H = box2.getH();
            int box2X = box2.getX();
            int box2Y = box2.getY();
            return (box2X + box2W > box1X) && (box2Y + box2H > box1Y) && (box2X < box1X + box1W) && (box2Y < box1Y + box1H);
        }
        return false;
    }

    /**
     * Stops every running blink first; jumping to the start restores full opacity before the stop.
     * It then starts a blink on each mask a box matches and queues boxes with no match for
     * setDiffMaskShapes. blinkBoxes itself must not be null; null entries inside it are skipped.
     */
    public synchronized void blinkDiffMaskShape(List<PdfCompareDefectBox> blinkBoxes) {
        if (this.diffMaskShapes != null) {
            for (Shape diffMaskShape : this.diffMaskShapes) {
                FadeTransition transition = (FadeTransition) diffMaskShape.getProperties().get("BlinkTransition");
                if (transition != null) {
                    transition.jumpTo(Duration.ZERO);
                    transition.stop();
                    diffMaskShape.getProperties().remove("BlinkTransition");
                }
            }
        }
        waitingBlinkBoxes = null;

        for (PdfCompareDefectBox blinkBox : blinkBoxes) {
            if (blinkBox != null) {
                List<Shape> diffMaskShapes = findDiffMaskShapeInBlinkBox(blinkBox);
                if (diffMaskShapes != null) {
                    for (Shape diffMaskShape : diffMaskShapes) {
                        diffMaskShape.getProperties().put("BlinkTransition", createBlinkTransition(diffMaskShape));
                    }
                } else {
                    //暂无匹配的差异掩码，待设置差异掩码后再闪烁
                    if (waitingBlinkBoxes == null) {
                        waitingBlinkBoxes = new ArrayList<>();
                    }
                    waitingBlinkBoxes.add(blinkBox);
                }
            }
        }
    }

    private FadeTransition createBlinkTransition(Shape diffMaskShape) {
        // Each leg lasts 300 ms and there are 15 legs with auto-reverse, about 4.5 s in all. An
        // odd count ends on the 0.2 value, which is why the finish handler restores opacity 1.
        FadeTransition blinkTransition = new FadeTransition(Duration.millis(300), diffMaskShape);
        blinkTransition.setFromValue(1);
        blinkTransition.setToValue(0.2);
        blinkTransition.setCycleCount(15);
        blinkTransition.setAutoReverse(true);
        blinkTransition.setOnFinished(event -> {
            diffMaskShape.setOpacity(1);

            // The property is removed under the same lock as setDiffMaskShapes and
            // blinkDiffMaskShape, which also read and change it.
            synchronized (PageBox.this) {
                diffMaskShape.getProperties().remove("BlinkTransition");
            }
        });
        // Starts at once; the caller stores the returned transition in the shape's properties so a
        // later blink request can stop it.
        blinkTransition.playFromStart();

        return blinkTransition;
    }

    public HighLightBox addHighLightBox(double x, double y, double width, double height) {
        if (highLightBoxes == null) {
            highLightBoxes = new LinkedList<>();
        }
        // The box is laid out immediately and then on every layout pass until clearHighLIghtBox.
        HighLightBox highLightBox = new HighLightBox(x, y, width, height);
        highLightBoxes.add(highLightBox);
        highLightBox.layoutInPageBox(this);
        return highLightBox;
    }

    public void clearHighLIghtBox() {
        if (highLightBoxes != null) {
            // Detaches all highlight nodes and drops the list; the next add starts a new one.
            getChildren().removeAll(highLightBoxes);
            highLightBoxes = null;
        }
    }
}

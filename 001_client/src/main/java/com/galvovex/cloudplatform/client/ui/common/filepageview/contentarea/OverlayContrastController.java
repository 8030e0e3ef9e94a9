/*
 * Shows a left and a right page overlaid in one PageBox inside a ScrollPane, with the left page as
 * the bottom layer and the right page as the top layer. The top layer is drawn with the user's
 * alignment offset, opacity and diff colour. updatePageView first shows placeholders, then loads
 * page images through a PageBoxImageLoader, and when a compare is running it asks a text, material
 * or pixel compare helper for a diff mask. Layout and scroll changes update the overview's
 * visible-area indicator, and with a NativePageBoxImageLoader they also reload images cut to the
 * visible region. The loader, the three helpers and the last region parameters are kept across
 * calls. initialize must run before setFileController, because setFileController uses the
 * registration that initialize stores.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerRegistration;
import com.galvovex.cloudplatform.client.common.image.ImageRegionParam;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.ScrollTurnPageEventHandler;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PixelCompareHelper;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.TextCompareHelper;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.AnnotationToolBoxId;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileCompareParamManager;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.CompareRects;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageAlignment;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageCompareType;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PdfCompareDefectBox;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParamsSet;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareParamsSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.ScrollPane;
import javafx.stage.Window;

/**
 * 对比视图叠加显示的内容视图
 */
public class OverlayContrastController extends ContrastPageView {
    @FXML
    protected PageBox pageBox;
    @FXML
    protected ScrollPane scrollPane;

    /**
     * Created lazily by updatePageView from the ShowHiResPageImage preference, and reused after
     * that. clearImageViews and updateShowHiResPageImage dispose it and set it to null, so the
     * next updatePageView builds a new one of whichever type the preference then selects.
     */
    private PageBoxImageLoader imageLoader;
    /**
     * The three helpers are created on first use. Every creation site wires the helper's diff-mask
     * callback to updateContrastOverviewDiffMask, so the overview shows the same mask as the main
     * view.
     */
    private PixelCompareHelper pixelCompareHelper;
    private TextCompareHelper textCompareHelper;
    private TextCompareHelper materialCompareHelper;
    /**
     * These hold the regions most recently requested from a NativePageBoxImageLoader. They are set
     * in updatePageView and onPageBoxLayout, and onPageBoxLayout compares against them so an
     * unchanged region does not start a new load.
     */
    private ImageRegionParam lastTopImageRegionParam;
    private ImageRegionParam lastBottomImageRegionParam;
    /**
     * Set in initialize. setFileController hands its removal to the file controller's dispose
     * actions.
     */
    private EventListenerRegistration eventReg;

    /**
     * Clears both layers, the mask and the overview, then disposes the loader so the next
     * updatePageView starts from a fresh one.
     */
    @Override
    public void clearImageViews() {
        pageBox.setBottomPageImage(null);
        pageBox.setTopPageImage(null);
        pageBox.setDiffMaskShape(null);
        updateContrastOverviewPageImages(null, null);
        updateContrastOverviewDiffMask(null, null);
        if (imageLoader != null) {
            imageLoader.dispose();
            imageLoader = null;
        }
    }

    @FXML
    protected void initialize() {
        // The layout callback and both scroll-value listeners all go to onPageBoxLayout, so
        // panning, zooming or resizing refreshes the overview indicator and, for the native
        // loader, the image regions.
        pageBox.addLayoutCallback(pageBox -> onPageBoxLayout());

        scrollPane.hvalueProperty().addListener((InvalidationListener) o -> onPageBoxLayout());
        scrollPane.vvalueProperty().addListener((InvalidationListener) o -> onPageBoxLayout());

        eventReg = EventBus.getInstance().addEventListener(PageAnnotationDisplaySettingEvent.class, this::onPageAnnotationDisplaySettingEvent, this);

        // A null event passes the filter in onPageAnnotationDisplaySettingEvent, so this call
        // applies the stored display settings once at start-up.
        onPageAnnotationDisplaySettingEvent(null);
    }

    @Override
    public void setFileController(ProofFileController fileController) {
        // eventReg must already have been set by initialize; otherwise the method reference below
        // is taken on null and fails.
        super.setFileController(fileController);

        //在文件关闭时取消注册
        fileController.addDisposeAction(eventReg::removeEventListener);
    }


    /**
     * Only a null event or an event from the CONTRAST_LEFT or CONTRAST_RIGHT toolbox is acted on;
     * events from other toolboxes are ignored. Settings stored under CONTRAST_LEFT drive the
     * bottom (left) layer and those under CONTRAST_RIGHT drive the top (right) layer. Each key is
     * the toolbox id followed by the setting name. When a key is absent, every setting defaults to
     * shown except cancelled annotations, which default to hidden.
     */
    private void onPageAnnotationDisplaySettingEvent(PageAnnotationDisplaySettingEvent e) {
        if (e == null || e.getAnnotationToolBoxId() == AnnotationToolBoxId.CONTRAST_LEFT || e.getAnnotationToolBoxId() == AnnotationToolBoxId.CONTRAST_RIGHT) {
            Preferences pref = PreferenceManager.settingNode();
            boolean showBottomPageAnnotation = pref.getBoolean(AnnotationToolBoxId.CONTRAST_LEFT + "showPageAnnotation", true);
            boolean showBottomCancelled = pref.getBoolean(AnnotationToolBoxId.CONTRAST_LEFT + "showCancelledAnnotation", false);
            boolean showBottomSn = pref.getBoolean(AnnotationToolBoxId.CONTRAST_LEFT + "showPageAnnotationSn", true);
            boolean showBottomReplies = pref.getBoolean(AnnotationToolBoxId.CONTRAST_LEFT + "showPageAnnotationReplies", true);
            boolean showBottomComments = pref.getBoolean(AnnotationToolBoxId.CONTRAST_LEFT + "showPageAnnotationComments", true);

            boolean showTopPageAnnotation = pref.getBoolean(AnnotationToolBoxId.CONTRAST_RIGHT + "showPageAnnotation", true);
            boolean showTopCancelled = pref.getBoolean(AnnotationToolBoxId.CONTRAST_RIGHT + "showCancelledAnnotation", false);
            boolean showTopSn = pref.getBoolean(AnnotationToolBoxId.CONTRAST_RIGHT + "showPageAnnotationSn", true);
            boolean showTopReplies = pref.getBoolean(AnnotationToolBoxId.CONTRAST_RIGHT + "showPageAnnotationReplies", true);
            boolean showTopComments = pref.getBoolean(AnnotationToolBoxId.CONTRAST_RIGHT + "showPageAnnotationComments", true);

            PageBox.AnnotationDisplaySetting settings = pageBox.getAnnotationDisplaySettings();
            settings.setTopShowAnnotation(showTopPageAnnotation);
            settings.setTopShowCancelled(showTopCancelled);
            settings.setTopShowSn(showTopSn);
            settings.setTopShowReplies(showTopReplies);
            settings.setTopShowComments(showTopComments);

            settings.setBottomShowAnnotation(showBottomPageAnnotation);
            settings.setBottomShowCancelled(showBottomCancelled);
            settings.setBottomShowSn(showBottomSn);
            settings.setBottomShowReplies(showBottomReplies);
            settings.setBottomShowComments(showBottomComments);

        }
    }

    private void onPageBoxLayout() {
        // The indicator update is posted to the FX application thread and runs after this handler
        // returns. The same rectangle is passed for both arguments because a single PageBox shows
        // both pages.
        Platform.runLater(() -> {
            // 更新预览窗口中的显示区域
            Rectangle2D visibleContentRect = pageBox.getVisibleContentRect();
            updateContrastOverviewVisibleContentIndicator(visibleContentRect, visibleContentRect);
        });

        // Only the native loader fetches images per visible region, so only it needs a reload when
        // the view moves. The whole-page loader keeps what updatePageView loaded.
        if (imageLoader instanceof NativePageBoxImageLoader) {
            //本地服务器传输的显示位置时，根据显示区域重新刷新页面的显示位图
            ResourceFilePage topPage = pageBox.getTopPage();
            ResourceFilePage bottomPage = pageBox.getBottomPage();

            if (topPage == null && bottomPage == null) {
                return;
            }

            // A region is computed for each layer; the boolean picks the top layer (true) or the
            // bottom layer (false).
            ImageRegionParam bottomPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(pageBox, bottomPage, false);
            ImageRegionParam topPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(pageBox, topPage, true);

            // A reload starts when either layer's region differs from the last one requested. Any
            // pending load is cancelled first, so that load's callback does not set images for a
            // region that is no longer wanted.
            if (!topPageImageRegion.equals(lastTopImageRegionParam) || !bottomPageImageRegion.equals(lastBottomImageRegionParam)) {
                imageLoader.cancelLoad();

                // The new regions are recorded before loading starts, so further layout events
                // with the same regions do nothing while this load is in flight.
                lastTopImageRegionParam = topPageImageRegion;
                lastBottomImageRegionParam = bottomPageImageRegion;

                PageBoxImageLoader.PageAndParam topPageAndParam = new PageBoxImageLoader.PageAndParam(topPage, topPageImageRegion);
                PageBoxImageLoader.PageAndParam bottomPageAndParam = new PageBoxImageLoader.PageAndParam(bottomPage, bottomPageImageRegion);

                // The callback reads the result map with the same PageAndParam objects it was
                // given as keys. This call passes a delay of 200, while the initial load in
                // updatePageView passes 0.
                imageLoader.startLoad(pageAndParamPageImageMap -> {
                    PageBox.PageImage topPageImage = pageAndParamPageImageMap.get(topPageAndParam);
                    PageBox.PageImage bottomPageImage = pageAndParamPageImageMap.get(bottomPageAndParam);
                    pageBox.setTopPageImage(topPageImage);
                    pageBox.setBottomPageImage(bottomPageImage);
                }, 200, topPageAndParam, bottomPageAndParam);
            }
        }
    }

    /**
     * The loader is only dropped here. updatePageView builds the replacement on its next call,
     * choosing the loader type from the current preference.
     */
    @Override
    public void updateShowHiResPageImage() {
        if (imageLoader != null) {
            //加载图像的源发生了变化，重新生成ImageLoader
            imageLoader.dispose();
            imageLoader = null;
        }
    }

    /**
     * Annotations for both compare targets are merged and sorted by ascending id, so the PageBox
     * receives them in id order, mixed across the two sides instead of grouped by side.
     */
    @Override
    public void updateAnnotations() {
        pageBox.clearPageAnnotation();
        PageAnnotationCache cache = fileController.getPageAnnotationCache();
        ArrayList<PageAnnotation> annotations = new ArrayList<>();
        annotations.addAll(fileController.getAnnotationsOfTarget(cache, "compare_left"));
        annotations.addAll(fileController.getAnnotationsOfTarget(cache, "compare_right"));
        annotations.sort(Comparator.comparingInt(PageAnnotation::getId));
        for (PageAnnotation annotation : annotations) {
            pageBox.addPageAnnotation(annotation);
        }
    }

    @Override
    public void installScrollTurnPageEventHandler(Function<Boolean, Boolean> turnPageFunc) {
        ScrollTurnPageEventHandler.installOnScrollPane(scrollPane, turnPageFunc);
    }

    /**
     * Clears the mask in both the main view and the overview.
     */
    @Override
    public void clearDiffShapes() {
        pageBox.setDiffMaskShape(null);
        contrastOverview.setDiffMaskShape(null, null);
    }

    /**
     * Placeholders are set first so both layers have content before any image arrives. The
     * overview gets the thumbnails, or the placeholders when a thumbnail is null. The image load
     * then starts with delay 0, followed by the alignment, opacity and colour settings and the
     * compare rectangles. If a compare has started, a diff mask is requested after a delay of 300.
     */
    @Override
    void updatePageView(boolean fitToWindow) {
        ResourceFilePage leftPage = fileController.getLeftPage();
        ResourceFilePage rightPage = fileController.getRightPage();

        PageBox.PageImage leftPageThumbImage, rightPageThumbImage;
        // The left page goes to the bottom layer and the right page to the top layer, matching the
        // left/right toolbox mapping used for annotation settings.
        PageBox.PageImage bottomPageImagePlaceHolder = new PageBox.PageImage(leftPage, PageBox.PLACE_HOLDER_IMAGE);
        PageBox.PageImage topPageImagePlaceHolder = new PageBox.PageImage(rightPage, PageBox.PLACE_HOLDER_IMAGE);

        pageBox.setBottomPageImage(bottomPageImagePlaceHolder);
        pageBox.setTopPageImage(topPageImagePlaceHolder);

        if (fitToWindow) {
            pageBox.fitToScrollPane();
        }
        pageBox.setDiffMaskShape(null);
        updateContrastOverviewDiffMask(null, null);
        leftPageThumbImage = loadPageThumbImage(leftPage);
        rightPageThumbImage = loadPageThumbImage(rightPage);

        if (leftPageThumbImage == null) {
            leftPageThumbImage = bottomPageImagePlaceHolder;
        }
        if (rightPageThumbImage == null) {
            rightPageThumbImage = topPageImagePlaceHolder;
        }
        updateContrastOverviewPageImages(leftPageThumbImage, rightPageThumbImage);

        // An existing loader is reused after cancelling its pending load. Otherwise a new one is
        // chosen from the ShowHiResPageImage preference, which defaults to true and then selects
        // the native region loader.
        if (imageLoader != null) {
            imageLoader.cancelLoad();
        } else {
            boolean hiResPageImg = PreferenceManager.settingNode().getBoolean("ShowHiResPageImage", true);
            imageLoader = hiResPageImg
                    ? new NativePageBoxImageLoader()
                    : new WholePageBoxImageLoader(PicUrlUtil.DirType.PREVIEW, PicUrlUtil.FileType.JPG, 50 * 1024 * 1024);
        }

        // The regions stay null for the whole-page loader, so its PageAndParam keys carry no
        // region.
        ImageRegionParam leftPageImageRegion = null;
        ImageRegionParam rightPageImageRegion = null;
        if (imageLoader instanceof NativePageBoxImageLoader) {
            leftPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(pageBox, leftPage, false);
            rightPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(pageBox, rightPage, true);

            //保存区域参数，PageBox变化时需要判断图像区域参数是否发生了变化
            this.lastBottomImageRegionParam = leftPageImageRegion;
            this.lastTopImageRegionParam = rightPageImageRegion;
        }

        PageBoxImageLoader.PageAndParam leftPageAndParam = new PageBoxImageLoader.PageAndParam(leftPage, leftPageImageRegion);
        PageBoxImageLoader.PageAndParam rightPageAndParam = new PageBoxImageLoader.PageAndParam(rightPage, rightPageImageRegion);

        // The callback looks up each page's image with the same key objects passed as arguments,
        // then sets left on the bottom layer and right on the top layer.
        imageLoader.startLoad(pageAndParamPageImageMap -> {
            PageBox.PageImage leftPageImage = pageAndParamPageImageMap.get(leftPageAndParam);
            PageBox.PageImage rightPageImage = pageAndParamPageImageMap.get(rightPageAndParam);
            pageBox.setBottomPageImage(leftPageImage);
            pageBox.setTopPageImage(rightPageImage);
        }, 0, leftPageAndParam, rightPageAndParam);

        // The same alignment, opacity and colour steps run in onContrastParamsChange; a change to
        // how the top layer is placed must be made in both places.
        ContrastUIOptions contrastUIOptions = fileController.getContrastUIOptions();
        PageAlignmentParams pageAlignmentParams = getPageAlignmentParams();
        PageAlignment pageAlign = pageAlignmentParams.getPageAlignment();
        double pageXOffset = pageAlignmentParams.getPageXOffset();
        double pageYOffset = pageAlignmentParams.getPageYOffset();
        pageBox.setTopPageAlignmentAndOffset(pageAlign, pageXOffset, pageYOffset);
        pageBox.setTopPageOpacity(contrastUIOptions.getOpacity());
        pageBox.setDiffColor(contrastUIOptions.getDiffColor());

        // 更新页面比对区域
        updatePageCompareRect(leftPage, rightPage, fileController.getLeftFile(), fileController.getRightFile());

        // MATERIAL and TEXT each have their own TextCompareHelper instance. Any other compare
        // type, pixel included, goes to the PixelCompareHelper.
        if (isCompareStarted()) {
            Window ownerWindow = pageBox.getScene().getWindow();
            if (pageCompareType == PageCompareType.MATERIAL) {
                TextCompareParamsSet textCompareParamsSet = fileController.getTextCompareParamsSet();
                if (materialCompareHelper == null) {
                    materialCompareHelper = new TextCompareHelper(PageCompareType.MATERIAL);
                    materialCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
                }
                materialCompareHelper.requestUpdateTextDiffMask(300, ownerWindow, fileController, textCompareParamsSet, pageBox);
            } else if (pageCompareType == PageCompareType.TEXT) {
                TextCompareParamsSet textCompareParamsSet = fileController.getTextCompareParamsSet();
                if (textCompareHelper == null) {
                    textCompareHelper = new TextCompareHelper(PageCompareType.TEXT);
                    textCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
                }
                textCompareHelper.requestUpdateTextDiffMask(300, ownerWindow, fileController, textCompareParamsSet, pageBox);
            } else {
                if (pixelCompareHelper == null) {
                    pixelCompareHelper = new PixelCompareHelper();
                    pixelCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
                }
                PixelCompareParamsSet pixelCompareParamsSet = fileController.getPixelCompareParamsSet();
                pixelCompareHelper.requestUpdatePixelDiffMask(300, ownerWindow, fileController, pixelCompareParamsSet, pageBox);
            }
        }
    }

    /**
     * Each side's compare rectangle is reset to null first, so a page with no stored rectangle
     * does not keep the previous page's rectangle. The rectangle is looked up in the file's
     * CompareRects by page number. Its four floats are passed in order to Rectangle2D as minX,
     * minY, width and height.
     */
    private void updatePageCompareRect(ResourceFilePage leftPage, ResourceFilePage rightPage, Object leftFile, Object rightFile) {
        pageBox.setBottomPageCompareRect(null);
        if (leftPage != null) {
            CompareRects rects = FileCompareParamManager.getInstance().getFileCompareRects(leftFile);
            if (rects != null) {
                float[] rect = rects.getCompareRectOfPage(leftPage.getPageNo());
                if (rect != null) {
                    pageBox.setBottomPageCompareRect(new Rectangle2D(rect[0], rect[1], rect[2], rect[3]));
                }
            }
        }

        pageBox.setTopPageCompareRect(null);
        if (rightPage != null) {
            CompareRects rects = FileCompareParamManager.getInstance().getFileCompareRects(rightFile);
            if (rects != null) {
                float[] rect = rects.getCompareRectOfPage(rightPage.getPageNo());
                if (rect != null) {
                    pageBox.setTopPageCompareRect(new Rectangle2D(rect[0], rect[1], rect[2], rect[3]));
                }
            }
        }
    }

    @Override
    public void onMatchWindowBtnClicked() {
        pageBox.fitToScrollPane();
    }

    @Override
    public void onMatchWindowWidthBtnClicked() {
        pageBox.fitToScrollPaneWidth();
    }

    /**
     * A single zoom property is returned because one PageBox holds both layers.
     */
    @Override
    public List<DoubleProperty> scaleProperties() {
        return Collections.singletonList(pageBox.zoomScaleProperty());
    }

    /**
     * Does nothing when no file controller is set. The helper for the current compare type
     * recomputes the mask with a delay of 500. A newly created helper always recomputes. For an
     * existing helper, the text and material types recompute only when bit 0x800 is set, while
     * pixel compare also recomputes for bits 1, 2, 4 and 8. For example, changeFields = 2
     * recomputes a pixel diff but not a text diff, and changeFields = 0x800 recomputes all three.
     */
    @Override
    public void onContrastParamsChange(int changeFields) {
        if (fileController == null) {
            return;
        }

        ContrastUIOptions contrastUIOptions = fileController.getContrastUIOptions();
        PageAlignmentParams pageAlignmentParams = getPageAlignmentParams();
        PageAlignment pageAlign = pageAlignmentParams.getPageAlignment();
        double pageXOffset = pageAlignmentParams.getPageXOffset();
        double pageYOffset = pageAlignmentParams.getPageYOffset();
        pageBox.setTopPageAlignmentAndOffset(pageAlign, pageXOffset, pageYOffset);
        pageBox.setTopPageOpacity(contrastUIOptions.getOpacity());
        pageBox.setDiffColor(contrastUIOptions.getDiffColor());

        updateContrastOverviewContrastParams(contrastUIOptions.getDiffColor(), pageAlignmentParams);

        // The scene check keeps getWindow from being called while the PageBox is not attached to a
        // scene.
        if (isCompareStarted() && pageBox.getScene() != null) {
            Window ownerWindow = pageBox.getScene().getWindow();
            if (pageCompareType == PageCompareType.MATERIAL) {
                boolean updateDiffMask;
                if (materialCompareHelper == null) {
                    materialCompareHelper = new TextCompareHelper(PageCompareType.MATERIAL);
                    materialCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
                    updateDiffMask = true;
                } else {
                    updateDiffMask = (changeFields & 0x800) != 0;
                }

                if (updateDiffMask) {
                    TextCompareParamsSet textCompareParamsSet = fileController.getTextCompareParamsSet();
                    materialCompareHelper.requestUpdateTextDiffMask(500, ownerWindow, fileController, textCompareParamsSet, pageBox);
                }
            } else if (pageCompareType == PageCompareType.TEXT) {
                boolean updateDiffMask;
                if (textCompareHelper == null) {
                    textCompareHelper = new TextCompareHelper(PageCompareType.TEXT);
                    textCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
                    updateDiffMask = true;
                } else {
                    updateDiffMask = (changeFields & 0x800) != 0;
                }

                if (updateDiffMask) {
                    TextCompareParamsSet textCompareParamsSet = fileController.getTextCompareParamsSet();
                    textCompareHelper.requestUpdateTextDiffMask(500, ownerWindow, fileController, textCompareParamsSet, pageBox);
                }
            } else {
                boolean updateDiffMask;
                if (pixelCompareHelper == null) {
                    pixelCompareHelper = new PixelCompareHelper();
                    pixelCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
                    updateDiffMask = true;
                } else {
                    updateDiffMask = (changeFields & 8) != 0
                            || (changeFields & 0x800) != 0
                            || (changeFields & 1) != 0
                            || (changeFields & 2) != 0
                            || (changeFields & 4) != 0
                            ;
                }

                if (updateDiffMask) {
                    PixelCompareParamsSet pixelCompareParamsSet = fileController.getPixelCompareParamsSet();
                    pixelCompareHelper.requestUpdatePixelDiffMask(500, ownerWindow, fileController, pixelCompareParamsSet, pageBox);
                }
            }
        }
    }

    /**
     * Always uses the pixel helper, creating it if needed, whatever the current compare type.
     * Returns TOP_LEFT alignment with offsets[0] as the x offset and offsets[1] as the y offset,
     * or null when the helper gives no offsets.
     */
    @Override
    public PageAlignmentParams calculatePageAlign() {
        if (pixelCompareHelper == null) {
            pixelCompareHelper = new PixelCompareHelper();
            pixelCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
        }

        double[] offsets = pixelCompareHelper.autoAlignImages(pageBox);
        if (offsets != null) {
            return new PageAlignmentParams(PageAlignment.TOP_LEFT, offsets[0], offsets[1]);
        }
        return null;
    }

    /**
     * oldVersionPage is not used, because both pages are in the same PageBox.
     */
    @Override
    protected void onPageBoxNavigation(boolean oldVersionPage, Point2D position) {
        pageBox.navigateTo(position.getX(), position.getY());
    }

    @Override
    protected void onPageBoxZoom(boolean oldVersionPage, Point2D position) {
        // Zooms to a scale of 4.0, the same scale centerOnPoint uses when maxZoomScale is set.
        pageBox.zoomAt(position.getX(), position.getY(), 4.0);
    }

    /**
     * Unlike updatePageView and onContrastParamsChange, this does not check isCompareStarted. It
     * only skips the request when the PageBox has no scene, and the caller's delay is passed
     * through unchanged.
     */
    @Override
    public void requestUpdateDiffMask(int delay) {
        if (pageBox.getScene() != null) {
            Window ownerWindow = pageBox.getScene().getWindow();

            if (pageCompareType == PageCompareType.MATERIAL) {
                TextCompareParamsSet textCompareParamsSet = fileController.getTextCompareParamsSet();
                if (materialCompareHelper == null) {
                    materialCompareHelper = new TextCompareHelper(PageCompareType.MATERIAL);
                    materialCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
                }
                materialCompareHelper.requestUpdateTextDiffMask(delay, ownerWindow, fileController, textCompareParamsSet, pageBox);
            } else if (pageCompareType == PageCompareType.TEXT) {
                TextCompareParamsSet textCompareParamsSet = fileController.getTextCompareParamsSet();
                if (textCompareHelper == null) {
                    textCompareHelper = new TextCompareHelper(PageCompareType.TEXT);
                    textCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
                }
                textCompareHelper.requestUpdateTextDiffMask(delay, ownerWindow, fileController, textCompareParamsSet, pageBox);
            } else {
                if (pixelCompareHelper == null) {
                    pixelCompareHelper = new PixelCompareHelper();
                    pixelCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
                }
                PixelCompareParamsSet pixelCompareParamsSet = fileController.getPixelCompareParamsSet();
                pixelCompareHelper.requestUpdatePixelDiffMask(delay, ownerWindow, fileController, pixelCompareParamsSet, pageBox);
            }
        }
    }

    @Override
    public void centerOnPoint(ResourceFilePage page, Point2D centerPoint, boolean maxZoomScale) {
        // 在参照窗口中点击时，将对应位置显示到叠加窗口中心
        if (pageBox.getTopPage() == page || pageBox.getBottomPage() == page) {
            // The point is turned into a fraction of the content size: the top-page offset from
            // result[2] and result[3] is added, and the sum is divided by the size in result[0]
            // and result[1]. For example, x = 100, offset = 50 and width = 600 give px = 0.25.
            // zoomAt then receives these fractions, the same kind of value navigateTo receives
            // from the overview.
            double[] result = pageBox.calcContentSizeAndTopPagePosition();
            double topPageOffsetX = result[2], topPageOffsetY = result[3];
            // The top-page offset is added whichever layer the clicked page is on.
            double px = (centerPoint.getX() + topPageOffsetX) / result[0];
            double py = (centerPoint.getY() + topPageOffsetY) / result[1];
            if (maxZoomScale) {
                pageBox.zoomAt(px, py, 4.0);
            } else {
                pageBox.zoomAt(px, py, pageBox.getZoomScale());
            }
        }
    }

    @Override
    public void blinkDiffMarkShapes(PdfCompareDefectBox oldVersionBlinkBox, PdfCompareDefectBox newVersionBlinkBox) {
        pageBox.blinkDiffMaskShape(Arrays.asList(oldVersionBlinkBox, newVersionBlinkBox));
    }

    /**
     * && binds tighter than ||, so this is true when an old-version page is the bottom layer or a
     * new-version page is the top layer. For example, isPageShowing(true, topPage) is false unless
     * the same page is also the bottom page.
     */
    @Override
    public boolean isPageShowing(boolean oldVersion, ResourceFilePage page) {
        return oldVersion && pageBox.getBottomPage() == page || !oldVersion && pageBox.getTopPage() == page;
    }
}

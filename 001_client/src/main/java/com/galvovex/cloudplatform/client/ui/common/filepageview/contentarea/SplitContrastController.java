/*
 * Shows two pages side by side (or stacked) in two scroll panes, each holding a PageBox, so they
 * can be compared. Each box draws its own page as the top layer and the other side's page as the
 * bottom layer, so every image result is assigned crosswise to both boxes. Scrolling can be
 * mirrored between the panes, and the boxes can be made partners. Page images come from a loader
 * that loads either the visible region or the whole page. Difference masks come from one of three
 * lazily created compare helpers, chosen by the current compare type. The controller is set up by
 * initialize first, then setFileController, and after that is driven by updatePageView and the
 * other overrides.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerRegistration;
import com.galvovex.cloudplatform.client.common.image.ImageRegionParam;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.ScrollTurnPageEventHandler;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox.PageImage;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBoxImageLoader.PageAndParam;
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

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.stage.Window;

/**
 * Split-screen contrast view. By the mapping in onPageBoxNavigation, the left box serves the
 * old-version side and the right box the new-version side.
 */
public class SplitContrastController extends ContrastPageView {
    @FXML
    private ScrollPane splitLeftScrollPane;
    @FXML
    private ScrollPane splitRightScrollPane;
    @FXML
    protected PageBox leftPageBox;
    @FXML
    protected PageBox rightPageBox;

    /**
     * Stays null until the first updatePageView. clearImageViews and updateShowHiResPageImage
     * dispose it and set it back to null, so the next updatePageView builds a new one from the
     * current preference.
     */
    private PageBoxImageLoader imageLoader;
    /**
     * Each helper is built on first use and then reused. Both text-style helpers are
     * TextCompareHelper instances, one built for MATERIAL and one for TEXT, and every helper sends
     * its mask results to the contrast overview.
     */
    private PixelCompareHelper pixelCompareHelper;
    private TextCompareHelper textCompareHelper, materialCompareHelper;
    /**
     * Visible image regions last requested from the region-based loader. onPageBoxLayout compares
     * new regions against these and only reloads when one of them differs.
     */
    private ImageRegionParam lastLeftImageRegionParam, lastRightImageRegionParam;
    /**
     * Kept so that setFileController can register its removal as a dispose action of the file
     * controller.
     */
    private EventListenerRegistration eventReg;

    /**
     * Must run before setFileController, because that method reads eventReg.
     */
    @FXML
    protected void initialize() {
        // Each of the four scroll values reports which pane and which axis changed, so that sync
        // mode can copy the value to the same axis of the other pane.
        splitLeftScrollPane.hvalueProperty().addListener((ChangeListener<? super Number>) (o, oldVal, newVal) ->
                onPageViewportChange(true, true, ((Number) newVal).doubleValue()));
        splitLeftScrollPane.vvalueProperty().addListener((ChangeListener<? super Number>) (o, oldVal, newVal) ->
                onPageViewportChange(true, false, ((Number) newVal).doubleValue()));
        splitRightScrollPane.hvalueProperty().addListener((ChangeListener<? super Number>) (o, oldVal, newVal) ->
                onPageViewportChange(false, true, ((Number) newVal).doubleValue()));
        splitRightScrollPane.vvalueProperty().addListener((ChangeListener<? super Number>) (o, oldVal, newVal) ->
                onPageViewportChange(false, false, ((Number) newVal).doubleValue()));
        // Only the left box's layout callback is wired here; changes seen through the right pane
        // reach onPageBoxLayout through its scroll listeners.
        leftPageBox.addLayoutCallback(pageBox -> {
            onPageBoxLayout();
        });

        eventReg = EventBus.getInstance().addEventListener(PageAnnotationDisplaySettingEvent.class,
                this::onPageAnnotationDisplaySettingEvent, this);
        // A null event passes the filter in the handler, so this applies the stored display
        // preferences to both boxes once at startup.
        onPageAnnotationDisplaySettingEvent(null);
    }

    /**
     * When sync is turned on, the left pane's current horizontal and vertical values are pushed to
     * the right pane, so both panes start aligned instead of waiting for the next scroll.
     */
    public void onSplitPageViewSyncChange() {
        if (fileController.isSplitPageViewSync()) {
            leftPageBox.setPartner(rightPageBox);
            rightPageBox.setPartner(leftPageBox);
            // 联动之后，一个滚动条变化时，另一个滚动条也跟着变化
            onPageViewportChange(true, true, splitLeftScrollPane.getHvalue());
            onPageViewportChange(true, false, splitLeftScrollPane.getVvalue());
        } else {
            leftPageBox.setPartner(null);
            rightPageBox.setPartner(null);
        }
    }

    /**
     * Re-entrancy guard. Writing the other pane's scroll value fires that pane's listener, which
     * would call back into onPageViewportChange and bounce between the panes without this flag.
     */
    private boolean skipEvent = false;

    /**
     * In sync mode, copies newVal onto the matching axis of the other pane. The layout update then
     * runs once for the user's scroll, not once per pane.
     */
    private void onPageViewportChange(boolean isLeftView, boolean isHorValueEvent, double newVal) {
        if (skipEvent) {
            return;
        }
        skipEvent = true;
        if (fileController.isSplitPageViewSync()) { // 联动
            ScrollPane otherScrollPane = isLeftView ? splitRightScrollPane : splitLeftScrollPane;
            DoubleProperty valProp = isHorValueEvent ? otherScrollPane.hvalueProperty() : otherScrollPane.vvalueProperty();
            // This fires the other pane's listener synchronously; that call returns at once
            // because skipEvent is still true.
            valProp.setValue(newVal);
        }
        onPageBoxLayout();
        skipEvent = false;
    }

    @Override
    public void setFileController(ProofFileController fileController) {
        // Ties listener removal to the file controller's lifetime. It also applies the current
        // sync and split-orientation state, then listens for later changes to both.
        super.setFileController(fileController);
        fileController.addDisposeAction(eventReg::removeEventListener);
        if (fileController.isSplitPageViewSync()) { // 联动
            leftPageBox.setPartner(rightPageBox);
            rightPageBox.setPartner(leftPageBox);
        }
        fileController.addSplitPageViewSyncChangeListener(this::onSplitPageViewSyncChange);
        updateSplitOrientation();
        fileController.addVerticalSplitChangeListener(this::updateSplitOrientation);
    }

    /**
     * Runs for a null event (the initial call) or for events from either contrast toolbox; events
     * from other toolboxes are ignored. Preference keys join the toolbox id with a fixed suffix.
     * Defaults are on for everything except cancelled annotations. Each box's top and bottom
     * layers take their flags from that box's own side.
     */
    private void onPageAnnotationDisplaySettingEvent(PageAnnotationDisplaySettingEvent e) {
        if (e == null || e.getAnnotationToolBoxId() == AnnotationToolBoxId.CONTRAST_LEFT
                || e.getAnnotationToolBoxId() == AnnotationToolBoxId.CONTRAST_RIGHT) {
            Preferences pref = PreferenceManager.settingNode();
            boolean showLeftPageAnnotation = pref.getBoolean(AnnotationToolBoxId.CONTRAST_LEFT + "showPageAnnotation", true),
                    showLeftCancelled = pref.getBoolean(AnnotationToolBoxId.CONTRAST_LEFT + "showCancelledAnnotation", false),
                    showLeftSn = pref.getBoolean(AnnotationToolBoxId.CONTRAST_LEFT + "showPageAnnotationSn", true),
                    showLeftReplies = pref.getBoolean(AnnotationToolBoxId.CONTRAST_LEFT + "showPageAnnotationReplies", true),
                    showLeftComments = pref.getBoolean(AnnotationToolBoxId.CONTRAST_LEFT + "showPageAnnotationComments", true),
                    showRightPageAnnotation = pref.getBoolean(AnnotationToolBoxId.CONTRAST_RIGHT + "showPageAnnotation", true),
                    showRightCancelled = pref.getBoolean(AnnotationToolBoxId.CONTRAST_RIGHT + "showCancelledAnnotation", false),
                    showRightSn = pref.getBoolean(AnnotationToolBoxId.CONTRAST_RIGHT + "showPageAnnotationSn", true),
                    showRightReplies = pref.getBoolean(AnnotationToolBoxId.CONTRAST_RIGHT + "showPageAnnotationReplies", true),
                    showRightComments = pref.getBoolean(AnnotationToolBoxId.CONTRAST_RIGHT + "showPageAnnotationComments", true);
            PageBox.AnnotationDisplaySetting leftSettings = leftPageBox.getAnnotationDisplaySettings();
            leftSettings.setTopShowAnnotation(showLeftPageAnnotation);
            leftSettings.setTopShowCancelled(showLeftCancelled);
            leftSettings.setTopShowSn(showLeftSn);
            leftSettings.setTopShowReplies(showLeftReplies);
            leftSettings.setBottomShowAnnotation(showLeftPageAnnotation);
            leftSettings.setBottomShowCancelled(showLeftCancelled);
            leftSettings.setBottomShowSn(showLeftSn);
            leftSettings.setBottomShowReplies(showLeftReplies);
            leftSettings.setBottomShowComments(showLeftComments);
            PageBox.AnnotationDisplaySetting rightSettings = rightPageBox.getAnnotationDisplaySettings();
            rightSettings.setTopShowAnnotation(showRightPageAnnotation);
            rightSettings.setTopShowCancelled(showRightCancelled);
            rightSettings.setTopShowSn(showRightSn);
            rightSettings.setTopShowReplies(showRightReplies);
            rightSettings.setBottomShowAnnotation(showRightPageAnnotation);
            rightSettings.setBottomShowCancelled(showRightCancelled);
            rightSettings.setBottomShowSn(showRightSn);
            rightSettings.setBottomShowReplies(showRightReplies);
            rightSettings.setBottomShowComments(showRightComments);
        }
    }

    /**
     * The overview indicator is updated through runLater, so it reads the visible rectangles after
     * the current layout pass. Reloading only happens with the region-based native loader. The
     * whole-page loader's images do not depend on the viewport.
     */
    private void onPageBoxLayout() {
        Platform.runLater(() -> updateContrastOverviewVisibleContentIndicator(leftPageBox.getVisibleContentRect(), rightPageBox.getVisibleContentRect()));
        if (imageLoader instanceof NativePageBoxImageLoader) {
            ResourceFilePage leftPage = leftPageBox.getTopPage(),
                    rightPage = rightPageBox.getTopPage();
            // Nothing to load when neither box has a page; the overview indicator has still been
            // queued above.
            if (leftPage == null && rightPage == null) {
                return;
            }
            ImageRegionParam leftPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(leftPageBox, leftPage, true),
                    rightPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(rightPageBox, rightPage, true);
            // A change on either side restarts the load for both sides, because one request always
            // carries both pages.
            if (!leftPageImageRegion.equals(lastLeftImageRegionParam) ||
                    !rightPageImageRegion.equals(lastRightImageRegionParam)) { // 图片的显示尺寸发生变化，重新加载图片
                // Cancelling first drops any pending request for the old regions, so stale images
                // are not delivered after the new ones. The 200 delay passed below lets rapid
                // scroll or zoom events merge into one load.
                imageLoader.cancelLoad();
                lastLeftImageRegionParam = leftPageImageRegion;
                lastRightImageRegionParam = rightPageImageRegion;
                PageAndParam leftPageAndParam = new PageAndParam(leftPage, leftPageImageRegion),
                        rightPageAndParam = new PageAndParam(rightPage, rightPageImageRegion);

                imageLoader.startLoad(pageAndParamPageImageMap -> {
                    PageImage leftPageImage = pageAndParamPageImageMap.get(leftPageAndParam),
                            rightPageImage = pageAndParamPageImageMap.get(rightPageAndParam);
                    // A result whose page is null is treated as missing, and that layer is cleared
                    // rather than showing an image with no page.
                    PageImage leftPageImgToSet = leftPageImage != null && leftPageImage.getPage() != null ? leftPageImage : null,
                            rightPageImgToSet = rightPageImage != null && rightPageImage.getPage() != null ? rightPageImage : null;
                    leftPageBox.setTopPageImage(leftPageImgToSet);
                    // Crosswise assignment: the left page image is also the right box's bottom
                    // layer, and the right page image is the left box's bottom layer.
                    rightPageBox.setBottomPageImage(leftPageImgToSet);
                    rightPageBox.setTopPageImage(rightPageImgToSet);
                    leftPageBox.setBottomPageImage(rightPageImgToSet);
                }, 200, leftPageAndParam, rightPageAndParam);
            }
        }
    }

    @Override
    public void clearImageViews() {
        leftPageBox.setTopPageImage(null);
        leftPageBox.setBottomPageImage(null);
        leftPageBox.setDiffMaskShape(null);
        rightPageBox.setTopPageImage(null);
        rightPageBox.setBottomPageImage(null);
        rightPageBox.setDiffMaskShape(null);
        updateContrastOverviewPageImages(null, null);
        updateContrastOverviewDiffMask(null, null);
        if (imageLoader != null) {
            imageLoader.dispose();
            imageLoader = null;
        }
    }

    @Override
    public void updateShowHiResPageImage() {
        if (imageLoader != null) {
            imageLoader.dispose();
            imageLoader = null;
        }
    }

    @Override
    public void updateAnnotations() {
        leftPageBox.clearPageAnnotation();
        rightPageBox.clearPageAnnotation();
        PageAnnotationCache cache = fileController.getPageAnnotationCache();
        List<PageAnnotation> leftAnnotations = fileController.getAnnotationsOfTarget(cache, "compare_left");
        for (PageAnnotation annotation : leftAnnotations) {
            leftPageBox.addPageAnnotation(annotation);
        }
        List<PageAnnotation> rightAnnotations = fileController.getAnnotationsOfTarget(cache, "compare_right");
        for (PageAnnotation annotation : rightAnnotations) {
            rightPageBox.addPageAnnotation(annotation);
        }
    }

    @Override
    public void installScrollTurnPageEventHandler(Function<Boolean, Boolean> turnPageFunc) {
        ScrollTurnPageEventHandler.installOnScrollPane(splitLeftScrollPane, turnPageFunc);
        ScrollTurnPageEventHandler.installOnScrollPane(splitRightScrollPane, turnPageFunc);
    }

    @Override
    public void clearDiffShapes() {
        leftPageBox.setDiffMaskShape(null);
        rightPageBox.setDiffMaskShape(null);
        contrastOverview.setDiffMaskShape(null, null);
    }

    @Override
    void updatePageView(boolean fitToWindow) {
        ResourceFilePage leftPage = fileController.getLeftPage(),
                rightPage = fileController.getRightPage();
        PageImage leftPlaceHolderPageImage = leftPage == null ? null : new PageImage(leftPage, PageBox.PLACE_HOLDER_IMAGE);
        leftPageBox.setTopPageImage(leftPlaceHolderPageImage);
        rightPageBox.setBottomPageImage(leftPlaceHolderPageImage);
        PageImage rightPlaceHolderPageImage = rightPage == null ? null : new PageImage(rightPage, PageBox.PLACE_HOLDER_IMAGE);
        rightPageBox.setTopPageImage(rightPlaceHolderPageImage);
        leftPageBox.setBottomPageImage(rightPlaceHolderPageImage);
        if (fitToWindow) {
            leftPageBox.fitToScrollPane();
            rightPageBox.fitToScrollPane();
        }
        // Cleared before loading, so masks computed for the previous pages are never drawn over
        // the new ones.
        leftPageBox.setDiffMaskShape(null); // 先清除旧的差异形状数据
        rightPageBox.setDiffMaskShape(null);
        updateContrastOverviewDiffMask(null, null);
        // An existing loader is reused after cancelling its pending work. A new loader is only
        // built after clearImageViews or updateShowHiResPageImage has released the old one.
        if (imageLoader != null) {
            imageLoader.cancelLoad(); // 如果上一次加载还在加载，取消掉
        } else {
            boolean hiResPageImg = PreferenceManager.settingNode().getBoolean("ShowHiResPageImage", false);
            imageLoader = hiResPageImg ? new NativePageBoxImageLoader() : new WholePageBoxImageLoader(PicUrlUtil.DirType.PREVIEW, PicUrlUtil.FileType.JPG, 50 * 1024 * 1024);
        }
        // These stay null for the whole-page loader; a null region in PageAndParam stands for the
        // whole page.
        ImageRegionParam leftPageImageRegion = null, rightPageImageRegion = null;
        PageImage leftPageThumbImage = loadPageThumbImage(leftPage),
                rightPageThumbImage = loadPageThumbImage(rightPage);
        // When no thumbnail is available, the overview shows the same placeholder as the boxes.
        if (leftPageThumbImage == null) {
            leftPageThumbImage = leftPlaceHolderPageImage;
        }
        if (rightPageThumbImage == null) {
            rightPageThumbImage = rightPlaceHolderPageImage;
        }
        updateContrastOverviewPageImages(leftPageThumbImage, rightPageThumbImage);
        if (imageLoader instanceof NativePageBoxImageLoader) {
            leftPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(leftPageBox, leftPage, true);
            rightPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(rightPageBox, rightPage, true);
            // Recording the regions here stops the next layout callback from starting a second,
            // identical load, unless the viewport has really changed.
            lastLeftImageRegionParam = leftPageImageRegion;
            lastRightImageRegionParam = rightPageImageRegion;
        }
        PageAndParam leftPageAndParam = new PageAndParam(leftPage, leftPageImageRegion),
                rightPageAndParam = new PageAndParam(rightPage, rightPageImageRegion);
        imageLoader.startLoad(pageAndParamPageImageMap -> {
            PageImage leftPageImage = pageAndParamPageImageMap.get(leftPageAndParam),
                    rightPageImage = pageAndParamPageImageMap.get(rightPageAndParam);
            PageImage leftPageImgToSet = leftPageImage != null && leftPageImage.getPage() != null ? leftPageImage : null;
            leftPageBox.setTopPageImage(leftPageImgToSet);
            rightPageBox.setBottomPageImage(leftPageImgToSet);
            PageImage rightPageImgToSet = rightPageImage != null && rightPageImage.getPage() != null ? rightPageImage : null;
            rightPageBox.setTopPageImage(rightPageImgToSet);
            leftPageBox.setBottomPageImage(rightPageImgToSet);
        }, 0, leftPageAndParam, rightPageAndParam);

        // 差异色
        ContrastUIOptions contrastUIOptions = fileController.getContrastUIOptions();
        PageAlignmentParams pageAlignmentParams = getPageAlignmentParams();
        PageAlignment pageAlign = pageAlignmentParams.getPageAlignment();
        double pageXOffset = pageAlignmentParams.getPageXOffset(),
                pageYOffset = pageAlignmentParams.getPageYOffset();
        Color diffColor = contrastUIOptions.getDiffColor();
        leftPageBox.setDiffColor(diffColor);
        rightPageBox.setDiffColor(diffColor);
        // The offset is split with opposite signs. For example, an x offset of 12 and a y offset
        // of -5 give the left top page (-12, 5) and the right top page (12, -5).
        leftPageBox.setTopPageAlignmentAndOffset(pageAlign, -pageXOffset, -pageYOffset);
        rightPageBox.setTopPageAlignmentAndOffset(pageAlign, pageXOffset, pageYOffset);
        updatePageCompareRect(leftPage, fileController.getLeftFile(), leftPageBox);
        updatePageCompareRect(rightPage, fileController.getRightFile(), rightPageBox);

        // 比较
        if (isCompareStarted()) {
            // The owner window is passed to the helper together with both boxes, left first.
            Window ownerWindow = leftPageBox.getScene().getWindow();
            if (pageCompareType == PageCompareType.MATERIAL) {
                if (materialCompareHelper == null) {
                    materialCompareHelper = new TextCompareHelper(PageCompareType.MATERIAL);
                    materialCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
                }
                TextCompareParamsSet textCompareParamsSet = fileController.getTextCompareParamsSet();
                materialCompareHelper.requestUpdateTextDiffMask(300, ownerWindow, fileController, textCompareParamsSet, new PageBox[]{leftPageBox, rightPageBox});
            } else if (pageCompareType == PageCompareType.TEXT) {
                if (textCompareHelper == null) {
                    textCompareHelper = new TextCompareHelper(PageCompareType.TEXT);
                    textCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
                }
                TextCompareParamsSet textCompareParamsSet = fileController.getTextCompareParamsSet();
                textCompareHelper.requestUpdateTextDiffMask(300, ownerWindow, fileController, textCompareParamsSet, new PageBox[]{leftPageBox, rightPageBox});
            } else {
                if (pixelCompareHelper == null) {
                    pixelCompareHelper = new PixelCompareHelper();
                    pixelCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
                }
                PixelCompareParamsSet pixelCompareParamsSet = fileController.getPixelCompareParamsSet();
                pixelCompareHelper.requestUpdatePixelDiffMask(300, ownerWindow, fileController, pixelCompareParamsSet, new PageBox[]{leftPageBox, rightPageBox});
            }
        }
    }

    /**
     * Looks up the compare rectangles of the file and takes the one for this page number. The four
     * floats become minX, minY, width and height of a Rectangle2D. If the page, the file's
     * rectangles or the page's entry is missing, the box's compare rectangle is cleared.
     */
    private void updatePageCompareRect(ResourceFilePage page, Object file, PageBox pageBox) {
        if (page != null) {
            CompareRects rects = FileCompareParamManager.getInstance().getFileCompareRects(file);
            if (rects != null) {
                float[] rect = rects.getCompareRectOfPage(page.getPageNo());
                if (rect != null) {
                    pageBox.setTopPageCompareRect(new Rectangle2D(rect[0], rect[1], rect[2], rect[3]));
                    return;
                }
            }
        }
        pageBox.setTopPageCompareRect(null);
    }

    @Override
    public void onMatchWindowBtnClicked() {
        leftPageBox.fitToScrollPane();
        rightPageBox.fitToScrollPane();
    }

    @Override
    public void onMatchWindowWidthBtnClicked() {
        leftPageBox.fitToScrollPaneWidth();
        rightPageBox.fitToScrollPaneWidth();
    }

    @Override
    public List<DoubleProperty> scaleProperties() {
        return Arrays.asList(leftPageBox.zoomScaleProperty(), rightPageBox.zoomScaleProperty());
    }

    @Override
    public void onContrastParamsChange(int changeFields) {
        if (fileController == null) {
            return;
        }
        PageAlignmentParams pageAlignmentParams = getPageAlignmentParams();
        ContrastUIOptions contrastUIOptions = fileController.getContrastUIOptions();
        PageAlignment pageAlign = pageAlignmentParams.getPageAlignment();
        double pageXOffset = pageAlignmentParams.getPageXOffset(),
                pageYOffset = pageAlignmentParams.getPageYOffset();
        Color diffColor = contrastUIOptions.getDiffColor();
        leftPageBox.setDiffColor(diffColor);
        rightPageBox.setDiffColor(diffColor);
        leftPageBox.setTopPageAlignmentAndOffset(pageAlign, -pageXOffset, -pageYOffset);
        rightPageBox.setTopPageAlignmentAndOffset(pageAlign, pageXOffset, pageYOffset);
        updateContrastOverviewContrastParams(diffColor, pageAlignmentParams);
        if (isCompareStarted() && leftPageBox.getScene() != null && rightPageBox.getScene() != null) {
            Window ownerWindow = leftPageBox.getScene().getWindow();
            if (pageCompareType == PageCompareType.MATERIAL) {
                boolean needUpdateDiffMask;
                if (materialCompareHelper == null) {
                    materialCompareHelper = new TextCompareHelper(PageCompareType.MATERIAL);
                    materialCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
                    needUpdateDiffMask = true;
                } else {
                    // Text-style comparison only reacts to bit 0x800. For example, changeFields
                    // 0x2 recomputes nothing here, and 0x802 does.
                    needUpdateDiffMask = (changeFields & 0x800) != 0;
                }
                if (needUpdateDiffMask) {
                    TextCompareParamsSet textCompareParamsSet = fileController.getTextCompareParamsSet();
                    materialCompareHelper.requestUpdateTextDiffMask(500, ownerWindow, fileController, textCompareParamsSet, new PageBox[]{leftPageBox, rightPageBox});
                }
            } else if (pageCompareType == PageCompareType.TEXT) {
                boolean needUpdateDiffMask;
                if (textCompareHelper == null) {
                    textCompareHelper = new TextCompareHelper(PageCompareType.TEXT);
                    textCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
                    needUpdateDiffMask = true;
                } else {
                    needUpdateDiffMask = (changeFields & 0x800) != 0;
                }
                if (needUpdateDiffMask) {
                    TextCompareParamsSet textCompareParamsSet = fileController.getTextCompareParamsSet();
                    textCompareHelper.requestUpdateTextDiffMask(500, ownerWindow, fileController, textCompareParamsSet, new PageBox[]{leftPageBox, rightPageBox});
                }
            } else {
                boolean needUpdateDiffMask;
                if (pixelCompareHelper == null) {
                    pixelCompareHelper = new PixelCompareHelper();
                    pixelCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
                    needUpdateDiffMask = true;
                } else {
                    // Pixel comparison reacts to any of bits 1, 2, 4, 8 and 0x800, the same as
                    // testing changeFields & 0x80F. For example, 0x10 gives false and 0x804 gives
                    // true.
                    needUpdateDiffMask = (changeFields & 8) != 0 ||
                            (changeFields & 0x800) != 0 ||
                            (changeFields & 1) != 0 ||
                            (changeFields & 2) != 0 ||
                            (changeFields & 4) != 0;
                }
                if (needUpdateDiffMask) {
                    PixelCompareParamsSet currentPixelCompareParams = fileController.getPixelCompareParamsSet();
                    pixelCompareHelper.requestUpdatePixelDiffMask(500, ownerWindow, fileController, currentPixelCompareParams, new PageBox[]{leftPageBox, rightPageBox});
                }
            }
        }
    }

    private void updateSplitOrientation() {
        // Moves the parent of the right pane within its GridPane: row 1 and column 0 when the
        // split is vertical, row 0 and column 1 otherwise.
        if (fileController.isVerticalSplit()) {
            GridPane.setRowIndex(splitRightScrollPane.getParent(), 1);
            GridPane.setColumnIndex(splitRightScrollPane.getParent(), 0);
        } else {
            GridPane.setRowIndex(splitRightScrollPane.getParent(), 0);
            GridPane.setColumnIndex(splitRightScrollPane.getParent(), 1);
        }
    }

    @Override
    public PageAlignmentParams calculatePageAlign() {
        if (pixelCompareHelper == null) {
            pixelCompareHelper = new PixelCompareHelper();
            pixelCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
        }
        double[] offsets = pixelCompareHelper.autoAlignImages(rightPageBox);
        if (offsets != null) {
            return new PageAlignmentParams(PageAlignment.TOP_LEFT, offsets[0], offsets[1]);
        }
        return null;
    }

    @Override
    protected void onPageBoxNavigation(boolean oldVersionPage, Point2D position) {
        if (oldVersionPage) {
            leftPageBox.navigateTo(position.getX(), position.getY());
        } else {
            rightPageBox.navigateTo(position.getX(), position.getY());
        }
    }

    @Override
    protected void onPageBoxZoom(boolean oldVersionPage, Point2D position) {
        (oldVersionPage ? leftPageBox : rightPageBox).zoomAt(position.getX(), position.getY(), 4.0);
    }

    @Override
    public void requestUpdateDiffMask(int delay) {
        if (leftPageBox.getScene() == null || rightPageBox.getScene() == null) {
            return;
        }
        Window ownerWindow = leftPageBox.getScene().getWindow();
        if (pageCompareType == PageCompareType.MATERIAL) {
            TextCompareParamsSet textCompareParamsSet = fileController.getTextCompareParamsSet();
            if (materialCompareHelper == null) {
                materialCompareHelper = new TextCompareHelper(PageCompareType.MATERIAL);
                materialCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
            }
            materialCompareHelper.requestUpdateTextDiffMask(delay, ownerWindow, fileController, textCompareParamsSet, new PageBox[]{leftPageBox, rightPageBox});
        } else if (pageCompareType == PageCompareType.TEXT) {
            TextCompareParamsSet textCompareParamsSet = fileController.getTextCompareParamsSet();
            if (textCompareHelper == null) {
                textCompareHelper = new TextCompareHelper(PageCompareType.TEXT);
                textCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
            }
            textCompareHelper.requestUpdateTextDiffMask(delay, ownerWindow, fileController, textCompareParamsSet, new PageBox[]{leftPageBox, rightPageBox});
        } else {
            if (pixelCompareHelper == null) {
                pixelCompareHelper = new PixelCompareHelper();
                pixelCompareHelper.setDiffMaskUpdateCallback(this::updateContrastOverviewDiffMask);
            }
            PixelCompareParamsSet pixelCompareParamsSet = fileController.getPixelCompareParamsSet();
            pixelCompareHelper.requestUpdatePixelDiffMask(delay, ownerWindow, fileController, pixelCompareParamsSet, new PageBox[]{leftPageBox, rightPageBox});
        }
    }

    @Override
    public void centerOnPoint(ResourceFilePage page, Point2D centerPoint, boolean maxZoomScale) {
        PageBox pageBox = null;
        if (leftPageBox.getTopPage() == page) {
            pageBox = leftPageBox;
        } else if (rightPageBox.getTopPage() == page) {
            pageBox = rightPageBox;
        }
        if (pageBox != null) {
            double[] result = pageBox.calcContentSizeAndTopPagePosition(); // 计算当前页面显示尺寸
            double topPageOffsetX = result[2], topPageOffsetY = result[3];
            // Adds the top-page offset, with negatives clamped to zero, and divides by the content
            // size. For example, point (200, 300), offsets (50, -20) and size (1000, 1500) give px
            // = 250/1000 = 0.25 and py = 300/1500 = 0.2.
            double px = (centerPoint.getX() + Math.max(0, topPageOffsetX)) / result[0],
                    py = (centerPoint.getY() + Math.max(0, topPageOffsetY)) / result[1];
            // The box zooms to 4.0 when maxZoomScale is set; otherwise it re-centers at its
            // current scale.
            if (maxZoomScale) {
                pageBox.zoomAt(px, py, 4.0);
            } else {
                pageBox.zoomAt(px, py, pageBox.getZoomScale());
            }
        }
    }

    @Override
    public void blinkDiffMarkShapes(PdfCompareDefectBox oldVersionBlinkBox, PdfCompareDefectBox newVersionBlinkBox) {
        leftPageBox.blinkDiffMaskShape(Collections.singletonList(oldVersionBlinkBox));
        rightPageBox.blinkDiffMaskShape(Collections.singletonList(newVersionBlinkBox));
    }

    @Override
    public boolean isPageShowing(boolean oldVersion, ResourceFilePage page) {
        return (oldVersion && leftPageBox.getTopPage() == page) || (!oldVersion && rightPageBox.getTopPage() == page);
    }

}

/*
 * Shows two neighbouring pages side by side in one PageBox, with the left page in its top slot and
 * the right page in its bottom slot. updatePageView picks the pair from the first selected page
 * and the page parity. It shows placeholders and thumbnail backgrounds at once, then asks an image
 * loader for the real images. With the native-resolution loader, every layout pass and scroll
 * change goes through onPageBoxLayout, which recomputes the visible image regions and reloads only
 * when one changed. Annotation display flags come from preferences at start-up and again on each
 * default-toolbox display event.
 */
package com.galvovex.cloudplatform.client.ui.common.fileoverview;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerRegistration;
import com.galvovex.cloudplatform.client.common.image.ImageRegionParam;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.ScrollTurnPageEventHandler;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.NativePageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationDisplaySettingEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.WholePageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.AnnotationToolBoxId;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageAlignment;

import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ScrollPane;

/**
 * fileOverviewController, used here for the selection, neighbouring pages and the annotation
 * cache, is inherited from ContentController.
 */
public class TwoPageViewController extends ContentController {
    @FXML private PageBox pageBox;
    @FXML private ScrollPane scrollPane;
    /**
     * Treated as millimetres: gap / 25.4 * 72 turns it into points, so a gap of 10 adds about
     * 28.35 pt between the pages.
     */
    @FXML private Double pageGap;

    /**
     * Created lazily by updatePageView and set back to null by clearImageViews and
     * updateShowHiResPageImage, so the next view builds a loader from the current preference.
     */
    private PageBoxImageLoader imageLoader;
    /**
     * The regions most recently requested from the native loader; onPageBoxLayout compares against
     * them to skip reloads of an unchanged region.
     */
    private ImageRegionParam lastLeftImageRegionParam, lastRightImageRegionParam;
    private EventListenerRegistration eventReg;

    @FXML
    protected void initialize() {
        pageBox.addLayoutCallback(this::onPageBoxLayout);
        // Scrolling changes which part of the pages is visible, so scroll value changes also run
        // the region check, not only layout passes.
        scrollPane.hvalueProperty().addListener((InvalidationListener)o -> onPageBoxLayout(pageBox));
        scrollPane.vvalueProperty().addListener((InvalidationListener)o -> onPageBoxLayout(pageBox));
        ScrollTurnPageEventHandler.installOnScrollPane(scrollPane, this::doTurnPage);

        // 设置页批注显示设置
        eventReg = EventBus.getInstance()
                .addEventListener(PageAnnotationDisplaySettingEvent.class, this::onPageAnnotationDisplaySettingEvent, this);
        // A null event counts as a default-toolbox event, so the stored preferences apply before
        // any event arrives.
        onPageAnnotationDisplaySettingEvent(null);
    }

    @Override
    public void setFileOverviewController(FileOverviewController fileOverviewController) {
        super.setFileOverviewController(fileOverviewController);

        // 文件浏览清理时不再接收事件
        fileOverviewController.addDisposeAction(eventReg::removeEventListener);
    }

    private void onPageAnnotationDisplaySettingEvent(PageAnnotationDisplaySettingEvent e) {
        // Events for other toolbox ids are ignored; both slots always get the same flags,
        // defaulting to annotations, serial numbers, replies and comments shown and cancelled ones
        // hidden.
        if (e == null || e.getAnnotationToolBoxId() == AnnotationToolBoxId.DEFAULT) {
            Preferences pref = PreferenceManager.settingNode();
            boolean showPageAnnotation = pref.getBoolean("showPageAnnotation", true);
            boolean showCancelled = pref.getBoolean("showCancelledAnnotation", false);
            boolean showSn = pref.getBoolean("showPageAnnotationSn", true);
            boolean showReplies = pref.getBoolean("showPageAnnotationReplies", true);
            boolean showComments = pref.getBoolean("showPageAnnotationComments", true);
            PageBox.AnnotationDisplaySetting settings = pageBox.getAnnotationDisplaySettings();

            settings.setTopShowAnnotation(showPageAnnotation);
            settings.setTopShowCancelled(showCancelled);
            settings.setTopShowSn(showSn);
            settings.setTopShowReplies(showReplies);
            settings.setTopShowComments(showComments);

            settings.setBottomShowAnnotation(showPageAnnotation);
            settings.setBottomShowCancelled(showCancelled);
            settings.setBottomShowSn(showSn);
            settings.setBottomShowReplies(showReplies);
            settings.setBottomShowComments(showComments);
        }
    }

    private void onPageBoxLayout(PageBox pageBox) {
        // 只有用原始分辨率图加载图片才需要处理
        if (imageLoader instanceof NativePageBoxImageLoader) {
            ResourceFilePage leftPage = pageBox.getTopPage();
            ResourceFilePage rightPage = pageBox.getBottomPage();
            // true selects the top (left) slot and false the bottom (right) slot.
            ImageRegionParam leftPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(pageBox, leftPage, true);
            ImageRegionParam rightPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(pageBox, rightPage, false);

            // equals(null) is false by contract, so a null last region, as before the first load,
            // always forces a load.
            if (!leftPageImageRegion.equals(lastLeftImageRegionParam) || !rightPageImageRegion.equals(lastRightImageRegionParam)) {
                imageLoader.cancelLoad();

                // Recording the regions before starting the load means layout passes during the
                // load compare against the new regions and do not restart it.
                lastLeftImageRegionParam = leftPageImageRegion;
                lastRightImageRegionParam = rightPageImageRegion;

                PageBoxImageLoader.PageAndParam leftPageAndParam = new PageBoxImageLoader.PageAndParam(leftPage, leftPageImageRegion);
                PageBoxImageLoader.PageAndParam rightPageAndParam = new PageBoxImageLoader.PageAndParam(rightPage, rightPageImageRegion);
                imageLoader.startLoad(pageAndParamPageImageMap -> {
                    PageBox.PageImage leftPageImage = pageAndParamPageImageMap.get(leftPageAndParam);
                    PageBox.PageImage rightPageImage = pageAndParamPageImageMap.get(rightPageAndParam);

                    // Images are replaced only when both pages arrived; otherwise the slots keep
                    // what they show.
                    if (leftPageImage != null && rightPageImage != null) {
                        pageBox.setTopPageImage(leftPageImage);
                        pageBox.setBottomPageImage(rightPageImage);

                        double pageXOffset = leftPageImage.getPageWidth();
                        // Shifts the left page left by its loaded page width plus the gap, e.g.
                        // width 595 and gap 10 give an x offset of about -623.35.
                        pageBox.setTopPageAlignmentAndOffset(PageAlignment.CENTER_LEFT, -pageXOffset - pageGap / 25.4 * 72, 0);
                    }
                }, 200, leftPageAndParam, rightPageAndParam);
            }
        }
    }

    public PageBox getPageBox() {
        return pageBox;
    }

    @Override
    public void clearImageViews() {
        pageBox.setTopPageImage(null);
        pageBox.setBottomPageImage(null);

        if (imageLoader != null) {
            imageLoader.dispose();
            imageLoader = null;
        }
    }

    @Override
    protected void updateAnnotations() {
        List<PageAnnotation> annotations =
            fileOverviewController.getAnnotationsOfTarget(fileOverviewController.getPageAnnotationCache(),
                    "default");

        // Clearing first keeps repeated updates from adding the same annotations twice.
        pageBox.clearPageAnnotation();
        for (PageAnnotation annotation : annotations) {
            pageBox.addPageAnnotation(annotation);
        }
    }

    @Override
    public void updatePageView(boolean fitToWindow) {
        List<FilePageJson> selectedPages = fileOverviewController.getSelectedPages();
        // With nothing selected both slots are blanked and the loader is left as it is.
        if (selectedPages.isEmpty()) {
            pageBox.setTopPageImage(null);
            pageBox.setBottomPageImage(null);
            return;
        }

        FilePageJson firstSelPage = selectedPages.get(0);
        FilePageJson rightPage;
        FilePageJson leftPage;

        boolean isTopPageRight = fileOverviewController.isTopPageRight();
        // Example: with isTopPageRight, page 3 (odd) goes right and its previous page left;
        // without it, page 3 goes left and its next page right.
        if ((isTopPageRight && firstSelPage.getPageNo() % 2 == 1) ||
            (!isTopPageRight && firstSelPage.getPageNo() % 2 == 0)) {
            rightPage = firstSelPage;
            leftPage = fileOverviewController.getPrevPage(rightPage);
        } else {
            leftPage = firstSelPage;
            rightPage = fileOverviewController.getNextPage(leftPage);
        }

        pageBox.setTopPageImage(new PageBox.PageImage(leftPage, PageBox.PLACE_HOLDER_IMAGE));
        pageBox.setBottomPageImage(new PageBox.PageImage(rightPage, PageBox.PLACE_HOLDER_IMAGE));

        // A page next to a missing neighbour may be null here, so its width counts as 0 and only
        // the gap shifts the left slot.
        double leftPageWidth = leftPage == null ? 0 : leftPage.getPageWidthInPt();
        // The width comes from page metadata because the image is not loaded yet; onPageBoxLayout
        // later uses the loaded image's page width.
        pageBox.setTopPageAlignmentAndOffset(PageAlignment.CENTER_LEFT, -leftPageWidth - pageGap / 25.4 * 72, 0);

        // Fitting happens before regions are calculated so native regions match the new zoom.
        if (fitToWindow) {
            pageBox.fitToScrollPane();
        }

        if (imageLoader != null) {
            // An existing loader is reused, but its pending load for the previous pair is
            // cancelled.
            imageLoader.cancelLoad();
        } else {
            boolean hiResPageImg = PreferenceManager.settingNode()
                .getBoolean("FileOverviewShowHiResPageImage", false);
            // The whole-page loader reads preview JPGs and gets 50 * 1024 * 1024 = 52428800 as its
            // third argument.
            imageLoader = hiResPageImg ? new NativePageBoxImageLoader() :
                          new WholePageBoxImageLoader(PicUrlUtil.DirType.PREVIEW, PicUrlUtil.FileType.JPG, 50 * 1024 * 1024);
        }

        // Thumbnails fill the background while full images load; the load callback clears them.
        pageBox.setTopImageBackground(PicUrlUtil.loadPageImageFile(leftPage, PicUrlUtil.DirType.THUMBNAIL, PicUrlUtil.FileType.JPG));
        pageBox.setBottomImageBackground(PicUrlUtil.loadPageImageFile(rightPage, PicUrlUtil.DirType.THUMBNAIL, PicUrlUtil.FileType.JPG));

        ImageRegionParam leftPageImageRegion = null, rightPageImageRegion = null;
        // Only the native loader gets regions; the whole-page loader gets null ones. Recording
        // them stops onPageBoxLayout from reloading the same regions right away.
        if (imageLoader instanceof NativePageBoxImageLoader) {
            leftPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(pageBox, leftPage, true);
            rightPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(pageBox, rightPage, false);
            lastLeftImageRegionParam = leftPageImageRegion;
            lastRightImageRegionParam = rightPageImageRegion;
        }

        PageBoxImageLoader.PageAndParam leftPageAndParam = new PageBoxImageLoader.PageAndParam(leftPage, leftPageImageRegion);
        PageBoxImageLoader.PageAndParam rightPageAndParam = new PageBoxImageLoader.PageAndParam(rightPage, rightPageImageRegion);
        // Unlike onPageBoxLayout, this callback sets both images even if one is missing, and
        // passes 0 where onPageBoxLayout passes 200.
        imageLoader.startLoad(pageAndParamPageImageMap -> {
            PageBox.PageImage leftPageImage = pageAndParamPageImageMap.get(leftPageAndParam);
            PageBox.PageImage rightPageImage = pageAndParamPageImageMap.get(rightPageAndParam);
            pageBox.setTopPageImage(leftPageImage);
            pageBox.setBottomPageImage(rightPageImage);
            pageBox.setTopImageBackground(null);
            pageBox.setBottomImageBackground(null);
        }, 0, leftPageAndParam, rightPageAndParam);
    }

    @Override
    public void onMatchWindowBtnClicked() {
        pageBox.fitToScrollPane();
    }

    @Override
    public void onMatchWindowWidthBtnClicked() {
        pageBox.fitToScrollPaneWidth();
    }

    @Override
    public List<DoubleProperty> scaleProperties() {
        // Only one zoom scale exists because both pages share one PageBox.
        return Arrays.asList(pageBox.zoomScaleProperty());
    }

    @Override
    public void updateShowHiResPageImage() {
        // Only when a loader exists: it is dropped and the view rebuilt so the new preference
        // picks the loader type. Before any view exists, nothing happens, and the first
        // updatePageView reads the preference anyway.
        if (imageLoader != null) {
            imageLoader.dispose();
            imageLoader = null;

            updatePageView(false);
        }
    }
}

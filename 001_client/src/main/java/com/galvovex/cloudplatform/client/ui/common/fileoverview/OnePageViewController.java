/*
 * Shows the first selected page of the overview in a PageBox inside a scroll pane and loads that
 * page's image in the background. The image loader is picked from a preference. The native loader
 * is asked only for the region the layout needs, and a new request goes out whenever layout or
 * scrolling changes that region. The whole-page loader loads once per page. Annotation display
 * flags come from stored preferences and are refreshed by bus events. Teardown of the bus listener
 * is handed to the owning FileOverviewController.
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
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBoxTool;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.WholePageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.AnnotationToolBoxId;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ScrollPane;

/**
 * OnePageView模式的Controller.
 */
public class OnePageViewController extends ContentController {

    @FXML
    private PageBox pageBox;

    @FXML
    private ScrollPane scrollPane;

    /**
     * Created lazily by updatePageView, and dropped and disposed by clearImageViews and
     * updateShowHiResPageImage.
     */
    private PageBoxImageLoader imageLoader;

    /**
     * The last region sent to the native loader. Layout and scroll callbacks compare against it so
     * that a callback which leaves the region unchanged starts no new load.
     */
    private ImageRegionParam lastImageRegionParam = null;

    /**
     * Decides whether updatePageView draws the trim box; changed only through setShowTrimBox.
     */
    private boolean showTrimBox = false;

    /**
     * Kept so that setFileOverviewController can hand its removal to the owning controller's
     * dispose actions.
     */
    private EventListenerRegistration eventReg;

    @FXML
    protected void initialize() {
        // Layout changes and both scroll positions all feed onPageBoxLayout, because scrolling
        // changes the visible region without a new layout pass.
        pageBox.addLayoutCallback(this::onPageBoxLayout);

        // PageBox view change would also cause scroll pane scroll,
        // we use a listener to listen to the viewport change
        scrollPane.hvalueProperty()
                .addListener((InvalidationListener) o -> onPageBoxLayout(pageBox));
        scrollPane.vvalueProperty()
                .addListener((InvalidationListener) o -> onPageBoxLayout(pageBox));

        // 滚轮换页
        ScrollTurnPageEventHandler.installOnScrollPane(scrollPane, this::doTurnPage);

        // 批注显示设置
        eventReg = EventBus.getInstance().addEventListener(PageAnnotationDisplaySettingEvent.class,
                this::onPageAnnotationDisplaySettingEvent, this);
        // A null event goes down the same branch as the DEFAULT toolbox, so the stored preferences
        // are applied once during initialization.
        onPageAnnotationDisplaySettingEvent(null);
    }

    @Override
    public void setFileOverviewController(FileOverviewController fileOverviewController) {
        super.setFileOverviewController(fileOverviewController);
        // This relies on initialize having already set eventReg, which holds when the controller
        // comes from an FXML load before this setter is called.
        fileOverviewController.addDisposeAction(eventReg::removeEventListener);
    }

    private void onPageAnnotationDisplaySettingEvent(PageAnnotationDisplaySettingEvent e) {

        // Events from toolboxes other than DEFAULT are ignored. The defaults apply when a key is
        // unset: annotations, serial numbers, replies and comments are shown, and cancelled
        // annotations are hidden.
        if (e == null || e.getAnnotationToolBoxId() == AnnotationToolBoxId.DEFAULT) {
            Preferences pref = PreferenceManager.settingNode();
            boolean showPageAnnotation = pref.getBoolean("showPageAnnotation", true);
            boolean showCancelled = pref.getBoolean("showCancelledAnnotation", false);
            boolean showSn = pref.getBoolean("showPageAnnotationSn", true);
            boolean showReplies = pref.getBoolean("showPageAnnotationReplies", true);
            boolean showComments = pref.getBoolean("showPageAnnotationComments", true);

            // The top and bottom slots receive identical values.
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

    /**
     * Only the native loader depends on the visible region. With the whole-page loader, or when no
     * page is on top, this does nothing.
     */
    private void onPageBoxLayout(PageBox pageBox) {
        // update the native image view
        if (imageLoader instanceof NativePageBoxImageLoader) {
            NativePageBoxImageLoader nativeImgLoader = (NativePageBoxImageLoader) imageLoader;
            ResourceFilePage curPage = pageBox.getTopPage();
            if (curPage != null) {
                ImageRegionParam imageRegionParam = ImageRegionParam.calcPageBoxImageRegion(pageBox, curPage, true);

                // On the first call lastImageRegionParam is null and equals returns false, so a
                // load always starts.
                if (!imageRegionParam.equals(lastImageRegionParam)) {
                    lastImageRegionParam = imageRegionParam;
                    PageBoxImageLoader.PageAndParam pageAndParam = new PageBoxImageLoader.PageAndParam(
                            curPage, imageRegionParam);
                    // The callback picks the image stored under the same PageAndParam key and puts
                    // it in the top slot. It passes 200 as the second argument, where
                    // updatePageView passes 0.
                    nativeImgLoader.startLoad(pageImageMap -> {
                        pageBox.setTopPageImage(pageImageMap.get(pageAndParam));
                    }, 200, pageAndParam);
                }
            }
        }
    }

    public PageBox getPageBox() {
        return pageBox;
    }

    @Override
    public void clearImageViews() {
        // The top image is cleared, and the loader is disposed and nulled, so the next
        // updatePageView builds a fresh one.
        pageBox.setTopPageImage(null);
        if (imageLoader != null) {
            imageLoader.dispose();
            imageLoader = null;
        }
    }

    @Override
    protected void updateAnnotations() {
        // Only annotations for the "default" target are shown. The box is cleared first so that
        // the list replaces the old annotations instead of adding to them.
        List<PageAnnotation> annotations = fileOverviewController.getAnnotationsOfTarget(
                fileOverviewController.getPageAnnotationCache(), "default");
        pageBox.clearPageAnnotation();
        for (PageAnnotation annotation : annotations) {
            pageBox.addPageAnnotation(annotation);
        }
    }

    @Override
    public void updatePageView(boolean fitToWindow) {
        List<FilePageJson> selectedPages = fileOverviewController.getSelectedPages();
        // An empty selection clears the image but leaves the loader and trim box alone.
        if (selectedPages.isEmpty()) {
            pageBox.setTopPageImage(null);
            return;
        }

        FilePageJson firstSelPage = selectedPages.get(0);
        FileProofRecordJson file = fileOverviewController.getSelectedFile();
        // A placeholder image is set for the new page at once, before any real image exists.
        pageBox.setTopPageImage(new PageBox.PageImage(firstSelPage, PageBox.PLACE_HOLDER_IMAGE));

        // FitToWindow
        if (fitToWindow) {
            pageBox.fitToScrollPane();
        }

        // An existing loader has its pending load cancelled and is reused. Otherwise the
        // "FileOverviewShowHiResPageImage" preference, false by default, picks the native loader
        // when true and the whole-page preview JPG loader when false.
        if (imageLoader != null) {
            imageLoader.cancelLoad();
        } else {
            // Choose ResOverview.ImageLoader
            boolean hiResPageImg =
                    PreferenceManager.settingNode().getBoolean("FileOverviewShowHiResPageImage", false);

            imageLoader = hiResPageImg ?
                    new NativePageBoxImageLoader() :
                    new WholePageBoxImageLoader(PicUrlUtil.DirType.PREVIEW, PicUrlUtil.FileType.JPG, 52428800);
        }

        PageBoxTool.updateTrimBox(pageBox, showTrimBox, file, firstSelPage);

        // 显示小图作为背景
        pageBox.setTopImageBackground(
                PicUrlUtil.loadPageImageFile(firstSelPage, PicUrlUtil.DirType.THUMBNAIL, PicUrlUtil.FileType.JPG));

        // A region is computed only for the native loader, and the whole-page loader gets a null
        // region in its key. Storing it in lastImageRegionParam keeps the next layout callback
        // from requesting the same region again.
        ImageRegionParam imageRegion = null;
        if (imageLoader instanceof NativePageBoxImageLoader) {
            imageRegion = ImageRegionParam.calcPageBoxImageRegion(pageBox, firstSelPage, true);
            lastImageRegionParam = imageRegion;
        }

        PageBoxImageLoader.PageAndParam pageAndParam =
                new PageBoxImageLoader.PageAndParam(firstSelPage, imageRegion);

        imageLoader.startLoad(pageImageMap -> {
                                  PageBox.PageImage pageImage = pageImageMap.get(pageAndParam);
                                  pageBox.setTopPageImage(pageImage);
                                  pageBox.setTopImageBackground(null);
                              }, 0, pageAndParam
        );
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
        return Arrays.asList(pageBox.zoomScaleProperty());
    }

    /**
     * Disposing the loader makes updatePageView pick a loader again from the current preference.
     * If no loader exists yet, nothing happens, and the next updatePageView reads the preference
     * anyway.
     */
    @Override
    public void updateShowHiResPageImage() {
        if (imageLoader != null) {
            imageLoader.dispose();
            imageLoader = null;
            updatePageView(false);
        }
    }

    /**
     * Turning the trim box off removes all content-area lines. Turning it on draws the box for the
     * first selected page, or does nothing when no page is selected.
     */
    public void setShowTrimBox(boolean showTrimBox) {
        this.showTrimBox = showTrimBox;
        if (!showTrimBox) {
            pageBox.removeAllContentAreaLines();
        } else {
            List<FilePageJson> selectedPages = fileOverviewController.getSelectedPages();
            if (selectedPages.isEmpty()) {
                return;
            }
            FileProofRecordJson file = fileOverviewController.getSelectedFile();
            PageBoxTool.updateTrimBox(pageBox, showTrimBox, file, selectedPages.get(0));
        }
    }

    public boolean isShowTrimBox() {
        return showTrimBox;
    }
}

/*
 * Shows two pages side by side in one PageBox, with the left page as its top page and the right
 * page as its bottom page, separated by a gap. updatePageView sets placeholder images and
 * thumbnail backgrounds, then asks a PageBoxImageLoader for the real images. Later relayouts and
 * scroll moves go through onPageBoxLayout, which reloads only with the native loader and only when
 * the visible regions change. Annotation display flags come from user preferences via the event
 * bus, and search highlights are drawn over the pages. initialize must run before
 * setFileController, which ties both listener registrations to the file controller's disposal.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerRegistration;
import com.galvovex.cloudplatform.client.common.image.ImageRegionParam;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.ScrollTurnPageEventHandler;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.AnnotationToolBoxId;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileAndPage;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.contentsearch.HighlightParams;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageAlignment;

import java.util.Arrays;
import java.util.List;
import java.util.prefs.Preferences;

import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ScrollPane;

/**
 * 双页显示的controller
 */
public class TwoPageViewController extends ContentController {
    
    @FXML
    private PageBox pageBox;

    @FXML
    private ScrollPane scrollPane;

    /**
     * Gap between the two pages. Every use converts it with / 25.4 * 72, the millimetre-to-point
     * conversion, so 5 becomes about 14.17.
     */
    @FXML
    private Double pageGap;
    
    /**
     * Created lazily by updatePageView and null again after clearImageViews or
     * updateShowHiResPageImage. Whether it is the native or the whole-page loader decides whether
     * onPageBoxLayout reloads on scroll.
     */
    private PageBoxImageLoader imageLoader;
    /**
     * Visible regions last requested; onPageBoxLayout compares against them so an unchanged view
     * is not reloaded. They stay null with the whole-page loader.
     */
    private ImageRegionParam lastLeftImageRegionParam;
    private ImageRegionParam lastRightImageRegionParam;

    /**
     * Kept so setFileController can remove these listeners when the file controller is disposed.
     */
    private EventListenerRegistration eventReg;
    private EventListenerRegistration highlightReg;

    @FXML
    protected void initialize() {
        // Relayouts and scroll moves in either direction all re-enter onPageBoxLayout, so the
        // loaded image regions follow what is visible.
        pageBox.addLayoutCallback(this::onPageBoxLayout);
        scrollPane.hvalueProperty().addListener((InvalidationListener) o -> this.onPageBoxLayout(pageBox));
        scrollPane.vvalueProperty().addListener((InvalidationListener) o -> this.onPageBoxLayout(pageBox));
        
        ScrollTurnPageEventHandler.installOnScrollPane(scrollPane, this::doTurnPage);

        // 监听页面批注显示设置事件
        eventReg = EventBus.getInstance().addEventListener(PageAnnotationDisplaySettingEvent.class,
                this::onPageAnnotationDisplaySettingEvent, this);
        // 监听高亮事件
        highlightReg = EventBus.getInstance().addEventListener(HighlightParams.class,this::addHighlightBox,this);
        // Passing null takes the apply-all branch, so the stored preferences are in effect before
        // any event arrives.
        onPageAnnotationDisplaySettingEvent(null);
    }

    @Override
    public void setFileController(ProofFileController proofFileController) {
        super.setFileController(proofFileController);
        // The annotation-setting and highlight listeners are removed when the file controller is disposed.
        proofFileController.addDisposeAction(eventReg::removeEventListener);
        proofFileController.addDisposeAction(highlightReg::removeEventListener);
    }

    //高亮
    private void addHighlightBox(HighlightParams params) {
        // Assumes the current list has at least one entry; a null left page counts as width 0.
        List<FileAndPage> curFileAndPages = fileController.getCurrentFileAndPageList();
        FilePageJson leftPage = (FilePageJson) curFileAndPages.get(0).getPage();
        double leftPageWidth = leftPage == null ? 0 : leftPage.getPageWidthInPt();
        int pageNo = fileController.getToolbarController().currentPageNo;
        int pageCount = fileController.getFileParam().getFileJson().getPages().size();
        // Boxes shift past the left page plus the gap only when the current page number is even
        // and, for an odd page count, below the page count; otherwise the offset is 0. Example: a
        // 595 pt left page, gap 5 and page 4 of 10 give 595 + 14.17 = 609.17.
        double offsetWidth = pageCount % 2 ==0? (pageNo%2==0?leftPageWidth + (pageGap / 25.4) * 72.0:0):(pageNo<pageCount?(pageNo%2==0?leftPageWidth + (pageGap / 25.4) * 72.0:0):0);
        // Old boxes are cleared, so each event replaces the previous highlights.
        pageBox.clearHighLIghtBox();
        for (double[] param : params.getParam()) {
            // Each param holds x, y, w, h scaled so that 100000 is the full top page width or
            // height. For example, x = 50000 on a 600-wide page maps to 300 before the offset is
            // added.
            pageBox.addHighLightBox(param[0] * pageBox.getTopPageWidth() / 100000 + offsetWidth, param[1] * pageBox.getTopPageHeight() / 100000, param[2] * pageBox.getTopPageWidth() / 100000, param[3] * pageBox.getTopPageHeight() / 100000);
        }
    }


    /**
     * Events from any toolbox other than DEFAULT are ignored. Both pages always get the same five
     * flags; when a preference is unset, cancelled annotations are hidden and everything else is
     * shown.
     */
    private void onPageAnnotationDisplaySettingEvent(PageAnnotationDisplaySettingEvent e) {
        // 事件为空或来自默认工具箱时,按用户设置更新左右页的批注显示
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
        // Only the native loader loads visible regions. The whole-page loader fetches full images,
        // so scrolling triggers no reload.
        if (imageLoader instanceof NativePageBoxImageLoader) {
            ResourceFilePage leftPage = pageBox.getTopPage();
            ResourceFilePage rightPage = pageBox.getBottomPage();
            // 计算可见区域图像
            ImageRegionParam leftPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(pageBox, leftPage, true);
            ImageRegionParam rightPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(pageBox, rightPage, false);

            // 无变化，不需要加载图片
            if (!leftPageImageRegion.equals(lastLeftImageRegionParam) || !rightPageImageRegion.equals(lastRightImageRegionParam)) {
                // The pending load is cancelled before the new regions are recorded and a new load
                // starts.
                imageLoader.cancelLoad();
                lastLeftImageRegionParam = leftPageImageRegion;
                lastRightImageRegionParam = rightPageImageRegion;

                PageBoxImageLoader.PageAndParam leftPageAndParam = new PageBoxImageLoader.PageAndParam(leftPage, leftPageImageRegion);
                PageBoxImageLoader.PageAndParam rightPageAndParam = new PageBoxImageLoader.PageAndParam(rightPage, rightPageImageRegion);
                // Passes 200 where updatePageView passes 0. Images are applied only if both pages
                // came back, and then the left page is re-offset by its loaded width plus the gap.
                imageLoader.startLoad((pageImageMap) -> {
                    PageBox.PageImage leftPageImage = pageImageMap.get(leftPageAndParam);
                    PageBox.PageImage rightPageImage = pageImageMap.get(rightPageAndParam);
                    if (leftPageImage != null && rightPageImage != null) {
                        pageBox.setTopPageImage(leftPageImage);
                        pageBox.setBottomPageImage(rightPageImage);
                        double pageXOffset = leftPageImage.getPageWidth();
                        pageBox.setTopPageAlignmentAndOffset(PageAlignment.CENTER_LEFT, -pageXOffset - pageGap / 25.4 * 72.0, 0.0);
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
        // Dropping the loader makes the next updatePageView build a new one, reading the hi-res
        // preference again.
        pageBox.setTopPageImage(null);
        pageBox.setBottomPageImage(null);
        
        if (imageLoader != null) {
            imageLoader.dispose();
            imageLoader = null;
        }
    }

    @Override
    public void updatePageView(boolean fitToWindow) {
        List<FileAndPage> curFileAndPages = fileController.getCurrentFileAndPageList();
        // Needs at least two entries in the current list. Either page may be null; a null left
        // page makes the left width 0.
        FilePageJson leftPage = (FilePageJson) curFileAndPages.get(0).getPage();
        FilePageJson rightPage = (FilePageJson) curFileAndPages.get(1).getPage();

        // 还原图片
        pageBox.setTopPageImage(new PageBox.PageImage(leftPage, PageBox.PLACE_HOLDER_IMAGE));
        pageBox.setBottomPageImage(new PageBox.PageImage(rightPage, PageBox.PLACE_HOLDER_IMAGE));
        double leftPageWidth = leftPage == null ? 0 : leftPage.getPageWidthInPt();
        // The left page gets an offset of minus its width and the gap, the same offset
        // onPageBoxLayout applies once real images arrive.
        pageBox.setTopPageAlignmentAndOffset(PageAlignment.CENTER_LEFT, -leftPageWidth - pageGap / 25.4 * 72.0, 0.0);
        if (fitToWindow) {
            pageBox.fitToScrollPane();
        }

        // 停止现有的图片加载线程
        if (imageLoader != null) {
            // An existing loader is reused after its pending load is cancelled. Only a null loader
            // leads to a new one, chosen by the ShowHiResPageImage preference, which defaults to
            // true.
            imageLoader.cancelLoad();
        } else {
            boolean hiResPageImg = PreferenceManager.settingNode().getBoolean("ShowHiResPageImage", true);
            // The whole-page loader gets preview JPGs, with 50 * 1024 * 1024 = 52,428,800 as its
            // last argument.
            imageLoader = hiResPageImg ?
                    new NativePageBoxImageLoader() :
                    new WholePageBoxImageLoader(PicUrlUtil.DirType.PREVIEW, PicUrlUtil.FileType.JPG, 50 * 1024 * 1024);
        }

        // 先加载缩略图
        pageBox.setTopImageBackground(PicUrlUtil.loadPageImageFile(leftPage, PicUrlUtil.DirType.THUMBNAIL, PicUrlUtil.FileType.JPG));
        pageBox.setBottomImageBackground(PicUrlUtil.loadPageImageFile(rightPage, PicUrlUtil.DirType.THUMBNAIL, PicUrlUtil.FileType.JPG));

        // 计算可见区域图像
        ImageRegionParam leftPageImageRegion = null;
        ImageRegionParam rightPageImageRegion = null;
        // Regions stay null for the whole-page loader. For the native loader they are recorded, so
        // the next onPageBoxLayout at the same view sees no change and does not reload.
        if (imageLoader instanceof NativePageBoxImageLoader) {       
            leftPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(pageBox, leftPage, true);
            rightPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(pageBox, rightPage, false);

            lastLeftImageRegionParam = leftPageImageRegion;
            lastRightImageRegionParam = rightPageImageRegion;
        }

        // 加载图片
        PageBoxImageLoader.PageAndParam leftPageAndParam = new PageBoxImageLoader.PageAndParam(leftPage, leftPageImageRegion);
        PageBoxImageLoader.PageAndParam rightPageAndParam = new PageBoxImageLoader.PageAndParam(rightPage, rightPageImageRegion);
        imageLoader.startLoad((pageImageMap) -> {
            PageBox.PageImage leftPageImage = pageImageMap.get(leftPageAndParam);
            PageBox.PageImage rightPageImage = pageImageMap.get(rightPageAndParam);
            pageBox.setTopPageImage(leftPageImage);
            pageBox.setBottomPageImage(rightPageImage);
            // Thumbnail backgrounds are cleared once the loaded images are set. Unlike
            // onPageBoxLayout, null results are set here too.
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
        // A single zoom property covers both pages, since they share one PageBox.
        return Arrays.asList(pageBox.zoomScaleProperty());
    }

    @Override
    public void updateShowHiResPageImage() {
        // Does nothing while no loader exists. Otherwise the loader type is chosen again and the
        // view is rebuilt without fitting to the window.
        if (imageLoader != null) {
            imageLoader.dispose();
            imageLoader = null;
            updatePageView(false);
        }
    }

    @Override
    protected void updateAnnotations() {
        // Only annotations for the "default" target are shown. Highlight boxes are cleared as
        // well, so refreshing annotations also removes search highlights.
        List<PageAnnotation> annotations = fileController.getAnnotationsOfTarget(fileController.getPageAnnotationCache(), "default");
        pageBox.clearHighLIghtBox();
        pageBox.clearPageAnnotation();
        for (PageAnnotation annotation : annotations) {
            pageBox.addPageAnnotation(annotation);
        }
    }
}

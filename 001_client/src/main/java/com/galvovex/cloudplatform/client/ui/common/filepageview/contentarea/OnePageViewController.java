/*
 * Controls a single-page view that shows the one current file page in a PageBox inside a scroll
 * pane and keeps the annotation, highlight and trim-box overlays in step with preferences and
 * events. updatePageView shows a placeholder and a thumbnail background. It then starts a load
 * through either a region-based native loader or a whole-image loader, chosen by the
 * ShowHiResPageImage preference. With the native loader, each layout or scroll change recomputes
 * the visible region and reloads only when the region changes. setFileController uses the
 * registrations made in initialize, so it must run after initialize.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerRegistration;
import com.galvovex.cloudplatform.client.common.image.ImageRegionParam;
import com.galvovex.cloudplatform.client.common.util.WeakPreferenceChangeListener;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.ScrollTurnPageEventHandler;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.AnnotationToolBoxId;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileAndPage;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.contentsearch.HighlightParams;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.util.Arrays;
import java.util.List;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;
import java.util.prefs.Preferences;

import javafx.beans.InvalidationListener;
import javafx.beans.property.DoubleProperty;
import javafx.fxml.FXML;
import javafx.scene.control.ScrollPane;

public class OnePageViewController extends ContentController implements PreferenceChangeListener {

    @FXML
    private PageBox pageBox;
    @FXML
    private ScrollPane scrollPane;
    /**
     * Created lazily in updatePageView. clearImageViews and updateShowHiResPageImage set it back
     * to null, so the next update picks the loader type again.
     */
    private PageBoxImageLoader imageLoader;

    /**
     * The region last requested from the native loader; layout callbacks skip reloading while the
     * computed region equals it.
     */
    private ImageRegionParam lastImageRegionParam = null;
    private boolean showTrimBox = false;
    private EventListenerRegistration eventReg;
    private EventListenerRegistration highlightReg;

    @FXML
    protected void initialize() {
        Preferences settingNode = PreferenceManager.settingNode();
        showTrimBox = settingNode.getBoolean("ShowTrimBox", false);
        // Registered on the shared settings node, so changes to ShowTrimBox reach
        // preferenceChange.
        settingNode.addPreferenceChangeListener(new WeakPreferenceChangeListener(this, true));

        pageBox.addLayoutCallback(this::onPageBoxLayout);
        // Scrolling changes which part of the page is visible, so it runs the same region check as
        // a layout pass.
        scrollPane.hvalueProperty().addListener((InvalidationListener) o -> onPageBoxLayout(pageBox));
        scrollPane.vvalueProperty().addListener((InvalidationListener) o -> onPageBoxLayout(pageBox));
        ScrollTurnPageEventHandler.installOnScrollPane(scrollPane, this::doTurnPage);
        eventReg = EventBus.getInstance().addEventListener(PageAnnotationDisplaySettingEvent.class, this::onPageAnnotationDisplaySettingEvent, this);
        highlightReg = EventBus.getInstance().addEventListener(HighlightParams.class, this::addHighlightBox, this);
        // Called once with null to apply the stored preferences before any event arrives; null is
        // treated like the default tool box.
        onPageAnnotationDisplaySettingEvent(null);
    }

    @Override
    public void setFileController(ProofFileController proofFileController) {
        super.setFileController(proofFileController);
        // The annotation-setting and highlight listeners are removed when the file controller is disposed.
        proofFileController.addDisposeAction(eventReg::removeEventListener);
        proofFileController.addDisposeAction(highlightReg::removeEventListener);
    }

    private void onPageAnnotationDisplaySettingEvent(PageAnnotationDisplaySettingEvent e) {
        // Events for other tool boxes are ignored, and the top and bottom layers get the same
        // values from the preferences.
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

    private void addHighlightBox(HighlightParams params) {
        // Each highlight event replaces the previous boxes instead of adding to them.
        pageBox.clearHighLIghtBox();
        for (double[] param : params.getParam()) {
            // The four values are in units of 1/100000 of the top page and are scaled by width,
            // height, width and height; for a 2000-wide page, x 25000 becomes 25000 × 2000 /
            // 100000 = 500.
            pageBox.addHighLightBox(param[0] * pageBox.getTopPageWidth() / 100000,
                    param[1] * pageBox.getTopPageHeight() / 100000,
                    param[2] * pageBox.getTopPageWidth() / 100000,
                    param[3] * pageBox.getTopPageHeight() / 100000);
        }
    }

    private void onPageBoxLayout(PageBox pageBox) {
        // Only the native loader loads by region, so other loaders do nothing here.
        if (imageLoader instanceof NativePageBoxImageLoader) {
            NativePageBoxImageLoader nativeImgLoader = (NativePageBoxImageLoader) imageLoader;
            ResourceFilePage curPage = pageBox.getTopPage();
            if (curPage != null) {
                ImageRegionParam imageRegionParam = ImageRegionParam.calcPageBoxImageRegion(pageBox, curPage, true);
                if (!imageRegionParam.equals(lastImageRegionParam)) {
                    lastImageRegionParam = imageRegionParam;
                    PageBoxImageLoader.PageAndParam pageAndParam = new PageBoxImageLoader.PageAndParam(curPage, imageRegionParam);
                    // The callback looks up its result with the same PageAndParam instance it
                    // requested.
                    nativeImgLoader.startLoad(pageImageMap -> pageBox.setTopPageImage(pageImageMap.get(pageAndParam)), 200, pageAndParam);
                }
            }
        }
    }

    public PageBox getPageBox() {
        return pageBox;
    }

    @Override
    public void clearImageViews() {
        pageBox.setTopPageImage(null);
        // Dropping the loader means the next updatePageView builds a new one.
        if (imageLoader != null) {
            imageLoader.dispose();
            imageLoader = null;
        }
    }

    @Override
    public void updatePageView(boolean fitToWindow) {
        List<FileAndPage> fileAndPage = fileController.getCurrentFileAndPageList();
        // Only a single current page is shown; a list of any other size, or a missing file or
        // page, leaves the view unchanged.
        if (fileAndPage == null || fileAndPage.size() != 1) {
            return;
        }
        FileProofRecordJson file = fileAndPage.get(0).getProofFile();
        ResourceFilePage page = fileAndPage.get(0).getPage();
        if (file == null || page == null) {
            return;
        }

        // The placeholder goes in first, so the previous page's image is not left showing while
        // the new one loads.
        pageBox.setTopPageImage(new PageBox.PageImage(page, PageBox.PLACE_HOLDER_IMAGE));
        if (fitToWindow) {
            pageBox.fitToScrollPane();
        }

        // An existing loader is reused after its pending load is cancelled, so the preference is
        // read only when a new loader is built.
        if (imageLoader != null) {
            imageLoader.cancelLoad();
        }else {
            boolean hiResPageImg = PreferenceManager.settingNode().getBoolean("ShowHiResPageImage", true);
            imageLoader = hiResPageImg ? new NativePageBoxImageLoader(): new WholePageBoxImageLoader(PicUrlUtil.DirType.PREVIEW, PicUrlUtil.FileType.JPG, 52428800);
        }

        PageBoxTool.updateTrimBox(pageBox, showTrimBox, file, page);

        // The thumbnail stays as the background until the load callback clears it.
        pageBox.setTopImageBackground(PicUrlUtil.loadPageImageFile(page, PicUrlUtil.DirType.THUMBNAIL, PicUrlUtil.FileType.JPG));
        ImageRegionParam imageRegion = null;
        // Only the native loader needs a region, and the whole-image loader gets null. Recording
        // the region here stops the next layout callback from requesting the same region again.
        if (imageLoader instanceof NativePageBoxImageLoader) {
            imageRegion = ImageRegionParam.calcPageBoxImageRegion(pageBox, page, true);
            lastImageRegionParam = imageRegion;
        }
        PageBoxImageLoader.PageAndParam pageAndParam = new PageBoxImageLoader.PageAndParam(page, imageRegion);
        imageLoader.startLoad(pageImageMap -> {
            PageBox.PageImage pageImage = pageImageMap.get(pageAndParam);
            pageBox.setTopPageImage(pageImage);
            pageBox.setTopImageBackground(null);
        }, 0, pageAndParam);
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

    @Override
    public void updateShowHiResPageImage() {
        if (imageLoader != null) {
            // Nothing happens without a loader; otherwise it is rebuilt so the new preference
            // value picks the loader type.
            imageLoader.dispose();
            imageLoader = null;
            updatePageView(false);
        }
    }

    @Override
    protected void updateAnnotations() {
        List<PageAnnotation> annotations = fileController.getAnnotationsOfTarget(fileController.getPageAnnotationCache(), "default");
        // Highlights are cleared together with the annotations on every refresh.
        pageBox.clearHighLIghtBox();
        pageBox.clearPageAnnotation();
        for (PageAnnotation annotation : annotations) {
            pageBox.addPageAnnotation(annotation);
        }
    }

    @Override
    public void preferenceChange(PreferenceChangeEvent evt) {
        if ("ShowTrimBox".equals(evt.getKey())) {
            showTrimBox = evt.getNode().getBoolean("ShowTrimBox", false);
            // Turning the trim box off only removes the lines; turning it on redraws it for the
            // current page, using the same guards as updatePageView.
            if (!showTrimBox) {
                pageBox.removeAllContentAreaLines();
            }else {
                List<FileAndPage> fileAndPage = fileController.getCurrentFileAndPageList();
                if (fileAndPage == null || fileAndPage.size() != 1) {
                    return;
                }
                FileProofRecordJson file = fileAndPage.get(0).getProofFile();
                ResourceFilePage page = fileAndPage.get(0).getPage();
                if (file == null || page == null) {
                    return;
                }
                PageBoxTool.updateTrimBox(pageBox, showTrimBox, file, page);
            }
        }
    }
}

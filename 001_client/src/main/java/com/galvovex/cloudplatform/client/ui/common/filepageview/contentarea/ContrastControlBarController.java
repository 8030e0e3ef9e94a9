/*
 * Wraps the pixel and text compare control bars and chooses one by the page-compare target's
 * contrast mode. Pixel mode uses the pixel bar, and text and material modes use the text bar.
 * setPageCompareTarget must come before the mode-dependent methods, since they read the mode and
 * current pages from the target. Some calls reach only one bar: alignment and apply-to options go
 * to the pixel bar, and diff text, disposal and hi-res updates go to the text bar.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PageCompareTarget;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileCompareParamManager;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.CompareRects;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageCompareType;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParams;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParamsSet;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareParams;

import java.util.List;
import java.util.function.Supplier;

import javafx.fxml.FXML;
import javafx.scene.Node;

public class ContrastControlBarController {
    @FXML
    private Node pixelControlBar;

    @FXML
    private Node textControlBar;

    @FXML
    public PixelContrastControlBarController pixelControlBarController;
    @FXML
    public TextContrastControlBarController textControlBarController;

    /**
     * Source of the contrast mode and of the left and right pages; stays null until
     * setPageCompareTarget is called.
     */
    private PageCompareTarget pageCompareTarget;

    /**
     * Only the text bar is disposed.
     */
    public void dispose() {
        textControlBarController.dispose();
    }

    public void setPageCompareTarget(PageCompareTarget pageCompareTarget) {
        this.pageCompareTarget = pageCompareTarget;

        pixelControlBarController.setPageCompareTarget(pageCompareTarget);
        textControlBarController.setPageCompareTarget(pageCompareTarget);
    }

    /**
     * 根据像素/文字比对模式更新相关控件的展开状态
     */
    private void updateControlsVisibility() {
        ContrastMode contrastMode = pageCompareTarget.getContrastMode();
        boolean pixelMode = contrastMode.isPixelMode();
        // Exactly one bar is shown, and only that bar's own controls are refreshed.
        FXUtil.setNodeVisibleAndManaged(pixelMode, pixelControlBar);
        FXUtil.setNodeVisibleAndManaged(!pixelMode, textControlBar);
        if (pixelMode) {
            pixelControlBarController.updateControlsVisibility();
        }
        else {
            textControlBarController.updateControlsVisibility();
        }
    }

    public void setPageAlignmentParams(PageAlignmentParams pageAlignmentParams) {
        pixelControlBarController.setPageAlignmentParams(pageAlignmentParams);
    }

    /**
     * {@link TextCompareParams}，在像素模式下返回null
     * @return
     */
    public TextCompareParams getTextCompareParams() {
        ContrastMode contrastMode = pageCompareTarget.getContrastMode();
        // Material mode is not pixel mode, so it also gets the text bar's params.
        if (contrastMode.isPixelMode()) {
            return null;
        }
        return textControlBarController.getCompareParams();
    }

    public ContrastUIOptions getContrastUIOptions() {
        ContrastMode contrastMode = pageCompareTarget.getContrastMode();
        if (contrastMode.isPixelMode()) {
            return pixelControlBarController.getContrastUIOptions();
        } else {
            return textControlBarController.getContrastUIOptions();
        }
    }

    public void setAutoAlignPageCallback(Supplier<PageAlignmentParams> pageAlignCalculator) {
        pixelControlBarController.setAutoAlignPageCallback(pageAlignCalculator);
    }

    /**
     * 像素模式/文字模式或者与素材的比对模式更改后需要更新控件的显示
     */
    public void contrastModeChanged() {
        updateControlsVisibility();
    }

    /**
     * 根据像素/文字比对模式加载比对参数，<br>
     * 像素模式需要更新细分参数的控件。<br>
     * 文字模式需要更新结果列表
     * @param fileProofRecordId
     * @param otherFileId
     */
    public void loadCompareParams(int fileProofRecordId, int otherFileId) {
        ContrastMode contrastMode = pageCompareTarget.getContrastMode();
        if (contrastMode.isPixelMode()) {
            ResourceFilePage leftPage = pageCompareTarget.getLeftPage();
            ResourceFilePage rightPage = pageCompareTarget.getRightPage();
            // A missing page is looked up as page number 0.
            int leftPageNo = leftPage == null ? 0 : leftPage.getPageNo();
            int rightPageNo = rightPage == null ? 0 : rightPage.getPageNo();
            PixelCompareParamsSet paramsSet = FileCompareParamManager.getInstance().getPixelCompareParams(fileProofRecordId, otherFileId);
            // The apply-to-all flag is set when the set holds no entry of its own for this page
            // pair, e.g. pages 3 and 4 with nothing saved for them.
            boolean applyToAllPage = !paramsSet.hasCompareParams(leftPageNo, rightPageNo);
            PixelCompareParams params = paramsSet.getCompareParams(leftPageNo, rightPageNo);
            pixelControlBarController.loadCompareParams(params, applyToAllPage);
        } else {
            // Material mode passes 5 and text mode passes 4 to the manager.
            TextCompareParams textCompareParams = FileCompareParamManager.getInstance().getTextCompareParams(fileProofRecordId, otherFileId, contrastMode.isMaterialMode() ? 5 : 4);
            if (textCompareParams == null) {
                // With nothing stored, default-constructed params are loaded so the text bar
                // always receives an object.
                textCompareParams = new TextCompareParams();
            }
            textControlBarController.loadCompareParams(textCompareParams);
        }
    }

    public void stopAutoOpacity() {
        // Both bars are stopped whatever the current mode.
        pixelControlBarController.stopAutoOpacity();
        textControlBarController.stopAutoOpacity();
    }

    public void clearTextCompareParamsCache() {
        textControlBarController.clearTextCompareParamsCache();
    }

    public PixelCompareParams getCurrentPixelCompareParams() {
        return pixelControlBarController.getCurrentPixelCompareParams();
    }

    public void loadDiffTextList(CompareRects leftCompareRects, CompareRects rightCompareRects, List<ResourceFilePage> oldFilePages, List<ResourceFilePage> newFilePages,
                                 PageCompareType pageCompareType, String oldProofVersion, String newProofVersion, int oldFilePageCount, int newFilePageCount, int oldFileId, int newFileId) {
        ResourceFilePage rightPage = pageCompareTarget.getRightPage();
        // The right page's number, or 0 without one, is passed on with the diff data.
        int rightPageNo = rightPage == null ? 0 : rightPage.getPageNo();
        textControlBarController.loadDiffTextList(leftCompareRects, rightCompareRects, oldFilePages, newFilePages, pageCompareType, oldProofVersion, newProofVersion, oldFilePageCount,
                newFilePageCount, oldFileId, newFileId, rightPageNo);
    }

    public void updateShowHiResPageImage() {
        textControlBarController.updateShowHiResPageImage();
    }

    public void setDiffTextBoxLocateCallback(DiffBoxLocateCallback diffTextBoxLocateCallback) {
        this.textControlBarController.setDiffTextBoxLocateCallback(diffTextBoxLocateCallback);
    }

    public void hideApplyToOptions() {
        pixelControlBarController.hideApplyToOptions();
    }
}

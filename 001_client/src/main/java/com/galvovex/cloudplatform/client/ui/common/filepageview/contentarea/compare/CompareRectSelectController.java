/*
 * Runs a modal dialog where the user sets, on the two pages currently open in a proof comparison,
 * the rectangle each page is compared within, and saves it per file for the current page, for all
 * odd or all even pages, or for every page. The static entry point takes the two files, live page
 * suppliers and a page-turn function from ProofFileController, loads the FXML and then blocks in
 * showAndWait until the dialog closes. Each PageBox shows its own page as the top image and the
 * other side's page as the bottom image: a placeholder first, then the real image from an
 * asynchronous loader. The rectangles are edited through two partnered PageCompareRectAdjustTools,
 * whose dirty flags are checked before a page turn or close. Applying writes through
 * FileCompareParamManager and then runs the change callback.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.ErrorMessagePopup;
import com.galvovex.cloudplatform.client.common.image.ImageRegionParam;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.NativePageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAlignmentParams;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageCompareRectAdjustTool;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.WholePageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileCompareParamManager;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;
import com.galvovex.mrp.web.jsonEntity.Box;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.CompareRects;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageAlignment;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.PixelReader;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Window;

/**
 * 对比区域选择对话框的控制器，用于选择页面要对比的区域
 */
public class CompareRectSelectController {

    @FXML BorderPane rootPane;
    @FXML Slider scaleSlider;
    @FXML Label scaleText;
    @FXML Tooltip scaleSliderTooltip;
    @FXML BorderPane leftPane;
    @FXML BorderPane rightPane;
    @FXML Label leftTitleLabel;
    @FXML Label rightTitleLabel;
    @FXML ScrollPane splitLeftScrollPane;
    @FXML ScrollPane splitRightScrollPane;
    @FXML PageBox leftPageBox;
    @FXML PageBox rightPageBox;
    @FXML CheckBox syncCheckBox;

    private ErrorMessagePopup messagePopup;

    private PageAlignmentParams pageAlignmentParams;
    private PageBoxImageLoader imageLoader;
    // 上一次图像有效区域
    private ImageRegionParam lastLeftImageRegionParam, lastRightImageRegionParam;

    // 当前比较的文件
    private Object leftFile, rightFile;
    // 函数: 当前页面
    private Supplier<ResourceFilePage> leftPageSupplier, rightPageSupplier;
    // 函数: 翻页
    private Function<Boolean, Boolean> turnPageFunc;

    /**
     * Created per dialog in the instance showCompareRectSelectDialog, because they need the page
     * suppliers that only arrive there; each has the other as partner, and both follow the sync
     * check box.
     */
    private PageCompareRectAdjustTool leftPageRectAdjustTool;
    private PageCompareRectAdjustTool rightPageRectAdjustTool;

    /**
     * Re-entry guard for onPageViewportChange: setting the other scroll pane's value fires that
     * pane's listener, and this flag makes the nested call return at once instead of echoing back.
     */
    private boolean skipEvent = false;
    /**
     * Set once from the proof view when the dialog opens; onSplitPageViewSyncChange and
     * onPageViewportChange read it to decide whether the two views scroll together.
     */
    private boolean pageViewSync;
    // 文件比对选项变化回调
    private Runnable compareRectsChangeCallback;

    /**
     * 显示对比区域选择窗口
     * @param proofFileController 校对文件控制器
     */
    public static void showCompareRectSelectDialog(Window window, ProofFileController proofFileController) {
        // The files stay as Object; later code only handles FileProofRecordJson or BookFsApiJson,
        // and saving throws IllegalArgumentException for any other type.
        Object leftFile = proofFileController.getLeftFile();
        Object rightFile = proofFileController.getRightFile();
        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(CompareRectSelectController.class, "/fxml/filepageview/compare/CompareRectSelect.fxml");
        CompareRectSelectController controller = (CompareRectSelectController)result.getController();
        // The page suppliers and turnPage are method references, so every call here sees the page
        // the proof view is on now, including after a page turn from this dialog.
        controller.showCompareRectSelectDialog(window, PageAlignmentParams.DEFAULT, proofFileController.isSplitPageViewSync(), proofFileController.isVerticalSplit(),
            leftFile, rightFile, proofFileController::getLeftPage, proofFileController::getRightPage, proofFileController::turnPage,
            () -> proofFileController.onContrastParamsChange(2048, true));
    }

    private void showCompareRectSelectDialog(Window window, PageAlignmentParams pageAlignmentParams, boolean pageViewSync, boolean verticalSplit,
                Object leftFile, Object rightFile, Supplier<ResourceFilePage> leftPageSupplier, Supplier<ResourceFilePage> rightPageSupplier,
                Function<Boolean, Boolean> turnPageFunc,
                Runnable compareRectsChangeCallback) {
        this.pageAlignmentParams = pageAlignmentParams;
        this.pageViewSync = pageViewSync;
        this.leftFile = leftFile;
        this.rightFile = rightFile;
        this.leftPageSupplier = leftPageSupplier;
        this.rightPageSupplier = rightPageSupplier;
        this.turnPageFunc = turnPageFunc;
        this.compareRectsChangeCallback = compareRectsChangeCallback;

        // The tools must exist before onSplitPageViewSyncChange and updatePageRectAdjustTools
        // below, which read the current pages and set each tool's rectangle.
        leftPageRectAdjustTool = new PageCompareRectAdjustTool(leftPageBox, leftPageSupplier);
        rightPageRectAdjustTool = new PageCompareRectAdjustTool(rightPageBox, rightPageSupplier);
        leftPageRectAdjustTool.setPartner(rightPageRectAdjustTool);
        rightPageRectAdjustTool.setPartner(leftPageRectAdjustTool);
        // Both tools are bound to the same check box, so syncing is turned on or off for the pair
        // together.
        leftPageRectAdjustTool.syncWithPartnerProperty().bind(syncCheckBox.selectedProperty());
        rightPageRectAdjustTool.syncWithPartnerProperty().bind(syncCheckBox.selectedProperty());

        // Sets up page-box partnering, places the right pane and loads the stored rectangles
        // before the dialog exists, so the first shown frame already has the saved selection.
        onSplitPageViewSyncChange();
        updateSplitOrientation(verticalSplit);
        updatePageRectAdjustTools();

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.setTitle("选择对比区域");
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(window);
        dialog.setResizable(true);
        DialogPane dialogPane = dialog.getDialogPane();
        dialogPane.setContent(rootPane);
        // LEFT button data places the three apply buttons on the left of the button bar, apart
        // from Close.
        ButtonType applyToCurPageButtonType = new ButtonType("应用到当前页面", ButtonBar.ButtonData.LEFT);
        ButtonType applyToOddEvenPagesButtonType = new ButtonType("应用到奇数/偶数页面", ButtonBar.ButtonData.LEFT);
        ButtonType applyToAllPagesButtonType = new ButtonType("应用到全部页面", ButtonBar.ButtonData.LEFT);
        dialogPane.getButtonTypes().addAll(applyToCurPageButtonType, applyToOddEvenPagesButtonType, applyToAllPagesButtonType, ButtonType.CLOSE);
        Button applyToCurPageButton = (Button)dialogPane.lookupButton(applyToCurPageButtonType);
        Button applyToOddEventPagesButton = (Button)dialogPane.lookupButton(applyToOddEvenPagesButtonType);
        Button applyToAllPagesButton = (Button)dialogPane.lookupButton(applyToAllPagesButtonType);
        Button closeButton = (Button)dialogPane.lookupButton(ButtonType.CLOSE);
        applyToAllPagesButton.getStyleClass().add("red");
        applyToOddEventPagesButton.getStyleClass().add("blue");
        applyToCurPageButton.getStyleClass().add("green");
        applyToAllPagesButton.setStyle("-fx-padding: 5px");
        applyToOddEventPagesButton.setStyle("-fx-padding: 5px");
        applyToCurPageButton.setStyle("-fx-padding: 5px");
        closeButton.setStyle("-fx-padding: 5px");

        // The apply handlers consume their ActionEvent, which keeps the dialog open, so the user
        // can apply, turn pages and apply again.
        FXUtil.addButtonTypeActionEventFilter(dialogPane, applyToAllPagesButtonType, this::applyToAllPages);
        FXUtil.addButtonTypeActionEventFilter(dialogPane, applyToOddEvenPagesButtonType, this::applyToOddEvenPages);
        FXUtil.addButtonTypeActionEventFilter(dialogPane, applyToCurPageButtonType, this::applyToCurPage);
        // Close goes ahead only when there is nothing unsaved or the user confirms; consuming the
        // event keeps the dialog open.
        FXUtil.addButtonTypeActionEventFilter(dialogPane, ButtonType.CLOSE, event -> {
            if (!checkDirty("关闭"))
                event.consume();
        });

        Preferences settingNode = PreferenceManager.settingNode();
        // -1 marks a size never saved; the stored size is used only when both values are positive.
        double w = settingNode.getDouble("CompareRectSelectDialogWidth", -1);
        double h = settingNode.getDouble("CompareRectSelectDialogHeight", -1);
        if (w > 0 && h > 0)
            dialogPane.setPrefSize(w, h);

        // Loading and fitting are deferred until after the dialog is shown, so fitting works from
        // the scroll panes' shown size.
        dialog.setOnShown(event -> Platform.runLater(() -> updatePageView(true)));
        dialog.showAndWait();

        // Runs after showAndWait returns, so images are cleared and the loader disposed only when
        // the dialog is closed, then the final size is stored for next time.
        clearImageViews();
        settingNode.putDouble("CompareRectSelectDialogWidth", dialogPane.getWidth());
        settingNode.putDouble("CompareRectSelectDialogHeight", dialogPane.getHeight());
    }

    // 应用当前页面的对比区域到当前页面
    private void applyToCurPage(ActionEvent actionEvent) {
        // Type 2 writes only to the current page's own key; see the two-argument applyCompareRects
        // for how each type is stored.
        applyCompareRects(2);
        actionEvent.consume();
    }

    private void applyToAllPages(ActionEvent actionEvent) {
        applyCompareRects(0);
        actionEvent.consume();
    }

    private void applyToOddEvenPages(ActionEvent actionEvent) {
        applyCompareRects(1);
        actionEvent.consume();
    }

    /**
     * applyType is 0 for all pages, 1 for odd/even pages and 2 for the current page only. A side
     * whose page is null is skipped, but both dirty flags are cleared and the callback runs either
     * way.
     */
    private void applyCompareRects(int applyType) {
        ResourceFilePage leftPage = leftPageSupplier.get();
        ResourceFilePage rightPage = rightPageSupplier.get();
        if (leftPage != null)
            applyCompareRects(applyType, leftPageRectAdjustTool, leftFile, leftPage);
        if (rightPage != null)
            applyCompareRects(applyType, rightPageRectAdjustTool, rightFile, rightPage);
        leftPageRectAdjustTool.clearDirty();
        rightPageRectAdjustTool.clearDirty();
        compareRectsChangeCallback.run();
        messagePopup.show(rootPane, Pos.CENTER, 0, 2000);
    }

    // 按应用方式将当前对比区域保存到文件的对比区域设置中
    private void applyCompareRects(int applyType, PageCompareRectAdjustTool pageRectAdjustTool, Object file, ResourceFilePage page) {
        Rectangle2D compareRect = pageRectAdjustTool.getCompareRect();
        // No stored settings yet for this file gives a fresh CompareRects, so the first save still
        // works.
        CompareRects compareRects = FileCompareParamManager.getInstance().getFileCompareRects(file);
        if (compareRects == null)
            compareRects = new CompareRects();

        // Type 0 clears all stored rectangles and keeps one under key 0, used as the all-pages
        // entry.
        if (applyType == 0) {
            compareRects.clear();
            compareRects.setCompareRectOfPage(0, rect2dToArray(compareRect));
        } else if (applyType == 1) {
            compareRects.clearExceptAllOddEven();
            // Odd and even page groups are stored under negative keys: page 3 gives 3 % 2 == 1 and
            // key -1, page 4 gives key -2.
            int oddEventType = page.getPageNo() % 2 == 1 ? -1 : -2;
            compareRects.setCompareRectOfPage(oddEventType, rect2dToArray(compareRect));
        } else {
            // Any other type stores under the page's own number, leaving the all-pages and
            // odd/even entries as they were.
            compareRects.setCompareRectOfPage(page.getPageNo(), rect2dToArray(compareRect));
        }
        saveFileCompareRects(file, compareRects);
    }

    /**
     * The order minX, minY, width, height must match how getCompareRectOfPage reads the array
     * back; values are narrowed to float.
     */
    private float[] rect2dToArray(Rectangle2D rect) {
        return new float[] {(float)rect.getMinX(), (float)rect.getMinY(), (float)rect.getWidth(), (float)rect.getHeight()};
    }

    /**
     * Returns null only for a null page. With no stored settings, or no entry for this page
     * number, the rectangle covers the whole page in points.
     */
    private Rectangle2D getCompareRectOfPage(CompareRects compareRects, ResourceFilePage page) {
        if (page == null)
            return null;
        float[] rectValues = compareRects == null ? null : compareRects.getCompareRectOfPage(page.getPageNo());
        if (rectValues == null) {
            return new Rectangle2D(0, 0, page.getPageWidthInPt(), page.getPageHeightInPt()); // 默认比对区域为全页
        } else {
            return new Rectangle2D(rectValues[0], rectValues[1], rectValues[2], rectValues[3]);
        }
    }

    /**
     * A FileProofRecordJson id goes in the first id argument and a BookFsApiJson id, narrowed to
     * int, in the second, with the other left 0. If the rectangles fail to serialize to JSON, the
     * trace is printed and nothing is saved.
     */
    private void saveFileCompareRects(Object file, CompareRects compareRects) {
        int fileProofRecordId = 0, otherFileId = 0;
        if (file instanceof FileProofRecordJson) {
            fileProofRecordId = ((FileProofRecordJson)file).getId();
        } else if (file instanceof BookFsApiJson) {
            otherFileId = (int)((BookFsApiJson)file).getId();
        } else {
            throw new IllegalArgumentException();
        }
        try {
            String jsonStr = Util.getObjectMapper().writeValueAsString(compareRects);
            FileCompareParamManager.getInstance().saveFileCompareParams(fileProofRecordId, otherFileId, 0, 0, 10, jsonStr);
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
    }

    @FXML
    protected void initialize() {
        // All four scroll values feed one handler that tells left from right and horizontal from
        // vertical.
        splitLeftScrollPane.hvalueProperty().addListener((o, oldVal, newVal) -> onPageViewportChange(true, true, newVal.doubleValue()));
        splitLeftScrollPane.vvalueProperty().addListener((o, oldVal, newVal) -> onPageViewportChange(true, false, newVal.doubleValue()));
        splitRightScrollPane.hvalueProperty().addListener((o, oldVal, newVal) -> onPageViewportChange(false, true, newVal.doubleValue()));
        splitRightScrollPane.vvalueProperty().addListener((o, oldVal, newVal) -> onPageViewportChange(false, false, newVal.doubleValue()));

        // Only the left box reports layout, but onPageBoxLayout recomputes the regions of both
        // boxes.
        leftPageBox.addLayoutCallback(pageBox -> onPageBoxLayout()); // 页面尺寸变化后需要重新加载图像

        scaleSlider.valueProperty().addListener((ChangeListener<Number>) (ov, oldVal, newVal) -> {
            // The slider holds a fraction, so 1.25 is shown as "125%".
            String scaleStr = String.format("%.0f", newVal.doubleValue() * 100) + "%";
            scaleSliderTooltip.setText("当前比例：" + scaleStr);
            scaleText.setText(scaleStr);
        });

        // Both boxes are bound to the same slider, so zooming one zooms the other and the slider
        // moves with either.
        leftPageBox.zoomScaleProperty().bindBidirectional(scaleSlider.valueProperty());
        rightPageBox.zoomScaleProperty().bindBidirectional(scaleSlider.valueProperty());

        messagePopup = new ErrorMessagePopup(true);
        messagePopup.setText("对比区域已保存");
    }

    /**
     * The grid is only changed for the right pane: vertical split puts it in row 1 under the left
     * pane, otherwise in column 1 beside it.
     */
    private void updateSplitOrientation(boolean verticalSplit) {
        if (verticalSplit) {
            GridPane.setRowIndex(rightPane, 1);
            GridPane.setColumnIndex(rightPane, 0);
        } else {
            GridPane.setRowIndex(rightPane, 0);
            GridPane.setColumnIndex(rightPane, 1);
        }
    }

    /**
     * When syncing, the page boxes are partnered and the right view is moved to the left view's
     * current scroll position; otherwise the partners are removed.
     */
    public void onSplitPageViewSyncChange() {
        if (pageViewSync) {
            leftPageBox.setPartner(rightPageBox);
            rightPageBox.setPartner(leftPageBox);
            onPageViewportChange(true, true, splitLeftScrollPane.getHvalue());
            onPageViewportChange(true, false, splitLeftScrollPane.getVvalue());
        } else {
            leftPageBox.setPartner(null);
            rightPageBox.setPartner(null);
        }
    }

    /**
     * Example: with sync on, dragging the left horizontal bar to 0.4 sets the right hvalue to 0.4;
     * that change calls back in here and returns because skipEvent is still true.
     */
    private void onPageViewportChange(boolean isLeftView, boolean isHorValueEvent, double newVal) {
        if (skipEvent)
            return;
        skipEvent = true;
        if (pageViewSync) {
            ScrollPane otherScrollPane = isLeftView ? splitRightScrollPane : splitLeftScrollPane;
            DoubleProperty valProp = isHorValueEvent ? otherScrollPane.hvalueProperty() : otherScrollPane.vvalueProperty();
            valProp.setValue(newVal);
        }
        // Scrolling moves the visible region, which changes what the native loader must fetch, so
        // the region check is rerun after each scroll.
        onPageBoxLayout(); // ViewPort大小可能会变化
        skipEvent = false;
    }

    private void updatePageView(boolean fitToWindow) {
        ResourceFilePage leftPage = leftPageSupplier.get();
        ResourceFilePage rightPage = rightPageSupplier.get();

        // A missing page leaves a single space so the label keeps its height.
        leftTitleLabel.setText(leftPage == null ? " " : "第 " + leftPage.getPageNo() + " 页");
        rightTitleLabel.setText(rightPage == null ? " " : "第 " + rightPage.getPageNo() + " 页");

        // 先显示占位图
        PageBox.PageImage leftPlaceHolderPageImage = leftPage == null ? null : new PageBox.PageImage(leftPage, PageBox.PLACE_HOLDER_IMAGE);
        leftPageBox.setTopPageImage(leftPlaceHolderPageImage);
        // Each box's bottom image is the other side's page, so both boxes hold both pages, each
        // with its own on top.
        rightPageBox.setBottomPageImage(leftPlaceHolderPageImage);
        PageBox.PageImage rightPlaceHolderPageImage = rightPage == null ? null : new PageBox.PageImage(rightPage, PageBox.PLACE_HOLDER_IMAGE);
        rightPageBox.setTopPageImage(rightPlaceHolderPageImage);
        leftPageBox.setBottomPageImage(rightPlaceHolderPageImage);

        // Only the first show fits the pages to the window; page turns pass false and keep the
        // user's zoom.
        if (fitToWindow) {
            leftPageBox.fitToScrollPane();
            rightPageBox.fitToScrollPane();
        }

        leftPageBox.setDiffMaskShape(null);
        rightPageBox.setDiffMaskShape(null);

        // 加载真实的页面图像 -- 异步操作，不阻塞UI
        if (imageLoader != null) {
            imageLoader.cancelLoad();
        } else {
            boolean hiResPageImg = PreferenceManager.settingNode().getBoolean("ShowHiResPageImage", false);
            imageLoader = hiResPageImg
                ? new NativePageBoxImageLoader()
                : new WholePageBoxImageLoader(PicUrlUtil.DirType.PREVIEW, PicUrlUtil.FileType.JPG, 50 * 1024 * 1024);
        }

        ImageRegionParam leftPageImageRegion = null, rightPageImageRegion = null;
        // Only the native loader loads by visible region; the whole-page loader gets a null
        // region. Storing the regions lets onPageBoxLayout reload only when they change.
        if (imageLoader instanceof NativePageBoxImageLoader) {
            leftPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(leftPageBox, leftPage, true);
            rightPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(rightPageBox, rightPage, true);
            lastLeftImageRegionParam = leftPageImageRegion;
            lastRightImageRegionParam = rightPageImageRegion;
        }

        PageBoxImageLoader.PageAndParam leftPageAndParam = new PageBoxImageLoader.PageAndParam(leftPage, leftPageImageRegion);
        PageBoxImageLoader.PageAndParam rightPageAndParam = new PageBoxImageLoader.PageAndParam(rightPage, rightPageImageRegion);

        imageLoader.startLoad(pageAndParamPageImageMap -> {
            PageBox.PageImage leftPageImage = pageAndParamPageImageMap.get(leftPageAndParam);
            PageBox.PageImage rightPageImage = pageAndParamPageImageMap.get(rightPageAndParam);

            // A missing result, or one without a page, clears the box instead of keeping the
            // placeholder.
            PageBox.PageImage leftPageImgToSet = (leftPageImage == null || leftPageImage.getPage() == null) ? null : leftPageImage;
            leftPageBox.setTopPageImage(leftPageImgToSet);
            rightPageBox.setBottomPageImage(leftPageImgToSet);
            PageBox.PageImage rightPageImgToSet = (rightPageImage == null || rightPageImage.getPage() == null) ? null : rightPageImage;
            rightPageBox.setTopPageImage(rightPageImgToSet);
            leftPageBox.setBottomPageImage(rightPageImgToSet);
        }, 0, leftPageAndParam, rightPageAndParam);

        PageAlignment pageAlign = pageAlignmentParams.getPageAlignment();
        double pageXOffset = pageAlignmentParams.getPageXOffset();
        double pageYOffset = pageAlignmentParams.getPageYOffset();
        // The left top page gets the negated offsets and the right top page gets them unchanged.
        leftPageBox.setTopPageAlignmentAndOffset(pageAlign, -pageXOffset, -pageYOffset);
        rightPageBox.setTopPageAlignmentAndOffset(pageAlign, pageXOffset, pageYOffset);
    }

    /**
     * Does nothing unless the native loader is in use, since only it loads by visible region.
     */
    private void onPageBoxLayout() {
        if (imageLoader instanceof NativePageBoxImageLoader) {
            ResourceFilePage leftPage = leftPageBox.getTopPage();
            ResourceFilePage rightPage = rightPageBox.getTopPage();
            if (leftPage == null && rightPage == null)
                return; // 没有显示页面图像

            ImageRegionParam leftPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(leftPageBox, leftPage, true);
            ImageRegionParam rightPageImageRegion = ImageRegionParam.calcPageBoxImageRegion(rightPageBox, rightPage, true);
            // If either region differs from the last one loaded, both pages are reloaded together
            // and the new regions become the last ones.
            if (!leftPageImageRegion.equals(lastLeftImageRegionParam) || !rightPageImageRegion.equals(lastRightImageRegionParam)) {
                imageLoader.cancelLoad();
                lastLeftImageRegionParam = leftPageImageRegion;
                lastRightImageRegionParam = rightPageImageRegion;
                PageBoxImageLoader.PageAndParam leftPageAndParam = new PageBoxImageLoader.PageAndParam(leftPage, leftPageImageRegion);
                PageBoxImageLoader.PageAndParam rightPageAndParam = new PageBoxImageLoader.PageAndParam(rightPage, rightPageImageRegion);
                // The same crossed top/bottom assignment as updatePageView, but with 200 instead
                // of 0 as the second argument to startLoad.
                imageLoader.startLoad(pageAndParamPageImageMap -> {
                    PageBox.PageImage leftPageImage = pageAndParamPageImageMap.get(leftPageAndParam);
                    PageBox.PageImage rightPageImage = pageAndParamPageImageMap.get(rightPageAndParam);

                    PageBox.PageImage leftPageImgToSet = (leftPageImage == null || leftPageImage.getPage() == null) ? null : leftPageImage;
                    PageBox.PageImage rightPageImgToSet = (rightPageImage == null || rightPageImage.getPage() == null) ? null : rightPageImage;
                    leftPageBox.setTopPageImage(leftPageImgToSet);
                    rightPageBox.setBottomPageImage(leftPageImgToSet);
                    rightPageBox.setTopPageImage(rightPageImgToSet);
                    leftPageBox.setBottomPageImage(rightPageImgToSet);
                }, 200, leftPageAndParam, rightPageAndParam);
            }
        }
    }

    /**
     * Runs after the dialog closes; setting the loader to null means another updatePageView call
     * would build a new one.
     */
    private void clearImageViews() {
        leftPageBox.setTopPageImage(null);
        leftPageBox.setBottomPageImage(null);
        leftPageBox.setDiffMaskShape(null);

        rightPageBox.setTopPageImage(null);
        rightPageBox.setBottomPageImage(null);
        rightPageBox.setDiffMaskShape(null);

        if (imageLoader != null) {
            imageLoader.dispose();
            imageLoader = null;
        }
    }

    /**
     * Sets each side with a page to a rectangle at 0,0 of the page's full size in points; it is
     * not saved until an apply button is used.
     */
    @FXML
    void onSetRectToWholePage() {
        ResourceFilePage leftPage = leftPageSupplier.get();
        ResourceFilePage rightPage = rightPageSupplier.get();
        if (leftPage != null) {
            double lw = leftPage.getPageWidthInPt();
            double lh = leftPage.getPageHeightInPt();
            leftPageRectAdjustTool.setCompareRect(new Rectangle2D(0, 0, lw, lh));
        }
        if (rightPage != null) {
            double rw = rightPage.getPageWidthInPt();
            double rh = rightPage.getPageHeightInPt();
            rightPageRectAdjustTool.setCompareRect(new Rectangle2D(0, 0, rw, rh));
        }
    }

    /**
     * A side whose trim box can't be found keeps its current rectangle.
     */
    @FXML
    void onSetRectToTrimBox() {
        ResourceFilePage leftPage = leftPageSupplier.get();
        ResourceFilePage rightPage = rightPageSupplier.get();
        if (leftPage != null) {
            Rectangle2D leftTrimBox = getTrimBox(leftFile, leftPage);
            if (leftTrimBox != null)
                leftPageRectAdjustTool.setCompareRect(leftTrimBox);
        }
        if (rightPage != null) {
            Rectangle2D rightTrimBox = getTrimBox(rightFile, rightPage);
            if (rightTrimBox != null)
                rightPageRectAdjustTool.setCompareRect(rightTrimBox);
        }
    }

    @FXML
    void onDetectContentBox() {
        ResourceFilePage leftPage = leftPageSupplier.get();
        ResourceFilePage rightPage = rightPageSupplier.get();
        if (leftPage != null) {
            detectContentBox(leftPageBox, leftPage, contentBox -> {
                if (contentBox != null)
                    leftPageRectAdjustTool.setCompareRect(contentBox);
            });
        }
        if (rightPage != null) {
            detectContentBox(rightPageBox, rightPage, contentBox -> {
                if (contentBox != null)
                    rightPageRectAdjustTool.setCompareRect(contentBox);
            });
        }
    }

    /**
     * With the whole-page loader the top image is already the full page and is used at once.
     * Otherwise, or before it has loaded, a separate whole-page loader fetches the page and is
     * disposed in its callback. If no image comes back, resultConsumer is never called.
     */
    private void detectContentBox(PageBox pageBox, ResourceFilePage page, Consumer<Rectangle2D> resultConsumer) {
        if (imageLoader instanceof WholePageBoxImageLoader) {
            Image image = pageBox.getTopImage();
            if (image != null) {
                resultConsumer.accept(detectContentBox(image, page));
                return;
            }
        }

        WholePageBoxImageLoader imgLoader = new WholePageBoxImageLoader(PicUrlUtil.DirType.PREVIEW, PicUrlUtil.FileType.JPG, 50 * 1024 * 1024);
        PageBoxImageLoader.PageAndParam pageAndParam = new PageBoxImageLoader.PageAndParam(page, ImageRegionParam.WHOLE_IMAGE);
        imgLoader.startLoad(pageAndParamPageImageMap -> {
            PageBox.PageImage pageImage = pageAndParamPageImageMap.get(pageAndParam);
            if (pageImage != null && pageImage.getImage() != null)
                resultConsumer.accept(detectContentBox(pageImage.getImage(), page));
            imgLoader.dispose();
        }, 0, pageAndParam);
    }

    /**
     * Counts fully white rows and columns from each edge and scales what is left from pixels to
     * page points.
     */
    private Rectangle2D detectContentBox(Image image, ResourceFilePage page) {
        PixelReader pixelReader = image.getPixelReader();
        int width = (int)image.getWidth(), height = (int)image.getHeight();
        int top, bottom, left, right;
        top = bottom = left = right = 0;

        // T -> B
        for (int y = 0; y < height; y++) {
            boolean hasTransparentPixel = false;
            for (int x = 0; x < width; x++) {
                int pixel = pixelReader.getArgb(x, y);
                if (pixel != 0xFFFFFFFF) {
                    hasTransparentPixel = true;
                    break;
                }
            }
            if (!hasTransparentPixel)
                top++;
            else
                break;
        }

        // B -> T
        for (int y = height - 1; y >= 0; y--) {
            boolean hasTransparentPixel = false;
            for (int x = 0; x < width; x++) {
                int pixel = pixelReader.getArgb(x, y);
                if (pixel != 0xFFFFFFFF) {
                    hasTransparentPixel = true;
                    break;
                }
            }
            if (!hasTransparentPixel)
                bottom++;
            else
                break;
        }

        // L -> R
        for (int x = 0; x < width; x++) {
            boolean hasTransparentPixel = false;
            for (int y = 0; y < height; y++) {
                int pixel = pixelReader.getArgb(x, y);
                if (pixel != 0xFFFFFFFF) {
                    hasTransparentPixel = true;
                    break;
                }
            }
            if (!hasTransparentPixel)
                left++;
            else
                break;
        }

        // R -> L
        for (int x = width - 1; x >= 0; x--) {
            boolean hasTransparentPixel = false;
            for (int y = 0; y < height; y++) {
                int pixel = pixelReader.getArgb(x, y);
                if (pixel != 0xFFFFFFFF) {
                    hasTransparentPixel = true;
                    break;
                }
            }
            if (!hasTransparentPixel)
                right++;
            else
                break;
        }

        // A fully white page counts every row from both ends, so top + bottom reaches at least
        // height and there is no content box.
        if (top + bottom >= height || left + right >= width) // 空白页面
            return null;
        double pageWidth = page.getPageWidthInPt(), pageHeight = page.getPageHeightInPt();
        // Example: a 1000x1400 image with top 100, bottom 50, left 80, right 70 on a 595x842 pt
        // page gives x 47.6, y about 60.1, width 505.75, height about 751.8.
        return new Rectangle2D((double)left / width * pageWidth, (double)top / height * pageHeight, (double)(width - left - right) / width * pageWidth,
                (double)(height - top - bottom) / height * pageHeight);
    }

    // 获取页面的成品框区域，无法获取时返回null
    private Rectangle2D getTrimBox(Object file, ResourceFilePage page) {
        // Both branches turn a box with a bottom-up y axis into a top-down rectangle by
        // subtracting its upper y from the page height.
        double ph = page.getPageHeightInPt();
        if (file instanceof FileProofRecordJson) {
            Box cropBox = ((FileProofRecordJson)file).getCropBox(page.getPageNo());
            Box trimBox = ((FileProofRecordJson)file).getTrimBox(page.getPageNo());
            if (cropBox != null && trimBox != null) {
                // Coordinates are taken relative to the crop box origin. Example: crop at 0,0,
                // trim from 9,9 to 604,851, page height 860 gives (9, 9, 595, 842).
                return new Rectangle2D(trimBox.getLlx() - cropBox.getLlx(), ph - (trimBox.getUry() - cropBox.getLly()),
                        trimBox.getUrx() - trimBox.getLlx(), trimBox.getUry() - trimBox.getLly());
            }
        }
        // Used when the file has no crop or trim box for the page, or is not a
        // FileProofRecordJson.
        if (page instanceof FilePageJson) {
            FilePageJson p = (FilePageJson)page;
            return new Rectangle2D(p.getLlx(), ph - p.getUry(), p.getUrx() - p.getLlx(), p.getUry() - p.getLly());
        }
        return null;
    }

    @FXML
    void onMatchWindowBtnClicked() {
        leftPageBox.fitToScrollPane();
        rightPageBox.fitToScrollPane();
    }

    @FXML
    void onMatchWindowWidthBtnClicked() {
        leftPageBox.fitToScrollPaneWidth();
        rightPageBox.fitToScrollPaneWidth();
    }

    /**
     * Returns true without asking when neither side that has a page holds unsaved edits; otherwise
     * asks the user, with actionName placed in the question.
     */
    private boolean checkDirty(String actionName) {
        ResourceFilePage leftPage = leftPageSupplier.get();
        ResourceFilePage rightPage = rightPageSupplier.get();
        if ((leftPage == null || !leftPageRectAdjustTool.isDirty()) && (rightPage == null || !rightPageRectAdjustTool.isDirty()))
            return true;
        return FXUtil.showConfirm(FXUtil.getWindow(rootPane), "当前页面对比区域所做的调整还未保存, 确定要" + actionName + "吗?");
    }

    @FXML
    void onPrevPageBtnClicked() {
        // The unsaved check runs before the turn, so a refusal leaves the page where it was;
        // turnPageFunc returns whether the page changed.
        if (checkDirty("翻页") && turnPageFunc.apply(false)) {
            updatePageView(false);
            // Reloads the stored rectangles for the new pages, which also discards edits the user
            // chose to abandon.
            updatePageRectAdjustTools();
        }
    }

    @FXML
    void onNextPageBtnClicked() {
        if (checkDirty("翻页") && turnPageFunc.apply(true)) {
            updatePageView(false);
            updatePageRectAdjustTools();
        }
    }

    /**
     * Loads each side's stored rectangle for its current page, or the full page when none is
     * stored; a null page passes a null rectangle to its tool. The dirty flags are cleared because
     * these values match what is saved.
     */
    private void updatePageRectAdjustTools() {
        ResourceFilePage leftPage = leftPageSupplier.get();
        ResourceFilePage rightPage = rightPageSupplier.get();
        CompareRects leftCompareRects = FileCompareParamManager.getInstance().getFileCompareRects(leftFile);
        CompareRects rightCompareRects = FileCompareParamManager.getInstance().getFileCompareRects(rightFile);
        Rectangle2D leftPageCompareRect = getCompareRectOfPage(leftCompareRects, leftPage);
        Rectangle2D rightPageCompareRect = getCompareRectOfPage(rightCompareRects, rightPage);
        leftPageRectAdjustTool.setCompareRect(leftPageCompareRect);
        rightPageRectAdjustTool.setCompareRect(rightPageCompareRect);
        leftPageRectAdjustTool.clearDirty();
        rightPageRectAdjustTool.clearDirty();
    }

    @FXML
    void onPageZoomIn() {
        // Works in whole percent: 1.25 becomes 125 by rounding. Off the 10% grid it snaps up (125
        // to 130); on the grid it steps 10 (120 to 130); the result is capped at 400.
        int scale = (int)(scaleSlider.getValue() * 100 + 0.5);
        double newScale = (scale % 10 == 0) ? (scale + 10) : (Math.ceil(scale / 10.0) * 10);
        newScale = Math.min(400, newScale);
        scaleSlider.setValue(newScale / 100);
    }

    @FXML
    void onPageZoomOut() {
        int scale = (int)(scaleSlider.getValue() * 100 + 0.5);
        // Mirrors zoom in: 125 snaps down to 120, 120 steps to 110, and the result never goes
        // below 10.
        double newScale = (scale % 10 == 0) ? (scale - 10) : (Math.floor(scale / 10.0) * 10);
        newScale = Math.max(10, newScale);
        scaleSlider.setValue(newScale / 100);
    }
}

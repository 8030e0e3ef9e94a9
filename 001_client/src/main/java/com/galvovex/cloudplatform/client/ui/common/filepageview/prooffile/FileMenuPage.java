/*
 * Controller for one page thumbnail in a file's page list. It fits the image into a 100 by 141 box
 * while keeping the page's aspect ratio, and shows the page name, a passed or refused icon, an
 * attachment icon, a shade with a progress indicator while the page is being replaced, bookmarks
 * and a tooltip. setPage drives all of this and has a layout-only mode that skips bookmarks, image
 * loading and the tooltip. Thumbnails load asynchronously through a PageImageHolder whose image
 * property is bound to the ImageView, and clicking an empty image starts the load again.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.galvovex.cloudplatform.client.common.control.ProgressIndicatorFix;
import com.galvovex.cloudplatform.client.common.image.AsyncFXImageLoadManager;
import com.galvovex.cloudplatform.client.common.image.ImageDimensionLimit;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.revise.PageBookmark;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FilePageStateJson;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

public class FileMenuPage {

    /**
     * The icons are loaded once when the class is initialized and shared by every thumbnail.
     */
    private static final Image PASSED_ICON = new Image(FileMenuPage.class.getResourceAsStream("/images/filepageview/passed.png"));
    private static final Image REFUSED_ICON = new Image(FileMenuPage.class.getResourceAsStream("/images/filepageview/refused.png"));
    private static final Image ATTACHMENT_ICON = new Image(FileMenuPage.class.getResourceAsStream("/images/filepageview/appendix.png"));

    private static final double DEFAULT_IMAGE_WIDTH = 100;
    /**
     * 由于宽为100px、长为141px时长宽比为1.41，A4纸张长宽比
     */
    private static final double DEFAULT_IMAGE_HEIGHT = 141;
    /**
     * Supplies the bookmark cache, so it must be set before setPage is called with forLayoutCalc
     * false.
     */
    private ProofFileController fileController;
    private FilePageJson page;

    @FXML
    BorderPane rootPane;
    @FXML
    AnchorPane pageBox;
    @FXML
    ImageView pageImage;
    @FXML
    Label pageNameLabel;
    @FXML
    ImageView statusIcon;
    @FXML
    ImageView appendixImage;
    @FXML
    PageBookmark bookmark;

    /**
     * Holds the current shade and progress overlay so it can be taken off pageBox when the
     * replacing state changes.
     */
    private StackPane pageReplacingIndicator;

    @FXML
    void initialize() {
        // The handler reads page through updatePageThumbnail, so a click before setPage has run
        // has no page to load.
        pageImage.setOnMouseClicked(event -> {
            if (pageImage.getImage() == null) {
                // 未加载出图片时点击则重新加载一次图片
                updatePageThumbnail();
            }
        });
    }

    public void setFileController(ProofFileController fileController) {
        this.fileController = fileController;
    }

    /**
     * With forLayoutCalc true, only the size, status, name, attachment and replacing state are
     * updated. The thumbnail reload compares page references, so a different object for the same
     * page still reloads, while the same object does not.
     */
    public void setPage(FilePageJson page, boolean forLayoutCalc) {
        FilePageJson oldPage = this.page;
        this.page = page;

        // Math.abs keeps the ratio positive when a dimension is stored as negative; a zero in
        // either dimension falls back to the default 100x141 box.
        int width = Math.abs(page.getWidth());
        int height = Math.abs(page.getHeight());

        if (width == 0 || height == 0) {
            pageImage.setFitHeight(DEFAULT_IMAGE_HEIGHT);
            pageImage.setFitWidth(DEFAULT_IMAGE_WIDTH);
        } else {
            // Example: a 595x842 page compares 5.95 with 5.97, so the else branch sets height 141
            // and width floor(141*595/842) = 99. A 200x100 page compares 2.0 with 0.71, so width
            // is 100 and height is floor(100*100/200) = 50.
            if (width / DEFAULT_IMAGE_WIDTH > height / DEFAULT_IMAGE_HEIGHT) { // 页面相对默认尺寸更宽：宽度取默认值，高度等比例缩放
                pageImage.setFitWidth(DEFAULT_IMAGE_WIDTH);
                pageImage.setFitHeight((Math.floor(DEFAULT_IMAGE_WIDTH * height / width)));
            } else { // 页面相对默认尺寸更高：高度取默认值，宽度等比例缩放
                pageImage.setFitWidth(Math.floor(DEFAULT_IMAGE_HEIGHT * width / height));
                pageImage.setFitHeight(DEFAULT_IMAGE_HEIGHT);
            }
        }

        this.updatePageStatus(page.getPageState());

        String pageName = "P" + page.getPageNo();
        pageNameLabel.setText(pageName);

        updatePageHasAppendix();

        updatePageReplacingState();

        // 仅在真正显示页面时才进行书签、图片加载和提示设置
        if (!forLayoutCalc) {
            // Bookmarks are refreshed on every real display, even when the page object is
            // unchanged.
            this.updateBookmark();

            if (page != oldPage) {
                // 页面变化时才重新加载缩略图
                updatePageThumbnail();
            }

            // A new Tooltip is created and installed on pageBox on each display call.
            Tooltip tooltip = new Tooltip();
            tooltip.setText(pageName);
            Tooltip.install(pageBox, tooltip);
        }

    }

    /**
     * When the cache has no bookmarks, the control is only hidden; its previous bookmark list is
     * not cleared.
     */
    private void updateBookmark() {
        boolean bookmarkVisible = false;
        List<PageAnnotation> bookmarks = fileController.getPageBookmarkCache().getPageAnnotations(page);
        if (!Util.isNullOrEmpty(bookmarks)) {
            bookmark.setBookmarks(bookmarks);
            // 有批注才显示
            bookmarkVisible = true;
        }
        bookmark.setVisible(bookmarkVisible);
    }

    private void updatePageHasAppendix() {
        if (page.isAttachment()) {
            appendixImage.setImage(ATTACHMENT_ICON);
        } else {
            appendixImage.setImage(null);
        }
    }

    /**
     * Any state other than PASSED or REFUSED clears the icon.
     */
    private void updatePageStatus(int status) {
        if (status == FilePageStateJson.PASSED.getValue()) {
            statusIcon.setImage(PASSED_ICON);
        } else if (status == FilePageStateJson.REFUSED.getValue()) {
            statusIcon.setImage(REFUSED_ICON);
        } else {
            statusIcon.setImage(null);
        }
    }

    /**
     * The old overlay is removed before a new one is built, so repeated calls while the page is
     * replacing leave a single overlay on pageBox.
     */
    private void updatePageReplacingState() {
        if (page.isReplacing()) {
            // 替换过程中在页面上加遮罩和进度标记，提示用户
            if (pageReplacingIndicator != null) {
                pageBox.getChildren().remove(pageReplacingIndicator);
            }

            Region pageShade = new Region();
            pageShade.getStyleClass().add("filePageShade");
            Tooltip.install(pageShade, new Tooltip("正在进行页面替换"));

            ProgressIndicatorFix progressIndicator = new ProgressIndicatorFix();
            progressIndicator.setStyle("-fx-progress-color: white");
            progressIndicator.setMaxWidth(20);
            progressIndicator.setMaxHeight(20);
            pageReplacingIndicator = new StackPane(pageShade, progressIndicator);

            pageBox.getChildren().add(pageReplacingIndicator);
            // Anchoring all four sides at 6 px stretches the overlay over the page box, inset by 6
            // px.
            AnchorPane.setTopAnchor(pageReplacingIndicator, 6.0);
            AnchorPane.setRightAnchor(pageReplacingIndicator, 6.0);
            AnchorPane.setBottomAnchor(pageReplacingIndicator, 6.0);
            AnchorPane.setLeftAnchor(pageReplacingIndicator, 6.0);
        } else if (pageReplacingIndicator != null) {
            pageBox.getChildren().remove(pageReplacingIndicator);
        }
    }

    private PageImageHolder curImageHolder = null;

    /**
     * Cancels the previous holder's load and binds the ImageView to a new holder; bind replaces
     * the earlier binding, so the old holder's image is no longer shown. The size limit is read
     * from the fit size, so setPage must set the fit width and height before this runs.
     */
    private void updatePageThumbnail() {
        if (curImageHolder != null) {
            curImageHolder.cancelLoad();
            curImageHolder = null;
        }
        curImageHolder = new PageImageHolder(page, PicUrlUtil.DirType.THUMBNAIL, PicUrlUtil.FileType.JPG);
        curImageHolder.setLoadImageSizeModifier(new ImageDimensionLimit((int) pageImage.getFitWidth(), (int) pageImage.getFitHeight()));
        pageImage.imageProperty().bind(curImageHolder.imageProperty());
        AsyncFXImageLoadManager.getInstance().startLoad(curImageHolder);
    }

}

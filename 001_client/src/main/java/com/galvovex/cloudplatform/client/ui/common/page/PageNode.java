/*
 * Shows one page as a tile: a page-number label that fills the pane, plus overlay icons for insert
 * or replace state, preflight errors, bookmarks and cancelled or sent-back files. The constructor
 * builds the label and then calls updatePageNode, which refreshes the style classes and each
 * overlay and then records the page as current. Overlays are created the first time they are
 * needed, found again by id through lookup, and hidden rather than removed. Subclasses supply the
 * UI mode, the annotation cache and the grid pane whose sections hold the files.
 */
package com.galvovex.cloudplatform.client.ui.common.page;

import com.galvovex.cloudplatform.client.common.control.SectionGridPane;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationCache;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.pdf.PreflightNavigator;
import com.galvovex.cloudplatform.client.ui.common.revise.PageBookmark;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;
import com.galvovex.mrp.web.jsonEntity.proof.FilePageStateJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.PreflightState;

import java.util.List;
import java.util.Objects;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;

/**
 * 页图片显示、选择的控件，包含：图片、页码、标志位
 */
public abstract class PageNode extends AnchorPane {
    /**
     * The state icons are loaded once from the classpath and shared by every tile; requireNonNull
     * makes class loading fail if a resource is missing.
     */
    private static final Image REPLACE_STATE_IMAGE = new Image(Objects.requireNonNull(PageNode.class.getResourceAsStream("/images/revise/replace.png")));
    private static final Image INSERT_STATE_IMAGE = new Image(Objects.requireNonNull(PageNode.class.getResourceAsStream("/images/revise/insert.png")));
    private static final Image PAGE_CANCELED_IMAGE = new Image(Objects.requireNonNull(PageNode.class.getResourceAsStream("/images/revise/page_canceled.png")));
    private static final Image PAGE_SEND_BACK_IMAGE = new Image(Objects.requireNonNull(PageNode.class.getResourceAsStream("/images/revise/page_send_back.png")));

    /**
     * Assigned at the end of each updatePageNode; the preflight click handler reads it when
     * clicked, so it sees the latest page.
     */
    private FilePageJson currentPage;

    /**
     * 构造函数
     *
     * @param page 页对象
     */
    public PageNode(final FilePageJson page) {
        // Anchored on all four sides so it fills the tile; its id is how updatePageNode finds it
        // again.
        Label pageNoLabel = new Label();
        pageNoLabel.setId("pageNoLabel");
        this.getChildren().add(pageNoLabel);
        AnchorPane.setTopAnchor(pageNoLabel, 0.0);
        AnchorPane.setLeftAnchor(pageNoLabel, 0.0);
        AnchorPane.setBottomAnchor(pageNoLabel, 0.0);
        AnchorPane.setRightAnchor(pageNoLabel, 0.0);
        // Runs before any subclass constructor body, so the subclass's getUIMode and
        // getBookmarkCache are called before the subclass's own fields are assigned. The file is
        // null, so the cancel check uses status 0.
        updatePageNode(page, null);
    }

    /**
     * 更新页对象
     *
     * @param newPage 新的页对象
     * @param file    当前页对象所在的文件对象
     */
    public void updatePageNode(final FilePageJson newPage, final FileProofRecordJson file) {
        // lookup matches by CSS id on this node and its descendants, returning the label added by
        // the constructor.
        final Label pageNoLabel = (Label) lookup("#pageNoLabel");
        pageNoLabel.setText(String.valueOf(newPage.getPageNo()));

        final UIMode uiMode = getUIMode();
        // In file-compare mode only the label text and currentPage change; style classes and
        // overlays stay as they were.
        if (uiMode != UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE) {
            // Both classes are cleared first so a page going from refused to passed does not keep
            // both, and a page in neither state keeps none.
            FXUtil.removeStyleClassSafe("refused", this);
            FXUtil.removeStyleClassSafe("passed", this);
            if (newPage.getPageState() == FilePageStateJson.REFUSED.getValue()) {
                FXUtil.addStyleClassSafe("refused", this);
            } else if (newPage.getPageState() == FilePageStateJson.PASSED.getValue()) {
                FXUtil.addStyleClassSafe("passed", this);
            }
            // The four helpers touch separate overlays, so their order does not matter; each may
            // create its overlay or toggle its visibility.
            updatePageNodeInsertState(this, newPage);
            updatePageNodePreflightState(this, newPage, uiMode);
            updatePageNodeBookMarkState(this, newPage);
            updatePageCancelState(this, file);
        }

        this.currentPage = newPage;
    }

    /**
     * 获取当前的UIMode
     *
     * @return 当前UIMode
     */
    protected abstract UIMode getUIMode();
    protected abstract PageAnnotationCache getBookmarkCache();

    /**
     * 获取页管理集合
     *
     * @return 页管理集合
     */
    protected abstract SectionGridPane<FileProofRecordJson, FilePageJson, ?> getPageListPane();

    /**
     * 更新页图片标注状态
     *
     * @param pageNode 页图片对象
     * @param page     当前页
     */
    private void updatePageNodeBookMarkState(final Node pageNode, final FilePageJson page) {

        // The icon exists only after some update has found annotations for a page; with none it is
        // hidden, or never created.
        final List<PageAnnotation> bookmarks = getBookmarkCache().getPageAnnotations(page);
        PageBookmark bookmarkIcon = (PageBookmark) pageNode.lookup("#pageBookMark");
        if (!Util.isNullOrEmpty(bookmarks)) {
            if (bookmarkIcon == null) {
                bookmarkIcon = new PageBookmark();
                bookmarkIcon.setId("pageBookMark");
                ((AnchorPane) pageNode).getChildren().add(bookmarkIcon);
                // A negative right anchor pushes the icon eight pixels past the tile's right edge.
                AnchorPane.setRightAnchor(bookmarkIcon, -8.0);
                AnchorPane.setTopAnchor(bookmarkIcon, -0.0);
            } else {
                bookmarkIcon.setVisible(true);
            }
            bookmarkIcon.setBookmarks(bookmarks);
        } else if (bookmarkIcon != null) {
            bookmarkIcon.setVisible(false);
        }
    }

    /**
     * 更新页图片预警检查的状态
     *
     * @param pageNode 页图片对象
     * @param pageJson 当前页
     * @param uiMode   当前的UIMode
     */
    private void updatePageNodePreflightState(final Node pageNode, final FilePageJson pageJson, final UIMode uiMode) {
        // The icon shows only when the page's preflight state equals HAS_ERROR; any other value
        // hides an existing icon.
        ImageView preflightErrorImage = (ImageView) pageNode.lookup("#preflightErrorImage");
        if (pageJson.getPreflightState() == PreflightState.HAS_ERROR.getValue()) {
            if (preflightErrorImage == null) {
                preflightErrorImage = new ImageView();
                preflightErrorImage.setId("preflightErrorImage");
                preflightErrorImage.getStyleClass().add("preflight_error");
                ((AnchorPane) pageNode).getChildren().add(preflightErrorImage);
                AnchorPane.setLeftAnchor(preflightErrorImage, 0.0);
                AnchorPane.setTopAnchor(preflightErrorImage, 0.0);
                // Consuming the press keeps it from bubbling up to the tile and its parents, so
                // pressing the icon does not also act on the tile.
                preflightErrorImage.setOnMousePressed(Event::consume);
                // Installed once, when the icon is created, so the uiMode it captures comes from
                // that first call. The page is read at click time. Sections are scanned in order
                // and the first record whose page list contains the page wins; if none matches, no
                // report is shown.
                preflightErrorImage.setOnMouseClicked(__ -> {
                    final FilePageJson page = getCurrentPage();
                    FileProofRecordJson fileProofRecord = null;
                    final List<FileProofRecordJson> fileProofRecords = getPageListPane().getSections();
                    for (final FileProofRecordJson proofRecord : fileProofRecords) {
                        if (proofRecord.getPages().contains(page)) {
                            fileProofRecord = proofRecord;
                            break;
                        }
                    }
                    if (fileProofRecord != null) {
                        PreflightNavigator.showPreflightReport(FXUtil.getWindow(this),
                                fileProofRecord.getBookfsName(), page.getBookFsId(), page.getPageNo(), page.getFileId(), uiMode);
                    }
                });
            } else {
                preflightErrorImage.setVisible(true);
            }
        } else if (preflightErrorImage != null) {
            preflightErrorImage.setVisible(false);
        }
    }

    /**
     * 更新页图片插入标志
     *
     * @param pageNode 页图片对象
     * @param newPage  当前页
     */
    private void updatePageNodeInsertState(final Node pageNode, final FilePageJson newPage) {
        // The icon shows for INSERTED or REPLACED. Because a page can move between the two, the
        // image is set again on every update, not only when the icon is created.
        final int insertReplaceState = newPage.getInsertReplaceState();
        ImageView insertReplaceImage = (ImageView) pageNode.lookup("#insertReplaceImage");
        if (insertReplaceState == FilePageStateJson.INSERTED.getValue() || insertReplaceState == FilePageStateJson.REPLACED.getValue()) {
            if (insertReplaceImage == null) {
                insertReplaceImage = new ImageView();
                insertReplaceImage.setId("insertReplaceImage");
                ((AnchorPane) pageNode).getChildren().add(insertReplaceImage);
                AnchorPane.setLeftAnchor(insertReplaceImage, 0.0);
                AnchorPane.setBottomAnchor(insertReplaceImage, 0.0);
            } else {
                insertReplaceImage.setVisible(true);
            }
            if (insertReplaceState == FilePageStateJson.INSERTED.getValue()) {
                insertReplaceImage.setImage(INSERT_STATE_IMAGE);
            } else if (insertReplaceState == FilePageStateJson.REPLACED.getValue()) {
                insertReplaceImage.setImage(REPLACE_STATE_IMAGE);
            }
        } else {
            // Any other state hides an icon created earlier; it is never removed from the pane.
            if (insertReplaceImage != null) {
                insertReplaceImage.setVisible(false);
            }
        }
    }

    /**
     * 更新页图片取消标志
     *
     * @param pageNode 页图片对象
     * @param file     当前页所在的文件对象
     */
    private void updatePageCancelState(final PageNode pageNode, final FileProofRecordJson file) {
        // A null file counts as status 0. Only CANCEL and SENDBACK show the icon, at the tile's
        // bottom-right corner.
        ImageView fileProofStateImage = (ImageView) pageNode.lookup("#fileProofStateImage");
        int fileProofState = (file == null ? 0 : file.getFileStatus());
        if (fileProofState == FileProofState.CANCEL.getValue() || fileProofState == FileProofState.SENDBACK.getValue()) {
            if (fileProofStateImage == null) {
                fileProofStateImage = new ImageView();
                // The image set here is replaced a few lines below, which picks the cancelled or
                // sent-back image from the status.
                fileProofStateImage.setImage(PAGE_CANCELED_IMAGE);
                fileProofStateImage.setId("fileProofStateImage");
                pageNode.getChildren().add(fileProofStateImage);
                AnchorPane.setRightAnchor(fileProofStateImage, 0.0);
                AnchorPane.setBottomAnchor(fileProofStateImage, 0.0);
            } else {
                fileProofStateImage.setVisible(true);
            }
            // Any status that reaches this point other than CANCEL is SENDBACK, so the else branch
            // gets the sent-back image.
            if (fileProofState == FileProofState.CANCEL.getValue()) {
                fileProofStateImage.setImage(PAGE_CANCELED_IMAGE);
            } else {
                fileProofStateImage.setImage(PAGE_SEND_BACK_IMAGE);
            }
        } else {
            if (fileProofStateImage != null) {
                fileProofStateImage.setVisible(false);
            }
        }
    }

    /**
     * 获取当前页对象
     *
     * @return 当前页对象
     */
    public FilePageJson getCurrentPage() {
        // Null only if updatePageNode stops before its last line; the constructor otherwise always
        // sets it.
        return currentPage;
    }
}

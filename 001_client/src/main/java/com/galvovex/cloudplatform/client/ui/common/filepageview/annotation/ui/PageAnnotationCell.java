/*
 * Displays one annotation as a list cell for a page-annotation panel: a title row with an expand
 * toggle, optional sequence number, author, creation time and menu button, then the comment text,
 * a cancelled marker and, once replies exist, a nested box of reply cells. The constructor builds
 * the controls and calls update(), which refreshes text, font, icon and style classes from the
 * annotation and can be called again after it changes. setContextMenu and setPageAnnotationSupport
 * must both be called before a menu is opened, because the menu handlers read these fields.
 * addReply and removeReply keep the reply list and reply box in step, and expand() opens this cell
 * and every enclosing cell. Expanded state is stored per annotation id in a static set shared by
 * all cells.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationFontType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.BookmarkAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.CancelAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ReplyAnnotationBase;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.UndoCancelAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.PageAnnotationToolBoxController;
import com.galvovex.cloudplatform.client.ui.common.page.PageAnnotationSupport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ToggleButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.shape.SVGPath;
import javafx.scene.text.Font;

/**
 * 版式文件页面批注面板的单元格，每一个单元格展示一条批注数据
 *
 */
public class PageAnnotationCell extends VBox {
    /**
     * Shared by every cell, so a cell rebuilt for an annotation that was expanded before is
     * selected again when its first reply is added.
     */
    private static final HashSet<Integer> expandedAnnotationIdSet = new HashSet<>();
    private final PageAnnotation pageAnnotation;
    private final ToggleButton expandToggleButton;
    private final Label commentLabel;
    private final Label authorNameLabel;
    private final Label createTimeLabel;
    private final Button contextMenuButton;
    private VBox replyListBox;
    /**
     * Stays null until the first addReply call, so removeReply must handle null.
     */
    private List<ReplyAnnotationBase> replies = null;
    private ContextMenu contextMenu;
    private PageAnnotationSupport pageAnnotationSupport;
    /**
     * Created lazily in update() only for bookmarks, then reused on later updates.
     */
    private SVGPath bookmarkIcon = null; // 书签图标

    /**
     * Builds every control before calling update(), because update() writes into the labels and
     * would fail if they were null.
     */
    public PageAnnotationCell(PageAnnotation pageAnnotation) {
        this.pageAnnotation = pageAnnotation;

        getStyleClass().add("annotation_list_cell");

        // 第一行
        final HBox titleBox = new HBox(5.0);
        titleBox.setAlignment(Pos.CENTER_LEFT);
        titleBox.getStyleClass().add("title_box");

        // 展开折叠图标
        expandToggleButton = new ToggleButton();
        // Stays hidden until addReply gives the cell something to expand.
        expandToggleButton.setVisible(false);
        expandToggleButton.setTranslateX(5.0);
        titleBox.getChildren().add(expandToggleButton);

        // 批注在当前页中的编号
        if (!(pageAnnotation instanceof ReplyAnnotationBase) && !(pageAnnotation instanceof BookmarkAnnotation)) {
            // Only annotations that are neither replies nor bookmarks get a sequence-number label,
            // bound so that it follows the annotation's number and visibility flag.
            final Label snLabel = new Label();
            snLabel.getStyleClass().add("annotation_sn_label");
            titleBox.getChildren().add(snLabel);
            snLabel.textProperty().bind(pageAnnotation.snInPageProperty().asString());
            FXUtil.bindVisibleAndManagedProperty(snLabel, pageAnnotation.snVisibleProperty());
        }

        // 批注人姓名
        authorNameLabel = new Label();
        authorNameLabel.getStyleClass().add("author_name");
        titleBox.getChildren().add(authorNameLabel);

        // 占位
        final Region r = new Region();
        titleBox.getChildren().add(r);
        // The growing spacer pushes the creation time and menu button to the right edge.
        HBox.setHgrow(r, Priority.ALWAYS);

        // 批注创建时间
        createTimeLabel = new Label();
        titleBox.getChildren().add(createTimeLabel);

        // 批注上下文菜单按钮
        contextMenuButton = new Button();
        // The contextMenu field is still null here, so the button starts hidden and takes no space
        // until setContextMenu supplies a menu.
        contextMenuButton.setVisible(contextMenu != null);
        contextMenuButton.setManaged(contextMenu != null);
        contextMenuButton.getStyleClass().add("icon_button");
        contextMenuButton.setOnAction(event -> onContextMenuButtonClick(event));
        contextMenuButton.setTranslateY(-2.0);
        contextMenuButton.setStyle("-fx-graphic:url('/images/control/image_down.png')");
        titleBox.getChildren().add(contextMenuButton);

        // 第二行
        commentLabel = new Label();
        commentLabel.getStyleClass().add("comment");

        // 标记已作废的批注
        final BorderPane cancelledIcon = new BorderPane();
        cancelledIcon.setId("cancelledIcon");
        cancelledIcon.getStyleClass().add("cancelled_icon");
        // Takes no layout space while hidden.
        cancelledIcon.managedProperty().bind(cancelledIcon.visibleProperty());
        cancelledIcon.setRight(new Label("已作废"));

        // 批注面板单元格中添加相关控件
        getChildren().add(titleBox);
        getChildren().add(commentLabel);
        getChildren().add(cancelledIcon);

        update();
    }

    public void setPageAnnotationSupport(PageAnnotationSupport pageAnnotationSupport) {
        this.pageAnnotationSupport = pageAnnotationSupport;
    }

    public PageAnnotation getPageAnnotation() {
        return pageAnnotation;
    }

    @FXML
    void onContextMenuButtonClick(ActionEvent actionEvent) {
        // A second click while the menu is open closes it. Item states are recomputed on every
        // opening, so they reflect permissions and annotation state at that moment.
        if (contextMenu.isShowing()) {
            contextMenu.hide();
        } else {
            Button btn = (Button) actionEvent.getSource();
            updateContextMenuItemStates(contextMenu);
            contextMenu.setUserData(this);
            contextMenu.show(btn, Side.BOTTOM, 0, 0);
        }
    }

    public void updateContextMenuItemStates(ContextMenu contextMenu) {
        // Visits each item of the given menu and sets its visibility, enabled state and text for
        // this cell's annotation.
        contextMenu.getItems().forEach(this::updateContextMenuEnableState);
    }

    private void updateContextMenuEnableState(MenuItem item) {
        // The controller is read from this cell's own menu properties. If it is absent, the
        // version check counts as allowed.
        PageAnnotationToolBoxController controller = (PageAnnotationToolBoxController) contextMenu.getProperties().get("PageAnnotationToolBoxController");
        String menuItemId = item.getId();
        // Throws if setPageAnnotationSupport was never called, since pageAnnotationSupport is
        // dereferenced for every item.
        boolean hasPermission = pageAnnotationSupport.hasAnnotationAddOrEditPermission();
        boolean curVersionCanAddOrEditAnnotation = controller == null || controller.canCurrentVersionAddOrEditAnnotations();
        boolean isNotAnnotationOwner = GlobalVars.getLoginUserId() != pageAnnotation.getAuthorId();
        boolean isReply = pageAnnotation instanceof ReplyAnnotationBase;
        boolean isBookmark = pageAnnotation instanceof BookmarkAnnotation;
        boolean isCancelOrUndoCancel = pageAnnotation instanceof CancelAnnotation || pageAnnotation instanceof UndoCancelAnnotation;

        // Redraw is offered only for freehand and replace annotations.
        if ("redrawMenuItem".equals(menuItemId)) {
            item.setVisible(pageAnnotation.getType() == AnnotationType.FREE_HAND || pageAnnotation.getType() == AnnotationType.REPLACE);
        }

        // 设置 菜单项是否可用
        if ("redrawMenuItem".equals(menuItemId)) {
            item.setDisable(isReply || pageAnnotation.isCancelled() || !curVersionCanAddOrEditAnnotation || isNotAnnotationOwner);
        } else if ("adjustMenuItem".equals(menuItemId)) {
            item.setDisable(pageAnnotation.getType() == AnnotationType.CANCEL || pageAnnotation.getType() == AnnotationType.UNDO_CANCEL
                    || pageAnnotation.isCancelled() || !curVersionCanAddOrEditAnnotation || isNotAnnotationOwner);
        } else if ("editMenuItem".equals(menuItemId)) {
            // && binds tighter than ||, so a bookmark ignores the version check. For example, a
            // bookmark owned by the user on a version that forbids edits stays enabled, while a
            // freehand annotation in the same case is disabled.
            item.setDisable(isCancelOrUndoCancel || !isBookmark && !curVersionCanAddOrEditAnnotation || isNotAnnotationOwner);
        } else if ("deleteMenuItem".equals(menuItemId)) {
            // An annotation that already has replies cannot be deleted.
            item.setDisable(isCancelOrUndoCancel || !Util.isNullOrEmpty(pageAnnotation.getReplies())
                    || (!isBookmark && !curVersionCanAddOrEditAnnotation) || isNotAnnotationOwner);
        } else if ("copyCorrectionMenuItem".equals(menuItemId)) {
            item.setDisable(isCancelOrUndoCancel || !pageAnnotation.getType().hasCorrection() || Util.isNullOrEmpty(pageAnnotation.getCorrection()));
        } else if ("copyCommentMenuItem".equals(menuItemId)) {
            item.setDisable(isCancelOrUndoCancel || Util.isNullOrEmpty(pageAnnotation.getComment()));
            // The label names what is copied: reply, bookmark content or annotation comment.
            item.setText(isReply ? "复制回复内容" : isBookmark ? "复制内容" : "复制注释内容");
        } else if ("replyMenuItem".equals(menuItemId)) {
            item.setDisable(isCancelOrUndoCancel || !hasPermission || !curVersionCanAddOrEditAnnotation);
        } else if ("toggleCancelledMenuItem".equals(menuItemId)) {
            // Replies can never be cancelled, and the label switches between cancel and undo
            // cancel depending on the current state.
            item.setDisable(isReply || !hasPermission || !curVersionCanAddOrEditAnnotation);
            item.setText(pageAnnotation.isCancelled() ? "撤销作废" : "作废");
        } else {
            // Items with unrecognised ids are always enabled.
            item.setDisable(false);
        }
    }

    public void setContextMenu(ContextMenu contextMenu) {
        this.contextMenu = contextMenu;
        if (contextMenu != null) {
            if (contextMenuButton != null) {
                contextMenuButton.setVisible(true);
                contextMenuButton.setManaged(true);
            }

            // Opens the menu at the pointer position on a popup trigger, or closes it if it is
            // already showing, and consumes the event so it is not handled twice.
            final EventHandler<MouseEvent> mouseEventHandler = event -> {
                if (!event.isConsumed() && event.isPopupTrigger()) {
                    if (contextMenu.isShowing()) {
                        contextMenu.hide();
                    } else {
                        updateContextMenuItemStates(contextMenu);
                        final Node srcNode = (Node) event.getSource();
                        contextMenu.setUserData(this);
                        contextMenu.show(srcNode, event.getScreenX(), event.getScreenY());
                    }
                    event.consume();
                }
            };
            // Registered for both press and release because JavaFX reports the popup trigger on
            // press on some platforms and on release on others.
            addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventHandler);
            addEventHandler(MouseEvent.MOUSE_RELEASED, mouseEventHandler);
        }
    }

    /**
     * Can be called repeatedly: each style class is added or removed to match the current state,
     * and the bookmark icon is reused.
     */
    public void update() {
        if (pageAnnotation instanceof ReplyAnnotationBase) {
            FXUtil.addStyleClassSafe("reply", this);
        } else {
            FXUtil.removeStyleClassSafe("reply", this);
        }

        authorNameLabel.setText(pageAnnotation.getAuthorName());
        createTimeLabel.setText(Util.DEFAULT_DATE_TIME_FORMAT.get().format(pageAnnotation.getCreateTime()));

        // 获得批注注释文字
        String comment;
        // A bookmark with title "A" and comment "B" shows "标题: A\n内容: B". If either part is empty,
        // only the other part appears, with no newline.
        if (pageAnnotation instanceof BookmarkAnnotation) {
            StringBuilder buf = new StringBuilder();
            String title = pageAnnotation.getParamsString();
            if (!Util.isNullOrEmpty(title)) {
                buf.append("标题: ").append(title);
            }
            if (!Util.isNullOrEmpty(pageAnnotation.getComment())) {
                if (buf.length() > 0) {
                    buf.append('\n');
                }
                buf.append("内容: ").append(pageAnnotation.getComment());
            }
            comment = buf.toString();
        } else if (pageAnnotation instanceof CancelAnnotation) {
            comment = "作废";
        } else if (pageAnnotation instanceof UndoCancelAnnotation) {
            comment = "撤销作废";
        } else {
            // The correction remark comes first, and a non-empty comment is appended after a blank
            // line. For example, remark "R" and comment "C" give "R\n\nC". With no remark, the
            // comment alone is shown.
            comment = pageAnnotation.getCorrectionRemark();
            if (comment == null) {
                comment = pageAnnotation.getComment();
            } else {
                if (pageAnnotation.getComment() != null && !pageAnnotation.getComment().isEmpty()) {
                    comment += "\n\n" + pageAnnotation.getComment();
                }
            }
        }
        commentLabel.setText(comment);

        // 文字注释显示
        commentLabel.setVisible(comment != null && !comment.isEmpty());
        // An empty or null comment hides the label and frees its space.
        commentLabel.setManaged(commentLabel.isVisible());
        final AnnotationFontType type = PageAnnotation.parseFontType(pageAnnotation.getFont());
        // Fonts smaller than 12 are raised to 12. For example, a parsed size of 9 displays at 12,
        // and 16 stays 16.
        final int size = Math.max(12, PageAnnotation.parseFontSize(pageAnnotation.getFont()));
        commentLabel.setFont(Font.font(type.getFontFamilyName(), size));
        // The same family and size are also set as an inline style, because inline CSS takes
        // priority over stylesheet rules that could otherwise override setFont.
        commentLabel.setStyle("-fx-font-family: '" + type.getFontFamilyName() + "'; -fx-font-size: " + size);

        // 作者名称左侧显示图标
        if (pageAnnotation instanceof BookmarkAnnotation) {
            // 书签直接在作者名之前显示图标
            if (bookmarkIcon == null) {
                // The path is built only once per cell. Later updates only recolour it.
                bookmarkIcon = new SVGPath();
                bookmarkIcon.setContent("m 0,9.184 v 15 H 1.991 L 5.5,19.057 9.007,24.184 H 11 v -15 z");
            }
            bookmarkIcon.setFill(pageAnnotation.getColor());
            authorNameLabel.setGraphic(bookmarkIcon);
            authorNameLabel.setGraphicTextGap(8);
            // Clearing the inline style leaves the SVG as the only graphic. Other annotation types
            // get their icon through a CSS graphic URL instead.
            authorNameLabel.setStyle(null);
            commentLabel.setLineSpacing(10);
        } else {
            // 其他批注图标显示于作者姓名左侧
            authorNameLabel.setStyle("-fx-graphic:url('/images/filepageview/annotation/" + pageAnnotation.getType().getIconFileName() + "')");
        }

        // The "cancelled" class is toggled to match isCancelled(), so repeated updates never stack
        // it.
        if (pageAnnotation.isCancelled()) {
            FXUtil.addStyleClassSafe("cancelled", this);
        } else {
            FXUtil.removeStyleClassSafe("cancelled", this);
        }

        if (pageAnnotation.getPageBox() != null) {
            // Asks the annotation's page box to lay out again after the cell changes, if the
            // annotation has one.
            pageAnnotation.getPageBox().requestLayout();
        }
    }

    /**
     * Removes the reply from both the data list and the box. When no reply cells remain, the
     * expand toggle is hidden, but the empty box stays attached.
     */
    public void removeReply(ReplyAnnotationBase reply, PageAnnotationCell replyCell) {
        if (replies != null) {
            replies.remove(reply);
        }
        if (replyListBox != null) {
            replyListBox.getChildren().remove(replyCell);
            // The toggle's selected state is left as it is, so the shared expanded set still
            // records this id.
            if (replyListBox.getChildren().isEmpty()) {
                expandToggleButton.setVisible(false);
            }
        }
    }

    /**
     * On the first reply, creates the reply box and wires it to the toggle. Later calls only
     * append to it.
     */
    public void addReply(ReplyAnnotationBase reply, PageAnnotationCell replyCell) {
        if (replies == null) {
            replies = new ArrayList<>();
        }
        replies.add(reply);
        if (replyListBox == null) {
            replyListBox = new VBox();
            replyListBox.getStyleClass().add("reply_list_box");
            // The reply box shows and takes space only while the toggle is selected.
            replyListBox.visibleProperty().bind(expandToggleButton.selectedProperty());
            replyListBox.managedProperty().bind(expandToggleButton.selectedProperty());
            // Keeps the static expanded-id set in step with the toggle, so the state survives when
            // the cell is rebuilt.
            expandToggleButton.selectedProperty().addListener((ChangeListener<Boolean>) (observable, oldValue, newValue) -> {
                if (newValue) {
                    expandedAnnotationIdSet.add(pageAnnotation.getId());
                } else {
                    expandedAnnotationIdSet.remove(pageAnnotation.getId());
                }
            });
            expandToggleButton.setVisible(true);
            getChildren().add(replyListBox);
        }
        replyListBox.getChildren().add(replyCell);
        expandToggleButton.setVisible(true);

        // Selects the toggle again if this annotation was expanded earlier, which opens the new
        // reply box.
        if (expandedAnnotationIdSet.contains(pageAnnotation.getId())) {
            expandToggleButton.setSelected(true);
        }
    }

    /**
     * Recurses up the chain of enclosing cells, so a nested reply ends up visible with every
     * ancestor opened.
     */
    public void expand() {
        expandToggleButton.setSelected(true);
        PageAnnotationCell parentCell = getParentAnnotationController();
        if (parentCell != null) {
            parentCell.expand();
        }
    }

    /**
     * Walks up the scene graph past intermediate containers such as reply boxes, and returns null
     * for a top-level cell or one that is not attached.
     */
    public PageAnnotationCell getParentAnnotationController() {
        Parent parent = getParent();
        while (parent != null && !(parent instanceof PageAnnotationCell)) {
            parent = parent.getParent();
        }
        return (PageAnnotationCell) parent;
    }
}

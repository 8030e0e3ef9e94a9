/*
 * Base class for annotations drawn over a document page. It keeps each annotation's record data
 * and builds the JavaFX nodes that show it inside a PageBox. The public layoutInPageBox creates
 * one Group per annotation on first call, with mouse handlers, a serial-number label, a tooltip
 * and any adjust handles. It then asks the subclass to draw its shape, places the optional comment
 * box, and stacks REPLY-type replies beneath it. Visibility flags are properties bound to the
 * group and label, and the graphics flags cascade down the reply tree. Adjust handles follow a
 * fixed order: createAdjustHandles builds them, the next layout attaches them, and the state
 * returned by startAdjust is fed to each adjust call during a drag.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandleIconType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.HorResizeHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.RoundHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.mrp.web.jsonEntity.client.AnnotationOtherParams;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationJson;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.StringJoiner;
import java.util.StringTokenizer;

import javafx.animation.FadeTransition;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.geometry.HPos;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.HLineTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.Shape;
import javafx.scene.shape.StrokeLineCap;
import javafx.scene.shape.StrokeLineJoin;
import javafx.scene.shape.VLineTo;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;
import javafx.util.Duration;

/**
 * Subclasses supply the type, the drawing-parameter string, the shape drawing and the interactive
 * update. This class owns grouping, comments, tooltip, styling and record fields.
 */
public abstract class PageAnnotation {
  
  /**
   * Map keys for the two comment handles that createAdjustHandles adds to non-inline annotations.
   * startAdjust and adjust compare handle names against these keys to pick their branch.
   */
  private static final String MOVE_COMMENT_HANDLE_NAME = "_MoveComment";
  private static final String RESIZE_COMMENT_HANDLE_NAME = "_ResizeComment";

  /**
   * Font strings have the form "family, size". updateTextFont only applies a font when the string
   * contains a comma, and parseFontType and parseFontSize split it at the first comma.
   */
  public static final String DEFAULT_FONT = AnnotationFontType.DEFAULT + ", " + 10;

  /**
   * Separator used in the tooltip. addRepliesToTooltip shortens it by two characters per nesting
   * level so that indent plus line keeps the same total width.
   */
  public static final String TOOLTIP_SEP_LINE = "--------------------------------------------";

  /**
   * A transparent wide stroke gives thin shapes a larger area that reacts to the mouse.
   * updateThickPath multiplies the width by the zoom, so the hit band grows and shrinks with the
   * page.
   */
  protected static final Color THICK_PATH_COLOR = Color.TRANSPARENT;
  protected static final double THICK_PATH_WIDTH = 30;
  
  /**
   * Cap, in unscaled text units, for the width of an auto-sized comment. It is also the starting
   * width when a resize begins on a comment that has no stored width.
   */
  protected static final double LABEL_MAX_WIDTH = 200;

  protected static double INVALID_VALUE = 10000;

  protected double MIN_SIZE_IN_PT = 0.7086614173228346;

  /**
   * Returns false as soon as any argument exactly equals INVALID_VALUE, and true when called with
   * no arguments.
   */
  protected boolean allValid(double... values) {
    for (double value : values) {
      if (value == INVALID_VALUE) {
        return false;
      }
    }
    return true;
  }

  private int id;
  private int replyTo;
  
  private int fileProofRecordId;
  private int pageNo;
  private int authorId;
  private String authorName;
  private Date createTime;
  private Date updateTime;
  private String comment;
  private String correction;
  private boolean cancelled;

  private Color color = Color.RED;
  private int lineWidth = 1;
  private String font = DEFAULT_FONT;
  
  /**
   * Comment-box offsets, in content points, measured from getReplyDisplayPosition. A box width of
   * 0 means the comment sizes itself: it stays unwrapped up to LABEL_MAX_WIDTH and wraps beyond
   * that.
   */
  private double commentOffsetX;
  private double commentOffsetY;
  private double commentBoxWidth;
  
  /**
   * Stays null until the first addReply, so every reader checks for null or empty first.
   */
  protected List<ReplyAnnotationBase> replies = null;

  /**
   * Created on the first layoutInPageBox call. Until then startBlink, setEditing,
   * requestUpdateTooltip and removeFromPageBox do nothing to the scene.
   */
  private Group group;
  private Text commentText;
  private Rectangle commentBorder;
  private Tooltip tooltip;
  protected Label snLabel;
  /**
   * A LinkedHashMap keyed by handle name, filled by createAdjustHandles. The insertion order is
   * the order in which layoutInPageBox adds the handles to the group.
   */
  protected Map<String, AdjustHandle> adjustHandles = null;
  private FadeTransition fadeTransition = null;

  private PageBox pageBox;
  
  /**
   * While true, layoutInPageBox creates the tooltip but does not install it. setEditing installs
   * or removes it when the flag changes after the group exists.
   */
  private boolean editing; // 编辑时要暂时取消注释Tooltip

  /**
   * The serial label's text and visibility are bound to snInPage and snVisible. The group's
   * visibility is bound to graphicsVisible, and for replies also to replyGraphicsVisible.
   */
  private final SimpleIntegerProperty snInPage = new SimpleIntegerProperty(0);
  private final SimpleBooleanProperty snVisible = new SimpleBooleanProperty(false);
  private final SimpleBooleanProperty graphicsVisible = new SimpleBooleanProperty(false); // 是否绘制该批注图形
  private final SimpleBooleanProperty replyGraphicsVisible = new SimpleBooleanProperty(false); // 是否绘制该批注为其他批注的回复产生的图形
  private final SimpleBooleanProperty commentsVisible = new SimpleBooleanProperty(false); // 是否绘制该批注的注释

  public PageBox getPageBox() {
    return pageBox;
  }

  public abstract AnnotationType getType();

  public int getId() {
    return id;
  }

  public void setId(int id) {
    this.id = id;
  }

  public int getReplyTo() {
    return replyTo;
  }

  public void setReplyTo(int replyTo) {
    this.replyTo = replyTo;
  }

  public int getFileProofRecordId() {
    return fileProofRecordId;
  }

  public void setFileProofRecordId(int fileProofRecordId) {
    this.fileProofRecordId = fileProofRecordId;
  }

  public int getPageNo() {
    return pageNo;
  }

  public void setPageNo(int pageNo) {
    this.pageNo = pageNo;
  }

  public int getAuthorId() {
    return authorId;
  }

  public void setAuthorId(int authorId) {
    this.authorId = authorId;
  }

  public String getAuthorName() {
    return authorName;
  }

  public void setAuthorName(String authorName) {
    // Changing any field shown in the tooltip rebuilds its text, but only once a tooltip exists.
    // Before that, layoutInPageBox builds the text when it creates the tooltip.
    this.authorName = authorName;
    updateTooltip();
  }

  public Date getCreateTime() {
    return createTime;
  }

  public void setCreateTime(Date createTime) {
    this.createTime = createTime;
    updateTooltip();
  }

  public Date getUpdateTime() {
    return updateTime;
  }

  public void setUpdateTime(Date updateTime) {
    this.updateTime = updateTime;
    updateTooltip();
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
    updateTooltip();
  }

  public String getCorrection() {
    return correction;
  }

  public void setCorrection(String correction) {
    this.correction = correction;
  }

  public boolean isCancelled() {
    return cancelled;
  }

  public void setCancelled(boolean cancelled) {
    this.cancelled = cancelled;
  }

  public double getCommentOffsetX() {
    return commentOffsetX;
  }

  public void setCommentOffsetX(double commentOffsetX) {
    this.commentOffsetX = commentOffsetX;
  }

  public double getCommentOffsetY() {
    return commentOffsetY;
  }

  public void setCommentOffsetY(double commentOffsetY) {
    this.commentOffsetY = commentOffsetY;
  }
  
  public double getCommentBoxWidth() {
    return commentBoxWidth;
  }

  public void setCommentBoxWidth(double commentBoxWidth) {
    this.commentBoxWidth = commentBoxWidth;
  }

  public BooleanProperty graphicsVisibleProperty() {
    return graphicsVisible;
  }
  

  /**
   * Sets the flag here and on every direct reply. Since replies are PageAnnotations, their own
   * setter carries it down the whole reply tree.
   */
  public void setGraphicsVisible(boolean visible) {
    this.graphicsVisible.set(visible);
    
    if (!Util.isNullOrEmpty(replies)) {
      for (ReplyAnnotationBase reply : replies) {
        reply.setGraphicsVisible(visible);
      }
    }
  }
  

  public boolean isGraphicsVisible() {
    return this.graphicsVisible.get();
  }
  

  public BooleanProperty replyGraphicsVisibleProperty() {
    return replyGraphicsVisible;
  }
  
  /**
   * Cascades like setGraphicsVisible. Only ReplyAnnotationBase groups bind to this flag, together
   * with graphicsVisible.
   */
  public void setReplyGraphicsVisible(boolean visible) {
    this.replyGraphicsVisible.set(visible);

    if (!Util.isNullOrEmpty(replies)) {
      for (ReplyAnnotationBase reply : replies) {
        reply.setReplyGraphicsVisible(visible);
      }
    }
  }

  public boolean isReplyGraphicsVisible() {
    return replyGraphicsVisible.get();
  }
  

  public BooleanProperty snVisibleProperty() {
    return snVisible;
  }

  public boolean isSnVisible() {
    return snVisible.get();
  }
  

  public void setSnVisible(boolean snVisible) {
    this.snVisible.set(snVisible);
  }

  public BooleanProperty commentsVisibleProperty() {
    return commentsVisible;
  }
  
  public boolean isCommentsVisible() {
    return commentsVisible.get();
  }

  public void setCommentsVisible(boolean commentsVisible) {
    this.commentsVisible.set(commentsVisible);
  }
  
  public IntegerProperty snInPageProperty() {
    return snInPage;
  }

  public int getSnInPage() {
    return snInPage.get();
  }

  public void setSnInPage(int snInPage) {
    this.snInPage.set(snInPage);
  }

  
  public List<ReplyAnnotationBase> getReplies() {
    // Callers get a read-only view, or an empty list when no reply was ever added, so the only way
    // to change the list is addReply or removeReply.
    return replies == null ? Collections.emptyList() : Collections.unmodifiableList(replies);
  }

  /**
   * A reply already in the list is not added a second time, but its back-reference is set to this
   * annotation on every call.
   */
  public void addReply(ReplyAnnotationBase reply) {
    if (replies == null) {
      replies = new ArrayList<>();
    }
    if (!replies.contains(reply)) {
      replies.add(reply);
    }
    reply.setReplyToAnnotation(this);
  }
  

  /**
   * Only removes the list entry. The reply keeps its back-reference and its group stays in the
   * PageBox until removeFromPageBox is called on it.
   */
  public void removeReply(ReplyAnnotationBase reply) {
    if (replies != null) {
      replies.remove(reply);
    }
  }

  /**
   * Subclass hook that draws the shape into the shared group. It runs after pageBox is stored and
   * before the comment and replies are placed; offsets are in content points.
   */
  protected abstract void layoutInPageBox(PageBox pageBox, Group group, double offsetX, double offsetY);

  
  /**
   * Safe to call on every PageBox layout pass: node creation happens once, and later calls only
   * re-attach missing nodes and reposition everything.
   */
  public final void layoutInPageBox(PageBox pageBox, double offsetX, double offsetY) {
    
    
    if (group == null) {
      
      group = new Group();
      // A reply's graphics show only when both its own flag and the reply-graphics flag are true.
      if (this instanceof ReplyAnnotationBase) {
        group.visibleProperty().bind(graphicsVisible.and(replyGraphicsVisible));
      }
      else {
        group.visibleProperty().bind(graphicsVisible);
      }
      // Unmanaged, so the PageBox layout neither sizes nor moves the group; all children are
      // placed explicitly at absolute positions.
      group.setManaged(false);
      group.setLayoutX(0);
      group.setLayoutY(0);
      group.getStyleClass().add("page_annotation_group");
      
      
      // Every press selects the annotation. The context-menu event carrying the screen point is
      // fired on both press and release because platforms differ on which of the two reports the
      // popup trigger.
      group.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
        
        EventBus.getInstance().fireEvent(new SelectPageAnnotationEvent(this, 1));
        if (event.isPopupTrigger()) {
          
          EventBus.getInstance().fireEvent(new SelectPageAnnotationEvent(this, group, new Point2D(event.getScreenX(), event.getScreenY())));
        }
      });
      group.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
        if (event.isPopupTrigger()) {
          
          EventBus.getInstance().fireEvent(new SelectPageAnnotationEvent(this, group, new Point2D(event.getScreenX(), event.getScreenY())));
        }
      });

      // Created once alongside the group; text and visibility follow the bound properties from
      // then on.
      snLabel = new Label();
      snLabel.getStyleClass().add("annotation_sn_label");
      snLabel.setManaged(false);
      group.getChildren().add(snLabel);
      snLabel.textProperty().bind(snInPage.asString());
      snLabel.visibleProperty().bind(snVisible);
    }

    // Handles built by createAdjustHandles only appear after this step, so a new handle set needs
    // another layout pass to become visible.
    if (adjustHandles != null) {
      for (AdjustHandle adjustHandle : adjustHandles.values()) {
        if (adjustHandle.getParent() != group) {
          group.getChildren().add(adjustHandle);
        }
      }
    }
    
    // A null tooltip is rebuilt here. requestUpdateTooltip relies on this by nulling the tooltip
    // and requesting a layout.
    if (tooltip == null) {
      tooltip = new Tooltip();
      tooltip.setMaxWidth(500);
      tooltip.setWrapText(true);
      tooltip.setStyle("-fx-font-size:12px; -fx-font-family: monospace");
      if (!editing) {
        Tooltip.install(group, tooltip);
      }
        
      updateTooltip();
    }

    // The group is added once. After removeFromPageBox it is re-added on the next layout.
    if (group.getParent() != pageBox) {
      pageBox.getChildren().add(group);
    }

    
    // Stored before the subclass layout and layoutComment, because layoutComment converts
    // coordinates through pageBox.
    this.pageBox = pageBox;
    
    layoutInPageBox(pageBox, group, offsetX, offsetY);
    
    Point2D startPoint = null; // 回复图形本身所在的位置（这个位置根据实际情况由子类决定）
    
    // Inline types (INSERT, CORRECTION) and empty comments never get a separate comment box.
    boolean needShowComment = this.isCommentsVisible() && !Util.isNullOrEmpty(comment) && !isCommentDisplayInline(); // 是否需要绘制注释
    
    AdjustHandle moveCommentHandle = this.getAdjustHandleByName(MOVE_COMMENT_HANDLE_NAME);
    AdjustHandle resizeCommentHandle = this.getAdjustHandleByName(RESIZE_COMMENT_HANDLE_NAME);
    

    if (needShowComment) {
      
      startPoint = getReplyDisplayPosition();
      
      startPoint = new Point2D(startPoint.getX(), startPoint.getY());
      
      // The box starts 5 pt below the reply anchor plus the user's drag offset. Its returned
      // height in points moves the reply anchor below the box.
      double commentBoxHeight = layoutComment(
          offsetX + startPoint.getX() + commentOffsetX,
          offsetY + startPoint.getY() + commentOffsetY + 5,
          moveCommentHandle, resizeCommentHandle);
      
      // Example: anchor y 100 with a box 12 pt tall gives replies an anchor at y 117 (100 + 12 +
      // 5). The comment's own offset is not added here.
      startPoint = new Point2D(startPoint.getX(), startPoint.getY() + commentBoxHeight + 5); // 回复文字下和下一个回复文字一定有一个空白Y的间距 
    }
    else {
      // Hides the comment when it is not needed. layoutComment adds the border and text back
      // together when the comment is shown again.
      if (commentText != null && commentText.getParent() != null) {
        group.getChildren().remove(commentText);
        group.getChildren().remove(commentBorder);
      }
      if (moveCommentHandle != null) {
        moveCommentHandle.setVisible(false);
      }
      if (resizeCommentHandle != null) {
        resizeCommentHandle.setVisible(false);
      }
    }
    
    // 依次布局类型为回复的批注
    if (!(this instanceof ReplyAnnotationBase) && !Util.isNullOrEmpty(replies)) {
      
      // With no comment box, replies start directly at the reply anchor.
      if (startPoint == null) {
        
        startPoint = getReplyDisplayPosition();
        
        startPoint = new Point2D(startPoint.getX(), startPoint.getY());
      }
      // Each REPLY-type reply sits 10 pt below the previous one. Example: two replies reporting a
      // layout Y offset of 20 are placed at anchor+10 and anchor+40. Other reply types, such as
      // CANCEL, are not laid out here.
      double replyYOffset = 0;
      for (ReplyAnnotationBase reply : replies) {
        if (reply.getType() == AnnotationType.REPLY) {
          reply.layoutInPageBox(
              pageBox, 
              offsetX + startPoint.getX(), 
              offsetY + startPoint.getY() + replyYOffset + 10
          );
          replyYOffset += reply.getLayoutYOffset() + 10;
        }
      }
    }
  }

  /**
   * Lays out the comment box at a point given in content points and returns the box height in
   * content points. Text is sized in unscaled units and then scaled by the zoom.
   */
  private double layoutComment(double offsetX, double offsetY, AdjustHandle moveCommentHandle/* 拖动注释的调节点 */, AdjustHandle resizeCommentHandle /* 调整注释宽度的调节点 */) {
    // Text and border are created together on first use, which is why later code tests only
    // commentText.
    if (commentText == null) {
      commentText = new Text();
      commentText.setTextOrigin(VPos.TOP);
      commentText.setFill(Color.BLACK);
      
      commentBorder = new Rectangle();
      updateStrokeAndColor(commentBorder);
      commentBorder.setFill(Color.WHITE);
    }
    // The border is added before the text so that the text draws on top of the white fill.
    if (!group.getChildren().contains(commentText)) {
      group.getChildren().add(commentBorder);
      group.getChildren().add(commentText);
    }

    double lx = snapToPixel(pageBox.convertPosition(offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));

    double ly = snapToPixel(pageBox.convertPosition(offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));

    double scale = pageBox.getZoomScale();

    updateTextFont(commentText);
    commentText.setFill(Color.BLACK);

    commentText.setText(getComment());
    // The wrapping width is reset before measuring, since prefWidth depends on it and a value left
    // over from an earlier pass would skew the measurement.
    commentText.setWrappingWidth(0);

    // Example: with no stored width, text 260 units wide wraps at 200, while text 150 wide stays
    // on one line. A stored width, such as one set by dragging, always wins.
    if (commentBoxWidth == 0) {
      // 如果原文字没有换行，那么要看看原文字的长度
      if (commentText.prefWidth(-1) > LABEL_MAX_WIDTH) {
        commentText.setWrappingWidth(LABEL_MAX_WIDTH);
      }
      else {
        commentText.setWrappingWidth(0);
      }
    }
    else {
      commentText.setWrappingWidth(commentBoxWidth);
    }

    Bounds labelBounds = commentText.getBoundsInLocal();
    
    // Example at zoom 2: text 100 by 14 gives w 200, h 28 and padding 2.8, so the border is
    // snap(205.6)+0.5 wide, and 33.6 / 2 = 16.8 pt is returned.
    double w = labelBounds.getWidth() * scale;
    double h = labelBounds.getHeight() * scale;
    double padding = 1.4 * scale;

    commentBorder.setX(lx);
    commentBorder.setY(ly);
    commentBorder.setWidth(snapToPixel(w + padding * 2) + 0.5);
    commentBorder.setHeight(snapToPixel(h + padding * 2) + 0.5);

    commentText.setLayoutX(lx + padding);
    commentText.setLayoutY(ly + padding);
    // The text is scaled by a transform instead of a larger font so that wrapping width and
    // measurement stay in zoom-independent units; setAll replaces the previous pass's scale.
    commentText.getTransforms().setAll(new Scale(scale, scale));

    // 更新调节点的位置
    if (moveCommentHandle != null) {
      moveCommentHandle.setVisible(true);
      moveCommentHandle.toFront();
      // The move handle is centered on the box's top-left corner.
      setAdjustHandlePosition(moveCommentHandle, Pos.CENTER, lx, ly);
    }

    if (resizeCommentHandle != null) {
      resizeCommentHandle.setVisible(true);
      resizeCommentHandle.toFront();
      // The width handle is centered on the middle of the box's right edge.
      setAdjustHandlePosition(resizeCommentHandle, Pos.CENTER, lx + w + padding * 2 + 1, ly + (h + padding * 2) / 2 + 1);
    }

    return (h + padding * 2) / scale;
  }

  /**
   * Anchor, in content points, for the comment box and replies. The default is the origin, and
   * subclasses override it.
   */
  protected Point2D getReplyDisplayPosition() {
    return Point2D.ZERO;
  }
  

  private void updateTooltip() {
    if (tooltip != null) {
      String tooltipText = this.createTooltipText();
      tooltip.setText(tooltipText);
    }
  }

  /**
   * Builds, in order: author and creation time (only when both are set), a bookmark title, the
   * correction remark, then either the cancel or undo-cancel marker or the labelled comment, and
   * finally the nested reply list.
   */
  public String createTooltipText() {
    StringBuilder buf = new StringBuilder();
    if (authorName != null && createTime != null) {
      buf.append(authorName);
      buf.append('\n').append(Util.DEFAULT_DATE_TIME_FORMAT.get().format(createTime));
    }

    if (this.getType() == AnnotationType.BOOK_MARK) {
      buf.append("\n").append("标题: ").append(this.getParamsString());
    } 

    
    String correctionRemark = getCorrectionRemark();
    if (correctionRemark != null) {
      buf.append('\n').append(correctionRemark);
    }
    
    if (getType() == AnnotationType.CANCEL) {
      buf.append("\n作废");
    }
    else if (getType() == AnnotationType.UNDO_CANCEL) {
      buf.append("\n撤销作废");
    }
    else {
      String comment = getComment();
      if (comment != null && !comment.isEmpty()) {
        String commentLabel;
        if (getType() == AnnotationType.REPLY) {
          commentLabel = "回复";
        } else if (getType() == AnnotationType.BOOK_MARK) {
          commentLabel = "内容";
        }else {
          commentLabel = "注释";
        }
        buf.append("\n").append(commentLabel).append(": ").append(comment);
      }
    }
    
    if (!Util.isNullOrEmpty(replies)) {
      buf.append('\n').append(TOOLTIP_SEP_LINE).append('\n');
      addRepliesToTooltip(buf, replies, 1);
    }
    
    return buf.toString();
  }
  
  /**
   * Recursive: level 1 indents each line by two spaces and shortens the separator by two
   * characters; level 2 uses four and four. Sub-replies are printed right after their parent's
   * separator.
   */
  private void addRepliesToTooltip(StringBuilder buf, List<ReplyAnnotationBase> replies, int level) {
    StringBuilder indent = new StringBuilder();
    for (int i = 0; i < level * 2; i++) { // 每个层次缩进2个空格
      indent.append(' ');
    }
    StringBuilder sepLine = new StringBuilder();
    for (int i = 0; i < TOOLTIP_SEP_LINE.length() - level * 2; i++) { // 每个层次的分割线都缩短以平衡空格占的长度
      sepLine.append('-');
    }
    for (ReplyAnnotationBase reply : replies) {
      buf.append(indent).append(reply.getAuthorName()).append('\n');
      Date replyTime = reply.getCreateTime();
      // A missing reply time prints as an empty line, so every reply block keeps the same line
      // count.
      buf.append(indent).append(replyTime == null ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(replyTime)).append('\n');
      
      if (reply.getType() == AnnotationType.CANCEL) {
        buf.append(indent).append("作废\n");
      }
      else if (reply.getType() == AnnotationType.UNDO_CANCEL) {
        buf.append(indent).append("撤销作废\n");
      }
      else {
        buf.append(indent).append("回复: ").append(reply.getComment()).append('\n');
      }
      
      buf.append(indent).append(sepLine).append('\n');

      List<ReplyAnnotationBase> subReplies = reply.getReplies();
      if (!Util.isNullOrEmpty(subReplies)) {
        addRepliesToTooltip(buf, subReplies, level + 1);
      }
    }
  }
  

  /**
   * Drops the tooltip instead of editing it, so the next layout pass builds and installs a fresh
   * one with current text; the layout request triggers that pass.
   */
  public void requestUpdateTooltip() {
    if (tooltip != null && group != null) {
      Tooltip.uninstall(group, tooltip);
    }
    tooltip = null;
    
    if (pageBox != null) {
      pageBox.requestLayout();
    }
  }
  


  /**
   * Detaches the group but keeps the group and pageBox references, so a later layoutInPageBox
   * reattaches the same nodes. The whole reply tree is detached recursively.
   */
  public void removeFromPageBox() {
    if (group != null) {
      if (pageBox != null) {
        pageBox.getChildren().remove(group);
        pageBox.requestLayout();
      }
      
    }
    if (!Util.isNullOrEmpty(replies)) {
      replies.forEach(PageAnnotation::removeFromPageBox);
    }
  }
  

  /**
   * Paths are unmanaged like the group, so their elements are positioned in PageBox pixels by the
   * subclass.
   */
  protected Path initPath(Group group) {
    Path path = new Path();
    path.setManaged(false);
    group.getChildren().add(path);
    return path;
  }
  

  protected Path initThickPath(Group group) {
    Path thickPath = new Path();
    thickPath.setManaged(false);
    thickPath.setStroke(THICK_PATH_COLOR);
    thickPath.setFill(null);
    thickPath.setStrokeLineCap(StrokeLineCap.ROUND);
    thickPath.setStrokeLineJoin(StrokeLineJoin.ROUND);
    group.getChildren().add(thickPath);
    return thickPath;
  }
  

  /**
   * Copies the visible path's elements so the hit band follows the same outline. Example: at zoom
   * 1.5 the band is 45 pixels wide.
   */
  protected void updateThickPath(Path thickPath, Path path, double zoomScale) {
    thickPath.getElements().setAll(path.getElements());
    thickPath.setStrokeWidth(THICK_PATH_WIDTH * zoomScale);
  }
  

  public abstract String getParamsString();
  

  public abstract void setParamsString(String params);
  

  /**
   * Here only the comment border is restyled; subclass shapes pick up color and width in their own
   * layout.
   */
  public void updateStyle() {
    if (commentText != null) {
      updateStrokeAndColor(commentBorder);
      commentBorder.setFill(Color.WHITE);
    }
  }
  

  /**
   * These types show their text inside the shape, so they get no comment box and no move or resize
   * handles.
   */
  protected boolean isCommentDisplayInline() {
    return getType() == AnnotationType.INSERT
      || getType() == AnnotationType.CORRECTION
        ;
  }
  
  
  public abstract boolean update(Point2D startPoint, Point2D currentPoint, EventType<?> type, int shapeState /* 0 1 2 begin 中间 end */, boolean rightMouseDown);
  
  public Color getColor() {
    return color;
  }

  public String getFont() {
    return font;
  }

  /**
   * The font is only read during layout, so a change requests a layout pass instead of touching
   * nodes.
   */
  public void setFont(String font) {
    this.font = font;
    if (pageBox != null) {
      
      pageBox.requestLayout();
    }
  }

  public void setColor(Color color) {
    this.color = color;
    updateStyle();
  }
  

  public int getLineWidth() {
    return lineWidth;
  }

  public void setLineWidth(int lineWidth) {
    this.lineWidth = lineWidth;
    updateStyle();
  }
  

  /**
   * Formats each value with at most one decimal and a '.' separator regardless of the default
   * locale, so split can read it back. Example: (3.0, 12.34) gives "3,12.3".
   */
  protected String join(double... params) {
    DecimalFormat df = new DecimalFormat("0.#", DecimalFormatSymbols.getInstance(Locale.ROOT));
    StringJoiner sj = new StringJoiner(",");
    Arrays.stream(params).forEach(v -> sj.add(df.format(v)));
    return sj.toString();
  }
  

  /**
   * Inverse of join. StringTokenizer skips empty tokens, so "1,,2" yields two values and an empty
   * string yields an empty array; a non-numeric token throws NumberFormatException.
   */
  protected double[] split(String str) {
    StringTokenizer st = new StringTokenizer(str, ",");
    double[] ret = new double[st.countTokens()];
    for (int i = 0; i < ret.length; i++) {
      ret[i] = Double.parseDouble(st.nextToken());
    }
    return ret;
  }

  /**
   * Copies every stored field from the JSON record through the setters, so tooltip, style and
   * layout requests fire along the way.
   */
  public void updateFromJson(PageAnnotationJson pageAnnotationJson) {
    setId(pageAnnotationJson.getId());
    setReplyTo(pageAnnotationJson.getReplyTo());
    setFileProofRecordId(pageAnnotationJson.getFileProofRecordId());
    setPageNo(pageAnnotationJson.getPageNo());
    setAuthorId(pageAnnotationJson.getAuthorId());
    setAuthorName(pageAnnotationJson.getAuthorName());
    setCreateTime(pageAnnotationJson.getCreateTime());
    setUpdateTime(pageAnnotationJson.getUpdateTime());
    setComment(pageAnnotationJson.getComment());
    setCorrection(pageAnnotationJson.getCorrection());
    setColor(intToColor(pageAnnotationJson.getColor()));
    // An empty stored font falls back to DEFAULT_FONT, so updateTextFont always finds a "family,
    // size" string.
    setFont(Util.isNullOrEmpty(pageAnnotationJson.getFont()) ? DEFAULT_FONT : pageAnnotationJson.getFont());
    setLineWidth(pageAnnotationJson.getLineWidth());
    setParamsString(pageAnnotationJson.getParams());
    setCancelled(pageAnnotationJson.isCancelled());
    
    // Comment placement travels as a separate JSON string. If it is absent or fails to parse, the
    // error is printed and a default AnnotationOtherParams supplies the offsets and width.
    String otherParams = pageAnnotationJson.getOtherParams();
    AnnotationOtherParams otherParamsObj = null;
    if (!Util.isNullOrEmpty(otherParams)) {
      try {
        otherParamsObj = Util.getObjectMapper().readValue(otherParams, AnnotationOtherParams.class);
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    if (otherParamsObj == null) {
      otherParamsObj = new AnnotationOtherParams();
    }

    setCommentOffsetX(otherParamsObj.getCommentOffsetX());
    setCommentOffsetY(otherParamsObj.getCommentOffsetY());
    setCommentBoxWidth(otherParamsObj.getCommentBoxWidth());
  }

  /**
   * Fades between full and 0.2 opacity, 300 ms per leg for 15 legs (4.5 s). Fifteen is odd, so the
   * animation ends at 0.2, and the finish handler restores full opacity. Calling again while
   * blinking restarts the same transition.
   */
  public void startBlink() {
    if (group == null) {
      return;
    }

    
    if (fadeTransition == null) {
      fadeTransition = new FadeTransition(Duration.millis(300), group);
      fadeTransition.setFromValue(1);
      fadeTransition.setToValue(0.2);
      fadeTransition.setCycleCount(15);
      fadeTransition.setAutoReverse(true);

      fadeTransition.setOnFinished(e -> {
        fadeTransition = null;
        group.setOpacity(1);
      });
    }
    fadeTransition.playFromStart();
  }

  /**
   * Stopping midway leaves whatever opacity the fade had reached, so it is reset to 1 here too.
   */
  public void stopBlink() {
    if (fadeTransition != null) {
      fadeTransition.stop();
      fadeTransition = null;
      group.setOpacity(1);
    }
  }

  /**
   * Packs the color as ARGB, 8 bits per channel, truncating rather than rounding. Example: opaque
   * red gives 0xFFFF0000, and a channel of 0.5 becomes 127.
   */
  public static int colorToInt(Color color) {
    int r = (int) (color.getRed() * 255);
    int g = (int) (color.getGreen() * 255);
    int b = (int) (color.getBlue() * 255);
    
    int a = (int) (color.getOpacity() * 255);
    return (a & 0xFF) << 24
        | (r & 0xFF) << 16
        | (g & 0xFF) << 8
        | (b & 0xFF) << 0;
  }
  
  /**
   * Unpacks the ARGB layout written by colorToInt. A stored value of 0 yields fully transparent
   * black.
   */
  private static Color intToColor(int color) {
    double r = ((color >> 16) & 0xFF) / 255.0;
    double g = ((color >> 8) & 0xFF) / 255.0;
    double b = ((color >> 0) & 0xFF) / 255.0;
    double a = ((color >> 24) & 0xFF) / 255.0;
    return new Color(r, g, b, a);
  }

  /**
   * Also sets a transparent fill, which is why callers such as layoutComment and updateStyle set
   * their white fill afterwards.
   */
  protected void updateStrokeAndColor(Shape shape) {
    if (shape != null) {
      Color color = getColor();
      if (color == null) {
        color = Color.RED;
      }
      shape.setStrokeWidth(getLineWidth());
      shape.setStroke(color);
      shape.setStrokeLineCap(StrokeLineCap.ROUND);
      shape.setStrokeLineJoin(StrokeLineJoin.ROUND);
      shape.setFill(Color.TRANSPARENT);
    }
  }


  /**
   * Applies the family and size from the font string; without a comma the font is reset to null,
   * so the text falls back to JavaFX's default font.
   */
  protected void updateTextFont(Text text) {
    if (!Util.isNullOrEmpty(font) && font.contains(",")) {
      AnnotationFontType type = parseFontType(font);
      int size = parseFontSize(font);
      
      String family = type.getFontFamilyName();
      
      text.setFont(Font.font(family, size));
    } else {
      text.setFont(null);
    }
  }
  

  /**
   * Odd line widths are centered on a half pixel so a 1-pixel stroke covers exactly one pixel
   * column. Example: 10.3 gives 10.5 at width 1 and 10 at width 2.
   */
  protected double snapToPixel(double value) {
    if (getLineWidth() % 2 == 1) {
      return Math.round(value) + 0.5;
    }
    else {
      return Math.round(value);
    }
  }

  public boolean isAnnotationTooSmall() {
    return false;
  }

  /**
   * Takes a snapshot now and returns an action that restores it later through the setters, so
   * style, tooltip and layout refresh on restore. Id, author and times are not part of the
   * snapshot; drawing params only when requested.
   */
  public Runnable getCancelAction(boolean includeDrawingParams /* 是否包含绘制图形的参数 */) {
    
    String params = includeDrawingParams ? this.getParamsString() : null;

    int oldPageNo = this.getPageNo();
    int oldLineWidth = this.getLineWidth();
    String oldCorrection = this.getCorrection();
    String oldComment = this.getComment();
    Color oldColor = this.getColor();
    String oldFont = this.getFont();
    int oldReplyTo = this.getReplyTo();
    boolean oldCancelled = this.isCancelled();
    double oldCommentOffsetX = this.getCommentOffsetX();
    double oldCommentOffsetY = this.getCommentOffsetY();
    double oldCommentBoxWidth = this.getCommentBoxWidth();
    
    Runnable action = () -> {
      
      // 恢复原有属性
      this.setPageNo(oldPageNo);
      this.setLineWidth(oldLineWidth);
      this.setColor(oldColor);
      this.setCorrection(oldCorrection);
      this.setComment(oldComment);
      this.setFont(oldFont);
      this.setReplyTo(oldReplyTo);
      this.setCancelled(oldCancelled);
      this.setCommentOffsetX(oldCommentOffsetX);
      this.setCommentOffsetY(oldCommentOffsetY);
      this.setCommentBoxWidth(oldCommentBoxWidth);
      if (includeDrawingParams) {
        this.setParamsString(params);
      }
    };
    
    return action;
  }

  /**
   * Traces the outline clockwise in screen coordinates (y grows downward), starting just right of
   * the top-left corner and ending back at that point after the last arc.
   */
  protected void drawRoundedRect(Path path, double x, double y, double w, double h, double r) {
    // 左上角开始
    // 顺时针绘制
    path.getElements().addAll(
      
      new MoveTo(x + r, y),
      
      
      new HLineTo(x + w - r),

      
      new ArcTo(r, r, 0, x + w, y + r, false, true),

      
      new VLineTo(y + h - r),

      
      new ArcTo(r, r, 0, x + w - r, y + h, false, true),

      
      new HLineTo(x + r),

      
      new ArcTo(r, r, 0, x, y + h - r, false, true),

      
      new VLineTo(y + r),
      
      new ArcTo(r, r, 0, x + r, y, false, true)
    );
  }

  protected void drawPolygonWithRoundedCorners(Path path, double radius, List<Point2D> points) {
    drawPolygonWithRoundedCorners(path, radius, points.toArray(new Point2D[points.size()]));
  }

  /**
   * Each consecutive triple of points rounds the corner at its middle point. The first triple adds
   * the MoveTo and the last adds the final LineTo. Example: four points round the corners at
   * points 1 and 2; fewer than three points draw nothing.
   */
  protected void drawPolygonWithRoundedCorners(Path path, double radius, Point2D... points) {
    for (int i = 0; i < points.length - 2; i++) {
      Point2D p1 = points[i];
      Point2D p2 = points[i + 1];
      Point2D p3 = points[i + 2];
      path.getElements().addAll(drawRoundedCorner(
          i == 0, 
          i == points.length - 3,
          p2,
          p1,
          p3,
          radius
      ));
    }
  }

  /**
   * Meant for axis-aligned corners: the incoming leg's larger component decides horizontal-in or
   * vertical-in. The radius is capped at a third of both legs. Example: p1 (0,0), corner (30,0),
   * p2 (30,60), radius 20 gives r 10, an arc from (20,0) to (30,10), sweep true.
   */
  private List<PathElement> drawRoundedCorner(
      boolean toP1, 
      boolean toP2,
      Point2D angularPoint /* 拐角顶点 */, 
      Point2D p1, 
      Point2D p2,
      double radius/*圆角半径*/
  ) {
    
    double dxAP1 = (angularPoint.getX() - p1.getX());
    double dyAP1 = (angularPoint.getY() - p1.getY());
    double dxAP1Abs = Math.abs(dxAP1);
    double dyAP1Abs = Math.abs(dyAP1);
    
    double dxP2A = (p2.getX() - angularPoint.getX());
    double dyP2A = (p2.getY() - angularPoint.getY());
    double dxP2AAbs = Math.abs(dxP2A);
    double dyP2AAbs = Math.abs(dyP2A);
    
    
    double r;
    Point2D p1Cross;
    Point2D p2Cross;
    boolean sweepFlag;

    if (dxAP1Abs > dyAP1Abs) {
      
      // The one-third cap leaves room for the neighbouring corner on the same leg, so two arcs
      // never overlap along it.
      r = Math.min(Math.min(dxAP1Abs/3, dyP2AAbs/3), radius); 
      p1Cross = new Point2D(angularPoint.getX() - Math.signum(dxAP1) * r, angularPoint.getY());
      p2Cross = new Point2D(angularPoint.getX(), angularPoint.getY() + Math.signum(dyP2A) * r);

      sweepFlag = Math.signum(dxAP1) * Math.signum(dyP2A) > 0;
    }
    else {
      
      r = Math.min(Math.min(dyAP1Abs/3, dxP2AAbs/3), radius); 
      p1Cross = new Point2D(angularPoint.getX(), angularPoint.getY() - Math.signum(dyAP1) * r);
      p2Cross = new Point2D(angularPoint.getX() + Math.signum(dxP2A) * r, angularPoint.getY());
      sweepFlag = Math.signum(dyAP1) * Math.signum(dxP2A) < 0;
    }

    List<PathElement> elements = new ArrayList<>();
    
    if (toP1) {
      elements.add(new MoveTo(p1.getX(), p1.getY()));
    }
    elements.add(new LineTo(p1Cross.getX(), p1Cross.getY()));
    elements.add(new ArcTo(
        r, // radiusX
        r, // radiusY
        0, //xAxisRotation
        p2Cross.getX(), // x
        p2Cross.getY(), // y
        false, // largeArcFlag
        sweepFlag // sweepFlag
      )
    );

    
    if (toP2) {
      elements.add(new LineTo(p2.getX(), p2.getY()));
    }
    return elements;
  }
  

  /**
   * Euclidean distance between the two points, in whatever units they are given.
   */
  protected double distance(Point2D p1, Point2D p2) {
    return Math.sqrt((p1.getX() - p2.getX()) * (p1.getX() - p2.getX()) + (p1.getY() - p2.getY()) * (p1.getY() - p2.getY()));
  }
  

  /**
   * The angle is in radians, as Math.cos and Math.sin expect. Example: (0,0), angle 0, distance 5
   * gives (5,0).
   */
  protected Point2D calcPointPosition(double x, double y, double angle, double distance) {
    double dx = distance * Math.cos(angle) + x;
    double dy = distance * Math.sin(angle) + y;
    return new Point2D(dx, dy);
  }

  /**
   * The default null adds no correction line to the tooltip.
   */
  public String getCorrectionRemark() {
    return null;
  }
  

  /**
   * Parses the text after the first comma. Example: "Serif, 14" gives 14. A null string, no comma
   * or a non-integer size falls back to 12, which differs from DEFAULT_FONT's size of 10.
   */
  public static int parseFontSize(String font) {
    int t = font == null ? -1 : font.indexOf(',');
    if (t != -1) {
      try {
        return Integer.parseInt(font.substring(t + 1).trim());
      } catch (NumberFormatException e) {
        return 12; // default
      }
    }
    return 12;
  }
  

  /**
   * Looks up the trimmed text before the first comma. A null string or one without a comma gives
   * AnnotationFontType.DEFAULT.
   */
  public static AnnotationFontType parseFontType(String font) {
    int t = font == null ? -1 : font.indexOf(',');
    if (t != -1) {
      return AnnotationFontType.findByEngName(font.substring(0, t).trim());
    }
    return AnnotationFontType.DEFAULT;
  }
  
  /**
   * Rebuilds the whole handle set: old handles leave the group and the map is cleared. The
   * subclass's handles are followed by the comment handles for non-inline types, all wired to the
   * same mouse handler. The group only receives them on the next layout.
   */
  public final void createAdjustHandles(EventHandler<MouseEvent> mouseEventEventHandler) {
    if (group != null && adjustHandles != null) {
      group.getChildren().removeAll(adjustHandles.values());
    }
    
    if (adjustHandles == null) {
      adjustHandles = new LinkedHashMap<>();
    }
    else {
      adjustHandles.clear();
    }

    List<AdjustHandle> handles = new ArrayList<>(createAdjustHandles());
    if (!isCommentDisplayInline()) {
      handles.add(new RoundHandle(MOVE_COMMENT_HANDLE_NAME, AdjustHandleIconType.MOVE));
      handles.add(new HorResizeHandle(RESIZE_COMMENT_HANDLE_NAME));
    }
    
    for (AdjustHandle handle : handles) {
      handle.addEventHandler(MouseEvent.MOUSE_PRESSED, mouseEventEventHandler);
      handle.addEventHandler(MouseEvent.MOUSE_RELEASED, mouseEventEventHandler);
      handle.addEventHandler(MouseEvent.MOUSE_MOVED, mouseEventEventHandler);
      
      handle.addEventHandler(MouseEvent.MOUSE_DRAGGED, mouseEventEventHandler);
      // A later handle with a duplicate name replaces the earlier one in the map, and the replaced
      // handle is never attached.
      adjustHandles.put(handle.getName(), handle);
    }
  }
  
  /**
   * The emptied map is kept, so getAdjustHandleByName returns null for every name afterwards.
   */
  public void destroyAdjustHandles() {
    if (adjustHandles != null) {
      if (group != null) {
        group.getChildren().removeAll(adjustHandles.values());
      }
      adjustHandles.clear();
    }
  }

  protected List<AdjustHandle> createAdjustHandles() {
    return Collections.emptyList();
  }
  
  protected AdjustHandle getAdjustHandleByName(String name) {
    return adjustHandles == null ? null : adjustHandles.get(name);
  }
  
  /**
   * Returns the start state for adjust: an offset pair for the move handle, or the width as a
   * Double for the resize handle. An unset width is measured from the text and capped at 200,
   * which needs commentText, created by layoutComment.
   */
  public Object startAdjust(AdjustHandle handle) {
    if (handle.getName().equals(MOVE_COMMENT_HANDLE_NAME)) { // 记录当前位置

      return new double[] { commentOffsetX, commentOffsetY };
    }
    else if (handle.getName().equals(RESIZE_COMMENT_HANDLE_NAME)) {
      double startCommentBoxWidth = commentBoxWidth;
      if (startCommentBoxWidth == 0) {
        commentText.setText(getComment());
        commentText.setWrappingWidth(0);
        startCommentBoxWidth = Math.min(LABEL_MAX_WIDTH, commentText.prefWidth(-1));
      }
      return startCommentBoxWidth;
    }
    return null;
  }
  
  /**
   * Applies the drag delta to the start state instead of accumulating per event, so repeated calls
   * during one drag do not drift. Example: start width 150 dragged +30 gives 180; dragged −200 it
   * stops at 10. The new values take effect on the next layout.
   */
  public void adjust(AdjustHandle handle, Object adjustStartState, Point2D startPoint, Point2D currentPoint, boolean shiftDown) {
    if (handle.getName().equals(MOVE_COMMENT_HANDLE_NAME)) { // 调整注释位置
      double[] startCommentOffset = (double[]) adjustStartState;
      double dx = currentPoint.getX() - startPoint.getX();
      double dy = currentPoint.getY() - startPoint.getY();
      commentOffsetX = startCommentOffset[0] + dx;
      commentOffsetY = startCommentOffset[1] + dy;
    }
    else if (handle.getName().equals(RESIZE_COMMENT_HANDLE_NAME)) { // 调整注释宽度
      double startCommentBoxWidth = (Double) adjustStartState;
      double dx = currentPoint.getX() - startPoint.getX();

      commentBoxWidth = Math.max(10, startCommentBoxWidth + dx);
    }
  }
  

  /**
   * Aligns the chosen point of the handle's bounds to (x, y), then snaps. Example: CENTER on a
   * handle 9 wide at x 100 gives 96.5, which snaps to 97.5 at line width 1.
   */
  protected void setAdjustHandlePosition(AdjustHandle handle, Pos pos/* 调节点Pos的哪个位置对其给定的坐标 */, double x, double y) {
    Bounds handleBounds = handle.getBoundsInLocal();
    if (pos.getHpos() == HPos.LEFT) {
      handle.setLayoutX(snapToPixel(x));
    }
    else if (pos.getHpos() == HPos.CENTER) {
      handle.setLayoutX(
          snapToPixel(x - handleBounds.getWidth() / 2 + 1)); 
    }
    else { // RIGHT
      handle.setLayoutX(snapToPixel(x - handleBounds.getWidth() + 1));
    }

    if (pos.getVpos() == VPos.TOP) {
      handle.setLayoutY(snapToPixel(y));
    }
    else if (pos.getVpos() == VPos.CENTER) {
      handle.setLayoutY(snapToPixel(y - handleBounds.getHeight() / 2 + 1));
    }
    else { // BOTTOM
      handle.setLayoutY(snapToPixel(y - handleBounds.getHeight() + 1));
    }
  }

  /**
   * Only toggles installation when both group and tooltip exist; otherwise the stored flag is
   * applied when layoutInPageBox creates the tooltip.
   */
  public void setEditing(boolean editing) {
    this.editing = editing;
    if (group != null) {
      if (tooltip != null) {
        if (editing) {
          Tooltip.uninstall(group, tooltip); // 编辑时要暂时取消批注的Tooltip
        }
        else {
          Tooltip.install(group, tooltip);
        }
      }
    }
  }

  public boolean isEditing() {
    return editing;
  }
}

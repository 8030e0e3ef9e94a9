/*
 * Draws a reply-type annotation as a notched rounded box holding author, creation time and a
 * message, then lays out its nested replies below it, indented. Each layout records in
 * layoutYOffset the height it used, which a parent reads to place the next reply. Move and
 * ResizeLabelBox handles change the comment offset and wrapping width: startAdjust saves the start
 * value, and adjust adds the drag delta to it.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandleIconType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.HorResizeHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.RoundHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationJson;

import java.util.Arrays;
import java.util.List;

import javafx.event.EventType;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.HLineTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.VLineTo;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.scene.transform.Scale;

/**
 * 回复、撤销、作废等 带回复框的反馈意见 的基类
 * 
 * <p>layout(): 先绘制自己, 再绘制回复们
 * 
 */
public abstract class ReplyAnnotationBase extends PageAnnotation {

	protected static final double REPLY_GAP = 10; // 多个回复之间的间隔
	
	private Text label;
	private Path labelBorder;
	protected PageAnnotation replyToAnnotation;    // 被回复的批注
	
	protected double layoutYOffset;   // 在调用layout()后对其子对象的布局偏移
	/**
	 * Read by the parent after this reply's layout; it holds the own box height plus all nested
	 * replies, in unscaled units.
	 */
	public double getLayoutYOffset() { return layoutYOffset; }
	
	/**
	 * The argument is dereferenced at once, so it must not be null; its tooltip is asked to
	 * refresh right away.
	 */
	public void setReplyToAnnotation(PageAnnotation replyToAnnotation) {
		this.replyToAnnotation = replyToAnnotation;
		replyToAnnotation.requestUpdateTooltip();
	}
	
	/**
	 * Forwards to the replied-to annotation; if that one is also a reply, the request keeps
	 * climbing the chain.
	 */
	@Override
	public void requestUpdateTooltip() {
		super.requestUpdateTooltip();
		if (replyToAnnotation != null) {
			replyToAnnotation.requestUpdateTooltip();
		}
	}
	
	public PageAnnotation getReplyToAnnotation() {
		return replyToAnnotation;
	}

	/**
	 * Rounded outline of radius r with a triangular notch on the top edge: with s = 9 the notch
	 * runs from x+9 to x+18 with its tip at (x+13.5, y-9), then the path returns to its start.
	 */
	private void drawQuoteBox(Path path, double x, double y,
			double w, double h,
			double r, double s) {
		// 所有坐标对齐到整像素位置
		x = snapToPixel(x);
		y = snapToPixel(y);
		w = snapToPixel(w);
		h = snapToPixel(h);
		// 线宽为奇数时, 宽高各加0.5
		if ((getLineWidth() % 2) ==1 ) {
			w += 0.5;
			h += 0.5;
		}
		
		path.getElements().addAll(
				new MoveTo(x+r, y),
				new HLineTo(x+s),
				new LineTo(x+s*1.5, y-s),
				new LineTo(x+2*s, y),
				new HLineTo(x+w-r),
				new ArcTo(r, r, 0, x+w, y+r, false, true),
				new VLineTo(y+h-r),
				new ArcTo(r, r, 0, x+w-r, y+h, false, true),
				new HLineTo(x+r),
				new ArcTo(r, r, 0, x, y+h-r, false, true),
				new VLineTo(y+r),
				new ArcTo(r, r, 0, x+r, y, false, true));
	}
	
	@Override
	protected void layoutInPageBox(PageBox pageBox, Group group,
			double offsetX, double offsetY) 
	{
		// init
		if (label == null) {
			label = new Text();
			label.setTextOrigin(VPos.TOP);
			label.setManaged(false);
			labelBorder = new Path();
			// The border is added before the label so the text is painted over its white fill.
			group.getChildren().add(labelBorder);
			group.getChildren().add(label);
			updateStyle();
		}
		
		// layout self
		double commentOffsetX = getCommentOffsetX();
		double commentOffsetY = getCommentOffsetY();
		// Box top-left in page pixels: the anchor offset plus the stored comment offset, converted
		// and snapped.
		double lx = snapToPixel(pageBox.convertPosition(
				offsetX + commentOffsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
		double ly = snapToPixel(pageBox.convertPosition(
				offsetY + commentOffsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
		// 字体缩放系数
		double scale = pageBox.getZoomScale();
		
		// 设文字和标签
		updateTextFont(label);
		// 根据回复类型，设置作者、时间、回复信息
		String replyMsg;
		// The message follows the concrete type: replies show their comment after a prefix, while
		// CancelAnnotation and any other subclass show fixed text.
		if (this instanceof ReplyToAnnotation) {
			replyMsg = "回复: " + getComment();
		} else if (this instanceof CancelAnnotation) {
			replyMsg = "作废";
		} else {
			replyMsg = "撤销作废";
		}
		label.setText(getAuthorName() + "  " + Util.DEFAULT_DATE_TIME_FORMAT.get().format(getCreateTime())
				+ "\n"+ replyMsg);
		
		// 预估并设置宽度
		label.setWrappingWidth(0); // 需要先设为0, 这样得到的prefWidth才是单行全文显示的
		double commentBoxWidth = getCommentBoxWidth();
		// Width 0 means not set yet: a single-line width of 260 wraps at 200, and one of 150 stays
		// unwrapped; a set width always wraps at that width.
		if (commentBoxWidth == 0) {
			if (label.prefWidth(-1) > 200) {   // 默认最大宽200
				label.setWrappingWidth(200);
			} else {
				label.setWrappingWidth(0);
			}
		} else {
			label.setWrappingWidth(commentBoxWidth);
		}
		
		// 获取调整后的大小
		Bounds labelBounds = label.getBoundsInLocal();
		// Local bounds ignore the label's own Scale transform, so they are multiplied here to get
		// on-screen pixels.
		double w = labelBounds.getWidth() * scale;
		double h = labelBounds.getHeight() * scale;
		int padding = 5;
		double rectArc = snapToPixel(3 * scale);
		
		// 绘制批注框边框
		labelBorder.getElements().clear();
		drawQuoteBox(labelBorder, lx, ly, w+padding*2, h+padding*2, rectArc, 9*scale);
		
		// 直接缩放
		label.setLayoutX(lx+padding);
		label.setLayoutY(ly+padding);
		// setAll replaces the previous transform, so repeated layouts do not compound the zoom.
		label.getTransforms().setAll(new Scale(scale, scale));
		// Reset on each pass so heights from an earlier layout are not carried over.
		layoutYOffset = 0.0;
		layoutYOffset += (h+padding*2)/scale;   // 需要先抵消缩放大小, 再上层应用缩放大小(这是乘起来)
		
		// layout children
		if (!Util.isNullOrEmpty(replies)) {
			// Children start 30 units right of this box and just below it, in unscaled content
			// units.
			Point2D startPoint = new Point2D(offsetX + commentOffsetX + 30, offsetY + commentOffsetY + layoutYOffset);
			double replyYOffset = 0.0;
			for (ReplyAnnotationBase reply : replies) {
				reply.layoutInPageBox(pageBox, startPoint.getX(), startPoint.getY()+replyYOffset+REPLY_GAP);
				// Each reply sits REPLY_GAP below the previous one: if the first reports 40,
				// replyYOffset becomes 50 and the second starts at +60.
				replyYOffset += reply.getLayoutYOffset() + REPLY_GAP;
			}
			layoutYOffset += replyYOffset;
		}
		
		// 调整手柄
		AdjustHandle moveHandle = getAdjustHandleByName("Move");
		if (moveHandle != null) {
			setAdjustHandlePosition(moveHandle, Pos.CENTER, lx, ly);
		}
		AdjustHandle resizeHandle = getAdjustHandleByName("ResizeLabelBox");
		if (resizeHandle != null) {
			// Placed just right of the box's right edge, at its vertical middle.
			setAdjustHandlePosition(resizeHandle, Pos.CENTER, lx+w+padding*2+3, ly+(h+padding*2)/2+1);
		}
	}
	
	// 回复类批注没有params
	@Override
	public String getParamsString() {
		return null;
	}
	
	@Override
	public void updateStyle() {
		super.updateStyle();
		updateStrokeAndColor(labelBorder);
		if (label != null) {
			Color color = getColor();
			if (color == null) {
				color = Color.RED;
			}
			label.setFill(color);
			labelBorder.setFill(Color.WHITE);
			Font oldFont = label.getFont();
			String fontName = oldFont.getName();
			label.setFont(new Font(fontName, 18));
		}
	}
	
	@Override
	public void setParamsString(String params) {
	}

	@Override
	public void updateFromJson(PageAnnotationJson jsonData) {
		super.updateFromJson(jsonData);
	}
	
	@Override
	public boolean update(Point2D startPoint, Point2D currentPoint,
			EventType<?> eventType, int clickIndex, boolean controlDown) {
		// Returns true for every event and records nothing from the points.
		return true;
	}
	
	@Override
	protected List<AdjustHandle> createAdjustHandles() {
		return Arrays.asList(
				new RoundHandle("Move", AdjustHandleIconType.MOVE),
				new HorResizeHandle("ResizeLabelBox"));
	}

	@Override
	public Object startAdjust(AdjustHandle handle) {
		// Names are matched by suffix, so any handle name ending in Move or ResizeLabelBox is
		// handled here.
		if (handle.getName().endsWith("Move")) {
			return new double[] { getCommentOffsetX(), getCommentOffsetY() };
		} else if (handle.getName().endsWith("ResizeLabelBox")) {
			// 尚未设置宽度时, 按单行宽度(最大200)重算起始宽度
			double startCommentBoxWidth = getCommentBoxWidth();
			if (startCommentBoxWidth == 0) {
				label.setWrappingWidth(0);
				// Rebuilds the visible width from the single-line width, e.g. 150 for short text
				// or 200 when capped.
				startCommentBoxWidth = Math.min(200, label.prefWidth(-1));
			}
			return startCommentBoxWidth;
		} else {
			return super.startAdjust(handle);
		}
	}

	@Override
	public void adjust(AdjustHandle handle, Object adjustStartState, Point2D startPoint, Point2D currentPoint, boolean shiftDown) {
		if (handle.getName().endsWith("Move")) {
			// The new offset is the saved start offset plus the total drag delta, so repeated
			// calls during one drag do not accumulate.
			double[] startState = (double[]) adjustStartState;
			double dx = currentPoint.getX() - startPoint.getX();
			double dy = currentPoint.getY() - startPoint.getY();
			setCommentOffsetX(startState[0] + dx);
			setCommentOffsetY(startState[1] + dy);
		} else if (handle.getName().endsWith("ResizeLabelBox")) {
			double startCommentBoxWidth = (double) adjustStartState;
			double dx = currentPoint.getX() - startPoint.getX();
			// Example: a start width of 120 dragged 100 left gives 20, which is clamped to 50.
			setCommentBoxWidth(Math.max(50, startCommentBoxWidth + dx)); // 最小宽度: 50
		} else {
			super.adjust(handle, adjustStartState, startPoint, currentPoint, shiftDown);
		}
	}
}

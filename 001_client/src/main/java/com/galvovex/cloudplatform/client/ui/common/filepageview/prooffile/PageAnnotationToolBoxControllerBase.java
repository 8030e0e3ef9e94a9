/*
 * Backs a panel that lists page annotations as PageAnnotationCell nodes inside annotationListBox.
 * The panel keeps at most one cell styled "selected" and blinking, scrolls the list so that cell
 * shows, and sends double-click and context-menu actions to the subclass's editImpl and
 * deleteImpl. Cells are found by looking up the "annotation_list_cell" style class and comparing
 * annotation ids. The context menu's user data holds the cell that the menu actions work on, so it
 * must be set before onEdit, onDelete or onCopyComment runs. setPageAnnotationSupport must be
 * called before getAnnotationsOfTarget or addPageAnnotationToList, because both use the support
 * object; it also registers dispose with that object.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ReplyAnnotationBase;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.SelectPageAnnotationEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.PageAnnotationCell;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationCache;
import com.galvovex.cloudplatform.client.ui.common.page.PageAnnotationSupport;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;

public abstract class PageAnnotationToolBoxControllerBase extends EventListenerOwnerDefaultImpl {
	
	@FXML
	protected Pane rootPane;
	
	@FXML
	protected VBox annotationListBox;
	
	@FXML
	protected ContextMenu contextMenu;
	
	@FXML
	protected MenuItem editMenuItem;
	
	/**
	 * Picks the target key that getAnnotationsOfTarget passes to the support object.
	 */
	protected AnnotationToolBoxId toolBoxId = AnnotationToolBoxId.DEFAULT;
	
	protected PageAnnotationSupport pageAnnotationSupport;

	/** 设置工具箱id */
	public void setToolBoxId(AnnotationToolBoxId toolboxId) {
		this.toolBoxId = toolboxId;
	}
	
	/**
	 * 设置PageAnnotationSupport
	 * @param pageAnnotationSupport
	 */
	public void setPageAnnotationSupport(PageAnnotationSupport pageAnnotationSupport) {
		this.pageAnnotationSupport = pageAnnotationSupport;
		// Registers the subclass cleanup with the support object's dispose actions; a null
		// argument throws NullPointerException here.
		this.pageAnnotationSupport.addDisposeAction(this::dispose);
	}
	
	/**
	 * 销毁时的回调函数
	 */
	protected abstract void dispose();
	
	protected List<PageAnnotation> getAnnotationsOfTarget(PageAnnotationCache cache) {
		// CONTRAST_LEFT maps to "compare_left" and CONTRAST_RIGHT to "compare_right"; DEFAULT and
		// any other id map to "default".
		switch(toolBoxId) {
			case CONTRAST_LEFT:
				return pageAnnotationSupport.getAnnotationsOfTarget(cache, "compare_left");
			case CONTRAST_RIGHT:
				return pageAnnotationSupport.getAnnotationsOfTarget(cache, "compare_right");
			default:
				return pageAnnotationSupport.getAnnotationsOfTarget(cache, "default");
		}
	}

	// 按页面注解被点击的处理
	protected void onPageAnnotationPressed(SelectPageAnnotationEvent e) {
		// 定位列表节点，尝试选择
		PageAnnotationCell cell = findPageAnnotationCell(e.getPageAnnotation().getId());
		// An event for an annotation that has no cell in this list is ignored, so panels showing
		// other annotations don't react to it.
		if (cell != null) {
			setSelectedAnnotationCell(cell, true);
			// 如果可视不可见，需要拖动滚动条
			ScrollPane scrollPane = FXUtil.getAncestorOfClass(ScrollPane.class, cell);
			ensureAnnotationListNodeVisible(scrollPane, cell);
			// 右击，显示右键菜单
			if (e.getAction() == 2 && FXUtil.getWindow(rootPane) != null) {
				// 隐藏
				if (this.contextMenu.isShowing()) {
					// A second request while the menu is open closes it instead of showing it
					// again.
					this.contextMenu.hide();
				}
				// 显示
				else {
					// Item states are set for this cell before showing, and the cell is stored as
					// user data so the menu handlers know which annotation to act on.
					cell.updateContextMenuItemStates(this.contextMenu);
					this.contextMenu.setUserData(cell);
					this.contextMenu.show(e.getPopupMenuNode(), e.getPopupMenuPoint().getX(), e.getPopupMenuPoint().getY());
				}
			}
		}
	}
	
	// 查察批注列表，找到id为pageAnnotationId的元素
	protected PageAnnotationCell findPageAnnotationCell(int pageAnnotationId) {
		// 遍历所有子节点，查找
		Set<Node> annotationNodes = annotationListBox.lookupAll(".annotation_list_cell");
		// lookupAll searches the whole subtree of annotationListBox, so reply cells nested under
		// other cells match too; the first id match wins and null means none.
		for (Node annotationNode : annotationNodes) {
			PageAnnotationCell cell = (PageAnnotationCell)annotationNode;
			if (cell.getPageAnnotation().getId() == pageAnnotationId) {
				return cell;
			}
		}
		return null;
	}
	
	// 批注框被选中节点，如果滚动到看不见的位置，尝试显示
	protected void ensureAnnotationListNodeVisible(ScrollPane scrollPane, Node node) {
		Node content = scrollPane.getContent();
		Point2D posToContent = FXUtil.getNodeLocationRelativeTo(node, content);
		Point2D posToScrollPane = FXUtil.getNodeLocationRelativeTo(node, scrollPane);
		double nodeHeight = node.getBoundsInLocal().getHeight();
		double nodeTopY = posToContent.getY();
		double nodeBottomY = posToContent.getY() + nodeHeight;
		Bounds viewportBounds = scrollPane.getViewportBounds();
		Bounds contentBounds = content.getBoundsInLocal();
		// A node above the viewport is scrolled so its top meets the viewport top: with content
		// 1000, viewport 400 and node top 300, Vvalue is 300/600 = 0.5, an offset of 300.
		if (posToScrollPane.getY() < 0) {
			double vValue = nodeTopY / (contentBounds.getHeight() - viewportBounds.getHeight());
			scrollPane.setVvalue(vValue);
		} else if (posToScrollPane.getY() + nodeHeight > scrollPane.getHeight()) {
			// A node below the viewport is scrolled so its bottom meets the viewport bottom: with
			// node bottom 900, targetY is 500 and Vvalue 500/600 ≈ 0.83; a node already fully
			// visible leaves the scroll position alone.
			double targetY = (nodeBottomY - viewportBounds.getHeight());
			double vValue = targetY / (contentBounds.getHeight() - viewportBounds.getHeight());
			scrollPane.setVvalue(vValue);
		}
	}
	
	/**
	 * Every other cell loses the selected class and stops blinking, so at most one cell stays
	 * selected; passing null clears all of them.
	 */
	protected void setSelectedAnnotationCell(PageAnnotationCell cellToSelect, boolean blink) {
		annotationListBox.lookupAll(".annotation_list_cell").forEach(node -> {
			PageAnnotationCell cell = (PageAnnotationCell)node;
			PageAnnotation annotation = cell.getPageAnnotation();
			if (node == cellToSelect) {
				// 需要展开回复，以便能选择中回复元素
				PageAnnotationCell parentCell = cell.getParentAnnotationController();
				// A reply cell is only reachable once its parent is expanded, so the parent opens
				// first.
				if (parentCell != null) {
					parentCell.expand();
				}
				FXUtil.addStyleClassSafe("selected", node);
				if (blink) {
					annotation.startBlink();
				}
			} else {
				FXUtil.removeStyleClassSafe("selected", node);
				annotation.stopBlink();
			}
		});
	}
	
	protected void addPageAnnotationToList(PageAnnotation pageAnnotation) {
		// 已存在，不加
		if (findPageAnnotationCell(pageAnnotation.getId()) != null) {
			return;
		}
		
		PageAnnotationCell cell = new PageAnnotationCell(pageAnnotation);
		cell.setPageAnnotationSupport(pageAnnotationSupport);
		cell.setContextMenu(contextMenu);
		cell.addEventHandler(MouseEvent.MOUSE_PRESSED, this::onMousePressAnnotation);
		cell.addEventHandler(MouseEvent.MOUSE_RELEASED, this::onMouseReleaseAnnotation);
		
		// A reply is attached to its parent's cell rather than to the box; if no parent cell is
		// found the reply is not shown.
		if (pageAnnotation instanceof ReplyAnnotationBase) {
			PageAnnotationCell replyToCell = findPageAnnotationCell(pageAnnotation.getReplyTo());
			if (replyToCell != null) {
				replyToCell.addReply((ReplyAnnotationBase)pageAnnotation, cell);
			}
		} else {
			annotationListBox.getChildren().add(cell);
		}
		
		// 添加回复
		List<ReplyAnnotationBase> replies = pageAnnotation.getReplies();
		// Replies are added after their parent, so the replyTo lookup for each reply finds the
		// parent cell.
		if (!Util.isNullOrEmpty(replies)) {
			for (ReplyAnnotationBase reply : replies) {
				addPageAnnotationToList(reply);
			}
		}
	}
	
	/**
	 * Consuming the release keeps it from reaching nodes outside the cell.
	 */
	private void onMouseReleaseAnnotation(MouseEvent event) {
		if (event.isConsumed()) {
			return;
		}
		// 标注此事件已处理，不再向上派发
		event.consume();
	}
	
	
	/**
	 * Any press closes an open context menu. A single press selects the cell with blinking, and a
	 * press with two or more clicks opens the editor.
	 */
	private void onMousePressAnnotation(MouseEvent event) {
		if (event.isConsumed()) {
			return;
		}
		
		if (contextMenu.isShowing()) {
			contextMenu.hide();
		}
		
		// 标注此事件已处理，不再向上派发
		event.consume();
		
		// 如果是双击打开选中的注解
		if (event.getClickCount() >= 2) {
			// updateContextMenuItemStates decides for this cell whether editMenuItem is enabled;
			// only then is the cell stored and the edit started.
			PageAnnotationCell cell = (PageAnnotationCell)(event.getSource());
			if (cell != null) {
				cell.updateContextMenuItemStates(contextMenu);
				// 边注可以编辑
				if (!this.editMenuItem.isDisable()) {
					this.contextMenu.setUserData(cell);
					onEdit();
				}
			}
		}
		// 选择被点击的那个
		else {
			setSelectedAnnotationCell((PageAnnotationCell)(event.getSource()), true);
		}
	}

	// 复制到剪切板
	@FXML
	void onCopyComment() {
		// The cell comes from the context menu's user data, set when the menu was shown.
		PageAnnotationCell cell = (PageAnnotationCell) contextMenu.getUserData();
		PageAnnotation annotation = cell.getPageAnnotation();
		Map<DataFormat, Object> content = new HashMap<DataFormat, Object>();
		content.put(DataFormat.PLAIN_TEXT, annotation.getComment());
		Clipboard.getSystemClipboard().setContent(content);
	}

	/**
	 * Also called directly by a double-click, after the cell has been stored in the menu's user
	 * data.
	 */
	@FXML
	protected void onEdit() {
		editImpl();
	}
	
	@FXML
	protected void onDelete() {
		deleteImpl();
	}

	/** 编辑注解的实现，由子类实现 */
	protected abstract void editImpl();

	/** 删除注解的实现，由子类实现 */
	protected abstract void deleteImpl();

}

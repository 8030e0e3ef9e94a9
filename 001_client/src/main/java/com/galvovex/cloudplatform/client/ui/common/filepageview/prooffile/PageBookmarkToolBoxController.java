/*
 * Shows the bookmarks of the pages currently being viewed in the annotation list panel. initialize
 * subscribes to annotation and selection events on the EventBus and keeps the registrations so
 * that dispose can remove them. setCurrentPages replaces the page list and rebuilds the list page
 * by page from the support object's bookmark cache. Annotation events then rebuild the list,
 * remove one cell or refresh one cell. Edit and delete take the annotation of the cell stored in
 * the context menu and pass it to PageBookmarkTool along with rootPane's window.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerRegistration;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.SelectPageAnnotationEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.PageAnnotationCell;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationCache;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationEvent;
import com.galvovex.cloudplatform.client.ui.common.revise.PageBookmarkTool;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.layout.VBox;

/**
 * 书签工具箱Controller
 *
 */
public class PageBookmarkToolBoxController extends PageAnnotationToolBoxControllerBase {
	
	/**
	 * Filled once in initialize and walked in dispose to unsubscribe.
	 */
	private final List<EventListenerRegistration> eventRegList = new ArrayList<>();

	/**
	 * Null leaves the bookmark list empty.
	 */
	private List<FilePageJson> currentPages;
	
	@FXML
	void initialize() {
		eventRegList.addAll(Arrays.asList(
				// 书签事件
				EventBus.getInstance().addEventListener(PageAnnotationEvent.class, this::onPageAnnotationEvent, this),
				// 按页面注解被点击的处理
				EventBus.getInstance().addEventListener(SelectPageAnnotationEvent.class, this::onPageAnnotationPressed, this)
			));
	}
	
	@Override
	protected void dispose() {
		eventRegList.forEach(EventListenerRegistration::removeEventListener);
	}
	
	@Override
	protected void editImpl() {
		// The cell was stored as menu user data by the base class, either when the menu opened or
		// on a double-click.
		PageAnnotationCell cell = (PageAnnotationCell)(contextMenu.getUserData());
		PageAnnotation annotation = cell.getPageAnnotation();
		PageBookmarkTool.editBookmark(FXUtil.getWindow(rootPane), annotation);
	}

	@Override
	protected void deleteImpl() {
		PageAnnotationCell cell = (PageAnnotationCell)(contextMenu.getUserData());
		PageAnnotation annotation = cell.getPageAnnotation();
		PageBookmarkTool.deleteBookmark(FXUtil.getWindow(rootPane), annotation);
	}
	
	/**
	 * 设置当前要浏览的页面列表，并刷新书签列表。
	 * @param currentPages
	 */
	public void setCurrentPages(List<FilePageJson> currentPages) {
		this.currentPages = currentPages;
		updateBookmarks();
	}

	private void updateBookmarks() {
		List<PageAnnotation> bookmarks = new ArrayList<>();
		if (currentPages != null) {
			PageAnnotationCache pageBookmarkCache = pageAnnotationSupport.getPageBookmarkCache();
			for (FilePageJson page : currentPages) {
				bookmarks.addAll(pageBookmarkCache.getPageAnnotations(page));
			}
		}
		// The list is cleared first because addPageAnnotationToList skips ids already present, so
		// bookmarks that changed would otherwise keep their old cells.
		annotationListBox.getChildren().clear();
		for (PageAnnotation bookmark : bookmarks) {
			addPageAnnotationToList(bookmark);
		}
	}

	/**
	 * 页面注解事件处理
	 * @param e
	 */
	private void onPageAnnotationEvent(PageAnnotationEvent e) {
		// A type of 0 rebuilds the whole list, while types 1 and 2 act only on the matching cell.
		if (e.getType() == 0) {
			// 加载，刷新列表
			updateBookmarks();
		}
		// 删除，更新列表
		else if (e.getType() == 1) {
			// 找元素移除
			PageAnnotationCell cell = findPageAnnotationCell(e.getPageAnnotation().getId());
			if (cell != null) {
				// The cell is removed from its own parent, which covers cells nested under another
				// cell; the cast requires that parent to be a VBox.
				Parent parentNode = cell.getParent();
				((VBox)parentNode).getChildren().remove(cell);
			}
		}
		// 修改，重建
		else if (e.getType() == 2) {
			// 找元素重新设置
			PageAnnotationCell cell = findPageAnnotationCell(e.getPageAnnotation().getId());
			if (cell != null) {
				// The existing cell is refreshed in place, keeping its position and selection.
				cell.update();
			}
		}
	}
}

/*
 * Base class for controllers that lay out and zoom proof pages. It merges repeated page-view
 * update requests into one run on the JavaFX application thread, which updates the page view first
 * and then the annotations. Page turning goes through the FileOverviewController, so
 * setFileOverviewController must be called before doTurnPage.
 */
package com.galvovex.cloudplatform.client.ui.common.fileoverview;

import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;

import java.util.List;
import java.util.Objects;

import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;

/**
 * 校样版面的逻辑控制基类。
 * 子类实现适应窗口、适应窗口宽度等缩放。
 */
public abstract class ContentController extends EventListenerOwnerDefaultImpl
{
	protected FileOverviewController fileOverviewController;
	/**
	 * The pending update request, or null when none is queued.
	 */
	private UpdatePageViewRequest updatePageViewReq;
	
	public void setFileOverviewController(FileOverviewController proofFileController)
	{
		this.fileOverviewController = proofFileController;
	}

	public void requestUpdatePageView(boolean fitToWindow)
	{
		// A request that arrives before the queued runnable runs is merged into the pending one.
		// Every call still posts a runnable, but only the first to run finds a non-null request;
		// the later ones do nothing.
		if (updatePageViewReq == null)
			updatePageViewReq = new UpdatePageViewRequest(fitToWindow);
		else
			updatePageViewReq.merge(fitToWindow);
		Platform.runLater(() ->
		{
			if (updatePageViewReq != null)
			{
				updatePageView(updatePageViewReq.fitToWindow);
				updateAnnotations();
				// Clearing the request after the work lets the next call start a new pending
				// request.
				updatePageViewReq = null;
			}
		});
	}
	
	/**
	 * 更新电子文件中的批注
	 */
	abstract protected void updateAnnotations();

	/**
	 * 更新电子文件页对象中的相应ImageView，及其相应的缩放等属性等。
	 */
	abstract public void updatePageView(boolean fitToWindow);
	
	/**
	 * 清除版面对象中的ImageView等。
	 */
	abstract public void clearImageViews();
	
	/**
	 * “匹配窗口”按钮被点击
	 */
	abstract public void onMatchWindowBtnClicked();
	
	/**
	 * “匹配窗口宽度”按钮被点击
	 */
	abstract public void onMatchWindowWidthBtnClicked();

	/**
	 * 获取与版面当前的缩放比例有关的属性列表。
	 */
	abstract public List<DoubleProperty> scaleProperties();
	
	/**
	 * 更新是否查看高清分辨率的电子文件图片
	 */
	abstract public void updateShowHiResPageImage();
	
	/**
	 * 切换到前一页或后一页（尝试切换，可能不成功）
	 * 
	 * @return 是否成功翻页
	 */
	public boolean doTurnPage(boolean direction)
	{
		// 记录翻页前选中的页面，执行翻页后再次获取；
		// 如果选中的页面不变，说明没有翻页
		List<FilePageJson> oldCurPages = fileOverviewController.getSelectedPages();
		if (direction)
			fileOverviewController.onNextPageBtnClicked();
		else
			fileOverviewController.onPrevPageBtnClicked();
		List<FilePageJson> newCurPages = fileOverviewController.getSelectedPages();
		// Objects.equals compares the lists element by element, so a new list holding the same
		// pages counts as no page turn. A true direction means next page, false means previous.
		return !Objects.equals(oldCurPages, newCurPages);
	}
}

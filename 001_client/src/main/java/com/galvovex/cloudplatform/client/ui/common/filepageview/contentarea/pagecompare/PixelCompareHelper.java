/*
 * Runs pixel comparisons between two page versions in the background and shows the result as diff
 * masks on page boxes. requestUpdatePixelDiffMask clears the masks, drops any pending delayed run
 * under timerKey and starts updatePixelDiffMask now or after the delay. That method cancels the
 * previous task, builds a new one, shows a wait cursor and submits it to compareExecutor. When a
 * task's value arrives and it is not cancelled, updateDiffMaskShapes builds, clips and assigns the
 * shapes and notifies the callback.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.CompareRects;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageAlignment;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParams;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParamsSet;

import java.util.Collections;
import java.util.List;
import java.util.function.BiConsumer;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.control.Alert;
import javafx.scene.shape.Shape;
import javafx.stage.Window;

public class PixelCompareHelper extends CompareHelper {
	
	/**
	 * Receives the same one-element list of the final clipped shape as both arguments after each
	 * update.
	 */
	private BiConsumer<List<Shape>, List<Shape>> diffMaskUpdateCallback;
	
	/**
	 * The last submitted task, kept so the next request can cancel it.
	 */
	protected Task<PixelCompareDiffResult> currentCompareTask = null;
	
	public Task<PixelCompareDiffResult> createCompareTask(PageCompareTarget pageCompareTarget, PixelCompareParamsSet pixelCompareParamsSet){
		ResourceFilePage bottomPage = pageCompareTarget.getLeftPage();
		ResourceFilePage topPage = pageCompareTarget.getRightPage();
		// The left page is treated as the old (bottom) page and the right page as the new (top)
		// page.
		return new PagePixelCompareTask(bottomPage, topPage, pixelCompareParamsSet);
	}
	
	public void updateDiffMaskShapes(
			PixelCompareDiffResult diffResult, 
			PageBox[] pageBoxes, 
			PixelCompareParamsSet pixelCompareParamsSet){
		ResourceFilePage oldVersionPage = pageBoxes[0].getBottomPage();
		ResourceFilePage newVersionPage = pageBoxes[0].getTopPage();
		// Parameters are looked up by the page numbers of the first page box only, and apply to
		// all boxes.
		PixelCompareParams pixelCompareParams = pixelCompareParamsSet.getCompareParams(oldVersionPage.getPageNo(), newVersionPage.getPageNo());
		// Three copies are made and box i gets copy i, so at most three page boxes may be passed.
		List<Shape> diffShapes = diffResult == null ? null : diffResult.createDiffShapes(pixelCompareParams.getThreshold(), 3);
		if(diffShapes != null && !diffShapes.isEmpty()){
			PageAlignment pageAlignment = pixelCompareParams.getPageAlignment();
			double pageXOffset = pixelCompareParams.getPageXOffset();
			double pageYOffset = pixelCompareParams.getPageYOffset();
			// getPageBounds returns the new page bounds first and the old page bounds second.
			Rectangle2D[] pageBounds = getPageBounds(newVersionPage, oldVersionPage, pageAlignment, pageXOffset, pageYOffset);
			Rectangle2D newVersionPageBounds = pageBounds[0];
			Rectangle2D oldVersionPageBounds = pageBounds[1];
			
			CompareRects oldCompareRects = pixelCompareParamsSet.getOldCompareRects();
			CompareRects newCompareRects = pixelCompareParamsSet.getNewCompareRects();
			List<Shape> clippedDiffShapes = diffResult.clipDiffShapesToPageContentBounds(
					oldCompareRects, newCompareRects, oldVersionPage, newVersionPage, oldVersionPageBounds, newVersionPageBounds, diffShapes);
			
			for (int i = 0; i < pageBoxes.length; i++) {
				pageBoxes[i].setDiffMaskShape(clippedDiffShapes.get(i));
			}
			
			if(diffMaskUpdateCallback != null) {
				// The callback gets the last copy, which no page box uses when fewer than three
				// boxes are given.
				List<Shape> shapes = Collections.singletonList(clippedDiffShapes.get(clippedDiffShapes.size() - 1));
				diffMaskUpdateCallback.accept(shapes, shapes);
			}
		}else{
			//set diff mask shape to null
			for (PageBox pageBox : pageBoxes) {
				pageBox.setDiffMaskShape(null);
			}
		}
	}
	
	public void setDiffMaskUpdateCallback(BiConsumer<List<Shape>, List<Shape>> diffMaskUpdateCallback) {
		this.diffMaskUpdateCallback = diffMaskUpdateCallback;
	}
	
	public void requestUpdatePixelDiffMask(int delay, Window ownerWindow, PageCompareTarget pageCompareTarget, PixelCompareParamsSet pixelCompareParamsSet, PageBox... pageBoxes) {
		//立即清空原有差异色块
		for (PageBox pageBox : pageBoxes) {
			pageBox.setDiffMaskShape(null);
		}
		// Cancelling first means only the latest request's parameters are ever compared.
		Util.cancelDelayExecute(timerKey);
		if(delay == 0) {
			updatePixelDiffMask(ownerWindow, pageCompareTarget, pixelCompareParamsSet, pageBoxes);
		}else {
			Util.requestDelayExecute(timerKey, delay, true, () -> {
				updatePixelDiffMask(ownerWindow, pageCompareTarget, pixelCompareParamsSet, pageBoxes);
			});
		}
	}
	
	/**
	 * Synchronized so a delayed run and a direct run cannot both replace currentCompareTask at the
	 * same time.
	 */
	private synchronized void updatePixelDiffMask(Window ownerWindow, PageCompareTarget pageCompareTarget, PixelCompareParamsSet pixelCompareParamsSet, PageBox[] pageBoxes) {
		//取消上一次的比对任务
		if(currentCompareTask != null) {
			// cancel(false) does not interrupt a running task; its result is instead ignored by
			// the value listener below.
			currentCompareTask.cancel(false);
		}
		
		// When the target cannot be compared, no task starts and the masks stay cleared.
		if(canDoCompare(pageCompareTarget)) {
			Task<PixelCompareDiffResult> compareTask = createCompareTask(pageCompareTarget, pixelCompareParamsSet);
			EventHandler<WorkerStateEvent> restoreCursorAndTask = event -> {
				for (PageBox pageBox : pageBoxes) {
					pageBox.setCursor(Cursor.DEFAULT);
				}
			};
			compareTask.setOnSucceeded(restoreCursorAndTask);
			compareTask.setOnCancelled(restoreCursorAndTask);
			compareTask.setOnFailed(event -> {
				Throwable exception = event.getSource().getException();
				// A CompareProcessException shows its own message; any other failure shows a
				// generic message.
				if(exception instanceof CompareProcessException) {
					FXUtil.showAlert(Alert.AlertType.ERROR, ownerWindow, exception.getMessage());
				}else {
					FXUtil.showAlert(Alert.AlertType.ERROR, ownerWindow, "对比操作失败!");
				}
				//恢复光标
				restoreCursorAndTask.handle(event);
			});
			// The value changes when the task succeeds, so this is where a finished result reaches
			// the page boxes.
			compareTask.valueProperty().addListener((ob, old, newValue) -> {
				if(!compareTask.isCancelled()) {
					//只有当compareTask没有被取消, 才更新界面显示, 否则甚至可能更新不是最新的结果
					updateDiffMaskShapes(newValue, pageBoxes, pixelCompareParamsSet);
				}
			});
			for (PageBox pageBox : pageBoxes) {
				pageBox.setCursor(Cursor.WAIT);
			}
			//设置当前任务
			currentCompareTask = compareTask;
			compareExecutor.submit(compareTask);
		}
	}
	
	
}

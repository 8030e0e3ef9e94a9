/*
 * Computes the text difference of the current page pair on a background executor and draws it as
 * shapes on the page boxes. requestUpdateTextDiffMask clears the boxes and then, at once or after
 * a keyed delay, calls updateTextDiffMask. That method cancels the previous task, builds a
 * PageTextCompareTask from file ids, page numbers and a parameter hash, wires cursor, error and
 * progress handling, and submits it. When the task's value changes and the task is not cancelled,
 * updateDiffMaskShapes splits shapes between old and new pages and hands a second set to an
 * optional callback.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare;

import com.galvovex.cloudplatform.client.common.control.CommonProgressDialog;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageCompareType;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareParamsSet;

import java.util.ArrayList;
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

/**
 * 该对象用于文本对比中进行差异计算及差异展示的工具。
 * 同一时间只保留一个页面差异异步计算任务，发起新的计算时会取消上一个任务。
 */
public class TextCompareHelper extends CompareHelper {

	private BiConsumer<List<Shape>, List<Shape>> diffMaskUpdateCallback;

	private final PageCompareType compareType;

	/**
	 * Most recently submitted task; it is written inside the synchronized update method and
	 * cancelled when the next one starts.
	 */
	protected Task<TextCompareDiffResult> currentCompareTask = null;

	public TextCompareHelper(PageCompareType compareType) {
		this.compareType = compareType;
	}

	@Override
	protected boolean canDoCompare(PageCompareTarget pageCompareTarget) {
		//存在一页就可以
		ResourceFilePage oldPage = pageCompareTarget.getLeftPage();
		ResourceFilePage newPage = pageCompareTarget.getRightPage();

		// Either page alone is enough; with both null no task is created.
		return oldPage != null || newPage != null;
	}

	public Task<TextCompareDiffResult> createCompareTask(PageCompareTarget pageCompareTarget, TextCompareParamsSet paramsSet) {
		// A missing page keeps page number 0 and takes its file id from the first entry of that
		// side's page list, which must then be non-empty.
		int oldPageNo = 0;
		int oldFileId;
		if (pageCompareTarget.getLeftPage() != null) {
			oldFileId = pageCompareTarget.getLeftPage().getFileId();
			oldPageNo = pageCompareTarget.getLeftPage().getPageNo();
		} else {
			//取左页文档集合中的第一个文档的文件id
			oldFileId = pageCompareTarget.getLeftPages().get(0).getFileId();
		}

		int newPageNo = 0;
		int newFileId;
		if (pageCompareTarget.getRightPage() != null) {
			newFileId = pageCompareTarget.getRightPage().getFileId();
			newPageNo = pageCompareTarget.getRightPage().getPageNo();
		} else {
			//取右页文档集合中的第一个文档的文件id
			newFileId = pageCompareTarget.getRightPages().get(0).getFileId();
		}

		// Only a hash of the parameter set reaches the task.
		String paramsHash = paramsSet.calcParamHash();

		//创建任务
		return new PageTextCompareTask(compareType, oldFileId, newFileId, oldPageNo, newPageNo, paramsHash);
	}

	/**
	 * 依据diff结果进行diff图形的创建。
	 * 
	 * @param diffResult
	 * @param pageBoxes
	 */
	public void updateDiffMaskShapes(TextCompareDiffResult diffResult, PageBox[] pageBoxes) {

		//防止计算过慢情况下返回结果时实际需要更新的页面已经不是之前的状态
		if (pageBoxes[0].getScene() == null || pageBoxes[0].getScene().getWindow() == null) {
			// Dropped when the first box is no longer in a window, since a slow result may arrive
			// after the view changed.
			return;
		}

		// A null result clears every box and passes nulls, not empty lists, to the callback.
		if (diffResult == null) {
			for (PageBox pageBox : pageBoxes) {
				pageBox.setDiffMaskShape(null);
			}
			if (diffMaskUpdateCallback != null) {
				diffMaskUpdateCallback.accept(null, null);
			}
		} else {
			// The last box supplies the top (new) and bottom (old) pages; bounds[0] is the new
			// page's rectangle and bounds[1] the old one's.
			PageBox showingPageBox = pageBoxes[pageBoxes.length - 1];
			ResourceFilePage topPage = showingPageBox.getTopPage();
			ResourceFilePage bottomPage = showingPageBox.getBottomPage();

			//=============更新PageBox的diff显示
			Rectangle2D[] bounds = getPageBounds(topPage, bottomPage, showingPageBox.getTopPageAlignment(),
					showingPageBox.getTopPageOffsetX(), showingPageBox.getTopPageOffsetY());
			Rectangle2D newVerPageBound = bounds[0];
			Rectangle2D oldVerPageBound = bounds[1];

			//分别创建无任何背景的diff遮罩shape
			List<Shape> oldTempPageDiffShapes = Collections.emptyList();
			List<Shape> newTempPageDiffShapes = Collections.emptyList();
			if (bottomPage != null) {
				oldTempPageDiffShapes = diffResult.createDiffShapes(bottomPage, true, newVerPageBound, oldVerPageBound, 2);
			}
			if (topPage != null) {
				newTempPageDiffShapes = diffResult.createDiffShapes(topPage, false, newVerPageBound, oldVerPageBound, 2);
			}

			// One box shows both sets mixed; otherwise exactly two boxes are expected, index 1 for
			// the new page and index 0 for the old.
			if (pageBoxes.length == 1) {
				List<Shape> mixPages = new ArrayList<>(oldTempPageDiffShapes);
				mixPages.addAll(newTempPageDiffShapes);
				pageBoxes[0].setDiffMaskShapes(mixPages);
			} else {
				pageBoxes[1].setDiffMaskShapes(newTempPageDiffShapes);
				pageBoxes[0].setDiffMaskShapes(oldTempPageDiffShapes);
			}

			//=============处理diff信息区域回调
			if (diffMaskUpdateCallback != null) {
				// A second set is created so the callback gets distinct shape objects from those
				// given to the page boxes.
				List<Shape> diffShapes = Collections.emptyList();
				List<Shape> newDiffShapes = Collections.emptyList();
				if (bottomPage != null) {
					diffShapes = diffResult.createDiffShapes(bottomPage, true, newVerPageBound, oldVerPageBound, 2.0);
				}
				if (topPage != null) {
					newDiffShapes = diffResult.createDiffShapes(topPage, false, newVerPageBound, oldVerPageBound, 2.0);
				}
				diffMaskUpdateCallback.accept(diffShapes, newDiffShapes);
			}
		}
	}

	public void setDiffMaskUpdateCallback(BiConsumer<List<Shape>, List<Shape>> diffMaskUpdateCallback) {
		this.diffMaskUpdateCallback = diffMaskUpdateCallback;
	}

	public void requestUpdateTextDiffMask(int delay, Window window, PageCompareTarget pageCompareTarget,
			TextCompareParamsSet textCompareParamsSet, PageBox... pageBoxes) {

		for (PageBox pageBox : pageBoxes) {
			pageBox.setDiffMaskShape(null);
		}

		String timerKey = this.timerKey;
		// Cancelling first ensures only the latest request under this key runs; delay 0 runs
		// immediately on the calling thread.
		Util.cancelDelayExecute(timerKey);
		if (delay == 0) {
			updateTextDiffMask(window, pageCompareTarget, textCompareParamsSet, pageBoxes);
		} else {
			Util.requestDelayExecute(timerKey, delay, true, () -> {
				updateTextDiffMask(window, pageCompareTarget, textCompareParamsSet, pageBoxes);
			});
		}
	}

	private synchronized void updateTextDiffMask(Window mainWindow, PageCompareTarget pageCompareTarget,
			TextCompareParamsSet pageCompareParams, PageBox[] pageBoxes) {
		//取消上一次的计算任务以尽快对当前页做计算
		if (currentCompareTask != null) {
			// cancel(false) does not interrupt a running task; the isCancelled check in the value
			// listener stops its result from being drawn.
			currentCompareTask.cancel(false);
		}
		//不符合对比条件则返回不再执行后面的创建对比任务的操作
		if (!canDoCompare(pageCompareTarget)) {
			return;
		}

		//创建计算任务
		Task<TextCompareDiffResult> diffTask = createCompareTask(pageCompareTarget, pageCompareParams);

		// One handler restores the default cursor on success, cancel and failure.
		EventHandler<WorkerStateEvent> restoreCursorAndTask = event -> {
			for (PageBox pageBox : pageBoxes) {
				pageBox.setCursor(Cursor.DEFAULT);
			}
		};
		//注册任务成功、失败、取消时恢复状态的操作
		diffTask.setOnSucceeded(restoreCursorAndTask);
		diffTask.setOnCancelled(restoreCursorAndTask);
		diffTask.setOnFailed(event -> {
			Throwable ex = event.getSource().getException();
			// CompareProcessException messages are shown as they are; any other failure shows a
			// generic message.
			if (ex instanceof CompareProcessException) {
				FXUtil.showAlert(Alert.AlertType.ERROR, mainWindow, ex.getMessage());
			} else {
				FXUtil.showAlert(Alert.AlertType.ERROR, mainWindow, "对比操作失败!");
			}
			restoreCursorAndTask.handle(event);
		});

		//注册成功后的diff遮罩shape创建操作
		diffTask.valueProperty().addListener((observable, oldValue, newValue) -> {
			//任务被取消不做更新
			if (!diffTask.isCancelled()) {
				// Fires only when the value changes, so a task whose result is null leaves the
				// boxes as requestUpdateTextDiffMask cleared them.
				updateDiffMaskShapes(newValue, pageBoxes);
			}
		});

		//修改鼠标显示
		for (PageBox pageBox : pageBoxes) {
			pageBox.setCursor(Cursor.WAIT);
		}

		//显示diff任务进度
		CommonProgressDialog diffProgressDialog = new CommonProgressDialog(mainWindow, "页面比较", diffTask);
		diffProgressDialog.delayedShow(500);

		//提交任务到线程池执行
		currentCompareTask = diffTask;
		// Recorded before submission so the next call can cancel it.
		compareExecutor.submit(diffTask);
	}
}

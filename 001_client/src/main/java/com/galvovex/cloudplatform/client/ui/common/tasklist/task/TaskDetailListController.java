/*
 * Controller for a table that lists only the failed resources of one task and lets the user retry
 * them. refreshTable stores the task and refills the table on the FX thread while a loading
 * indicator is shown. redoAll and redoChecked act only when that task is a DownloadResourceTask:
 * they copy each row's identity fields into a new DownloadTaskResource and send a new
 * DownloadResourceTask through the EventBus. The check column binds each row's select property to
 * a checkbox, which is how redoChecked knows which rows the user picked.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task;

import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.tasklist.TaskEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.download.DownloadResourceTask;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.download.DownloadTaskResource;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

public class TaskDetailListController {

	/**
	 * Bound to the progress box's visibility, so the box shows between refreshTable's start and
	 * the deferred fill.
	 */
	private BooleanProperty loading = new SimpleBooleanProperty(false);

	@FXML
	private TableView<TaskResource> tableView;

	@FXML
	private HBox loadProgressBox;

	@FXML
	private TableColumn<TaskResource, String> nameColumn;

	@FXML
	private TableColumn<TaskResource, String> pathColumn;

	@FXML
	private TableColumn<TaskResource, String> statusColumn;

	@FXML
	private TableColumn<TaskResource, String> infoColumn;

	@FXML
	private TableColumn<TaskResource, CheckBox> checkColumn;

	@FXML
	private GridPane rootPane;

	/**
	 * Null until refreshTable is called, and instanceof is false for null, so both redo methods do
	 * nothing before then.
	 */
	private Task task = null;

	private int loadSn;

	private Logger logger = Util.getLogger("TaskDetailListController");

	@FXML
	void initialize() {

		tableView.setEditable(true);
		initBindings();

		nameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getFile().getName()));
		pathColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getFileDisplayPath()));
		statusColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getStatus()));
		infoColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getDetailMsg()));
		// A new CheckBox is made each time the factory runs; binding the resource's property to it
		// makes the row's selection follow the box, and a later bind replaces the earlier one.
		checkColumn.setCellValueFactory(param-> {

			CheckBox checkBox = new CheckBox();
			checkBox.setAlignment(Pos.CENTER);
			// Copying the current value before binding keeps an earlier selection; binding first
			// would overwrite it with the new box's false.
			checkBox.setSelected(param.getValue().getSelectProperty().get());
			param.getValue().getSelectProperty().bind(checkBox.selectedProperty());

			return new SimpleObjectProperty(checkBox);
		});

	}

	private void initBindings() {

		loadProgressBox.visibleProperty().bind(loading);
	}

	public void refreshTable(Task task) {

		this.task = task;

		// 清除当前列表
		tableView.getItems().clear();

		loading.set(true);
		Platform.runLater(() -> {
			for (Object resourceOb : task.getTaskResources()) {
				TaskResource resource = (TaskResource) resourceOb;
				// Only failed resources are listed, so every row is a retry candidate.
				if (resource.isFailed()) {
					tableView.getItems().add(resource);
				}
			}
			loading.set(false);
		});
	}


	@SuppressWarnings("Duplicates")
	public void redoAll() {

		// Tasks of any other type are ignored, so nothing is retried for them.
		if(task instanceof DownloadResourceTask) {

			DownloadResourceTask oldTask = (DownloadResourceTask) task;

			List<DownloadTaskResource> resources = new ArrayList<>();
			tableView.getItems().forEach(item -> {

				// The cast relies on the rows having come from a DownloadResourceTask's resources.
				DownloadTaskResource oldResource = (DownloadTaskResource) item;

				// Recreates the target folder in case it was removed; the mkdirs result is not
				// checked.
				oldResource.getFile().getParentFile().mkdirs();

				// Only identity fields are passed on; the old resource's counters, timings and
				// state are not copied into the new one.
				DownloadTaskResource resource = new DownloadTaskResource(oldResource.getOrderId(),
						oldResource.getBookFsId(), oldResource.getFileSize(), oldResource.getMd5(), oldResource.getFile(),
						oldResource.getFileDisplayPath());

				resources.add(resource);
			});

			// The new task keeps the old root display name and root directory, so files go back to
			// the same place.
			DownloadResourceTask newTask = new DownloadResourceTask(oldTask.getRootDispalyName(), resources,
					oldTask.getRootDir());

			// 启动下载任务
			EventBus.getInstance().fireEvent(new TaskEvent(1, newTask));;

		}

	}

	@SuppressWarnings("Duplicates")
	public void redoChecked() {

		if(task instanceof DownloadResourceTask) {

			DownloadResourceTask oldTask = (DownloadResourceTask) task;

			List<DownloadTaskResource> resources = new ArrayList<>();
			tableView.getItems().forEach(item -> {

				// Unticked rows are skipped; with none ticked, a task with an empty resource list
				// is still fired.
				if(item.getSelectProperty().get()) {

					DownloadTaskResource oldResource = (DownloadTaskResource) item;

					oldResource.getFile().getParentFile().mkdirs();

					DownloadTaskResource resource = new DownloadTaskResource(oldResource.getOrderId(),
							oldResource.getBookFsId(), oldResource.getFileSize(), oldResource.getMd5(), oldResource.getFile(),
							oldResource.getFileDisplayPath());

					resources.add(resource);

				}
			});

			DownloadResourceTask newTask = new DownloadResourceTask(oldTask.getRootDispalyName(), resources,
					oldTask.getRootDir());

			// 启动下载任务
			EventBus.getInstance().fireEvent(new TaskEvent(1, newTask));;

		}

	}
}

/*
 * Shows the entries of one collect folder as a multi-select table, where an entry with fileId of
 * zero or less is treated as a folder and a positive fileId as a file. Each column derives its
 * value from the row's BookFsApiJson. File names are the exception: they are held in one property
 * per entry, so updateBookFs can refresh a name in place. Row actions, double clicks on folders
 * and selection changes are all forwarded to the CollectController, which must be set before the
 * table renders. setBookFsList keeps a copy of the list order so that clearing every sort column
 * restores it.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.control.OperationParam;
import com.galvovex.cloudplatform.client.common.control.OperationTableCell;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.client.BookFsApiJson;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javafx.beans.InvalidationListener;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleObjectProperty;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.input.MouseEvent;

//图书管理/采集模块文件列表
public class BookFsTableView extends TableView<BookFsApiJson> {

	/**
	 * Set while setSelectedBookFs selects rows, so the selection listener does not call back into
	 * the controller.
	 */
	private boolean skipEvent = false;	//程序设置选中项时不触发选择变化事件，避免循环触发
	private CollectController collectController;
	private ContextMenu rowContextMenu;
	private ContextMenu emptyAreaContextMenu;
	/**
	 * Null until setBookFsList runs; removeBookFsList keeps it in step with the shown items.
	 */
	private ArrayList<BookFsApiJson> originalBookFsOrder;	//记录原始顺序以便清空排序
	
	/**
	 * The property for an entry is created the first time its name cell is rendered and then
	 * reused, so setting it changes the shown name without rebuilding the row.
	 */
	private Map<BookFsApiJson, SimpleObjectProperty<BookFsName>> fileNamePropMap = new HashMap<>();		//目录文件名

	public BookFsTableView() {
		TableColumn<BookFsApiJson, BookFsApiJson> iconColumn = new TableColumn<>();
		TableColumn<BookFsApiJson, BookFsName> fileNameColumn = new TableColumn<>("名称");
		TableColumn<BookFsApiJson, String> typeColumn = new TableColumn<>("类型");
		TableColumn<BookFsApiJson, Long> sizeColumn = new TableColumn<>("大小");
		TableColumn<BookFsApiJson, String> operaterColumn = new TableColumn<>("操作人");
		TableColumn<BookFsApiJson, String> uploadTimeColumn = new TableColumn<>("上传时间");
		TableColumn<BookFsApiJson, List<Operation>> operationColumn = new TableColumn<>("操作");
		
		iconColumn.setPrefWidth(50);
		fileNameColumn.setPrefWidth(300);
		typeColumn.setPrefWidth(150);
		operaterColumn.setPrefWidth(200);
		uploadTimeColumn.setPrefWidth(200);
		sizeColumn.setPrefWidth(150);
		operationColumn.setPrefWidth(200);
		
		iconColumn.setSortable(false);		//图标列不允许排序
		operationColumn.setSortable(false);	//操作列不允许排序
		
		// The whole row is passed so FileTypeTableCell can pick an icon from it.
		iconColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(param.getValue()));	//需要整行数据，供后面渲染使用
		// The BookFsName flag is true for folders, matching the fileId <= 0 rule used by every
		// column.
		fileNameColumn.setCellValueFactory(param -> fileNamePropMap.computeIfAbsent(param.getValue(),      //fileNamePropMap.computeIfAbsent()用于保持一一对应
			key -> new SimpleObjectProperty<>(new BookFsName(key.getName(), key.getFileId() <= 0))));
		uploadTimeColumn.setCellValueFactory(param -> {
			BookFsApiJson bookFsJson = param.getValue();
			// Folders show an empty upload time even when they carry a create time.
			Calendar uploadTime = bookFsJson.getFileId() > 0 ? bookFsJson.getCreateTime() : null;
            String uploadTimeStr = uploadTime == null ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(uploadTime.getTime());
           	return new ReadOnlyStringWrapper(uploadTimeStr);
		});
		// The type comes from the text after the last dot, so "report.pdf" gives "pdf 文件", while a
		// file name without a dot keeps the plain "文件".
		typeColumn.setCellValueFactory(param -> {
			BookFsApiJson bookFsJson = param.getValue();
			String type = "文件";
			if (bookFsJson.getFileId() <= 0) {
				type = "文件夹";
			}
			else {
				String name = bookFsJson.getName();
				int t = name.lastIndexOf('.');
				if (t != -1) {
					type = name.substring(t + 1) + " 文件";
				}
			}
			return new ReadOnlyStringWrapper(type);
		});
		sizeColumn.setCellValueFactory(param -> {
			// A size of -1 marks a folder; the size cell factory below renders any negative value
			// as empty text.
			long size = -1;
			if (param.getValue().getFileId() > 0) {	//文件夹大小为空
				size = param.getValue().getFileSize();
			}
			return new ReadOnlyObjectWrapper<>(size);
		});
		operaterColumn.setCellValueFactory(param -> {
			BookFsApiJson bookFsJson = param.getValue();
			if (bookFsJson.getFileId() > 0) {
				return new ReadOnlyStringWrapper(bookFsJson.getOperater());
			}
			else {
				return new ReadOnlyStringWrapper("");	//文件夹操作人为空
			}
			
		});

		final TableViewSelectionModel<BookFsApiJson> selectionModel = getSelectionModel();
		
		//操作列
		operationColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(collectController.getOperations(param.getValue())));
		operationColumn.setCellFactory(
			OperationTableCell.forTableColumn(false, param -> {
				String operation = param.getOperation().toString();
				int rowIndex = getItems().indexOf(param.getRowValue());
				// If the clicked row is not selected, or the action is rename or open, the
				// selection is reduced to that single row first. Delete and download on an already
				// selected row act on the whole multi-selection. Because skipEvent is false here,
				// the controller is told about the new selection before the action call.
				if (!selectionModel.isSelected(rowIndex) || 
					operation.equals(Operation.RENAME.toString()) || 
					operation.equals(Operation.OPEN.toString())) {
					
					selectionModel.clearSelection();
					selectionModel.select(param.getRowValue());
				}
				if (operation.equals(Operation.OPEN.toString())) {
					collectController.onOpenFolderOrFile();
				}
				else if(operation.equals(Operation.RENAME.toString())) {
					collectController.onRename();
				}
				else if (operation.equals(Operation.DELETE.toString())) {
					collectController.onDelete();
				}
				else if (operation.equals(Operation.DOWNLOAD.toString())) {
					collectController.onDownload();
				}
				return null;
			}));

		iconColumn.setCellFactory(column -> new FileTypeTableCell());	//渲染文件类型列
		sizeColumn.setCellFactory(column -> new TableCell<BookFsApiJson, Long>() {				//渲染文件大小列
			@Override
			protected void updateItem(Long item, boolean empty) {
				super.updateItem(item, empty);
				// Empty is checked first because empty cells can carry a null item.
				if (empty || item < 0) {
					setText("");
				}
				else {
					setText(Util.formatFileSize(item));
				}
			}
		});
		
		getColumns().setAll(iconColumn, fileNameColumn, typeColumn, sizeColumn, operaterColumn, uploadTimeColumn, operationColumn);

		selectionModel.setSelectionMode(SelectionMode.MULTIPLE);
		// Any selection change not made through setSelectedBookFs notifies the controller.
		selectionModel.getSelectedItems().addListener((InvalidationListener) observable -> {
			if (!skipEvent) {
				collectController.bookFsTableViewSelectionChanged();
			}
		});
		setRowFactory(tableView -> {

			final TableRow<BookFsApiJson> row = new TableRow<>();
			// The table has only one context menu, so it is swapped on each request: the
			// empty-area menu for blank rows and the row menu for filled ones.
			row.setOnContextMenuRequested(event -> {	//设置表格空白区域ContextMenu
				if (row.isEmpty()) {
					setContextMenu(emptyAreaContextMenu);
				}
				else {
					setContextMenu(rowContextMenu);	//恢复之前的ContextMenu
				}
			});
			// Only double presses on a filled row whose entry is a folder are handled; files and
			// blank rows are ignored.
			row.addEventHandler(MouseEvent.MOUSE_PRESSED, event -> {
				if (event.getClickCount() >= 2 && 	//只处理双击事件
					row.getItem() != null &&			//空白行不需要处理
					row.getItem().getFileId() <= 0) {	//只处理文件夹
					
					collectController.onOpenFolderOrFile();
				}
			});
			return row;
		});
		// When the user removes the last sort column, the items are reset to originalBookFsOrder,
		// so setBookFsList must have run first.
		getSortOrder().addListener((InvalidationListener) observable -> {
			if (getSortOrder().isEmpty()) {		//清空排序
				getItems().setAll(originalBookFsOrder);
			}
		});
	}

	public void setBookFsList(List<BookFsApiJson> bookFsList) {
		// The snapshot is stored before the sort is cleared. The listener fired by clearing the
		// sort therefore restores the new list, not the previous one.
		this.originalBookFsOrder = new ArrayList<>(bookFsList);	//这里是原始集合
		getSortOrder().clear();
		getItems().setAll(bookFsList);	//这里是实际显示集合
	}

	public void removeBookFsList(List<BookFsApiJson> bookFsList) {
		// Removing the entries from both lists stops a later unsort from bringing deleted entries
		// back. Clearing the selection also notifies the controller.
		originalBookFsOrder.removeAll(bookFsList);
		getItems().removeAll(bookFsList);
		getSelectionModel().clearSelection();
	}

	public void updateBookFs(BookFsApiJson bookFsJson) {
		// Only entries whose name cell has already been rendered have a property. Other entries
		// pick up the new name when their cell is first built.
		SimpleObjectProperty<BookFsName> nameProp = fileNamePropMap.get(bookFsJson);
		if (nameProp != null) {
			nameProp.set(new BookFsName(bookFsJson.getName(), bookFsJson.getFileId() <= 0));
		}
	}

	/**
	 * Selection changes made during this call are hidden from the controller. The stream is
	 * consumed once.
	 */
	public void setSelectedBookFs(Stream<BookFsApiJson> stream) {
		skipEvent = true;
		getSelectionModel().clearSelection();
		stream.forEach(bookFs -> getSelectionModel().select(bookFs));
		skipEvent = false;
	}

	public void setCollectController(CollectController collectController) {
		this.collectController = collectController;
	}

	public void setRowContextMenu(ContextMenu rowContextMenu) {
		this.rowContextMenu = rowContextMenu;
	}

	public ContextMenu getRowContextMenu() {
		return rowContextMenu;
	}

	public ContextMenu getEmptyAreaContextMenu() {
		return emptyAreaContextMenu;
	}

	public void setEmptyAreaContextMenu(ContextMenu emptyAreaContextMenu) {
		this.emptyAreaContextMenu = emptyAreaContextMenu;
	}

}

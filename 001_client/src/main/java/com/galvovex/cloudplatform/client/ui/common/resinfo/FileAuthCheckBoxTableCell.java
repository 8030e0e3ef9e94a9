/*
 * A JavaFX table cell that shows a checkbox for a file-share record's Boolean column and passes
 * user ticks to CancelFileShareDownLoadDialogController. When the clicked row is among the
 * selected rows, the new value goes to every selected record; otherwise it goes only to that row's
 * record. Either way, the header checkbox is refreshed afterwards.
 */
package com.galvovex.cloudplatform.client.ui.common.resinfo;

import com.galvovex.mrp.web.jsonEntity.fileShare.FileShareRecordJson;

import javafx.collections.ObservableList;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.TableCell;

/**
 * 文件权限列中使用的CheckBox单元格对象.
 * CheckBox状态改变时，通知controller更新文件的选中状态
 */
class FileAuthCheckBoxTableCell extends TableCell<FileShareRecordJson, Boolean>
{
	private final CheckBox checkbox = new CheckBox();
	
	/**
	 * True only while updateItem sets the checkbox from the row value.
	 */
	private boolean updating = false;
	
	public FileAuthCheckBoxTableCell(final CancelFileShareDownLoadDialogController controller)
	{
		checkbox.setFocusTraversable(false);
		checkbox.setStyle("-fx-alignment: center");
		checkbox.setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		
		setStyle("-fx-alignment: center");
		setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
		
		// Runs on selection changes, except the one updateItem makes when it loads the row
		// value, so the controller is not notified during cell reuse.
		checkbox.selectedProperty().addListener((observable, oldVal, newVal) -> {
				if (updating)
				{
					return;
				}
			
				if (getTableView().getSelectionModel().isSelected(getIndex()))
				{
					ObservableList<FileShareRecordJson> selectedFiles = getTableView().getSelectionModel().getSelectedItems();
					
					for (FileShareRecordJson file : selectedFiles)
					{
						controller.setFileSelected(file, newVal);
					}
				}else{
					FileShareRecordJson file = getTableView().getItems().get(getIndex());
					controller.setFileSelected(file, newVal);
				}
				controller.updateHeaderCheckBox();
			});
	}

	@Override
	protected void updateItem(Boolean item, boolean empty)
	{
		super.updateItem(item, empty);
		
		// The row's item can be null; the checkbox is then shown, not hidden.
		FileShareRecordJson fileAuthRecordJson = (FileShareRecordJson)getTableRow().getItem();
		
		// Empty rows and records whose status is true show no checkbox.
		if (empty || (fileAuthRecordJson != null && fileAuthRecordJson.isStatus()))
		{
			setGraphic(null);
		}else{
			
			updating = true;
			// A null value shows as unchecked.
			checkbox.setSelected(Boolean.TRUE.equals(item));
			updating = false;
			setGraphic(checkbox);
		}
	}
}

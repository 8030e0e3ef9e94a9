/*
 * Supplies a table column with the text of a record's file status; with combineProofState set,
 * PROOFREADED and PROCESSING both show as "校对中".
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableColumn;
import javafx.util.Callback;

public class FileProofStateCellValueFactory
		implements Callback<TableColumn.CellDataFeatures<FileProofRecordJson, String>, ObservableValue<String>> {
	private final boolean combineProofState;

	public FileProofStateCellValueFactory(boolean combineProofState) {
		this.combineProofState = combineProofState;
	}

	@Override
	public ObservableValue<String> call(TableColumn.CellDataFeatures<FileProofRecordJson, String> param) {
		FileProofState fileStatus = FileProofState.valueOf(param.getValue().getFileStatus());
		String fileStatusText = "";
		// A null or ALL status yields an empty cell.
		if (fileStatus != null && fileStatus != FileProofState.ALL) {
			// 合并显示时，待处理和处理中都显示为校对中
			if (combineProofState
					&& (fileStatus == FileProofState.PROOFREADED || fileStatus == FileProofState.PROCESSING)) {
				fileStatusText = "校对中";
			} else {
				fileStatusText = fileStatus.toString();
			}
		}
		// A fresh wrapper holding a fixed string on each call, so the cell shows the status as
		// read at that moment.
		return new ReadOnlyStringWrapper(fileStatusText);
	}
}

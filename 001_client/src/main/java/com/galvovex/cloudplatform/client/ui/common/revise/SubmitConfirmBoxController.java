/*
 * Fills a submit confirmation box's labels from a ProofVersionInfo and a ReviseStatInfo, and gives
 * its nested user selector a book. The FXML loader injects every @FXML field and then calls
 * initialize, so the setters work only after the view is loaded. userSelectBoxController is
 * injected under the nested include's fx:id plus "Controller".
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionInfo;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

public class SubmitConfirmBoxController {

	@FXML protected HBox checkUserHBox;
	@FXML protected Label bookNameInConfirmLabel;
	@FXML protected Label bookNoLabel;
	@FXML protected Label bookNoLabelTitle;
	@FXML protected Label additionalCodeLabelTitle;
	@FXML protected Label additionalCodeLabel;
	@FXML protected Label compoNameInConfirmLabel;
	@FXML protected Label versNameLabel;
	@FXML protected Label totalPageLabel;
	@FXML protected Label customColumnComponent;
	@FXML protected Label customColumnBookName;
	@FXML protected Label authUserOrClassifyNameLabel;

	@FXML protected UserSelectBoxController userSelectBoxController;

	@FXML void initialize() {
		// The custom column text is read only once, here, so a later change to that global value
		// does not update this label.
		customColumnComponent.setText("排版" + GlobalVars.getCustomColumnComponent() + "：");
	}

	public void setVersionInfo(ProofVersionInfo versionInfo) {
		// 设置显示信息
		compoNameInConfirmLabel.setText(versionInfo.getComponentName());
		bookNoLabel.setText(versionInfo.getIsbn());
		bookNameInConfirmLabel.setText(versionInfo.getBookName());
		additionalCodeLabel.setText(versionInfo.getAdditionalCode());
		versNameLabel.setText(versionInfo.getName());
	}

	/**
	 * Only pageCount is displayed; the other counters in statInfo are ignored.
	 */
	public void setReviseStatInfo(ReviseStatInfo statInfo) {
		// 排版结果中总页数
		totalPageLabel.setText(String.valueOf(statInfo.getPageCount()));
	}
	
	public void setCheckUserSelectBoxVisible(boolean isVisible) {
		FXUtil.setNodeVisibleAndManaged(isVisible, checkUserHBox);
	}

	public void setBookId(long bookId) {
		// Each call builds a fresh data source from the given bookId.
		userSelectBoxController.setDataSource(new UserSelectBoxController.UserSelectBoxDataSource(bookId));
	}
}

/*
 * Fills a confirmation panel with one proof version's book, component and version details and its
 * page review counts, and hands the version list and the next-version choice to the nested
 * next-version options controller. FXML injects the labels and nested controllers before
 * initialize runs. Callers push data in through setVersionInfo, setReviseStatInfo and
 * setProofVersions, and read the chosen next version back through getNextVersionNo.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionInfo;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.HBox;

public class FeedbackConfirmBoxController {
    @FXML
    protected Label bookNameInConfirmLabel;
    @FXML
    protected Label bookNoLabel;
    @FXML
    protected Label bookNoLabelTitle;
    @FXML
    protected Label additionalCodeLabelTitle;
    @FXML
    protected Label additionalCodeLabel;
    @FXML
    protected Label compoNameInConfirmLabel;
    @FXML
    protected Label versNameLabel;
    @FXML
    protected Label totalPageLabel;
    @FXML
    protected Label rightPageLabel;
    @FXML
    protected Label errorPageLabel;
    @FXML
    protected Label unproofPageLabel;
    @FXML
    protected Node nextVersionOptions;
    @FXML
    protected NextProofVersionOptionsController nextVersionOptionsController;
    @FXML
    protected HBox checkUserHBox;
    @FXML
    protected Label authUserOrClassifyNameLabel;
    @FXML
    protected TextArea remarkTextArea;
    @FXML
    protected UserSelectBoxController userSelectBoxController;
    @FXML
    void initialize() {
        // The nested controller is already injected here, so its file-inheritance options can be
        // hidden before the panel is shown.
        nextVersionOptionsController.setFileInheritOptionsVisible(false);
    }
    public void setVersionInfo(ProofVersionInfo versionInfo) {
        bookNameInConfirmLabel.setText(versionInfo.getBookName());
        bookNoLabel.setText(versionInfo.getIsbn());
        additionalCodeLabel.setText(versionInfo.getAdditionalCode());
        compoNameInConfirmLabel.setText(versionInfo.getComponentName());
        versNameLabel.setText(versionInfo.getName());
    }

    public void setReviseStatInfo(ReviseStatInfo statInfo) {
        int totalP = statInfo.getPageCount();
        int rightP = statInfo.getPassPageCount();
        int errorP = statInfo.getErrorPageCount();
        totalPageLabel.setText(String.valueOf(totalP));
        rightPageLabel.setText(String.valueOf(rightP));
        errorPageLabel.setText(String.valueOf(errorP));
        // Unreviewed pages are whatever is neither passed nor in error: with 120 pages, 100 passed
        // and 15 in error, the label shows 5.
        unproofPageLabel.setText(String.valueOf(totalP - rightP - errorP));
    }

    public void setProofVersions(List<ProofVersionJson> proofVersions) {
        nextVersionOptionsController.setProofVersions(proofVersions);
    }

    public String getNextVersionNo() {
        return nextVersionOptionsController.getNextVersionNo();
    }

    /**
     * Passes the flag to FXUtil.setNodeVisibleAndManaged for the row that holds the check-user
     * controls.
     */
    public void setCheckUserSelectBoxVisible(boolean b) {
        FXUtil.setNodeVisibleAndManaged(b, checkUserHBox);
    }
}

/*
 * Works out the version number proposed for the next proof round and lets the user choose between
 * opening a new 校 round and adding another 次 to the current one. setProofVersions parses the
 * Chinese numerals in the existing, non-issued version numbers, computes both candidates and shows
 * the 次 candidate. The radio-button handler and setAssignedNextVersionNo then switch the label
 * between the two stored candidates, so setProofVersions has to run first. The label's text is
 * what getNextVersionNo returns, and a separate pair of radio buttons records whether files are
 * inherited.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;

/**
 * 设置下一个校阅版本的选项。
 */
public class NextProofVersionOptionsController {
    /**
     * Index 0 holds a space so that each numeral's index equals its value (一 is 1, 十 is 10); both
     * conversion methods rely on this layout.
     */
    private static final String NUMBERS = " 一二三四五六七八九十";

    @FXML
    Label nextVersionNoTypeLabel;
    @FXML
    RadioButton addJRadioButton;
    @FXML
    RadioButton addCRadioButton;

    @FXML
    Label nextVersionNoLabel;

    @FXML
    Label fileInheritLabel;
    @FXML
    RadioButton notInheritFilesRadioButton;
    @FXML
    RadioButton inheritFilesRadioButton;

    /**
     * Set by setProofVersions, for example "三校一次" when the highest current round is 二校.
     */
    private String newVersionNo;//新的校 
    /**
     * Equals newVersionNo when no non-issued 校 version exists yet.
     */
    private String newSecondaryVersionNo;//新的次

    /**
     * Holds either a computed candidate or a number assigned by setAssignedNextVersionNo.
     */
    public String getNextVersionNo() {
        return nextVersionNoLabel.getText();
    }

    public boolean isNextVersionInheritFiles() {
        return inheritFilesRadioButton.isSelected();
    }

    @FXML
    void onToggleNextVersionNoType() {
        // The J button picks a new 校 round and any other selection picks the next 次.
        if (addJRadioButton.isSelected())
            nextVersionNoLabel.setText(newVersionNo);
        else
            nextVersionNoLabel.setText(newSecondaryVersionNo);
    }

    //生成下一个校阅版本的名称
    public void setProofVersions(List<ProofVersionJson> proofVersions) {
        // Highest 校 number among versions whose status is not ISSUED; 0 when the list is empty or
        // all are issued. Versions named otherwise (such as 初稿) are not counted.
        int curVersionNum = proofVersions.stream()
                .filter(v -> v.getStatus() != ComponentState.ISSUED.getValue())
                .map(ProofVersionJson::getVersionNo)
                .filter(s -> s.indexOf('校') > 0)
                .map(s -> s.substring(0, s.indexOf('校')))
                .mapToInt(this::parseChineseNumberString)
                .max()
                .orElse(0);
        // With curVersionNum 0 this becomes a space followed by 校, but that case takes
        // newVersionNo below and never uses the 次 count.
        String curVersionName = toChineseNumberString(curVersionNum) + "校";

        // Example: non-issued "二校一次", "二校三次" and "一校二次" give curVersionNum 2 and a 次 maximum of 3,
        // so the candidates are "三校一次" and "二校四次".
        int curSecondaryVersionNum = proofVersions.stream()//当前校
                .filter(v -> v.getStatus() != ComponentState.ISSUED.getValue())
                .map(ProofVersionJson::getVersionNo)
                .filter(s -> s.startsWith(curVersionName))
                .map(s -> s.substring(s.indexOf(26657) + 1, s.indexOf(27425)))//次
                .mapToInt(this::parseChineseNumberString)
                .max()
                .orElse(0);

        //新的校
        newVersionNo = toChineseNumberString(curVersionNum + 1) + "校一次";
        //在当前校的下一个次
        newSecondaryVersionNo = curVersionNum == 0 ? newVersionNo
                : curVersionName + toChineseNumberString(curSecondaryVersionNum + 1) + "次";
        //默认本次校阅
        nextVersionNoLabel.setText(newSecondaryVersionNo);
    }

    //将数字转为中文组成的字符串，如 10->"十"， 12->"十二"等
    private String toChineseNumberString(int num) {
        // Values 0 to 10 come straight from the table; 0 yields the space character.
        if (num <= 10)
            return NUMBERS.substring(num, num + 1);
        else if (num < 20) {
            // 11 to 19: 12 gives "十" + "二".
            int t = num % 10;
            return "十" + NUMBERS.charAt(t);
        } else {
            // 23 gives "二十三"; for 20 the ones digit is the table's space, which trim removes,
            // giving "二十".
            int t1 = num / 10;
            int t2 = num % 10;
            return (NUMBERS.charAt(t1) + "十" + NUMBERS.charAt(t2)).trim();
        }
    }

    //将中文组成的字符串转为数字，如 "十"->10， "十二"->12等
    private int parseChineseNumberString(String numStr) {
        // Reverses toChineseNumberString: "三" gives 3, "十" gives 10, "十二" gives 12, "二十" gives 20
        // and "二十三" gives 23.
        if (numStr.length() == 1)
            return NUMBERS.indexOf(numStr);
        else if (numStr.startsWith("十"))
            return 10 + NUMBERS.indexOf(numStr.charAt(1));
        else
            return 10 * NUMBERS.indexOf(numStr.charAt(0)) + (numStr.length() == 2 ? 0 : NUMBERS.indexOf(numStr.charAt(2)));
    }

    //如果流程中指定了校阅版本号，则使用流程指定的。
    public void setAssignedNextVersionNo(String nextVersionNo) {
        // A number set by the workflow overrides the computed one, and the type choice is hidden
        // because it no longer applies.
        if (!Util.isNullOrEmpty(nextVersionNo)) {
            nextVersionNoLabel.setText(nextVersionNo);
            FXUtil.setNodeVisibleAndManaged(false, nextVersionNoTypeLabel, addCRadioButton, addJRadioButton);
        } else {
            // Without an assigned number this returns to the 次 default, so the label and the
            // selected button match again.
            addCRadioButton.setSelected(true);
            nextVersionNoLabel.setText(newSecondaryVersionNo);
            FXUtil.setNodeVisibleAndManaged(true, nextVersionNoTypeLabel, addCRadioButton, addJRadioButton);
        }
    }

    public void setFileInheritOptionsVisible(boolean b) {
        // Hides or shows the inherit label together with both inherit choices and releases their
        // layout space.
        FXUtil.setNodeVisibleAndManaged(b, fileInheritLabel, notInheritFilesRadioButton, inheritFilesRadioButton);
    }
}

/*
 * Builds the progress feedback choices for one order as radio buttons in a single toggle group,
 * preselects the state the server reports, and hands the picked state and the trimmed remark to
 * the caller. refreshChoices must run before getProgressChoice, because the group stays empty
 * until then.
 */
package com.galvovex.cloudplatform.client.ui.printer.orderlist;

import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.printBill.DistributedPrintingViewJson;

import java.lang.reflect.UndeclaredThrowableException;

import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

/**
 * 进度反馈：选择印制单当前的印制进度并填写备注
 */
public class ProgressFeedBackController {

    /**
     * Feedback states in the order of the print workflow, with the names the order lists show.
     */
    private static final int[] PROGRESS_STATES = {5, 4, 1, 3, 2};
    /**
     * These match PROGRESS_STATES by position, so both arrays must keep the same length and order.
     */
    private static final String[] PROGRESS_NAMES = {"开始送数码样", "开始送蓝纸", "开始印刷", "开始装订", "开始送货"};

    private final OrderClientService orderService = ServiceFactory.defaultInstance().getServiceImpl(OrderClientService.class);

    private final ToggleGroup progressToggleGroup = new ToggleGroup();

    @FXML
    private VBox progressChoiceBox;

    @FXML
    private TextArea remarkTextArea;

    /**
     * Rebuilds the progress choices for the order and selects its current state (the order's
     * stateFeedBack); an order without feedback yet starts on the first step.
     */
    public void refreshChoices(int orderId) {
        // 0 matches none of the states, so it stands for both "no feedback yet" and "request
        // failed".
        int currentState = 0;
        try {
            ClientResponse<DistributedPrintingViewJson> resp = orderService.getProofDownloadFsList(orderId);
            if (resp != null && resp.getCode() == 0 && resp.getData() != null && resp.getData().getStateFeedBack() != null) {
                currentState = resp.getData().getStateFeedBack();
            }
        } catch (UndeclaredThrowableException e) {
            e.printStackTrace();
        }

        progressChoiceBox.getChildren().clear();
        // The old buttons are removed from both the box and the group, so repeated calls for
        // different orders don't pile up toggles.
        progressToggleGroup.getToggles().clear();
        for (int i = 0; i < PROGRESS_STATES.length; i++) {
            RadioButton radioButton = new RadioButton(PROGRESS_NAMES[i]);
            radioButton.setUserData(PROGRESS_STATES[i]);
            radioButton.setToggleGroup(progressToggleGroup);
            radioButton.setSelected(PROGRESS_STATES[i] == currentState);
            progressChoiceBox.getChildren().add(radioButton);
        }
        // When nothing matches, the first toggle is selected: state 5, 开始送数码样. This way a
        // selection exists after every refresh.
        if (progressToggleGroup.getSelectedToggle() == null) {
            progressToggleGroup.selectToggle(progressToggleGroup.getToggles().get(0));
        }
    }

    /**
     * 选中的进度反馈状态
     */
    public int getProgressChoice() {
        // This is the state number stored as userData when the button was built.
        return (Integer) progressToggleGroup.getSelectedToggle().getUserData();
    }

    public String getRemark() {
        return remarkTextArea.getText().trim();
    }
}

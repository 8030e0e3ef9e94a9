/*
 * Fills the user-profile labels from the server when someone is logged in, then sets the caption
 * of the department row from a global setting. initialize runs after the FXML labels are injected.
 * It gets a UserInfoService from ServiceFactory and calls getUserInfo synchronously. The labels
 * are written only when the response is non-null, has code 0 and carries data; otherwise they keep
 * their FXML text.
 */
package com.galvovex.cloudplatform.client.ui.common.main.userinfo;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.mrp.web.jsonEntity.ClientUserInfoJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

public class UserInfoController {
    @FXML
    private Label trueNameLabel;
    @FXML
    private Label telLabel;
    @FXML
    private Label emailLabel;
    @FXML
    private Label orgTypeLabel;
    @FXML
    private Label orgNameLabel;
    @FXML
    private Label classifyNameLabel;
    @FXML
    private Label classifyNameTextLabel;

    @FXML
    void initialize() {
        // A user id of zero or below skips the server call, but the department caption below is
        // still set.
        if (GlobalVars.getLoginUserId() > 0) {
            // 获取用户信息
            UserInfoService userinfoService = ServiceFactory.defaultInstance().getServiceImpl(UserInfoService.class);
            ClientResponse<ClientUserInfoJson> userInfoResp = userinfoService.getUserInfo();
            if (userInfoResp != null && userInfoResp.getCode() == 0 && userInfoResp.getData() != null) {
                trueNameLabel.setText(userInfoResp.getData().getDisplayName());
                telLabel.setText(userInfoResp.getData().getPhone());
                emailLabel.setText(userInfoResp.getData().getEmail());
                // Org type 2 selects the publisher caption, 4 the printing-plant caption and 3 the
                // typesetting-company caption. Any other value, including 1, falls through to the
                // generic organisation caption.
                orgTypeLabel.setText((userInfoResp.getData().getOrgType() == 2 ? "所属出版单位:" : (userInfoResp.getData().getOrgType() == 4 ? "所属印厂:" : (userInfoResp.getData().getOrgType() == 3 ? "所属排版公司:" : "所属机构:"))));
                orgNameLabel.setText(userInfoResp.getData().getOrgName());
                classifyNameLabel.setText(userInfoResp.getData().getClassifyName());
            }
        }

        // The 所属 prefix is added only when it is missing, so 部门 becomes 所属部门 and 所属部门 stays as it
        // is. getCustomColumnDepartment must not return null here.
        String text = GlobalVars.getCustomColumnDepartment().startsWith("所属") ? GlobalVars.getCustomColumnDepartment()
            : "所属" + GlobalVars.getCustomColumnDepartment();
        classifyNameTextLabel.setText(text);
    }
}

package com.galvovex.cloudplatform.client.ui.common;

import com.galvovex.mrp.web.jsonEntity.UserDetailJson;

import javafx.scene.control.ListCell;

/**
 * Shows a user by the display name of its user info.
 */
public class UserDisplayNameListCell extends ListCell<UserDetailJson> {

    @Override
    protected void updateItem(UserDetailJson item, boolean empty) {
        super.updateItem(item, empty);
        // Reused cells are cleared when empty so they do not keep the previous user's name.
        if (empty || item == null || item.getUserInfo() == null) {
            setText(null);
        } else {
            setText(item.getUserInfo().getDisplayName());
        }
        // Always cleared, so the cell shows text only, even when reused.
        setGraphic(null);
    }
}

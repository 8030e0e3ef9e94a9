/*
 * Manages saved login accounts in a table backed by LoginAccountManager, with edit and delete
 * actions on each row and a separate add action. Add and edit share one modal dialog built around
 * the FXML editPane; an event filter on OK blocks closing while the server address or user name is
 * empty. On OK a new account is created through the manager, or the existing one is changed in
 * place, saved, and written back into its row. Passwords are never shown, only masked.
 */
package com.galvovex.cloudplatform.client.ui.common.setting;

import com.galvovex.cloudplatform.client.common.control.Operation;
import com.galvovex.cloudplatform.client.common.control.OperationParam;
import com.galvovex.cloudplatform.client.common.control.OperationTableCell;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.LoginAccount;
import com.galvovex.cloudplatform.client.common.util.LoginAccountManager;
import com.galvovex.cloudplatform.client.common.util.Util;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Modality;
import javafx.stage.Window;

public class LoginAccountListController {

    /**
     * The operation handler compares against these instances with ==, so the cell lists must reuse
     * these same objects.
     */
    private static Operation ADD = new Operation("添加");
    private static Operation EDIT = new Operation("编辑");
    private static Operation DELETE = new Operation("删除");

    @FXML
    private GridPane editPane;
    @FXML
    private TextField nameField;
    @FXML
    private TextField serverUrlField;
    @FXML
    private TextField userNameField;
    @FXML
    private PasswordField passwordField;
    @FXML
    private TableColumn<LoginAccount, String> nameColumn;
    @FXML
    private TableColumn<LoginAccount, String> serverUrlColumn;
    @FXML
    private TableColumn<LoginAccount, String> userNameColumn;
    @FXML
    private TableColumn<LoginAccount, String> passwordColumn;
    @FXML
    private TableColumn<LoginAccount, List<Operation>> operationColumn;
    @FXML
    private TableView<LoginAccount> tableView;

    @FXML
    void initialize() {
        // 配置成员控件
        nameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getName()));
        serverUrlColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getServerUrl()));
        userNameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getUserName()));
        passwordColumn.setCellValueFactory(param -> {
            String password = param.getValue().getPassword();
            // Shows six asterisks whenever any password is stored, hiding both its text and its
            // length.
            return new ReadOnlyStringWrapper((password == null || password.isEmpty()) ? "" : "******");
        });
        operationColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper(Arrays.asList(EDIT, DELETE)));
        operationColumn.setCellFactory(OperationTableCell.forTableColumn(false, param -> {
            LoginAccount account = param.getRowValue();
            // Selects the clicked row first so the user sees which account the action applies to.
            tableView.getSelectionModel().select(account);
            if (param.getOperation() == ADD) {
                showEditPane(null);
            } else if (param.getOperation() == DELETE) {
                if (FXUtil.showConfirm(tableView.getScene().getWindow(), "您确定要删除 \"" + account.toString() + "\" 吗?")) {
                    // Removed from the manager before the table, and only after the user confirms.
                    LoginAccountManager.getInstance().deleteAccount(account);
                    tableView.getItems().remove(account);
                }
            } else if (param.getOperation() == EDIT) {
                showEditPane(account);
            }
            return null;
        }));

        // 加载数据
        tableView.getItems().setAll(LoginAccountManager.getInstance().getLoginAccounts());
    }

    /**
     * A null account means add, anything else means edit that account.
     */
    private void showEditPane(LoginAccount account) {
        nameField.setText(account == null ? "" : account.getName());
        serverUrlField.setText(account == null ? "" : account.getServerUrl());
        userNameField.setText(account == null ? "" : account.getUserName());
        // The password field is always cleared; on edit the prompt says that leaving it blank
        // keeps the stored password.
        passwordField.setText("");
        passwordField.setPromptText(account == null ? "" : "(留空不修改密码)");

        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(FXUtil.getWindow(tableView));
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.setTitle(account == null ? "添加" : "编辑");
        // The same editPane node is placed into each new dialog, so its fields carry over unless
        // reset above.
        dialog.getDialogPane().setContent(editPane);
        dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);

        // Consuming the OK event keeps the dialog open and focuses the offending field; server
        // address is checked before user name.
        FXUtil.addButtonTypeActionEventFilter(dialog.getDialogPane(), ButtonType.OK, event -> {
            Window owner = FXUtil.getWindow(serverUrlField);
            String serverUrl = serverUrlField.getText();
            String userName = userNameField.getText();
            if (serverUrl == null || serverUrl.equals("")) {
                FXUtil.showAlert(Alert.AlertType.ERROR, owner, "服务器地址不能为空!");
                serverUrlField.requestFocus();
                event.consume();
            } else if (userName.equals("")) {
                FXUtil.showAlert(Alert.AlertType.ERROR, owner, "用户名不能为空!");
                userNameField.requestFocus();
                event.consume();
            }
        });

        Optional<ButtonType> ret = dialog.showAndWait();
        if (ret.isPresent() && ret.get() == ButtonType.OK) {
            String name = nameField.getText();
            String serverUrl = serverUrlField.getText();
            String userName = userNameField.getText();
            String password = passwordField.getText();
            if (account == null) {
                // 添加账号

                LoginAccount newAccount = LoginAccountManager.getInstance().addAccount(name, serverUrl, userName, password);
                tableView.getItems().add(newAccount);
                tableView.getSelectionModel().select(newAccount);
            } else {
                // 编辑账号

                account.setName(name);
                account.setServerUrl(serverUrl);
                account.setUserName(userName);
                // An empty password leaves the stored one untouched.
                if (!Util.isNullOrEmpty(password)) {
                    account.setPassword(LoginAccountManager.getInstance().encryptPassword(password));
                }
                // Persists all accounts after the in-place changes.
                LoginAccountManager.getInstance().saveAccounts();
                int index = tableView.getItems().indexOf(account);
                // The same object is set back at its index so the list reports a change and the
                // table redraws the edited row.
                tableView.getItems().set(index, account);
                tableView.getSelectionModel().select(index);
            }
        }
    }

    @FXML
    void onAddAccount() {
        showEditPane(null);
    }
}

/*
 * A dialog form for changing the password. It has fields for the old password, the new password
 * and a confirmation, checks each one as it is typed, and on final validation sends the change to
 * the server. A text listener on each field runs that field's check. Each check either hides the
 * one shared error popup or moves it to its own field, then refocuses and selects the text there.
 * doValidate chains the checks with short-circuit &&, so the server request in
 * oldPasswordInput(true) is made only after every local check has passed.
 */
package com.galvovex.cloudplatform.client.ui.common.setting;

import com.galvovex.cloudplatform.client.common.control.ErrorMessagePopup;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.util.regex.Pattern;

import javafx.beans.InvalidationListener;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

public class PasswordResetInput extends VBox implements DialogBuilder.ContentValidator, DialogBuilder.HasDefaultNode {

	/**
	 * Used only at submit time, to obtain the PasswordResetService client.
	 */
	private ServiceFactory serviceFactory = ServiceFactory.defaultInstance();
	private PasswordField oldPasswordField;
	private PasswordField newPasswordField;
	private PasswordField checkPasswordField;
	/**
	 * A single popup is shared by all three fields, so each check hides it before re-showing it,
	 * and at most one message is visible.
	 */
	private ErrorMessagePopup errorMsgPopover;
	/**
	 * Hidden and unmanaged by every new-password check, and shown again only when the new password
	 * passes all rules and its score falls in a bucket.
	 */
	private Label pwdStrengthLabel;

	public PasswordResetInput() {
		super(10.0);
		this.oldPasswordField = new PasswordField();
		this.newPasswordField = new PasswordField();
		this.checkPasswordField = new PasswordField();
		this.errorMsgPopover = new ErrorMessagePopup();
		this.pwdStrengthLabel = new Label();
		oldPasswordField.setPromptText("请输入原密码");
		newPasswordField.setPromptText("请输入新密码");
		checkPasswordField.setPromptText("请确认新密码");
		
		Label text = new Label("请输入原密码:");
		
		HBox hbox = new HBox(10);
		hbox.setAlignment(Pos.CENTER_LEFT);
		hbox.getChildren().addAll(text,oldPasswordField);
		getChildren().add(hbox);
		
		text = new Label("请输入新密码:");
		hbox = new HBox(10);
		hbox.setAlignment(Pos.CENTER_LEFT);
		hbox.getChildren().addAll(text,newPasswordField,pwdStrengthLabel);
		getChildren().add(hbox);
		
		text = new Label("请确认新密码:");
		hbox = new HBox(10);
		hbox.setAlignment(Pos.CENTER_LEFT);
		hbox.getChildren().addAll(text,checkPasswordField);
		getChildren().add(hbox);
		
		Label passwordPromptLabel = new Label(
				"\n用户密码复杂程度要求:\n    (1)长度为6~14个字符;\n    (2)密码字符至少包含下列四类字符的三种:\n        a).数字[0-9];"+
						"\n        b).大写字母[A-Z];\n        c).小写字母[a-z];\n        d).非数字字符[!@#$%?]等;\n    "
								+ "(3)密码中不允许出现空格。");
		getChildren().add(passwordPromptLabel);

		// 原密码输入框变化时判断是否合法
		oldPasswordField.textProperty().addListener((InvalidationListener) o -> oldPasswordInput(false));
		// 新密码输入框变化时判断是否合法
		newPasswordField.textProperty().addListener((InvalidationListener) o -> newPasswordInput());
		// 确认密码框变化时判断是否合法
		checkPasswordField.textProperty().addListener((InvalidationListener) o -> checkPasswordInput(false));

		// 失去焦点时判断是否隐藏错误提示
		oldPasswordField.focusedProperty().addListener((InvalidationListener) o -> {
			// Focus change fires this listener on both gain and loss, so it acts only when the
			// field has actually lost focus.
			if (!oldPasswordField.isFocused() && errorMsgPopover.isShowing())
				errorMsgPopover.hide();
		});
		newPasswordField.focusedProperty().addListener((InvalidationListener) o -> {
			if (!newPasswordField.isFocused() && errorMsgPopover.isShowing())
				errorMsgPopover.hide();
		});
		checkPasswordField.focusedProperty().addListener((InvalidationListener) o -> {
			if (!checkPasswordField.isFocused() && errorMsgPopover.isShowing())
				errorMsgPopover.hide();
		});
	}

	@Override
	public boolean doValidate() {
		// The order matters. The first oldPasswordInput(false) only rejects an empty old password.
		// checkPasswordInput(true) adds the match test. The final oldPasswordInput(true) calls the
		// server, which happens only if all earlier steps returned true.
		return oldPasswordInput(false) && newPasswordInput() && checkPasswordInput(true) && oldPasswordInput(true);
	}

	// 原密码合法性验证
	private boolean oldPasswordInput(boolean isFinish) {
		String errMsg = null;
		String oldPassword = oldPasswordField.getText();
		String newPassword = newPasswordField.getText();
		if (oldPassword == null || oldPassword.trim().equals("")) {
			errMsg = "请输入原密码";
		} else if (isFinish && errMsg == null) {
			PasswordResetService resourceSvc = serviceFactory.getServiceImpl(PasswordResetService.class);

			try {
				// Old and new passwords are sent as typed, untrimmed. Data true means the server
				// accepted the change; false is reported as a wrong password.
				ClientResponse<Boolean> resourceFsResponse = resourceSvc.changePassword(oldPassword, newPassword);
				if (resourceFsResponse.getData()) {
					// On success this returns at once with an information alert over the form's
					// window, skipping the popup handling below.
					FXUtil.showAlert(Alert.AlertType.INFORMATION, getScene().getWindow(), "密码修改成功!");
					return true;
				} else {
					errMsg = "密码错误";
				}

			} catch (NullPointerException e) {
				// A null response, or null Boolean data being unboxed in the if, throws
				// NullPointerException and lands here.
				errMsg = "服务器校验密码失败";
			}

		}
		if (errMsg == null) {
			errorMsgPopover.hide();
			return true;
		} else {
			// Hiding first lets the popup reappear anchored to this field with the new text.
			if (errorMsgPopover.isShowing())
				errorMsgPopover.hide();
			oldPasswordField.requestFocus();
			oldPasswordField.selectAll();
			errorMsgPopover.setText(errMsg);
			errorMsgPopover.show(oldPasswordField);
			return false;
		}

	}

	// 新密码合法性验证(长度为6~14位且至少包含字符中的三种)
	private boolean newPasswordInput() {
		String errMsg = null;

		String oldPassword = oldPasswordField.getText();
		String newPassword = newPasswordField.getText();
		// The label is reset here so that any failing input leaves it hidden and out of the
		// layout.
		pwdStrengthLabel.setVisible(false);
		pwdStrengthLabel.setManaged(false);

		int pwdScore;

		if (newPassword == null || newPassword.trim().equals("")) {
			errMsg = "请输入新密码";
		} else if (newPassword.trim().equals(oldPassword.trim())) {
			errMsg = "旧密码与新密码一致";
			Pattern.compile("");
		} else if (!java.util.regex.Pattern.matches("[0-9a-zA-Z~`!@#$%^&*\\(\\)-_+=|\\[\\]\\{\\};:\\'\\\"<>,.\\/?]+",
				newPassword)) {
			errMsg = "新密码中包含非法字符";
		} else if (newPassword.length() < 6 || newPassword.length() > 14) {
			errMsg = "新密码长度必须为6~14个字符";
		} else {
			// Counts how many of four character kinds appear (lower case, upper case, digit,
			// symbol), giving 0 to 4.
			int pwdWeak = 0;
			if (Pattern.compile("[a-z]+").matcher(newPassword).find())
				pwdWeak++;
			if (Pattern.compile("[A-Z]+").matcher(newPassword).find())
				pwdWeak++;
			if (Pattern.compile("[0-9]+").matcher(newPassword).find())
				pwdWeak++;
			if (Pattern.compile("[~`!@#$%^&*\\(\\)\\-_+=|\\[\\]\\{\\};:\\'\\\"<>,.\\/?]+").matcher(newPassword)
					.find())
				pwdWeak++;
			if (pwdWeak < 3) {
				errMsg = "新密码需要包含四种字符中的三种";
			} else {

				// Integer arithmetic over a maximum of 14 characters × 4 kinds. For example, 3
				// kinds and 8 characters give 2400 / 56 = 42, which is weak; 4 kinds and 10
				// characters give 4000 / 56 = 71, which is medium.
				pwdScore = pwdWeak * newPassword.length() * 100 / (14 * 4);

				if (pwdScore < 25) {
					pwdStrengthLabel.setVisible(true);
					pwdStrengthLabel.setManaged(true);
					pwdStrengthLabel.setText("密码强度：危险");
				} else if (pwdScore < 50 && pwdScore >= 25) {
					pwdStrengthLabel.setVisible(true);
					pwdStrengthLabel.setManaged(true);
					pwdStrengthLabel.setText("密码强度：弱");
				} else if (pwdScore >= 50 && pwdScore < 75) {
					pwdStrengthLabel.setVisible(true);
					pwdStrengthLabel.setManaged(true);
					pwdStrengthLabel.setText("密码强度：中");
				} else if (pwdScore < 100 && pwdScore >= 75) {
					pwdStrengthLabel.setVisible(true);
					pwdStrengthLabel.setManaged(true);
					pwdStrengthLabel.setText("密码强度：强");
				}
			}

		}
		// Runs on every keystroke so the window resizes as the strength label appears or
		// disappears; it needs the form to be in a shown window.
		pwdStrengthLabel.getScene().getWindow().sizeToScene();
		if (errMsg == null) {
			errorMsgPopover.hide();
			return true;
		} else {
			if (errorMsgPopover.isShowing())
				errorMsgPopover.hide();
			newPasswordField.requestFocus();
			newPasswordField.selectAll();
			errorMsgPopover.setText(errMsg);
			errorMsgPopover.show(newPasswordField);
			return false;
		}
	}

	// 确认密码验证
	private boolean checkPasswordInput(boolean isFinish) {
		String errMsg = null;
		String newPassword = newPasswordField.getText();

		String checkPassword = checkPasswordField.getText();

		if (checkPassword == null || checkPassword.trim().equals("")) {
			errMsg = "请重新输入新密码";
		} else if (isFinish && !newPassword.trim().equals(checkPassword.trim())) {
			errMsg = "密码不一致请检查";
		}

		if (errMsg == null) {
			errorMsgPopover.hide();
			return true;
		} else {
			if (errorMsgPopover.isShowing())
				errorMsgPopover.hide();
			checkPasswordField.requestFocus();
			checkPasswordField.selectAll();
			errorMsgPopover.setText(errMsg);
			errorMsgPopover.show(checkPasswordField);
			return false;
		}
	}

	/**
	 * The old-password field is offered as the node to focus first.
	 */
	@Override
	public Node defaultNode() {
		return oldPasswordField;
	}
}

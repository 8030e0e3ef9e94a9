/*
 * Dialog content made of an optional label, a text field and an optional suffix label, laid out in
 * a row. It acts as DialogBuilder's ContentValidator by running a string callback on the text and
 * showing any returned message in an ErrorMessagePopup anchored to the field. As HasDefaultNode it
 * hands the field to DialogBuilder so the field gets focus when the dialog opens. With
 * instantCheck on, it also validates on every edit and hides or reshows the popup as focus
 * changes.
 */
package com.galvovex.cloudplatform.client.common.dialog;

import com.galvovex.cloudplatform.client.common.control.ErrorMessagePopup;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

/**
 * 单行文字输入框<br>
 *
 */
public class TextInput extends HBox implements DialogBuilder.ContentValidator, DialogBuilder.HasDefaultNode {

	private TextField textField;
	/**
	 * Returns an error message for the given text; null or an empty string means the text is
	 * valid.
	 */
	private Callback<String, String> validator;
	private ErrorMessagePopup popover;

	/**
	 * 验证输入框中的内容是否有效<br>
	 *
	 * @return 当数据验证通过时返回true, 否则返回false及显示错误消息.
	 */
	@Override
	public boolean doValidate() {
		// Validation triggered by a button click pulls focus back to the field so the user can
		// correct the text at once.
		return this.doValidateImpl(true);
	}

	// 执行验证, focusTextField: 验证不通过时是否重新获取焦点
	public boolean doValidateImpl(boolean focusTextField) {
		if (validator != null) {
			// Example: if the validator returns "required" for empty text, the popup shows
			// "required", the field is focused and its text selected, and false is returned.
			String errMsg = validator.call(textField.getText());
			if ((errMsg != null) && !errMsg.equals("")) {
				popover.setText(errMsg);
				if (focusTextField) {
					textField.requestFocus();
					textField.selectAll();
				}
				if (!popover.isShowing())
					popover.show(textField);
				return false;
			} else {
				// The popup text is cleared only while the popup is showing; the focus listener
				// relies on that text to decide whether to reshow the popup.
				if (popover.isShowing()) {
					popover.hide();
					popover.setText("");
				}
				return true;
			}
		}
		// With no validator, any input is accepted.
		return true;
	}

	/**
	 * 创建单行文字输入框
	 *
	 * @param label
	 *            输入框前的标签文字
	 * @param promptText
	 *            输入框默认提示文字
	 * @param suffix
	 *            文字后缀
	 * @param initialValue
	 *            输入框默认值
	 * @param instantCheck
	 *            是否实时检测输入
	 * @param validator
	 *            输入内容验证器,返回错误信息,验证通过时返回null或空字符串
	 */
	public TextInput(String label, String promptText, String suffix, String initialValue, boolean instantCheck,
			Callback<String, String> validator) {
		super(5);
		setAlignment(Pos.BASELINE_LEFT);
		this.textField = new TextField();
		this.popover = new ErrorMessagePopup();

		textField.setPromptText(promptText);
		textField.setText(initialValue);
		// Preselecting the initial value means typing replaces it.
		textField.selectAll();

		if (!(label == null || label.equals("")))
			getChildren().add(new Label(label)); // 加入pane

		getChildren().add(textField); // 加入pane

		if (!(suffix == null || suffix.equals("")))
			getChildren().add(new Label(suffix)); // 加入pane

		this.validator = validator;
		if (validator != null && instantCheck) {
			// Live checks pass false so that editing does not move focus or reselect the text
			// while the user types.
			textField.textProperty().addListener(o -> {
				this.doValidateImpl(false);
			});
			// Losing focus hides the popup; regaining focus reshows it only if an error message is
			// still stored.
			textField.focusedProperty().addListener(o -> {
				if (!textField.isFocused()) {
					if (popover.isShowing())
						popover.hide();
				} else {
					if (!popover.getText().isEmpty()) {
						if (!popover.isShowing())
							popover.show(textField);
					}
				}
			});
		}
	}

	/**
	 * 设置输入框列数
	 *
	 * @param colsCount
	 *            输入框列数
	 */
	public void setTextFieldColumnCount(int colsCount) {
		textField.setPrefColumnCount(colsCount);
	}

	/**
	 * 获取文本用户输入
	 *
	 * @return 文本用户输入数据
	 */
	public String getInput() {
		return textField.getText();
	}

	@Override
	public Node defaultNode() {
		// DialogBuilder's on-shown hook calls this to focus the text field when no explicit
		// defaultNode was set.
		return textField;
	}
}

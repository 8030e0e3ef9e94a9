/*
 * Fluent builder that configures one CustomDialog through chained calls and returns it from build
 * without showing it. Each added button gets an ACTION event filter that takes over the click. The
 * filter can validate the content through a ContentValidator, then runs the caller's handler, then
 * records the result and may hide the dialog according to a HideOption. build adds a Close button
 * if none was added and installs an on-shown hook that focuses a default node. Validators and
 * default-node content are read when a click happens or when the dialog is shown, so they can be
 * set in any order relative to content.
 */
package com.galvovex.cloudplatform.client.common.dialog;

import com.galvovex.cloudplatform.client.common.util.FXUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.value.WritableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Duration;

public class DialogBuilder {

	/**
	 * The single dialog being configured; every setter mutates it in place and build returns this
	 * same instance.
	 */
	private CustomDialog dialog;
	private DialogPane dialogPane;
	/**
	 * An explicitly set validator; when non-null it takes priority over content that implements
	 * ContentValidator.
	 */
	private ContentValidator contentValidator;
	/**
	 * Explicit focus target used when the dialog is shown; null means the content's HasDefaultNode
	 * choice is used, if it has one.
	 */
	private Node defaultNode;

	private DialogBuilder() {
		this.dialog = new CustomDialog();
		this.dialogPane = dialog.getDialogPane(); // 可以直接进行设置
		this.defaultNode = null;
		// Window-modal is the default; modality(...) can override it, but only before the dialog
		// is first shown.
		dialog.initModality(Modality.WINDOW_MODAL);
	}

	/**
	 * 可被CSS定制的每个提示对话框样式
	 */
	private static final String[] styleClasses = new String[] { "information", "warning", "error", "confirmation" };

	// ----------------Create,Build and Operations----------------//
	/**
	 * 创建DialogBuilder对象
	 *
	 * @return dialogBuilder对象
	 */
	public static DialogBuilder create() {
		return new DialogBuilder();
	}

	/**
	 * 设置好配置后，调用本方法执行创建，将创建完毕的dialog返回，注意本方法不会弹出Dialog
	 * 
	 * @return 创建完毕的dialog
	 */
	public CustomDialog build() {
		// A JavaFX Dialog with no buttons has no normal way to be closed, so a Close button is
		// supplied, and the style class lets CSS style that case differently.
		if (dialogPane.getButtonTypes().isEmpty()) {
			dialogPane.getButtonTypes().add(ButtonType.CLOSE);
			dialogPane.getStyleClass().add("no_button_dialog_pane");
		}
		// Replaces any earlier on-shown handler, so calling build more than once still leaves only
		// one focus hook. An explicit defaultNode wins over the content's HasDefaultNode.
		dialog.setOnShown(event -> {
			if (defaultNode != null) {
				defaultNode.requestFocus();
			} else if (dialogPane.getContent() instanceof HasDefaultNode) {
				HasDefaultNode node = (HasDefaultNode) dialogPane.getContent();
				node.defaultNode().requestFocus();
			}
		});
		return dialog;
	}

	// ---------------Dialog settings---------------//

	/**
	 * 设置对话框的所有者(相对窗口位置)
	 *
	 * @param owner
	 *            所有窗口，对话框位置将相对所有者窗口进行计算
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder owner(Window owner) {
		// Must be called before the dialog is shown; the owner is used to place the dialog
		// relative to it.
		dialog.initOwner(owner);
		return this;
	}

	/**
	 * 设置对话框头文字
	 *
	 * @param headerText
	 *            右侧头文字字符串
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder headerText(String headerText) {
		dialog.setHeaderText(headerText);
		return this;
	}

	/**
	 * 设置提示对话框左侧的默认图标
	 *
	 * @param iconType
	 *            {@link Alert.AlertType}预定义的类型
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder headerIcon(Alert.AlertType iconType) {
		// Keeps at most one of the four icon classes on the pane. For example, calling WARNING
		// after ERROR removes information, error and confirmation, then adds warning. For any
		// other type the mapping leaves an empty string, so all four icon classes are removed.
		FXUtil.addStyleClassSafe("alert", dialogPane);
		String styleClass = "";
		switch (iconType) {
		case INFORMATION:
			styleClass = "information";
			break;
		case WARNING:
			styleClass = "warning";
			break;
		case ERROR:
			styleClass = "error";
			break;
		case CONFIRMATION:
			styleClass = "confirmation";
			break;
		default:
			break;
		}
		// The list is copied into an ArrayList because the list returned by Arrays.asList has a
		// fixed size and its remove would throw.
		List<String> toRemove = new ArrayList<>(Arrays.asList(styleClasses));
		toRemove.remove(styleClass);
		dialogPane.getStyleClass().removeAll(toRemove);
		if (!dialogPane.getStyleClass().contains(styleClass)) {
			dialogPane.getStyleClass().add(styleClass);
		}
		return this;
	}

	/**
	 * 设置模态性
	 *
	 * @param modality
	 *            模态性
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder modality(Modality modality) {
		// Replaces the window-modal default set in the constructor; this must happen before the
		// dialog is shown.
		dialog.initModality(modality);
		return this;
	}

	/**
	 * 设置对话框是否可以改变大小,默认不可以
	 * 
	 * @param resizable
	 *            是否可以改变大小
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder resizable(boolean resizable) {
		dialog.setResizable(resizable);
		return this;
	}

	/**
	 * 设置对话框标题
	 *
	 * @param title
	 *            对话框标题
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder title(String title) {
		dialog.setTitle(title);
		return this;
	}

	/**
	 * 设置对话框主体Node的最小宽度,该方法的调用时间可以在content之前或之后
	 * 
	 * @param value
	 *            主体Node的最小宽度
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder contentMinWidth(double value) {
		// The size is set on the whole DialogPane, not on the content node, which is why the order
		// relative to content(...) does not matter.
		dialogPane.setMinWidth(value);
		return this;
	}

	public DialogBuilder contentMinHeight(double height) {
		dialogPane.setMinHeight(height);
		return this;
	}

	/**
	 * 设置对话框主体Node的首选宽度,该方法的调用时间可以在content之前或之后
	 * 
	 * @param value
	 *            主体Node的首选宽度
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder contentPrefWidth(double value) {
		dialogPane.setPrefWidth(value);
		return this;
	}

	public DialogBuilder contentPrefHeight(double height) {
		dialogPane.setPrefHeight(height);
		return this;
	}

	/**
	 * 设置对话框主体Node为label,内容为文字
	 *
	 * @param text
	 *            label文本内容
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder content(String text) {
		// Wraps the text in a plain Label and delegates to the Node overload.
		return content(new Label(text)); 
	}

	/**
	 * 设置对话框主体Node
	 *
	 * @param node
	 *            dialogPane主体Node Node
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder content(Node node) {
		// Replaces any earlier content. If the node implements ContentValidator or HasDefaultNode,
		// it is picked up later, when a button is clicked or the dialog is shown.
		dialogPane.setContent(node);
		return this;
	}

	public DialogBuilder contentValidator(ContentValidator contentValidator) {
		this.contentValidator = contentValidator;
		return this;
	}

	/**
	 * 设置一个默认的Node,当本窗口被打开的时候选中该Node,注意如果窗口作为自定义DialogPane的内容被显示，并且给定的Node还未被添加到scene中，
	 * 那么对话框将无法正确的选中该控件，对于这种情况，请使用{@link DialogBuilder.HasDefaultNode}接口
	 * 
	 * @param defaultNode
	 *            默认被选中的Node
	 * @return DialogBuilder 对象本身
	 */
	public DialogBuilder defaultNode(Node defaultNode) {
		this.defaultNode = defaultNode;
		return this;
	}

	/**
	 * 向对话框中添加一个按钮,可指定是否默认按钮,是否为取消按钮和是否被禁用,可指定在执行事件处理器的之前或之后是否将窗口关闭,以及是否执行验证<br>
	 * 
	 * @param buttonType
	 *            按钮类型
	 * @param isDefaultButton
	 *            是否为默认按钮
	 * @param isCancelButton
	 *            是否为取消按钮
	 * @param isDisable
	 *            该按钮是否被禁用
	 * @param hideOption
	 *            窗口关闭选项，{@link HideOption}中定义了几个选项
	 * @param eventHandler
	 *            按钮的事件处理器
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder button(ButtonType buttonType, boolean isDefaultButton, boolean isCancelButton, boolean isDisable,
			HideOption hideOption, EventHandler<ActionEvent> eventHandler) {
		// The type must be added first, because lookupButton only finds buttons for types already
		// in the pane's list.
		dialogPane.getButtonTypes().add(buttonType);
		Button btn = ((Button) dialogPane.lookupButton(buttonType));
		btn.setDisable(isDisable);
		// Consuming the event in a filter stops the Dialog's own button handling from ever seeing
		// the click, so whether and when the dialog closes is decided only by hideOption below.
		btn.addEventFilter(ActionEvent.ACTION, event -> {
			event.consume();
			// Validation runs only if a validator exists and the option is not a NO_VALIDATE
			// variant, so DO_NOT_HIDE_DIALOG still validates. On failure the dialog shakes and
			// returns early, and the handler never runs.
			if ((contentValidator != null || dialogPane.getContent() instanceof ContentValidator)
					&& hideOption != HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER_NO_VALIDATE
					&& hideOption != HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER_NO_VALIDATE) {
				ContentValidator validator = contentValidator != null ? contentValidator
						: (ContentValidator) dialogPane.getContent();
				if (!validator.doValidate()) {
					shakeDialog(dialog);
					return;
				}
			}
			// BEFORE variants record buttonType as the result before the handler runs; this filter
			// calls hide only for the AFTER variants.
			if (hideOption == HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER
					|| hideOption == HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER_NO_VALIDATE) {
				dialog.setResult(buttonType);
			}
			if (eventHandler != null) {
				eventHandler.handle(event);
			}
			// AFTER variants set the result and hide only once the handler has returned.
			// DO_NOT_HIDE_DIALOG sets no result at all.
			if (hideOption == HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER
					|| hideOption == HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER_NO_VALIDATE) {
				dialog.setResult(buttonType);
				dialog.hide();
			}
		});
		// In JavaFX, Enter fires the default button and Escape fires the cancel button, and those
		// key presses still go through the filter above.
		btn.setDefaultButton(isDefaultButton);
		btn.setCancelButton(isCancelButton);
		return this;
	}

	/**
	 * 向对话框中添加一个按钮,可指定是否默认按钮,是否为取消按钮,可指定在执行事件处理器的之前或之后是否将窗口关闭，以及是否执行验证
	 * 
	 * @param buttonType
	 * 		  按钮类型
	 * @param isDefaultButton
	 * 		  是否为默认按钮
	 * @param isCancelButton
	 * 		  是否为取消按钮
	 * @param hideOption
	 * 		  窗口关闭选项，{@link HideOption}中定义了几个选项
	 * @param eventHandler
	 * 		  按钮的事件处理器
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder button(ButtonType buttonType, boolean isDefaultButton, boolean isCancelButton,
			HideOption hideOption, EventHandler<ActionEvent> eventHandler) {
		// Same click flow as the six-argument overload, except that the button's disabled state is
		// left unchanged.
		dialogPane.getButtonTypes().add(buttonType);
		Button btn = ((Button) dialogPane.lookupButton(buttonType));
		btn.addEventFilter(ActionEvent.ACTION, event -> {
			event.consume();
			if ((contentValidator != null || dialogPane.getContent() instanceof ContentValidator)
					&& hideOption != HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER_NO_VALIDATE
					&& hideOption != HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER_NO_VALIDATE) {
				ContentValidator validator = contentValidator != null ? contentValidator
						: (ContentValidator) dialogPane.getContent();
				if (!validator.doValidate()) {
					shakeDialog(dialog);
					return;
				}
			}
			if (hideOption == HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER
					|| hideOption == HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER_NO_VALIDATE) {
				dialog.setResult(buttonType);
			}
			if (eventHandler != null) {
				eventHandler.handle(event);
			}
			if (hideOption == HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER
					|| hideOption == HideOption.HIDE_DIALOG_AFTER_EVENT_HANDLER_NO_VALIDATE) {
				dialog.setResult(buttonType);
				dialog.hide();
			}
		});
		btn.setDefaultButton(isDefaultButton);
		btn.setCancelButton(isCancelButton);
		return this;
	}

	/**
	 * Dialog exposes only getX and setX here, so the wrapper gives the Timeline a writable value
	 * to animate. With x = 200, the positions are 200 at 0 ms, 190 at 80 ms, 210 at 160 ms, 190 at
	 * 240 ms and 200 at 320 ms, ending where the shake started.
	 */
	private static void shakeDialog(CustomDialog dialog) {
		double x = dialog.getX();
		WritableValue<Double> xProp = new WritableValue<Double>() {
			@Override
			public Double getValue() {
				return dialog.getX();
			}

			@Override
			public void setValue(Double value) {
				dialog.setX(value);
			}
		};
		Timeline timeline = new Timeline();
		timeline.getKeyFrames().addAll(
				new KeyFrame(Duration.millis(0), new KeyValue(xProp, x)),
				new KeyFrame(Duration.millis(80), new KeyValue(xProp, x - 10)),
				new KeyFrame(Duration.millis(160), new KeyValue(xProp, x + 10)),
				new KeyFrame(Duration.millis(240), new KeyValue(xProp, x - 10)),
				new KeyFrame(Duration.millis(320), new KeyValue(xProp, x)));
		timeline.play();
		// When the animation ends, caching is switched off on the dialog pane.
		timeline.setOnFinished(e -> dialog.getDialogPane().setCache(false));
	}


	// ---------------预定义的Button选项---------------//

	/**
	 * 向对话框中添加一个Close按钮,该按钮默认为默认按钮,默认为可取消按钮,点击完之后窗口才关闭
	 * 
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder closeButton() {
		// Uses a NO_VALIDATE option with no handler, so clicking this button never triggers
		// content validation.
		return button(ButtonType.CLOSE, true, true, HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER_NO_VALIDATE, null);
	}

	/**
	 * 向对话框中添加一个OK按钮,该按钮默认为默认按钮,不为可取消按钮
	 *
	 * @param hideOption
	 *            窗口关闭选项，{@link HideOption}中定义了几个选项
	 * @param eventHandler
	 *            按钮事件响应函数
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder okButton(HideOption hideOption, EventHandler<ActionEvent> eventHandler) {
		return button(ButtonType.OK, true, false, hideOption, eventHandler);
	}

	/**
	 * 向对话框中添加一个Cancel按钮,该按钮默认不为默认按钮,为可取消按钮,点击完之后窗口才关闭
	 * 
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder cancelButton() {
		// Like closeButton, it skips validation and has no handler, so only the result is recorded
		// on click.
		return button(ButtonType.CANCEL, false, true, HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER_NO_VALIDATE, null);
	}

	/**
	 * 向对话框中添加一个OK按钮{@link #okButton(HideOption , EventHandler)}<br>
	 * 一个Cancel按钮{@link #cancelButton()}
	 *
	 * @param hideOption
	 *            OK按钮的窗口关闭选项，{@link HideOption}中定义了几个选项
	 * @param okButtonEventHandler
	 *            OK按钮的事件响应函数
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder okCancelButton(HideOption hideOption, EventHandler<ActionEvent> okButtonEventHandler) {
		// Adds OK first, then Cancel; only the OK button takes the caller's hide option and
		// handler.
		okButton(hideOption, okButtonEventHandler);
		return cancelButton();
	}

	/**
	 * 向对话框中添加一个Yes按钮,该按钮默认为默认按钮,不为可取消按钮
	 * 
	 * @param hideOption
	 *            窗口关闭选项，{@link HideOption}中定义了几个选项
	 * @param eventHandler
	 *            按钮事件响应函数
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder yesButton(HideOption hideOption, EventHandler<ActionEvent> eventHandler) {
		return button(ButtonType.YES, true, false, hideOption, eventHandler);
	}

	/**
	 * 向对话框中添加一个No按钮,该按钮默认不为默认按钮,为可取消按钮,点击完之后窗口才关闭
	 * 
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder noButton() {
		return button(ButtonType.NO, false, true, HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER_NO_VALIDATE, null);
	}

	/**
	 * 向对话框中添加一个Yes按钮{@link #yesButton(HideOption , EventHandler)}<br>
	 * 一个No按钮{@link #noButton()}
	 * 
	 * @param hideOption
	 *            Yes按钮的窗口关闭选项，{@link HideOption}中定义了几个选项
	 * @param yesButtonEventHandler
	 *            Yes按钮的事件响应函数
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder yesNoButton(HideOption hideOption, EventHandler<ActionEvent> yesButtonEventHandler) {
		// Only the Yes button gets the caller's option and handler; No uses the fixed NO_VALIDATE
		// option without a handler.
		yesButton(hideOption, yesButtonEventHandler);
		return noButton();
	}

	/**
	 * 注册一个回调，当窗口关闭之时执行该回调
	 * 
	 * @param hideCallback 当窗口关闭之时将会执行该回调
	 * @return DialogBuilder对象本身
	 */
	public DialogBuilder onHide(Consumer<Dialog<?>> hideCallback) {
		// Replaces any earlier on-hidden handler, so only the callback from the last onHide call
		// runs.
		dialog.setOnHidden(event -> {
			hideCallback.accept(dialog); // 执行回调函数
		});
		return this;
	}

	//---------------------基本对话框操作-------------------//

	/**
	 * 关闭该对话框
	 * 
	 */
	public void close() {
		// Hides directly, skipping validation and setting no result.
		dialog.hide();
	}

	// ---------------对话框行为的定义---------------//
	/**
	 * 验证dialog中的内容是否有效{@link #doValidate()}<br>
	 * 请不要在给定的实现接口中执行关闭本窗口的方法，窗口的关闭由本类进行处理
	 *
	 */
	public interface ContentValidator {

		/**
		 * 验证给定的模块数据是否有效<br>
		 * 注意一点，对于确认对话框，应当在用户第一次输入内容的时候即进行输入验证，把错误提示信息显示在需要填写的输入框右侧
		 *
		 * @return 当数据验证通过时返回true，否则应当将错误信息使用Popup、Tooltip等方式提示给用户并返回false
		 */
		public boolean doValidate();
	}

	/**
	 * 选择默认选中的Node
	 *
	 */
	public interface HasDefaultNode {

		/**
		 * 选择默认选中的Node
		 *
		 * @return 该对话框打开时默认应该获得焦点的Node
		 */
		public Node defaultNode();
	}

	/**
	 * Controls each button's filter: whether the content is validated (everything except the
	 * NO_VALIDATE variants), and whether the result is set before the handler, after it with
	 * hiding, or not at all.
	 */
	public static enum HideOption {

		/**
		 * 不关闭对话框
		 */
		DO_NOT_HIDE_DIALOG,

		/**
		 * 当执行事件响应程序之前，首先关闭对话框
		 */
		HIDE_DIALOG_BEFORE_EVENT_HANDLER,

		/**
		 * 当执行事件响应程序之后，关闭对话框
		 */
		HIDE_DIALOG_AFTER_EVENT_HANDLER,

		/**
		 * 当执行事件响应程序之前，首先关闭对话框，不进行数据有效性验证
		 */
		HIDE_DIALOG_BEFORE_EVENT_HANDLER_NO_VALIDATE,

		/**
		 * 当执行事件响应程序之后，关闭对话框，不进行数据有效性验证
		 */
		HIDE_DIALOG_AFTER_EVENT_HANDLER_NO_VALIDATE
	}

	//-------------定义了一些基本的辅助类-------------//

	/**
	 * 自定义对话框,内部类型
	 *
	 */
	public static class CustomDialog extends Dialog<Object> {

		/**
		 * 对话框直接跟所有者位置相关联而显示,所有者窗口被最小化时先将其还原<br>
		 * <b>本方法不会阻塞调用线程</b>
		 *
		 * @param owner
		 *            所有者窗口
		 */
		public void showInWindow(Window owner) {
			// An iconified owner is restored first so that the dialog is not placed over a
			// minimized window.
			if ((owner instanceof Stage) && ((Stage) owner).isIconified()) {
				((Stage) owner).setIconified(false);
			}
			initOwner(owner);
			// show() returns immediately, unlike showAndWait, so results must be read through the
			// button handlers or onHide.
			show();
		}
	}
}

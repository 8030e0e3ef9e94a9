/*
 * Modal progress dialog for one upload or download task: after setTask, its title, message and
 * progress bar follow the task's properties through bindings. A listener on the task state closes
 * the dialog when the upload finishes or is cancelled. Any other state that is no longer running
 * closes it and shows an error alert naming that state. setTask has to be called before
 * delayedShow, which shows the dialog only if the task is still running when the delay ends.
 */
package com.galvovex.cloudplatform.client.common.control;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.Task;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskResource;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;

import java.util.UUID;

import javafx.geometry.Pos;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.Window;

public class UploadDownloadProgressDialog extends Dialog<ButtonType> {
	private Label titleLabel=new Label(); //任务标题，和task.titleProperty保持一致
	private ProgressBar progressBar=new ProgressBar(); //进度条，和task.progressProperty保持一致
	private Label messageLabel=new Label(); //文字显示，和task.messageProperty保持一致
	private Task<? extends TaskResource> task;

	/**
	 * 创建进度提示框，同时可提供关闭按钮
	 * @param owner 父容器句柄
	 * @param title 窗口标题
	 */
	public UploadDownloadProgressDialog(Window owner, String title) {
		VBox contentBox=new VBox(10);
		contentBox.setPrefWidth(400);
		contentBox.setAlignment(Pos.CENTER_LEFT);
		contentBox.setFillWidth(true);
		
		// A large maximum width lets the bar stretch across the full width of the VBox.
		progressBar.setMaxWidth(10000);
		
		contentBox.getChildren().setAll(titleLabel, progressBar, messageLabel);
		setTitle(title);
		initOwner(owner);
		initModality(Modality.WINDOW_MODAL);
		getDialogPane().setContent(contentBox);
		
		// Close is the only button and is both default and cancel, so Enter, Escape and closing
		// the window all produce the CLOSE result.
		getDialogPane().getButtonTypes().setAll(ButtonType.CLOSE);
		Button closeButton=(Button)getDialogPane().lookupButton(ButtonType.CLOSE);
		closeButton.setDefaultButton(true);
		closeButton.setCancelButton(true); //当关闭弹出时(比如键盘输击ESC等)，总是触发CLOSE的系统按钮动作
	}

	public void setTask(Task<? extends TaskResource> task) {
		this.task = task;
		// Binding makes these controls read-only mirrors of the task; setting their text directly
		// would throw while bound.
		titleLabel.textProperty().bind(task.titleProperty());
		messageLabel.textProperty().bind(task.messageProperty());
		progressBar.progressProperty().bind(task.progressProperty());
		
		this.task.taskStateProperty().addListener((o, oldState, newState)->{
			if(newState==TaskState.UPLOAD_FINISHED || newState==TaskState.UPLOAD_CANCELED){ //如果任务已被取消，则直接关闭提示窗口
				UploadDownloadProgressDialog.this.close();
			}else if(!newState.isRunning()){ //保证最终能关闭此窗口
				UploadDownloadProgressDialog.this.close();
				FXUtil.showAlert(Alert.AlertType.ERROR, this.getOwner(), newState.toString());
			}
		});
	}

	/**
	 * 延迟后再显示该窗口－－如果此时还在上传文件，否则不显示。避免大部分情况下当任务开始时总是弹出此提示窗口
	 * @param delayInMilliSeconds
	 */
	public void delayedShow(int delayInMilliSeconds){
		// Each call uses a new random key, so two calls never share a key.
		String key=UUID.randomUUID().toString();
		Util.requestDelayExecute(key, delayInMilliSeconds, true, ()->{
			// The dialog is shown without blocking, and only if the task has not yet stopped
			// running.
			if(task.getTaskState().isRunning()){
				UploadDownloadProgressDialog.this.show();
			}
		});
	}

}

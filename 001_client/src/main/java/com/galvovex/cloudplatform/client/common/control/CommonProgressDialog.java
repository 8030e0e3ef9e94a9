/*
 * Modal dialog whose progress bar and message are bound to a Task, and which hides itself when
 * that task succeeds, is cancelled or fails. In the cancellable form, the Cancel button and a
 * window close request both cancel the task. Otherwise the dialog is undecorated with a disabled
 * Cancel button. The caller shows the dialog, directly or through delayedShow, and
 * skipCloseRequestEvent keeps the dialog's own hide from being treated as a user cancel.
 */
package com.galvovex.cloudplatform.client.common.control;

import com.galvovex.cloudplatform.client.common.util.Util;

import java.util.UUID;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Modality;
import javafx.stage.StageStyle;
import javafx.stage.Window;

/**
 * 通用进度请求等待对话框控件
 */
public class CommonProgressDialog extends Dialog<ButtonType> implements EventHandler<WorkerStateEvent> {

    private Task<?> task;
    private HBox layoutBox;
    private ProgressBar progressBar = new ProgressBar();
    private Label messageLabel = new Label();
    /**
     * Raised only while handle hides the dialog.
     */
    private boolean skipCloseRequestEvent;

    /**
     * 默认等待对话框可以由用户手动取消
     */
    public CommonProgressDialog(Window owner, String title, Task<?> task) {
        this(owner, title, task, true, false);
    }

    /**
     * 通用进度请求等待对话框控件
     * 
     * @param owner
     *            对话框所有者，对话框会居中到此所有者的位置
     * @param title
     *            标题
     * @param task
     *            需要等待的任务
     * @param cancellable
     *            任务是否可以取消。当设置为true时能够用户点击X/取消按钮手动取消任务，当设置为false时，取消按钮不可用，对话框以无装饰样式展示
     * @param addLayoutBox
     *            是否在对话框底部添加layoutBox
     */
    public CommonProgressDialog(Window owner, String title, Task<?> task, boolean cancellable, boolean addLayoutBox) {

        setTask(task);
        
        VBox contentBox = new VBox(10);
        contentBox.setPrefWidth(400);
        contentBox.setAlignment(Pos.CENTER_LEFT);
        contentBox.setFillWidth(true);
        progressBar.setMaxWidth(1000);
        contentBox.getChildren().setAll(messageLabel, progressBar);
        
        // The optional box starts hidden and unmanaged. getLayoutBox returns null when it was not
        // requested.
        if (addLayoutBox) {
            layoutBox = new HBox();
            layoutBox.setVisible(false);
            layoutBox.setManaged(false);
            contentBox.getChildren().add(layoutBox);
        }
        
        setTitle(title);
        initOwner(owner);
        initModality(Modality.WINDOW_MODAL);
        getDialogPane().setContent(contentBox);
        // The only button is CANCEL. It cancels in the cancellable form and is disabled otherwise.
        getDialogPane().getButtonTypes().setAll(ButtonType.CANCEL);
        Button cancelButton = (Button) getDialogPane().lookupButton(ButtonType.CANCEL);
        if (cancellable) {
            cancelButton.setOnAction(this::cancelTask);
            // A close request made by the user, such as the window's X, cancels the task.
            setOnCloseRequest(event -> {
                if (!skipCloseRequestEvent) {
                    cancelTask(null);
                }
            });
        } else {
            cancelButton.setDisable(true);
            initModality(Modality.WINDOW_MODAL);
            // Undecorated, so there is no title-bar close button that the user could use to
            // dismiss the dialog.
            initStyle(StageStyle.UNDECORATED);
            getDialogPane().setStyle(
                    "-fx-border-color: #0395FA;-fx-border-style: solid;-fx-border-width: 1px;-fx-padding: 10px");
        }
    }

    /**
     * 设置要关联到该对话框的任务并更新相关属性绑定
     * <p>
     * <strong>注意:</strong>该方法只跟对话框进行关联绑定，对话框的显示与关闭需要程序自己控制。
     */
    public void setTask(Task<?> task) {
        // The dialog listens for the three end states. Binding here replaces any earlier binding
        // of the bar and label. A null task leaves the bindings as they were, and cancelTask then
        // does nothing.
        this.task = task;
        if (task != null) {
            task.addEventHandler(WorkerStateEvent.WORKER_STATE_SUCCEEDED, this);
            task.addEventHandler(WorkerStateEvent.WORKER_STATE_CANCELLED, this);
            task.addEventHandler(WorkerStateEvent.WORKER_STATE_FAILED, this);

            progressBar.progressProperty().bind(task.progressProperty());
            messageLabel.textProperty().bind(task.messageProperty());
        }
    }

    public HBox getLayoutBox() {
        return layoutBox;
    }

    private void cancelTask(ActionEvent actionEvent) {
        if (task != null) {
            task.cancel();
        }
    }

    /**
     * Any end state hides the dialog. The flag makes the close-request handler skip cancelTask
     * during this hide.
     */
    @Override
    public void handle(WorkerStateEvent event) {
        skipCloseRequestEvent = true;
        hide();
        skipCloseRequestEvent = false;
    }
    
    /**
     * 延迟指定的时间显示对话框，如果Task已经完成则不会再自动显示对话框
     */
    public void delayedShow(int delayInMilliSeconds){
    	// A fresh random key for each call, so separate calls never share one.
    	String key = UUID.randomUUID().toString();
    	Util.requestDelayExecute(key, delayInMilliSeconds, true, () -> {
    		// If the task has finished before the delay ends, the dialog is never shown.
    		if(task.isRunning()) {
    			show();
    		}
    	});
    }
}

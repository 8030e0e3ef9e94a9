/*
 * Controller for the client's main window. Its initialize method registers event-bus listeners
 * that run the window's menu, close and resize behaviour, the exit and logout flows, page
 * navigation, login-time menu setup and update prompts. Content pages are loaded lazily from FXML,
 * one per UIMode, and cached. contentPane holds the hidden-or-shown task list plus at most one
 * page at a time. Exit and logout both pass through exit(), which hands its callback to the task
 * list controller once task records are saved.
 */
package com.galvovex.cloudplatform.client.ui.common.main;

import com.fasterxml.jackson.databind.JsonNode;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.Permission;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.WindowExitButtonActionEvent;
import com.galvovex.cloudplatform.client.common.control.WindowMenuButtonActionEvent;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.event.ErrorMessageEvent;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.eventhandler.WindowResizeHandler;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.TrayIconCommandEvent;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.login.LoginEvent;
import com.galvovex.cloudplatform.client.ui.common.login.LoginLogoutService;
import com.galvovex.cloudplatform.client.ui.common.login.LogoutEvent;
import com.galvovex.cloudplatform.client.ui.common.login.LogoutRequestEvent;
import com.galvovex.cloudplatform.client.ui.common.main.header.ToggleTaskListEvent;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.main.userinfo.UserInfoService;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseOverviewController;
import com.galvovex.cloudplatform.client.ui.common.setting.ExitSettingController;
import com.galvovex.cloudplatform.client.ui.common.setting.ExitSettingEvent;
import com.galvovex.cloudplatform.client.ui.common.setting.PasswordResetInput;
import com.galvovex.cloudplatform.client.ui.common.setting.SettingController;
import com.galvovex.cloudplatform.client.ui.common.tasklist.TaskListController;
import com.galvovex.cloudplatform.client.ui.publisher.collect.CollectController;
import com.galvovex.cloudplatform.client.ui.publisher.paramsetting.ParamSettingController;
import com.galvovex.cloudplatform.client.ui.publisher.resourcelist.ResourceListController;
import com.galvovex.cloudplatform.client.update.ClientUpdateEvent;
import com.galvovex.cloudplatform.client.update.ReleaseNotesController;
import com.galvovex.cloudplatform.client.update.UpdateThread;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Dimension2D;
import javafx.geometry.Insets;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Every listener in initialize is registered with this controller passed as the owner argument. No
 * handler in this class does its work before initialize has wired the FXML fields.
 */
public class MainUIController extends EventListenerOwnerDefaultImpl {
	@FXML
	private BorderPane rootPane;
	@FXML
	private StackPane contentPane;
	@FXML
	private ContextMenu windowContextMenu;
	@FXML
	private Node taskList;
	@FXML
	private TaskListController taskListController;
	@FXML
	private MenuItem userMenuItem;
	@FXML
	private MenuItem loginEditingSys;

	@FXML
	private MenuItem takingPicButton;
	@FXML
	private MenuItem paramManageMenuItem;


	/**
	 * Caches one loaded page node per mode. initUI fills it, and LogoutEvent clears it, so pages
	 * are rebuilt after the next login.
	 */
	private Map<UIMode, Node> uiModeNodeMap = new HashMap<>();

	/**
	 * Navigation history with the newest entry last, capped at 10 entries. Back navigation pops
	 * two entries and re-fires the older one, which pushes it back.
	 */
	private LinkedList<UINavigationEvent> uiNavHistory = new LinkedList<>();
	/**
	 * Set only while switchToUI re-fires an event for a freshly created page. This controller's
	 * own navigation listener then returns early instead of recording and switching a second time.
	 */
	private boolean skipUINavEvent = false;

	/**
	 * Runs once after FXML injection. Every later behaviour of the window comes from the listeners
	 * registered here.
	 */
	@FXML
	void initialize() {
		// The task list lives in contentPane as a hidden overlay. Every later removal of content
		// nodes filters with n != taskList so it is never dropped.
		taskList.setVisible(false);
		contentPane.getChildren().add(taskList);
		takingPicButton.setVisible(GlobalVars.isPublisherOrJournalClient());

		// Size handed to the resize controls: 1240x710 by default, 1240x785 for publisher or
		// journal clients.
		int width = 1240;
		int height = 710;
		if(GlobalVars.isPublisherOrJournalClient()){
			width = 1240;
			height = 785;
		}
		if (!GlobalVars.isPublisherOrJournalClient()) {
			paramManageMenuItem.setVisible(false);
		}
		// The first lambda gives a handle size per position: 0 to 4 get 3x3, 7 gets 15x15, and any
		// other position gets 5x5. The second builds the handle node: an image for 7 and an empty
		// Pane for the rest.
		if (!Util.isMac()) {
			// position 7 is the corner resize handle
			WindowResizeHandler.createAndInstallDefaultResizeControls(rootPane, width, height, arg -> {
				int position = (int) arg;
				if (position == 3 || position == 1
						|| position == 0 || position == 2
						|| position == 4) {
					return new Dimension2D(3, 3);
				} else if (position == 7) {
					return new Dimension2D(15, 15);
				} else {
					return new Dimension2D(5, 5);
				}
			}, arg -> {
				int position = (int) arg;
				if (position == 7) {
					BorderPane handleContainer = new BorderPane();
					handleContainer.setPadding(new Insets(0, 5, 5, 0));
					handleContainer.setCenter(new ImageView(new Image(
							MainUIController.class.getResourceAsStream("/images/control/resize_handle.png"))));
					return handleContainer;
				} else {
					return new Pane();
				}
			});
		}

		// Error events can arrive from any thread, so the alert is deferred to the FX thread.
		EventBus.getInstance().addEventListener(ErrorMessageEvent.class, event -> {
			Platform.runLater(() -> {
				FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), event.getMessage());
			});
		}, this);

		EventBus.getInstance().addEventListener(MainWindowToFrontEvent.class, event -> {
			((Stage) rootPane.getScene().getWindow()).setIconified(false);
			((Stage) rootPane.getScene().getWindow()).show();
			((Stage) rootPane.getScene().getWindow()).toFront();
		}, this);

		// Every window shares this event type, so only a click whose window is the main window
		// toggles this menu.
		EventBus.getInstance().addEventListener(WindowMenuButtonActionEvent.class, event -> {
			Window window = event.getWindow();
			Button menuButton = event.getMenuButton();
			if (window == rootPane.getScene().getWindow()) {
				if (windowContextMenu.isShowing()) {
					windowContextMenu.hide();
				} else {
					windowContextMenu.show(menuButton, Side.BOTTOM, 0, 0);
				}
			}
		}, this);

		// Close-button policy comes from the "ExitAppOnMainWindowClose" preference, which is
		// forced to "true" on Mac. A null value asks the user. "false" only hides the window and
		// keeps the app running. Any other value fires an exit request with false.
		EventBus.getInstance().addEventListener(WindowExitButtonActionEvent.class, event -> {
			if (event.getWindow() == rootPane.getScene().getWindow()) {
				Preferences settingNode = PreferenceManager.settingNode();
				String exit = settingNode.get("ExitAppOnMainWindowClose", null);
				if (Util.isMac()) {
					exit = "true";
				}
				if (exit == null) {
					// saveExitSettings decides the outcome. When it returns true, an exit request
					// is fired with true. Otherwise the window is only hidden.
					FXMLHelper.LoadResult result = FXMLHelper.loadFXML(ExitSettingController.class, "/fxml/setting/ExitSetting.fxml");
					ExitSettingController exitSettingController = (ExitSettingController) result.getController();
					DialogBuilder.create().title("关闭提示").content(result.getNode()).okCancelButton(DialogBuilder.HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER, arg -> {
						ActionEvent clickevent = (ActionEvent) arg;
						boolean exitApp = exitSettingController.saveExitSettings();
						if (exitApp) {
							EventBus.getInstance().fireEvent(new ExitAppRequestEvent(true));
						} else {
							event.getWindow().hide();
						}
					}).build().showInWindow(rootPane.getScene().getWindow());
				} else if (exit.equals("false")) {
					event.getWindow().hide();
				} else {
					EventBus.getInstance().fireEvent(new ExitAppRequestEvent(false));
				}
			}
		}, this);

		// Both branches end in exit(false, ...). The callback fires ExitEvent before
		// System.exit(0), so listeners see that event while the JVM is still running.
		EventBus.getInstance().addEventListener(ExitAppRequestEvent.class, event -> {
			if (event.isNoConfirm()) {
				exit(false, () -> {
					EventBus.getInstance().fireEvent(new ExitEvent());
					System.exit(0);
				});
			} else {
				Window mainStage = rootPane.getScene().getWindow();
				Alert alert = new Alert(Alert.AlertType.CONFIRMATION);
				alert.setContentText("确认退出客户端吗？");
				alert.setTitle("确认");
				alert.setHeaderText("");
				alert.initModality(Modality.WINDOW_MODAL);
				alert.initOwner(mainStage);
				// showAndWait blocks until the alert closes. Only OK proceeds, so cancelling or
				// closing the alert leaves the client running.
				alert.showAndWait().ifPresent(result -> {
					if (result == ButtonType.OK) {
						exit(false, () -> {
							EventBus.getInstance().fireEvent(new ExitEvent());
							System.exit(0);
						});
					}
				});
			}
		}, this);

		// Logout requests go through onLogout, so the running-task check in exit applies to them
		// too.
		EventBus.getInstance().addEventListener(LogoutRequestEvent.class, event -> {
			onLogout(null);
		}, this);

		// Undoes everything login and navigation built: cached pages, history, page nodes and the
		// custom-link menu items tagged with "CustomLink". The next LoginEvent can then insert
		// links again without duplicates.
		EventBus.getInstance().addEventListener(LogoutEvent.class, event -> {
			uiModeNodeMap.clear();
			uiNavHistory.clear();
			// remove all content nodes except the task list node
			contentPane.getChildren().removeIf(n -> n != taskList);
			List<MenuItem> customLinks = windowContextMenu.getItems().stream()
					.filter(mi -> mi.getProperties().get("CustomLink") == Boolean.TRUE).collect(Collectors.toList());
			windowContextMenu.getItems().removeAll(customLinks);
		}, this);

		// The task list is raised before sliding in because it shares the StackPane with the
		// current page.
		EventBus.getInstance().addEventListener(ToggleTaskListEvent.class, event -> {
			if (event.isShow()) {
				taskList.toFront();
				taskListController.slideIn();
			} else {
				taskListController.slideOut();
			}
		}, this);

		// An event with a mode is recorded and shown. A null mode means the back button was
		// pressed.
		EventBus.getInstance().addEventListener(UINavigationEvent.class, event -> {
			if (skipUINavEvent) {
				return;
			}
			if (event.getUIMode() != null) {
				// Consecutive collect pages for the same book replace each other. For example,
				// history ending in MATERIAL_COLLECT for book 5 followed by
				// TYPESETTING_FILE_COLLECT for book 5 keeps only the new entry. Book 6 would keep
				// both.
				if ((event.getUIMode() == UIMode.TYPESETTING_FILE_COLLECT || event.getUIMode() == UIMode.MATERIAL_COLLECT) && event.getParam() != null
						&& !uiNavHistory.isEmpty() && (uiNavHistory.getLast().getUIMode() == UIMode.TYPESETTING_FILE_COLLECT
								|| uiNavHistory.getLast().getUIMode() == UIMode.MATERIAL_COLLECT)
						&& uiNavHistory.getLast().getParam() != null) {
					CollectController.CollectParam newParam = (CollectController.CollectParam) event.getParam();
					CollectController.CollectParam lastParam = (CollectController.CollectParam) uiNavHistory.getLast().getParam();
					if (newParam.getBookId() == lastParam.getBookId()) {
						uiNavHistory.removeLast();
					}
				}
				uiNavHistory.addLast(event);
				// The cap is kept by dropping the oldest entry. An 11th push evicts the first.
				if (uiNavHistory.size() > 10) {
					uiNavHistory.removeFirst();
				}
				switchToUI(event);
			} else {
				// back button pressed
				if (uiNavHistory.size() < 2) {
					uiNavHistory.clear();
					// fallback to default page
					Platform.runLater(() -> {
						if (GlobalVars.isPublisherOrJournalClient()) {
							EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.TYPESETTING_DISTRIBUTION));
						} else if (GlobalVars.isTypeSettingClient()) {
							EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.TYPESETTING_LIST));
						} else {
							EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.PRINTSHEET_LIST));
						}
					});
				} else {
					// Drops the current entry, then pops the previous one and re-fires it without
					// its parameter. For example, [A,B,C] becomes [A], and re-firing B makes it
					// [A,B]. runLater makes this happen after this listener returns.
					uiNavHistory.removeLast();
					UINavigationEvent e = uiNavHistory.removeLast();
					UINavigationEvent newEvent = new UINavigationEvent(e.getUIMode(), null, false);
					Platform.runLater(() -> {
						EventBus.getInstance().fireEvent(newEvent);
					});
				}
			}
			// Any navigation closes an open task list panel.
			if (taskList.isVisible()) {
				// close the task list panel if it is open
				EventBus.getInstance().fireEvent(new ToggleTaskListEvent(false));
			}
		}, this);

		// The menu shows the display name from the service. It falls back to USER_NAME_PROPERTY
		// when the response is null or the name is empty.
		EventBus.getInstance().addEventListener(LoginEvent.class, event -> {
			UserInfoService userinfoService = ServiceFactory.defaultInstance().getServiceImpl(UserInfoService.class);
			ClientResponse<String> res = userinfoService.getUserDisplayNameById(GlobalVars.getLoginUserId());

			String displayName = null;
			if(res!=null){
				displayName = res.getData();
			}

			if(displayName!=null && !displayName.equals("")){
				userMenuItem.textProperty().setValue("登录用户: " + displayName);
			}else {
				userMenuItem.textProperty().setValue("登录用户: " + GlobalVars.USER_NAME_PROPERTY.getValue());
			}
			// The editing-system item is shown only when "editingSysOpen" equals "1". Any
			// exception, including a null response or null data, hides it.
			try {
				// 登录成功后判断采编系统接口是否开启
				LoginLogoutService loginLogoutService = ServiceFactory.defaultInstance().getServiceImpl(LoginLogoutService.class);
				ClientResponse<Map<String,String>> resp = loginLogoutService.getEditingSystemParams();
				loginEditingSys.setVisible("1".equals(resp.getData().get("editingSysOpen")));
			} catch (Exception e) {
				loginEditingSys.setVisible(false);
			}

			// Only code 0 with non-null data counts as success. Links are inserted starting at
			// takingPicButton's index, in map order. With the button at 3 and links X and Y, X
			// lands at 3, Y at 4, and the button moves to 5. The "CustomLink" tag lets LogoutEvent
			// remove them.
			try {
				// 获取客户端自定义功能
				int clientType = GlobalVars.CLIENT_TYPE.getValue();
				ClientResponse<LinkedHashMap<String, String>> customLinks = userinfoService.getCustomLinks(clientType);
				if (customLinks != null) {
					if(customLinks.getCode() == 0 && customLinks.getData() != null) {
						LinkedHashMap<String, String> customLinksData = customLinks.getData();
						int index = windowContextMenu.getItems().indexOf(takingPicButton);
						for(Map.Entry<String, String> entry : customLinksData.entrySet()) {
							MenuItem linkMenuItem = new MenuItem(entry.getKey());
							// 按钮增加事件(自定义：打开对应url地址)
							linkMenuItem.setOnAction(clickevent -> {
								Util.openUrlInBrowser(entry.getValue());
							});

							linkMenuItem.getProperties().put("CustomLink", true);
							windowContextMenu.getItems().add(index++,linkMenuItem);
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// For publisher or journal clients, both menu items now follow the logged-in user's
			// permissions, replacing the visibility set in initialize.
			if(GlobalVars.isPublisherOrJournalClient()){
				paramManageMenuItem.setVisible(GlobalVars.hasPermission(Permission.出版_参数管理));
				takingPicButton.setVisible(GlobalVars.hasPermission(Permission.出版_设置页面正确_错误));
			}

			ReleaseNotesController.showCurrentVersionReleaseNotes(rootPane);

		}, this);

		// Update prompts appear only while a user is logged in, meaning the login user id is
		// greater than 0.
		EventBus.getInstance().addEventListener(ClientUpdateEvent.class, event -> {
			if (GlobalVars.getLoginUserId() > 0) {
				showUpdateRestartDialog();
			}
		}, this);
	}

	/**
	 * Runs on the FX thread. The window property "UpdateRestartDialogShowing" is set while a
	 * prompt is open, so repeated update events do not stack dialogs.
	 */
	private void showUpdateRestartDialog() {
		Platform.runLater(() -> {
			Window window = FXUtil.getWindow(rootPane);
			if (window.getProperties().get("UpdateRestartDialogShowing") != null) {
				return;
			}
			if (Util.restartSupported()) {
				ButtonType restartNowButton = new ButtonType("立即重启", ButtonBar.ButtonData.OK_DONE);
				ButtonType restartLaterButton = new ButtonType("10分钟后再提醒", ButtonBar.ButtonData.CANCEL_CLOSE);
				Alert alert = new Alert(Alert.AlertType.INFORMATION);
				alert.initModality(Modality.WINDOW_MODAL);
				alert.initOwner(window);
				alert.setHeaderText("");
				alert.setContentText("检测到客户端更新，请重新启动！");
				alert.getButtonTypes().setAll(restartNowButton, restartLaterButton);

				window.getProperties().put("UpdateRestartDialogShowing", true);
				// The guard is removed after showAndWait returns, so a later update event can
				// prompt again.
				Optional<ButtonType> retButtonType = alert.showAndWait();
				window.getProperties().remove("UpdateRestartDialogShowing");

				// Any answer other than restart-now, including closing the alert, counts as
				// "later". A background thread sleeps 600_000 ms, which is 10 minutes, then
				// re-fires ClientUpdateEvent on the FX thread. The listener then prompts again if
				// a user is still logged in.
				if (retButtonType.isPresent() && retButtonType.get() == restartNowButton) {
					// 立即重启
					Util.restartClient("restart");
				} else {
					new Thread(() -> {
						try {
							Thread.sleep(600_000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						Platform.runLater(() -> {
							EventBus.getInstance().fireEvent(new ClientUpdateEvent(false));
						});
					}).start();
				}
			} else {
				// Without restart support the user is only told to restart, under the same window
				// guard.
				window.getProperties().put("UpdateRestartDialogShowing", true);
				FXUtil.showAlert(Alert.AlertType.INFORMATION, window, "检测到客户端更新，请重新启动！");
				window.getProperties().remove("UpdateRestartDialogShowing");
			}
		});
	}

	/**
	 * The logout flag only picks the action word used in the messages. With no running transfers,
	 * records are saved and threads ended at once. The callback goes to endAllWorkingThreads in
	 * both paths, so the exit or logout itself is left to the task list.
	 */
	private void exit(boolean logout, Runnable exitCallback) {
		String actionName = logout ? "注销" : "退出";
		int runningUploadTaskCount = taskListController.getRunningUploadTaskCount();
		int runningDownloadTaskCount = taskListController.getRunningDownloadTaskCount();
		if (runningDownloadTaskCount > 0 || runningUploadTaskCount > 0) {
			// Builds the count message. Two uploads and one download give both counts joined by
			// "和". Only downloads gives just the download count.
			String msg = "当前有";
			if (runningUploadTaskCount > 0) {
				msg += runningUploadTaskCount + "项上传任务";
			}
			if (runningDownloadTaskCount > 0) {
				if (runningUploadTaskCount > 0) {
					msg += "和";
				}
				msg += runningDownloadTaskCount + "项下载任务";
			}
			msg += "正在运行, 您确定要" + actionName + "吗?";
			Label msgLabel = new Label(msg);
			// Three buttons: cancel tasks, pause tasks, or NO. NO has a null handler, so the
			// action is abandoned and nothing is saved.
			DialogBuilder.create().title(actionName).content(msgLabel).headerIcon(Alert.AlertType.CONFIRMATION)
					.button(new ButtonType("取消任务并" + actionName), false, false, DialogBuilder.HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER, arg -> {
						ActionEvent e = (ActionEvent) arg;
						// The cancel and pause handlers differ only in what happens to running
						// tasks before records are saved and threads ended.
						msgLabel.setText("正在" + actionName + "...");
						taskListController.cancelAllRunningTasks();
						taskListController.saveTaskRecords();
						taskListController.endAllWorkingThreads(exitCallback);
					}).button(new ButtonType("暂停任务并" + actionName), false, false, DialogBuilder.HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER, arg -> {
						ActionEvent e = (ActionEvent) arg;
						msgLabel.setText("正在" + actionName + "...");
						taskListController.pauseAllRunningTasks();
						taskListController.saveTaskRecords();
						taskListController.endAllWorkingThreads(exitCallback);
					}).button(ButtonType.NO, true, true, DialogBuilder.HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER, null).build().showInWindow(rootPane.getScene().getWindow());
		} else {
			taskListController.saveTaskRecords();
			taskListController.endAllWorkingThreads(exitCallback);
		}
	}

	/**
	 * Newly created pages get the event re-fired on a later pulse with skipUINavEvent set, so it
	 * reaches listeners again now that the page exists. The finally block resets the flag even if
	 * a listener throws. Cached pages are swapped in directly.
	 */
	private void switchToUI(UINavigationEvent event) {
		if (initUI(event.getUIMode())) {
			Platform.runLater(() -> {
				try {
					skipUINavEvent = true;
					EventBus.getInstance().fireEvent(event);
				} finally {
					skipUINavEvent = false;
				}
			});
		} else {
			Node node = uiModeNodeMap.get(event.getUIMode());
			// remove all content nodes except the task list node
			contentPane.getChildren().removeIf(n -> n != taskList);
			contentPane.getChildren().add(node);
			// Re-showing a cached page raises the task list and then fires the hide event, so an
			// open panel slides out above the new page.
			if (taskList != null && taskList.isVisible()) {
				taskList.toFront();
				EventBus.getInstance().fireEvent(new ToggleTaskListEvent(false));
			}
		}
	}

	/**
	 * Returns true only when it created the page, which is then already cached and placed in
	 * contentPane. It returns false when the mode was cached. Modes in one group share an FXML
	 * file but get separate nodes, because the cache is keyed by mode.
	 */
	private boolean initUI(UIMode mode) {
		Node node = uiModeNodeMap.get(mode);
		if (node == null) {
			boolean reviseMode = mode == UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE || mode == UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE
					|| mode == UIMode.REVISE_OVERVIEW_TYPESETTING_TYPESET || mode == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET || mode == UIMode.REVISE_OVERVIEW_FILE_CHECK
					|| mode == UIMode.REVISE_OVERVIEW_PRINT_CHECK;
			boolean resListMode = mode == UIMode.TYPESETTING_DISTRIBUTION || mode == UIMode.PUBLISHER_REVISE || mode == UIMode.FILE_CHECK || mode == UIMode.FILE_DOWNLOAD
					|| mode == UIMode.PROCESS_MONITOR || mode == UIMode.PRINT_CHECK || mode == UIMode.PUBLISHER_TYPESET || mode == UIMode.DOCKING_PROCESS
					|| mode == UIMode.POD_DOCKING_PROCESS || mode == UIMode.DOCKING_MANAGE;
			boolean resCollectMode = mode == UIMode.MATERIAL_COLLECT || mode == UIMode.TYPESETTING_FILE_COLLECT || mode == UIMode.TYPESET_ATTACH_COLLECT
					|| mode == UIMode.PRINTSHOP_ATTACH_UPLOAD;

			final String fxmlUrl;
			if (resListMode) {
				fxmlUrl = "/fxml/publisher/ResourceList.fxml";
			} else if (mode == UIMode.PRINT_DISTRIBUTION) {
				fxmlUrl = "/fxml/publisher/PrintDistribution.fxml";
			} else if (resCollectMode) {
				fxmlUrl = "/fxml/publisher/Collect.fxml";
			} else if (mode == UIMode.PRINTSHEET_LIST) {
				fxmlUrl = "/fxml/printer/OrderList.fxml";
			} else if (mode == UIMode.PREPRINTSHEET_LIST) {
				fxmlUrl = "/fxml/printer/AdvanceDistributeList.fxml";
			} else if (mode == UIMode.TYPESETTING_LIST) {
				fxmlUrl = "/fxml/typesetting/TypesettingList.fxml";
			} else if (reviseMode) {
				fxmlUrl = "/fxml/revise/ReviseOverview.fxml";
			} else if (mode == UIMode.MATERIAL_DOWNLOAD || mode == UIMode.BOOK_RESOURCE_DOWNLOAD || mode == UIMode.PROOF_FILE_DOWNLOAD) {
				fxmlUrl = "/fxml/resinfo/ResourceInfo.fxml";
			} else if (mode == UIMode.RESOURCE_INSTORE) {
				fxmlUrl = "/fxml/resinfo/ResourceInStore.fxml";
			} else if (mode == UIMode.BOOK_RESOURCE_REBACK) {
				fxmlUrl = "/fxml/resinfo/ResourceInfoReBack.fxml";
			} else if (mode == UIMode.BOOK_RESOURCE_SHARE) {
				fxmlUrl = "/fxml/resinfo/ResourceInfoShare.fxml";
			} else if (mode == UIMode.MATERIAL_MANAGE) {
				fxmlUrl = "/fxml/publisher/MaterialManage.fxml";
			} else if (mode == UIMode.SEND_BACK_FILES_CENTER) {
				fxmlUrl = "/fxml/publisher/SendBackFilesCenter.fxml";
			} else {
				// A mode with no FXML mapping throws here, before anything is cached or shown.
				throw new IllegalArgumentException();
			}
			node = FXMLHelper.loadFXML(getClass().getResource(fxmlUrl)).getNode();
			uiModeNodeMap.put(mode, node);
			contentPane.getChildren().removeIf(n -> n != taskList);
			contentPane.getChildren().add(node);
			if (resListMode) {
				// Shared pages learn which mode they serve through the controller stored in the
				// node's properties under FXMLHelper.CONTROLLER_KEY. Modes outside these three
				// groups need no mode set.
				ResourceListController controller = (ResourceListController) node.getProperties().get(FXMLHelper.CONTROLLER_KEY);
				controller.setUiMode(mode);
			} else if (reviseMode) {
				ReviseOverviewController controller = (ReviseOverviewController) node.getProperties().get(FXMLHelper.CONTROLLER_KEY);
				controller.setUiMode(mode);
			} else if (resCollectMode) {
				CollectController controller = (CollectController) node.getProperties().get(FXMLHelper.CONTROLLER_KEY);
				controller.setUiMode(mode);
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The work is delegated through the event bus as a tray-icon command code.
	 */
	@FXML
	void onOpenWebsite(ActionEvent e) {
		EventBus.getInstance().fireEvent(new TrayIconCommandEvent(1037));
	}

	/**
	 * Parameters are fetched again on each click rather than reused from login. The request runs
	 * synchronously. A token is opened in the browser only when the HTTP status is 200 and the
	 * JSON "code" is "1". Every other outcome shows an alert, and only IOException is caught and
	 * printed.
	 */
	@FXML
	void onOpenEditingWebsite() {
		try {
			LoginLogoutService loginLogoutService = ServiceFactory.defaultInstance().getServiceImpl(LoginLogoutService.class);
			ClientResponse<Map<String,String>> resp = loginLogoutService.getEditingSystemParams();
			Map<String,String> params = resp.getData();
			boolean flag = "1".equals(resp.getData().get("editingSysOpen"));
			if (flag) {
				String rootUrl = params.get("rootUrl");
				String appId = params.get("appId");
				String appName = params.get("appName");
				String appSecret = params.get("appSecret");
				String userCode = GlobalVars.getLoginUserName();
				// 时间戳
				long timestamp = System.currentTimeMillis();
				//签名
				String signature = md5(appName + appId + appSecret + timestamp);
				String apiGetTokenUrl = "appApi/getAppToken.do?appId=" + appId + "&timestamp=" + timestamp + "&signature=" + signature;
				CloseableHttpClient httpClient = ServiceFactory.defaultInstance().getHttpClient();
				HttpGet get = new HttpGet(rootUrl + "/" + apiGetTokenUrl);
				CloseableHttpResponse response = httpClient.execute(get);
				int statusCode = response.getStatusLine().getStatusCode();
				if (statusCode == 200) {
					HttpEntity httpEntity = response.getEntity();
					String result = EntityUtils.toString(httpEntity, "utf-8");
					JsonNode jsonTree = Util.getObjectMapper().reader().readTree(result);
					String code = jsonTree.get("code").asText();
					if ("1".equals(code)) {
						String token = jsonTree.get("token").asText();
						// The single sign-on URL carries the returned token and the login user
						// name as userCode.
						String apiLoginUrl = rootUrl + "/appApi/ssoBalance.jsp?token=" + token + "&userCode=" + userCode;
						Util.openUrlInBrowser(apiLoginUrl);
					} else {
						String msg = jsonTree.get("msg").asText();
						FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "从采编系统获取token失败，错误信息：" + msg);
					}
				} else {
					FXUtil.showAlert(Alert.AlertType.INFORMATION, rootPane.getScene().getWindow(), "从采编系统获取token请求失败！");
				}
			} else {
				FXUtil.showAlert(Alert.AlertType.INFORMATION, rootPane.getScene().getWindow(), "当前账号无权访问采编系统！");
			}
		} catch (IOException io) {
			io.printStackTrace();
		}
	}

	/**
	 * Hashes the UTF-8 bytes and returns lowercase hex. If MD5 is unavailable, the stack trace is
	 * printed and an empty string is returned.
	 */
	private static String md5(String sourceStr) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(sourceStr.getBytes(StandardCharsets.UTF_8));
			return Util.toHexString(md.digest()).toLowerCase();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return "";
	}

	/**
	 * onHide runs however the dialog closes, so ExitSettingEvent and hiding the error popover
	 * happen on cancel too. OK saves first, then asks about restarting.
	 */
	@FXML
	void onSetting(ActionEvent e) {
		FXMLHelper.LoadResult result = FXMLHelper.loadFXML(SettingController.class, "/fxml/setting/Setting.fxml");
		SettingController settingController = (SettingController) result.getController();
		DialogBuilder.create().title("设置").content(result.getNode()).contentPrefWidth(1200)
				.contentValidator(settingController).onHide(dialog -> {
					EventBus.getInstance().fireEvent(new ExitSettingEvent());
					settingController.hideErrorMsgPopover();
				}).okCancelButton(DialogBuilder.HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER, arg -> {
					ActionEvent clickevent = (ActionEvent) arg;
					settingController.saveSettings();
					settingController.showRestartConfirm(FXUtil.getWindow(rootPane));
				}).build().showInWindow(FXUtil.getWindow(rootPane));
	}

	/**
	 * The check runs off the FX thread, and both alerts go back through runLater. When doCheck
	 * returns true, this method shows nothing.
	 */
	@FXML
	void onUpdateVersionMenuItemClicked(ActionEvent e) {
		new Thread(() -> {
			try {
				if (!new UpdateThread().doCheck()) {
					Platform.runLater(() -> {
						FXUtil.showAlert(Alert.AlertType.INFORMATION, rootPane.getScene().getWindow(), "没有可更新的版本！");
					});
				}
			} catch (Exception ex) {
				Platform.runLater(() -> {
					FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), "获取更新版本失败！");
				});
			}
		}).start();
	}

	@FXML
	void onAboutMenuItemClicked(ActionEvent e) {
		AboutController.showAboutDialog(rootPane.getScene().getWindow());
	}

	@FXML
	void onUserMenuItemClicked(ActionEvent e) {
		DialogBuilder.create().title("用户信息").content(FXMLHelper.loadFXML(getClass(), "/fxml/main/UserInfo.fxml").getNode())
				.okButton(DialogBuilder.HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER, null).build().showInWindow(rootPane.getScene().getWindow());
	}

	/**
	 * The logout callback fires LogoutEvent, whose listener in initialize clears pages, history
	 * and custom links.
	 */
	@FXML
	void onLogout(ActionEvent e) {
		exit(true, () -> EventBus.getInstance().fireEvent(new LogoutEvent()));
	}

	@FXML
	void onChangePass(ActionEvent e) {
		PasswordResetInput passwordResetInput = new PasswordResetInput();
		DialogBuilder.create().title("修改密码").content(passwordResetInput)
				.okCancelButton(DialogBuilder.HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER, null).build().showInWindow(rootPane.getScene().getWindow());
	}

	/**
	 * The menu exit fires the request with true, the same value the close dialog sends when the
	 * user chooses to exit.
	 */
	@FXML
	void onExit(ActionEvent e) {
		EventBus.getInstance().fireEvent(new ExitAppRequestEvent(true));
	}

	@FXML
	public void onTakingPicture(ActionEvent event){
		EventBus.getInstance().fireEvent(new TrayIconCommandEvent(1038));
	}

	/**
	 * The controller content is loaded before the dialog is built, and the dialog has a minimum
	 * content width of 900.
	 */
	@FXML
	public void onParamManage(ActionEvent event){
		FXMLHelper.LoadResult result = FXMLHelper.loadFXML(ParamSettingController.class,"/fxml/publisher/ParamSetting.fxml");
		Node node = result.getNode();
		ParamSettingController controller = (ParamSettingController) result.getController();
		controller.loadContent(-1,-1);
		DialogBuilder.create().contentMinWidth(900).title("参数管理").content(node).build().showInWindow(rootPane.getScene().getWindow());
	}
}

/*
 * Sets up the JavaFX client: builds the main and login windows, installs a tray icon on Windows,
 * and registers event-bus listeners that drive the session. A LoginEvent shows the main window,
 * starts the shared update thread once, and fetches user info for publisher or journal clients. A
 * LogoutEvent either restarts the client or goes back to the login window. Tray commands arrive as
 * TrayIconCommandEvent and become exit, logout, show/hide or browser actions. Every listener is
 * registered before the login check at the end of start, so a LoginEvent fired there is already
 * handled.
 */
package com.galvovex.cloudplatform.client.ui.common.main;

import com.galvovex.cloudplatform.client.Main;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.Permission;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.WindowExitButtonActionEvent;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.NativeUtil;
import com.galvovex.cloudplatform.client.common.util.TaskBarList3;
import com.galvovex.cloudplatform.client.common.util.TrayIconCommandEvent;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.login.LoginController;
import com.galvovex.cloudplatform.client.ui.common.login.LoginEvent;
import com.galvovex.cloudplatform.client.ui.common.login.LoginLogoutService;
import com.galvovex.cloudplatform.client.ui.common.login.LogoutEvent;
import com.galvovex.cloudplatform.client.ui.common.login.LogoutRequestEvent;
import com.galvovex.cloudplatform.client.ui.common.message.MessageManager;
import com.galvovex.cloudplatform.client.ui.common.smartnotation.SmartNotationUI;
import com.galvovex.cloudplatform.client.ui.common.tasklist.TaskProgressChangeEvent;
import com.galvovex.cloudplatform.client.update.UpdateThread;
import com.galvovex.mrp.web.jsonEntity.UserRelaJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.sun.jna.platform.win32.WinDef;

import java.io.IOException;
import java.util.Optional;
import java.util.function.Consumer;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

public class MainUI  extends Application {
	
	/**
	 * The stage passed to start; the tray, logout and taskbar handlers read it later.
	 */
	private Stage primaryStage;
	
	/**
	 * Passed as the owner of every listener this class adds to the event bus.
	 */
	private EventListenerOwnerDefaultImpl eventListenerOwner = new EventListenerOwnerDefaultImpl();
	
	/**
	 * Static, so one update thread is kept across logins: it is created on the first LoginEvent
	 * and interrupted on logout.
	 */
	private static UpdateThread updateThread = null;
	
	@Override
	public void start(Stage primaryStage) throws Exception {
		// Custom fonts load only when the useSystemUIFont preference is false; the default of true
		// keeps the system fonts.
		boolean useSystemUIFont = PreferenceManager.rootSettingNode().getBoolean("useSystemUIFont", true);
		if (!useSystemUIFont) {
			CustomFontFactory.init();
		}
		
		this.primaryStage = primaryStage;
		
		// Turned off so that hiding both windows, as logout and the tray toggle do, does not end
		// the JavaFX application.
		Platform.setImplicitExit(false);		
		
		final String mainTitle = GlobalVars.CLIENT_TYPE.getMainTitle();
		initMainStage(mainTitle);
		
		initSystemTrayIcon(mainTitle);
		
		Stage loginStage = initLoginStage();
		
		// On login, the saved bounds are restored, the main window is shown, the update thread is
		// started if none exists, and user info is loaded later on the FX thread.
		EventBus.getInstance().addEventListener(LoginEvent.class, event -> {
			FXUtil.restoreStagePositionAndSize(primaryStage, "MainStage");
			primaryStage.show();
			
			if (updateThread == null) {
				// 启动更新UpdateThread
				try {
					updateThread = new UpdateThread();
				} catch (Exception e) {
					e.printStackTrace();
				}
				updateThread.start();
			}
			
			// Deferred with runLater; a nonzero response code or any exception leaves the stored
			// login info unchanged.
			Platform.runLater(() -> {
				if(GlobalVars.isPublisherOrJournalClient() ) {
					try {
						//获取登录用户信息包含权限	
						LoginLogoutService loginService = ServiceFactory.defaultInstance().getServiceImpl(LoginLogoutService.class);
						ClientResponse<UserRelaJson> resp = loginService.getUserInfo();
						if(resp != null && resp.getCode() == 0) {
							GlobalVars.setLoginInfo(resp.getData());
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			});
			
			// The returned instance is not used; the call only makes sure the message manager
			// exists after login.
			MessageManager.getInstance();	
		}, eventListenerOwner);
		
		// Saves the window bounds under the same "MainStage" key that the login handler restores
		// from.
		EventBus.getInstance().addEventListener(ExitEvent.class, event -> {
			FXUtil.saveStagePositionAndSize(primaryStage, "MainStage");
		}, eventListenerOwner);
		
		EventBus.getInstance().addEventListener(LogoutEvent.class, event -> {
			if (updateThread != null) {
				updateThread.interrupt();
			}
			// With restart support, the client always restarts with "relogin". A positive status,
			// such as a forced logout, first shows the exit/restart dialog. Without restart
			// support, status 0 goes back to the login window and any other status exits the
			// process.
			if (Util.restartSupported()) {
				if (event.getStatus() > 0) {
					// 被踢下线
					showExitOrRestartDialog(primaryStage, event);
				}
				primaryStage.hide();
				Util.restartClient("relogin");
			} else {
				if (event.getStatus() == 0) {
					primaryStage.hide();
					// Refreshes the tray menu before the login window appears, so the menu
					// reflects the hidden main window.
					updateTrayIconPopupMenu();
					loginStage.show();
				} else {
					System.exit(0);
				}
			}
		}, eventListenerOwner);
		
		// A positive user id means a session already exists. Login is skipped: LoginEvent is fired
		// directly and then Main.doActionIfPresent runs.
		if (GlobalVars.getLoginUserId() > 0) {
			EventBus.getInstance().fireEvent(new LoginEvent());
			Main.doActionIfPresent();
		} else {
			loginStage.show();
		}
	}
	
	/**
	 * The main window is shown first so the modal alert has a visible owner. The status is mapped
	 * to a message, and any unlisted status leaves the text empty. For example, 423 shows the text
	 * about logging in elsewhere.
	 */
	private void showExitOrRestartDialog(Stage primaryStage, LogoutEvent event) {
		if (!primaryStage.isShowing()) {
			primaryStage.show();
		}
		String info = "";
		switch (event.getStatus()) {
		case 420:
			info = "当前登录账户被禁用";
			break;
		case 421:
			info = "当前登录账户不存在或已被删除";
			break;
		case 422:
			info = "当前登录账户所属用户组被删除";
			break;
		case 423:
			info = "当前登录账户在其他地点登录";
			break;
		case 424:
			info = "当前登录账户密码已修改, 请重新登录";
			break;
		case 1111:
			info = "当前登录账户已被注销";
			break;
		case 9999:
			info = "服务器连接失败\n请查看网络状态或联系管理员";
			break;
		}
		final Alert alert = new Alert(Alert.AlertType.ERROR);
		alert.initModality(Modality.WINDOW_MODAL);
		alert.initOwner(primaryStage);
		alert.setHeaderText("");
		alert.setContentText(info);
		alert.setTitle("消息");
		
		ButtonType exitBtnType = new ButtonType("退出", ButtonBar.ButtonData.CANCEL_CLOSE);
		ButtonType restartBtnType = new ButtonType("重新启动", ButtonBar.ButtonData.OK_DONE);		
		alert.getDialogPane().getButtonTypes().setAll(exitBtnType, restartBtnType);
		
		Optional<ButtonType> result = alert.showAndWait();
		// Only the Exit button ends the process here; Restart returns to the caller, which hides
		// the window and restarts.
		if (result.isPresent() && (result.get() == exitBtnType)) {
			primaryStage.hide();
			System.exit(0);
		}
	}
	
	/**
	 * Builds the login window from Login.fxml. It is undecorated except on macOS, resets focus
	 * each time it is shown, and reports its close button on the bus instead of closing.
	 */
	private Stage initLoginStage() throws IOException {
		Stage loginStage = new Stage();
		if (!Util.isMac()) {
			loginStage.initStyle(StageStyle.UNDECORATED);
		}
		String loginTitle = "登录";
		FXMLHelper.LoadResult result = FXMLHelper.loadFXML(LoginController.class, "/fxml/login/Login.fxml");
		Scene scene = new Scene((Parent)result.getNode());
		loginStage.setTitle(loginTitle);
		loginStage.setScene(scene);
		
		FXUtil.initStage(loginStage, loginTitle);
		LoginController loginController = (LoginController)result.getController();
		loginStage.showingProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable,
					Boolean oldValue, Boolean newValue) {
				if (newValue) {
					loginController.resetFocus();
				}
				
			}
			
		});
		loginStage.addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, event -> {
		    // Consumed so the window stays open; the close is reported as a
		    // WindowExitButtonActionEvent instead.
		    event.consume();
		    EventBus.getInstance().fireEvent(new WindowExitButtonActionEvent(loginStage));
		});
		return loginStage;
	}
	
	/**
	 * Windows only. Rebuilds the tray menu from three flags: a publisher or journal client holding
	 * the page-correctness permission, whether the main window is showing, and whether a user is
	 * logged in.
	 */
	private void updateTrayIconPopupMenu() {
		if (Util.isWindows()) {
			// 弹出菜单控制规则
			NativeUtil.updateTrayIconPopupMenu(
				GlobalVars.isPublisherOrJournalClient() &&  GlobalVars.hasPermission(Permission.出版_设置页面正确_错误),
				primaryStage.isShowing(),
				GlobalVars.getLoginUserId() > 0);		
		}
	}
	
	/**
	 * Loads MainUI.fxml into the primary stage. On Windows it keeps the tray menu in step with
	 * minimize, show and hide. On Windows 7 and later it also mirrors task progress on the taskbar
	 * button.
	 */
	private void initMainStage(final String mainTitle) {
		
		if (!Util.isMac()) {
			primaryStage.initStyle(StageStyle.UNDECORATED);
		}
		
		FXMLHelper.LoadResult loadResult = FXMLHelper.loadFXML(getClass(), "/fxml/main/MainUI.fxml");
		Parent mainUIContent = (Parent)loadResult.getNode();
		primaryStage.setTitle(mainTitle);
		primaryStage.setScene(new Scene(mainUIContent));
		
		FXUtil.initStage(primaryStage, mainTitle);
		
		if (Util.isWindows()) {
			primaryStage.iconifiedProperty().addListener((InvalidationListener)event -> {
				updateTrayIconPopupMenu();
			});
			primaryStage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> {
				updateTrayIconPopupMenu();
			});
			primaryStage.addEventHandler(WindowEvent.WINDOW_HIDDEN, event -> {
				updateTrayIconPopupMenu();
			});
			if (Util.isWindows7OrAbove()) {
				FXUtil.getWindowHWND(primaryStage, new Consumer<WinDef.HWND>() {
					// The last progress sent to the taskbar; it starts at -1, so the first event
					// with any other value is sent.
					private double oldProgress = -1;
					@Override
					public void accept(WinDef.HWND hwnd) {
						EventBus.getInstance().addEventListener(TaskProgressChangeEvent.class, event -> {
							// Skips repeated values and posts the native call with runLater so it
							// runs on the FX thread.
							if (event.getProgress() != oldProgress) {
								oldProgress = event.getProgress();
								Platform.runLater(() -> TaskBarList3.getInstance().setProgress(hwnd, event.getProgress()));
							}
						}, eventListenerOwner);
					}					
				});
			}
		}
		
		// As with the login window, closing the main window becomes a WindowExitButtonActionEvent
		// that carries this stage.
		primaryStage.addEventHandler(WindowEvent.WINDOW_CLOSE_REQUEST, event -> {
		    event.consume();
		    EventBus.getInstance().fireEvent(new WindowExitButtonActionEvent(primaryStage));
		});
	}
	
	/**
	 * On Windows, adds the tray icon and a shutdown hook that removes it; on every platform,
	 * listens for tray command ids.
	 */
	private void initSystemTrayIcon(final String trayIconTooltip) {
		// 系统托盘图标
		if (Util.isWindows()) {
			NativeUtil.addSystemTrayIcon(GlobalVars.CLIENT_TYPE, GlobalVars.CLIENT_TYPE.getClientName(), trayIconTooltip);
			Runtime.getRuntime().addShutdownHook(new Thread(NativeUtil::removeSystemTrayIcon));
		}
		EventBus.getInstance().addEventListener(TrayIconCommandEvent.class, event -> {
			// 1036 requests exit, 1035 logout, 1034 toggles the main window, 1037 opens the
			// service address, 1038 starts SmartNotationUI, and 1039 brings the window to front;
			// other ids are ignored.
			int commandId = event.getCommandId();
			if (commandId == 1036) {
				// 退出程序
				EventBus.getInstance().fireEvent(new ExitAppRequestEvent(true));
			} else if (commandId == 1035) {
				// 注销
				EventBus.getInstance().fireEvent(new LogoutRequestEvent());
			} else if (commandId == 1034) {
				// 显示/隐藏主窗口
				if (primaryStage.isShowing() && (!primaryStage.isIconified())) {
					primaryStage.hide();
				} else {
					if (GlobalVars.getLoginUserId() > 0) {
						primaryStage.show();
						primaryStage.toFront();
						primaryStage.setIconified(false);
					}
				}
			} else if (commandId == 1037) {
				// 在浏览器中打开服务地址
				String url = ServiceFactory.defaultInstance().getTarget().toString();
				Util.openUrlInBrowser(url);
			} else if (commandId == 1038) {
				SmartNotationUI.start(primaryStage);
			} else if (commandId == 1039) {
				// 主窗口置前
				if (primaryStage != null && GlobalVars.getLoginUserId() > 0) {
					primaryStage.setIconified(false);
					primaryStage.show();
					primaryStage.toFront();
				}
			}
		}, eventListenerOwner);
	}
}

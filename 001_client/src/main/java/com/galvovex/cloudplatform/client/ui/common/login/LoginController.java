/*
 * Drives the JavaFX login window. It fills the form from saved preferences, an optional startup
 * action and saved accounts, then checks the input. It sends an asynchronous login call and reacts
 * to the response code and to the user's permissions. A shared logining property disables the form
 * while a call is in flight. On success, it stores the login preferences and remembered password,
 * records the login globally, closes the window and fires LoginEvent. The window's menu and exit
 * buttons are handled through EventBus listeners that ignore events from other windows.
 */
package com.galvovex.cloudplatform.client.ui.common.login;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.galvovex.cloudplatform.client.Main;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.ClosableAlert;
import com.galvovex.cloudplatform.client.common.control.SearchBox;
import com.galvovex.cloudplatform.client.common.control.WindowButtonsController;
import com.galvovex.cloudplatform.client.common.control.WindowExitButtonActionEvent;
import com.galvovex.cloudplatform.client.common.control.WindowMenuButtonActionEvent;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.eventhandler.WindowDragHandler;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.LoginAccountManager;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.setting.SystemSettingChangedEvent;
import com.galvovex.mrp.web.jsonEntity.ClientAccountJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.CustomMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.ws.rs.client.InvocationCallback;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpResponseException;
import org.apache.http.conn.HttpHostConnectException;

public class LoginController extends EventListenerOwnerDefaultImpl {

	@FXML private Region logoRegion;
	@FXML private Label titleLabel;
	@FXML private MenuButton accountListButton;
	@FXML private Node loginRootPane;
	@FXML private Node header;
	@FXML private ClosableAlert alert;
	@FXML private TextField serverUrlTextField;
	@FXML private TextField userNameTextField;
	@FXML private PasswordField passwordField;
	@FXML private CheckBox autoLoginCheckBox;
	@FXML private CheckBox rememberPwdCheckBox;
	@FXML private Button loginButton;
	@FXML private ContextMenu windowContextMenu;
	@FXML private CheckMenuItem useSysUIFontCheckMenuItem;
	@FXML private WindowButtonsController windowButtonsController;

	/**
	 * Preference nodes for the saved login fields and the proxy settings; keys such as serverUrl,
	 * autoLogin, remeberPwd and password_e are read in initialize and written after a successful
	 * login.
	 */
	private Preferences loginPref = PreferenceManager.loginNode();
	private Preferences proxyPref = PreferenceManager.proxyNode();

	/**
	 * True only while a login call is pending; initialize binds the disable state of every input
	 * control and of the login button to it.
	 */
	private BooleanProperty logining = new SimpleBooleanProperty(false);

	ServiceFactory serviceFactory = ServiceFactory.defaultInstance();
	/**
	 * Lets resetFocus focus the password field only on its first call.
	 */
	private boolean firstInvoke = true;

	@FXML
	void initialize() {
		// The multi-account menu is shown for clients that are not publisher or journal clients,
		// or for any client when the system property is the string "true".
		if(!GlobalVars.isPublisherOrJournalClient() || "true".equals(System.getProperty("com.galvovex.cloudplatform.client.enablePublisherClientMultipleAccounts"))) {
			// 多账号
			accountListButton.getItems().setAll(LoginAccountManager.getInstance().getLoginAccounts().stream().map(account -> {
				final MenuItem menuItem = new MenuItem(account.toString());
				menuItem.setMnemonicParsing(false);
				menuItem.setOnAction(event -> {
					serverUrlTextField.setText(account.getServerUrl());
					userNameTextField.setText(account.getUserName());
					passwordField.setText(LoginAccountManager.getInstance().decryptPassword(account.getPassword()));
				});
				return menuItem;
			}).collect(Collectors.toList()));
			// With no saved accounts, the menu button is hidden.
			accountListButton.setVisible(!accountListButton.getItems().isEmpty());
			// A filter box is added only once there are at least 10 accounts.
			if (accountListButton.getItems().size() >= 10) {
				final SearchBox filterTextField = new SearchBox();
				final Region r = new Region();
				r.setPrefWidth(28);
				final HBox filterBox = new HBox(filterTextField, r);
				final CustomMenuItem filterMenuItem = new CustomMenuItem(filterBox);
				filterMenuItem.setHideOnClick(false);
				filterBox.setStyle("-fx-translate-x: 28px");
				// Shows only the items whose text contains the typed text, case-sensitively; an
				// empty filter matches every item. CustomMenuItem is skipped, which covers the
				// filter item itself and the SeparatorMenuItem, since that class extends
				// CustomMenuItem.
				filterTextField.textProperty().addListener((ChangeListener<String>) (observable, oldText, newText) -> {
					accountListButton.getItems().stream()
							.filter(mi -> !(mi instanceof CustomMenuItem))
							.forEach(mi -> {
						mi.setVisible(mi.getText().contains(newText));
					});
				});
				// The filter goes at index 0 and the separator at index 1, so both sit above the
				// account items.
				accountListButton.getItems().add(0, filterMenuItem);
				accountListButton.getItems().add(1, new SeparatorMenuItem());
			}
		} else {
			accountListButton.setVisible(false);
		}


		// Defaults to true when the setting has never been saved.
		useSysUIFontCheckMenuItem.setSelected(PreferenceManager.rootSettingNode().getBoolean("useSystemUIFont", true));

		logoRegion.getStyleClass().add("logo_" + GlobalVars.CLIENT_TYPE.getClientName().toLowerCase());
		titleLabel.setText("登录" + GlobalVars.CLIENT_TYPE.getMainTitle());

		// 窗口头部拖动
		new WindowDragHandler().installOnNode(header, false);
		windowButtonsController.setMaximizeButtonVisible(false);// 隐藏最大化按扭
		windowButtonsController.setSettingButtonVisible(false);// 隐藏设置按扭
		windowButtonsController.setMenuButtonVisible(true);// 显示菜单按扭
		if (Util.isMac()) {
			windowButtonsController.setCloseButtonVisible(false);
			windowButtonsController.setMinimizeButtonVisible(false);
		}

		// When the alert text is empty, the alert is hidden and takes up no layout space, so
		// clearing the text is how it is dismissed.
		alert.managedProperty().bind(alert.textProperty().isNotEmpty());
		alert.visibleProperty().bind(alert.textProperty().isNotEmpty());

		// activity disable 绑定
		accountListButton.disableProperty().bind(logining);
		serverUrlTextField.disableProperty().bind(logining);
		userNameTextField.disableProperty().bind(logining);
		passwordField.disableProperty().bind(logining);
		autoLoginCheckBox.disableProperty().bind(logining);
		rememberPwdCheckBox.disableProperty().bind(logining);
		loginButton.disableProperty().bind(logining);
		titleLabel.disableProperty().bind(logining);

		// 登录信息初始化
		String serverUrl = loginPref.get("serverUrl", "");
		String userName = loginPref.get("userName", "");
		// 如果存在action参数，那么优先使用action入参
		if (Main.action != null) {
			if (Main.action.getLoginURL() != null) {
				serverUrl = Main.action.getLoginURL();
			}
			if (Main.action.getLoginUser() != null) {
				userName = Main.action.getLoginUser();
			}
		}
		serverUrlTextField.setText(serverUrl);
		userNameTextField.setText(userName);
		autoLoginCheckBox.setSelected(loginPref.getBoolean("autoLogin", false));

		// Auto login implies a remembered password, so the remember box is forced on and its saved
		// value is ignored.
		if(autoLoginCheckBox.isSelected()) {
			rememberPwdCheckBox.setSelected(true);
		} else {
			rememberPwdCheckBox.setSelected(loginPref.getBoolean("remeberPwd", false));
		}

		// The password field is filled only when the password is remembered.
		if (rememberPwdCheckBox.isSelected()) {
			String password = loadRememberedPassword();
			passwordField.setText(password == null ? "" : password);
		}

		// 菜单事件
		EventBus.getInstance().addEventListener(WindowMenuButtonActionEvent.class, event -> {
			Window window = event.getWindow();
			Button menuButton = event.getMenuButton();
			if (window != loginRootPane.getScene().getWindow()) {
				return;
			}
			if (windowContextMenu.isShowing()) {
				windowContextMenu.hide();
			} else {
				windowContextMenu.show(menuButton, Side.BOTTOM, 0, 0);
			}
		}, this);

		// Exits the whole process when this window's exit button is used.
		EventBus.getInstance().addEventListener(WindowExitButtonActionEvent.class, event -> {
			if (event.getWindow() != loginRootPane.getScene().getWindow()) {
				return;
			}
			System.exit(0);
		}, this);
	}

	/**
	 * Prefers password_e. If that is empty, it falls back to the old plain passWord key and
	 * re-saves the value through rememberPassword, which fills password_e and blanks passWord. So
	 * the next call takes the password_e branch. Returns "" when both keys are empty.
	 */
	private String loadRememberedPassword() {
		String encryptedPassword = loginPref.get("password_e", "");
		if(encryptedPassword.isEmpty()) {// 没有加密密码时，读取旧版保存的明文密码并改为加密保存
			String passWord = loginPref.get("passWord", "");
			if(passWord.isEmpty()) {
				return "";
			}
			rememberPassword(passWord);
			return passWord;
		} else {
			return LoginAccountManager.getInstance().decryptPassword(encryptedPassword);
		}
	}
	/**
	 * Writes the encrypted form and blanks the old plain key in one place, so the two keys are not
	 * both filled by this method.
	 */
	private void rememberPassword(String password) {
		loginPref.put("password_e", LoginAccountManager.getInstance().encryptPassword(password));
		loginPref.put("passWord", "");
	}

	/**
	 * The first non-empty check wins. When both fields are filled, the first call focuses the
	 * password. Later calls select and focus the user name instead.
	 */
	public void resetFocus() {
		if(serverUrlTextField.getText().isEmpty()) {
			serverUrlTextField.requestFocus();
		} else if(userNameTextField.getText().isEmpty()) {
			userNameTextField.requestFocus();
		} else {
			if(firstInvoke) {
				passwordField.requestFocus();
			} else {
				userNameTextField.selectAll();
				userNameTextField.requestFocus();
			}
		}
		firstInvoke = false;
	}

	/**
	 * Enter moves the focus from server to user name to password, and on the password field it
	 * starts the login.
	 */
	@FXML
	void onInputFieldKeyPressed(KeyEvent event) {
		if (event.getCode() == KeyCode.ENTER) {
			if(event.getSource() == passwordField) {
				// 登录
				login();
			} else if(event.getSource() == serverUrlTextField) {
				// 移动焦点到用户名框
				userNameTextField.requestFocus();
				userNameTextField.selectAll();
			} else if(event.getSource() == userNameTextField) {
				// 移动焦点到密码框
				passwordField.requestFocus();
				passwordField.selectAll();
			}
		}
	}

	/**
	 * Ticking auto login also ticks remember password; change2 does the reverse on unticking, so
	 * auto login is never on without remember password.
	 */
	@FXML
	@SuppressWarnings("unused")
	protected void change() {
		if (autoLoginCheckBox.isSelected()) {
			rememberPwdCheckBox.setSelected(true);
		}
	}

	@FXML
	@SuppressWarnings("unused")
	protected void change2() {
		if(!rememberPwdCheckBox.isSelected()) {
			autoLoginCheckBox.setSelected(false);
		}
	}

	/**
	 * 登录按钮点击处理
	 */
	@FXML
	@SuppressWarnings("unused")
	protected void login() {
		this.alert.setText("");
		String serverUrl = serverUrlTextField.getText();
		String userName = userNameTextField.getText();
		String password = passwordField.getText();
		String errString = null;

		if (serverUrl == null || serverUrl.equals("")) {
			errString = "请输入服务器地址";
			serverUrlTextField.requestFocus();
		} else if (!serverUrl.startsWith("http://") && !serverUrl.startsWith("https://")) {
			errString = "服务器地址错误";
			serverUrlTextField.requestFocus();
		} else if (userName.equals("")) {
			errString = "请输入用户名";
			userNameTextField.requestFocus();
		} else if (password.equals("")) {
			errString = "请输入密码";
			passwordField.requestFocus();
		}

		if (errString != null) {
			this.alert.setText(errString);
		} else {
			try {
                this.serviceFactory.setTarget(new URL(serverUrl));
            } catch (MalformedURLException e1) {
                this.alert.setText("服务器地址错误");
				serverUrlTextField.requestFocus();
                return;
            }
			this.doLogin(serverUrl, userName, password, false);
		}
	}

	@SuppressWarnings("unchecked")
	private void doLogin(final String serverUrl, final String userName, final String password, boolean forceLogin) {
		final LoginLogoutService tryloginService = this.serviceFactory.getServiceImpl(LoginLogoutService.class);
		logining.setValue(true);

		int clientType = GlobalVars.CLIENT_TYPE.getValue();
		String clientId = LoginAccountManager.getInstance().getClientId();
		tryloginService.clientLogin(clientId, forceLogin, userName, password, this.autoLoginCheckBox.isSelected(), this.rememberPwdCheckBox.isSelected(), clientType, 2, new InvocationCallback<ClientResponse<ClientAccountJson>>() {

			@Override
			public void completed(ClientResponse<ClientAccountJson> resp) {
				// Cleared first, so the form is enabled again in every branch of the response
				// handling below.
				logining.setValue(false);
				if (resp.getCode() == 0) {
					// A response with classifyId -1 and userType 2 is refused with a message, even
					// though the code is 0.
					if (resp.getData().getClassifyId() == -1 && resp.getData().getUserType() == 2) {
						alert.setText("该出版社账号为平台管理员账号!");
					} else {
						if (resp.getData().isInValidTime()) {
							// 验证程序权限
							List<Integer> permissions = resp.getData().getPermissionsList();
							// A null permission list is treated as empty, so hasAnyPermission
							// returns false instead of failing.
							if(permissions == null) {
								permissions = Collections.emptyList();
							}
							// Each client type has its own set of permission ids, and any one id
							// from the set grants access.
							if(GlobalVars.isPublisherOrJournalClient() && hasAnyPermission(permissions,  16, 2,
									46,
									47,
									101,
									172,
									94,
									149,
									130)
									|| GlobalVars.isTypeSettingClient() && hasAnyPermission(permissions, 29)
									|| GlobalVars.isPrinterClient() && hasAnyPermission(permissions, 55)) {
								// Preferences are saved only after the validity and permission
								// checks pass; a remembered password is written through
								// rememberPassword.
								loginPref.put("serverUrl", serverUrlTextField.getText());
								loginPref.put("userName", userNameTextField.getText());
								// 清除明文密码(如果存在)
								loginPref.put("passWord", "");
								if(rememberPwdCheckBox.isSelected()) {
									rememberPassword(passwordField.getText());
								}
								loginPref.putBoolean("autoLogin", autoLoginCheckBox.isSelected());
								loginPref.putBoolean("remeberPwd", rememberPwdCheckBox.isSelected());
								// Runs later on the JavaFX application thread. It stores the login
								// info in GlobalVars before the window closes and before
								// LoginEvent fires, then runs any pending startup action last.
								Platform.runLater(() -> {
									Stage stage = (Stage) loginRootPane.getScene().getWindow();
									// Like initialize, which shows the account list for
									// non-publisher clients, this saves accounts for non-publisher
									// clients or when the system property is set.
									if(!GlobalVars.isPublisherOrJournalClient() || "true".equals(System.getProperty("com.galvovex.cloudplatform.client.enablePublisherClientMultipleAccounts"))) {
										LoginAccountManager.getInstance().saveLoginAccount(stage, serverUrl, userName, password);
									}
									// The password field is cleared before the stage closes.
									passwordField.setText("");
									GlobalVars.setLoginInfo(serverUrl, resp.getData());
									stage.close();

									EventBus.getInstance().fireEvent(new LoginEvent());// 发布事件通知

									Main.doActionIfPresent();// 如果有Action，执行之
								});
							} else {
								alert.setText("您没有任何权限!");
							}
						} else {
							alert.setText("登录失败：系统授权已到期，请联系管理员!");
						}
					}
				} else if (resp.getCode() == 7) {
					// Code 7 asks whether to force the login. Yes retries with forceLogin true; no
					// leaves the form enabled with no message.
					boolean r = FXUtil.showConfirm(passwordField.getScene().getWindow(), "此账户已在线, 是否强制登录?");
					if (r) {
						doLogin(serverUrl, userName, password, true);
					}
				} else {
					alert.setText("登录失败: " + resp.getMessage());
					// Codes 1 and 2 clear the password and focus it, code 3 clears it and focuses
					// the user name, and other codes only show the message.
					if(resp.getCode() == 1 || resp.getCode() == 2) {
						passwordField.clear();
						passwordField.requestFocus();
					} else if(resp.getCode() == 3) {
						passwordField.clear();
						userNameTextField.requestFocus();
					}
				}
			}

			// Returns true at the first listed id found in the permissions; with no ids given it
			// returns false.
			private boolean hasAnyPermission(List<Integer> permissions, int... permissionIds) {
				for (int permissionId : permissionIds) {
					if (permissions.contains(permissionId)) {
						return true;
					}
				}
				return false;
			}

			@Override
			public void failed(Throwable e) {
				// Maps the failure to a message: connection refused names the host, an HTTP error
				// shows its status code, a JSON parse error asks for a newer client, and anything
				// else gets a generic message. The form is then re-enabled.
				e.printStackTrace();
				if (e instanceof HttpHostConnectException) { // 无法连接服务器的情况
					HttpHost host = ((HttpHostConnectException) e).getHost();
					alert.setText("连接服务器 \"" + host + "\" 失败!");
				} else if(e instanceof HttpResponseException) { //服务器返回错误状态码的情况
					alert.setText("登录失败, 服务器返回异常代码 " + ((HttpResponseException) e).getStatusCode());
				}else if (e instanceof JsonProcessingException){//响应无法解析，客户端版本和服务器版本不一致的情况
                    alert.setText("登录失败, 请下载安装最新版本客户端!");
                }else{
					alert.setText("登录失败, 与服务器通信异常!");
				}
				logining.setValue(false);
				passwordField.requestFocus();
			}
		});
	}

	@FXML
	@SuppressWarnings("unused")
	void onProxySetting() {
		NetworkSettingInput proxySettingInput = new NetworkSettingInput();

		boolean useProxy = proxyPref.getBoolean("use", false);
		String server = proxyPref.get("server", "");
		int port = proxyPref.getInt("port", -1);
		proxySettingInput.setUseProxy(useProxy);
		proxySettingInput.setProxyServer(server);
		proxySettingInput.setProxyPort(port);
		DialogBuilder.create()
				.title("代理设置")
				.content(proxySettingInput)
				.okCancelButton(DialogBuilder.HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER, clickevent -> {
					boolean use = proxySettingInput.isUseProxy();
					String proxyServer = proxySettingInput.getProxyServer();
					int proxyPort = proxySettingInput.getProxyPort();
					proxyPref.putBoolean("use", use);
					proxyPref.put("server", proxyServer);
					proxyPref.putInt("port", proxyPort);
					EventBus.getInstance().fireEvent(new SystemSettingChangedEvent(1));
				})
				.build()
				.showInWindow(loginRootPane.getScene().getWindow());
	}

	@FXML
	@SuppressWarnings("unused")
	void onToggleUseSystemUIFont() {
		boolean useSysUIFont = useSysUIFontCheckMenuItem.isSelected();
		PreferenceManager.rootSettingNode().putBoolean("useSystemUIFont", useSysUIFont);

		// 重启客户端
		Util.restartClient("restart");
	}

	/**
	 * The disable property must be unbound first, since a bound JavaFX property cannot be set.
	 * After this, logining no longer controls the checkbox, and it stays unticked and disabled.
	 */
	public void disableAutoLogin() {
		autoLoginCheckBox.disableProperty().unbind();
		autoLoginCheckBox.setSelected(false);
		autoLoginCheckBox.setDisable(true);
	}
}

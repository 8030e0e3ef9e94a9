/*
 * JavaFX helpers for a desktop client, covering window setup, embedded web pages, dialogs, a
 * custom maximize mode, saved window placement and separator visibility. initStage adds the shared
 * icons and global stylesheets, and on Windows it waits for the native window handle before
 * setting native icons and taskbar relaunch data. embedWebPage builds the page URL from the
 * service target, installs JavaScript dialog and popup handlers, injects a client callback object
 * after each load, and watches the page location for logout status codes. Listeners and state are
 * kept in the property maps of WebView and Window under fixed keys, so repeated calls replace
 * earlier entries instead of adding more. The maximize property records the normal bounds that
 * saveStagePositionAndSize and restoreStagePositionAndSize rely on, and setWindowMinSize must run
 * before maximizing for its clamp to apply.
 */
package com.galvovex.cloudplatform.client.common.util;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.login.LogoutEvent;
import com.sun.jna.Pointer;
import com.sun.jna.platform.win32.WinDef;

import java.lang.reflect.Method;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.prefs.Preferences;

import javafx.animation.Interpolator;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.collections.ObservableMap;
import javafx.concurrent.Worker;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Bounds;
import javafx.geometry.Dimension2D;
import javafx.geometry.Orientation;
import javafx.geometry.Point2D;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputDialog;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebEvent;
import javafx.scene.web.WebView;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.StringConverter;

import netscape.javascript.JSObject;

/**
 * Stateless static helpers, apart from the loaded icon list, the debug flag and the shared logout
 * status code.
 */
public class FXUtil {
	/**
	 * Filled once by the static block below and added to every stage that setStageIcons is given,
	 * so all windows share the same Image instances.
	 */
	private static final List<Image> APP_ICONS = new ArrayList<>();
	static {
		final String appName = GlobalVars.CLIENT_TYPE.getClientName();
		for (int iconSize : new int[]{16, 24, 32, 48, 64, 96, 128}) {
			// Each size gives one resource path built from the client name, for example
			// /images/logo/<clientName>_16.png for size 16. That makes seven images in ascending
			// size order.
			Image image = new Image(FXUtil.class.getResourceAsStream("/images/logo/" + appName + "_" + iconSize + ".png"));
			APP_ICONS.add(image);
		}
	}

    /** web页面的easeInOut动画效果 */
    public static final Interpolator WEB_EASE = Interpolator.SPLINE(0.25, 0.10, 0.25, 1.00);

    /** UI 日期时间显示格式 */
    public static final DateTimeFormatter DEFAULT_UI_DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Decided once when the class loads. It only controls whether addDebugContextMenu installs the
     * right-click debug menu on web views.
     */
    private static boolean enableWebViewDebug = false;
    static {
    	// The system property defaults to "false". getenv returns null when the variable is unset,
    	// and "true".equalsIgnoreCase(null) is false, so either source can turn debugging on
    	// without risking a null error.
    	if ("true".equalsIgnoreCase(System.getProperty("WebViewDebug", "false")) || "true".equalsIgnoreCase(System.getenv("WebViewDebug"))) {
            enableWebViewDebug = true;
    	}
    }

    /**
     * Last logout status matched by a location listener in embedWebPage. All web views share it,
     * and the deferred LogoutEvent reads it when the runLater task runs, not when the match
     * happens.
     */
    static int status = 0;

    /**
     * The search starts at the parent, so the node itself is never returned. For example, a
     * TextArea inside a VBox inside a DialogPane yields the DialogPane; with no matching ancestor,
     * or with a null argument, the result is null.
     */
    public static <T extends Node> T getAncestorOfClass(Class<T> _class, Node node) {
		if (node == null || _class == null) {
			return null;
		}
		Node parent = node.getParent();
		while (parent != null && !_class.isInstance(parent)) {
			parent = parent.getParent();
		}
		return (T) parent;
	}

    /**
     * Needs a scene already set on the window, because it reads window.getScene(). On Mac the OS X
     * sheet is appended after global.css.
     */
    public static void addGlobalStyleSheet(Window window) {
        ObservableList<String> stylesheets = window.getScene().getStylesheets();
        stylesheets.add(FXUtil.class.getResource("/css/global.css").toExternalForm());
        if (Util.isMac()) {
            stylesheets.add(FXUtil.class.getResource("/css/global_osx.css").toExternalForm());
        }
    }

    /** 接收文件拖放 */
    public static void acceptFileDrop(DragEvent event) {
        // Only drags that carry files are accepted, but the event is consumed in every case so
        // enclosing nodes do not handle it again.
        if (event.getDragboard().hasContent(DataFormat.FILES)) {
            event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
        }
        event.consume();
    }

    /** 替换样式类 */
    public static void replaceStyleClass(String oldStyleClass, String newStyleClass, Node... nodes) {
        for (Node node : nodes) {
            ObservableList<String> classes = node.getStyleClass();
            // A style class list can hold the same name more than once, so every copy is removed
            // before the new name is added once. For example, [a, old, old] becomes [a, new].
            while (classes.contains(oldStyleClass)) {
                classes.remove(oldStyleClass);
            }

            if (!classes.contains(newStyleClass)) {
                classes.add(newStyleClass);
            }
        }
    }

    /** 安全地添加样式类 */
    public static void addStyleClassSafe(String styleClass, Node... nodes) {
        for (Node node : nodes) {
            ObservableList<String> classes = node.getStyleClass();
            // Skipping names already present keeps repeated calls from piling up duplicate
            // entries.
            if (!classes.contains(styleClass)) {
                classes.add(styleClass);
            }
        }
    }

    /** 安全地删除样式类 */
    public static void removeStyleClassSafe(String styleClass, Node... nodes) {
        for (Node node : nodes) {
            ObservableList<String> classes = node.getStyleClass();
            // Removes every duplicate copy, not just the first, so the class is fully gone
            // afterwards.
            while (classes.contains(styleClass)) {
                classes.remove(styleClass);
            }
        }
    }

    /** 获取窗口句柄 */
    public static void getWindowHWND(Stage stage, Consumer<WinDef.HWND> callback) {
        // On a showing stage the handle is looked up and the callback runs right away, on the
        // calling thread. Otherwise a WINDOW_SHOWN handler defers the lookup to a later runLater
        // pass. That handler is never removed, so the callback runs again each time the stage is
        // shown.
        if (stage.isShowing()) {
	        callback.accept(NativeUtil.getWindowHWND(stage));
        } else {
            stage.addEventHandler(WindowEvent.WINDOW_SHOWN, event -> Platform.runLater(() -> callback.accept(NativeUtil.getWindowHWND(stage))));
        }
    }

    /** 根据应用图标文件名设置窗口图标 */
    public static void setStageIcons(Stage stage) {
    	// Adds the shared images every time it is called, so calling it twice on one stage lists
    	// each icon twice.
    	stage.getIcons().addAll(APP_ICONS);
    }

    /** 初始化Stage对象 */
    public static void initStage(Stage stage, String stageTitle) {
		// 1. For Window Titles of Windows versions through Windows 7: the application window's title.
		// 2. For Taskbar Toasts in Windows 7, Tray Notifications, Notification Center of Windows 8.x
		//    and above, Jump Lists: the application name
		// 3. For Jump List title separators: the application name
		// 4. For the Open With File dialog: the application first, then the company, a separator,
		//    a second token associated with the application, parentheses holding the version, and
		//    finally the company repeated. For example, AcmeCo.CoolApp.IM.Preview.1.0.(AcmeCoExec).
    	// 5. For the About Windows dialog: the company, the product name, and copyright followed by
		//    the application version.
    	final String appId = PreferenceManager.setupNode().get("installUUID", "");
        // Both calls need the stage to have its scene, so initStage must run after setScene.
        setStageIcons(stage);
        addGlobalStyleSheet(stage);

        /*
		 * 在Windows7以上环境中，此属性指定启动应用程序的命令行。必须考虑此值以正确合并来自Jump List，
		 * 平铺和其他程序启动对象的数据并对其进行分组。如果此属性为空，则ShellPropertiesWin7系统默认
		 * 命令行为该应用程序的主可执行文件的名称。
		 */
		// 启动命令
		final String relaunchCommand = GlobalVars.getRelaunchCommand();
		// 任务栏上显示的名称
		// Application User Model ID 不能包含空格，最多128字符，必须包含一个或多个"."，建议使用4段式命名:
		// 1. A name to identify the company, such as an Internet domain name (if you have one).
		// 2. If there are multiple applications with user-visible IDs, a name to identify the group, for example, Trade Components.
		// 3. A name to identify the application, for example, Currency Converter.
		// 4. An application subcomponent, if applicable.
		final String appName = "Founder.CloudPlatform." + GlobalVars.CLIENT_TYPE.getClientName() + "." + appId;
		// Native setup runs only on Windows and only once a handle exists. The relaunch command
		// and app ID are also set only when the native library loaded, a relaunch command exists
		// and the system is Windows 7 or above. The ID joins a fixed prefix, the client name and
		// the install ID with dots, as the rules in the comment above require.
		if (Util.isWindows()) {
			getWindowHWND(stage, hwnd -> {
				if (hwnd != null) {
					NativeUtil.setWindowIcons(hwnd);
					if (NativeUtil.libraryLoaded() && relaunchCommand != null) {
						// The JNA pointer is turned into its raw address so the native helper can
						// take the handle as a long.
						final long hwndLong = Pointer.nativeValue(hwnd.getPointer());
						if (Util.isWindows7OrAbove()) {
							NativeUtil.setAppRelaunchCommandAndName(hwndLong, appName, relaunchCommand, stageTitle, GlobalVars.CLIENT_TYPE.getValue());
						}
					}
				}
			});
		}

        // With the system property ScenicView set to "true", org.scenicview.ScenicView.show(Scene)
        // is called by reflection. Any failure, including the class being absent, is only printed,
        // so stage setup still finishes.
        try {
            if ("true".equals(System.getProperty("ScenicView"))) {
                Class<?> _class = Class.forName("org.scenicview.ScenicView");
                Method m = _class.getMethod("show", Scene.class);
                m.invoke(null, stage.getScene());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** 同时绑定visible和managed属性 */
    public static void bindVisibleAndManagedProperty(Node node, ObservableValue<Boolean> b) {
        // Binding both properties means a hidden node also gives up its layout space. Because they
        // are bound, later direct setVisible or setManaged calls on the node throw.
        node.visibleProperty().bind(b);
        node.managedProperty().bind(b);
    }

    /**
     * 当node被添加到Window中时执行。
     */
    public static void nodeAddToWindowEvent(final Node node, final Runnable callback) {
        // Listens for scene changes only, so nothing runs if the node is already in a scene with a
        // window when this is called. Neither listener is removed, so the callback can run again
        // on later scene or window changes.
        node.sceneProperty().addListener((InvalidationListener) o -> {
            if (node.getScene() != null) {
                if (node.getScene().getWindow() != null) {
                    callback.run();
                } else {
                    node.getScene().windowProperty().addListener((InvalidationListener) o1 -> {
                        if (node.getScene().getWindow() != null) {
                            callback.run();
                        }
                    });
                }
            }
        });
    }

    /** 加载web页面,以网站根路径配置路径 */
    public static void embedWebPage(WebView webView, String pagePath) {
        // Loads without a callback object or completion action. No load listener is then
        // registered, so _embedInClient is not injected either.
        embedWebPage(webView, pagePath, null, null);
    }

    /** 加载web页面,以网站根路径配置路径,并向页面注入clientCallback对象 */
    public static void embedWebPage(final WebView webView, String pagePath, final ClientCallback clientCallback) {
        embedWebPage(webView, pagePath, clientCallback, null);
    }

    /** 加载web页面,以网站根路径配置路径,并向页面注入clientCallback对象,加载完成后执行loadCompleteCallback */
    public static void embedWebPage(final WebView webView, String pagePath, final ClientCallback clientCallback,
                                    final Runnable loadCompleteCallback) {
        // Full http or https URLs are loaded as given, and rootUrl stays null. A relative path is
        // joined to the service target with exactly one slash: target "T/" and path "/p" become
        // "T/p".
        final boolean pathIsURL = pagePath.startsWith("http://") || pagePath.startsWith("https://");
        String rootUrl = null;
        if (!pathIsURL) {
        	if (pagePath.startsWith("/")) {
        		pagePath = pagePath.substring(1);
        	}

        	// rootUrl is non-null only for relative paths. The debug menu needs it to offer the
        	// FireBug Lite item.
        	rootUrl = ServiceFactory.defaultInstance().getTarget().toString();
            if (rootUrl.endsWith("/")) {
                rootUrl = rootUrl.substring(0, rootUrl.length() - 1);
            }

            pagePath = rootUrl + "/" + pagePath;
        }

        // Turns off the built-in context menu and keeps no navigation history. Web storage and
        // cookies go into the client's isolated WebView data directory.
        webView.setContextMenuEnabled(false);
        WebEngine webEngine = webView.getEngine();
        webEngine.getHistory().setMaxSize(0);
        webEngine.setUserDataDirectory(GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.WEBVIEW_DATA_DIR));
        // false marks this as a top-level view, so its window is not hidden when the page hides
        // itself. Popups created from it get true.
        installWebEngineEventHandlers(webView, rootUrl, false, clientCallback);
        addDebugContextMenu(rootUrl, webView);

        // The load listener is stored in the WebView's properties map, so calling embedWebPage
        // again on the same view removes the old listener before adding a new one. Without this,
        // callbacks would pile up and run once per earlier call.
        @SuppressWarnings("unchecked")
		ChangeListener<? super Worker.State> oldListener = (ChangeListener<? super Worker.State>) webView.getProperties().get("LOAD_COMPLETE_EVENT_HANDLER");
        if (oldListener != null) {
            webEngine.getLoadWorker().stateProperty().removeListener(oldListener);
            webView.getProperties().remove("LOAD_COMPLETE_EVENT_HANDLER");
        }

        if (clientCallback != null || loadCompleteCallback != null) {
        	// Runs on every SUCCEEDED state, including later in-page navigations, because each new
        	// page gets a fresh JavaScript window object that needs _embedInClient and
        	// clientCallback set again.
        	ChangeListener<? super Worker.State> loadCompleteListener = (o, oldState, newState) -> {
            	if (newState == Worker.State.SUCCEEDED) {
                    injectClientCallbackIfPresent(webEngine, clientCallback);
                    if (loadCompleteCallback != null) {
                    	loadCompleteCallback.run();
                    }
            	}
            };
            webEngine.getLoadWorker().stateProperty().addListener(loadCompleteListener);
            webView.getProperties().put("LOAD_COMPLETE_EVENT_HANDLER", loadCompleteListener);
        }

        // The location listener uses the same store-and-replace scheme under LOCATION_LISTENER, so
        // repeat calls keep exactly one listener.
        InvalidationListener oldLocationListener = (InvalidationListener) webView.getProperties().get("LOCATION_LISTENER");
        if (oldLocationListener != null) {
            webEngine.locationProperty().removeListener(oldLocationListener);
            webView.getProperties().remove("LOCATION_LISTENER");
        }

        // Only locations ending in login.action?status= with 420, 421, 422 or 1111 trigger a
        // logout. For example, a page ending in status=421 sets status to 421 and later fires
        // LogoutEvent(421); any other location does nothing.
        InvalidationListener locationListener = o1 -> {

            // 当前链接以 "login.action?status=..." 结尾时触发登出
            boolean logout = false;
            String localtion = webEngine.getLocation();
            if (localtion.endsWith("login.action?status=420")) {
                logout = true;
                status=420;
            } else if (localtion.endsWith("login.action?status=421")) {
                logout = true;
                status=421;
            } else if (localtion.endsWith("login.action?status=422")) {
                logout = true;
                status=422;
            } else if (localtion.endsWith("login.action?status=1111")) {
                logout = true;
                status=1111;
            }
            if (logout) {
                // Firing is deferred to the FX thread's next pass rather than done inside the
                // location change notification.
                Platform.runLater(() -> {
                    EventBus.getInstance().fireEvent(new LogoutEvent(status));
                });
            }
        };
        webEngine.locationProperty().addListener(locationListener);
        webView.getProperties().put("LOCATION_LISTENER", locationListener);

        // Logs the final, joined URL, not the path the caller passed in.
        Util.getLogger("FXUtil").info(pagePath);

        // Loading comes last, after the listeners are in place, so the state and location changes
        // of this first load are seen.
        webEngine.load(pagePath);
    }

    /**
     * 为webView的WebEngine安装事件处理器:
     * 1.设置新页面事件处理器至PopupHandler
     * 2.设置Alert、Confirm、Prompt等弹出事件处理器
     *
     * @param webView WebView对象
     * @param rootUrl 网站根地址
     * @param allCloseWindow 是否自动关闭当前窗口
     * @param clientCallback clientCallback对象
     */
    private static void installWebEngineEventHandlers(final WebView webView, final String rootUrl, final boolean allCloseWindow, final ClientCallback clientCallback) {
        // Popups opened by the page reuse these handlers recursively, so nested popups behave the
        // same way and share the same clientCallback and rootUrl.
        final WebEngine engine = webView.getEngine();

        // WebKit loads the popup's content into the engine returned here. The dialog is non-modal,
        // owned by the opener's window, and resizable only if the popup features allow it.
        engine.setCreatePopupHandler(popup -> {
            WebView newView = new WebView();
            installWebEngineEventHandlers(newView, rootUrl, true, clientCallback);
            newView.setContextMenuEnabled(false);

            DialogBuilder.CustomDialog dialog = DialogBuilder.create()
                    .resizable(popup.isResizable())
                    .content(newView)
                    .modality(Modality.NONE)
                    .build();
            dialog.showInWindow(webView.getScene().getWindow());
            // Shows a loading title while the page runs, then the page title. The callback is
            // injected after each successful load in the popup, just as for the main view.
            newView.getEngine().getLoadWorker().stateProperty().addListener((o, oldState, newState) -> {
                if (newState == Worker.State.RUNNING) {
                    dialog.setTitle("正在加载...");
                } else if (newState == Worker.State.SUCCEEDED) {
                    dialog.setTitle(newView.getEngine().getTitle());

                    injectClientCallbackIfPresent(newView.getEngine(), clientCallback);
                }
            });

            addDebugContextMenu(rootUrl, newView);

            return newView.getEngine();
        });

        /* 显示alert信息 */
        engine.setOnAlert(event -> {
            Alert alert = new Alert(AlertType.INFORMATION);
            alert.setContentText((String) event.getData());
            alert.setTitle("消息");
            alert.setHeaderText("");
            alert.initModality(Modality.WINDOW_MODAL);
            alert.initOwner(webView.getScene().getWindow());
            alert.showAndWait();
        });

        /* 处理confirm请求 */
        engine.setConfirmHandler(message -> {
            Alert alert = new Alert(AlertType.CONFIRMATION);
            alert.setContentText(message);
            alert.setTitle("确认");
            alert.setHeaderText("");
            alert.initModality(Modality.WINDOW_MODAL);
            alert.initOwner(webView.getScene().getWindow());
            Optional<ButtonType> result = alert.showAndWait();
            return result.isPresent() ? result.get() == ButtonType.OK : false;
        });

        /* 处理prompt请求 */
        engine.setPromptHandler(prompt -> {
            TextInputDialog dialog = new TextInputDialog(prompt.getDefaultValue());
            dialog.initModality(Modality.WINDOW_MODAL);
            dialog.initOwner(webView.getScene().getWindow());
            dialog.setTitle("输入");
            dialog.setHeaderText(prompt.getMessage());
            dialog.setContentText(null);
            Optional<String> result = dialog.showAndWait();
            return result.isPresent() ? result.get() : null;
        });

        // Only popup views get this handler. When the page asks to hide its window, the dialog's
        // window is hidden.
        if (allCloseWindow) {
            engine.setOnVisibilityChanged((WebEvent<Boolean> e) -> {
                if (e.getData() != null && !e.getData()) {
                    webView.getScene().getWindow().hide();
                }
            });
        }
    }

    /**
     * 注入_embedInClient与clientCallback变量
     * @param engine WebEngine对象
     * @param clientCallback ClientCallback对象
     */
    private static void injectClientCallbackIfPresent(final WebEngine engine, final ClientCallback clientCallback) {
        // 注入_embedInClient与clientCallback变量
        JSObject window = (JSObject) engine.executeScript("window");
        // executeScript("window") needs a loaded document, which is why this runs only on
        // SUCCEEDED. _embedInClient is always set; clientCallback is exposed to JavaScript only
        // when given.
        window.setMember("_embedInClient", true);
        if (clientCallback != null) {
            window.setMember("clientCallback", clientCallback);
        }
    }

    /**
     * Installed at most once per view, using the DebugContextMenuInstalled marker in its
     * properties, and only when debugging is on. The menu opens on right-button release, since the
     * built-in menu was turned off.
     */
    private static void addDebugContextMenu(final String rootUrl, final WebView webView) {
        if (enableWebViewDebug && webView.getProperties().get("DebugContextMenuInstalled") == null) {
            final ContextMenu menu = new ContextMenu();

            MenuItem copyUrlMenuItem = new MenuItem("复制页面地址");
            // Puts the current page location on the system clipboard as plain text.
            copyUrlMenuItem.setOnAction(e -> {
                String url = webView.getEngine().getLocation();
                Map<DataFormat, Object> content = new HashMap<>();
                content.put(DataFormat.PLAIN_TEXT, url);
                Clipboard.getSystemClipboard().setContent(content);
            });
            menu.getItems().add(copyUrlMenuItem);

            MenuItem reloadMenuItem = new MenuItem("刷新页面");
            reloadMenuItem.setOnAction(e -> {
                webView.getEngine().reload();
            });
            menu.getItems().add(reloadMenuItem);

            // Offered only for relative-path pages, because the script is loaded from the site
            // root's resources folder.
            if (rootUrl != null) {
                MenuItem fireBugMenuItem = new MenuItem("打开 FireBug Lite");
                fireBugMenuItem.setOnAction(e -> {
                    injectFireBugLite(rootUrl, webView);
                });
                menu.getItems().add(fireBugMenuItem);
            }

            webView.addEventHandler(MouseEvent.MOUSE_RELEASED, event -> {
                if (event.getButton() == MouseButton.SECONDARY) {
                    menu.show(webView, event.getScreenX(), event.getScreenY());
                }
            });

            webView.getProperties().put("DebugContextMenuInstalled", "true");
        }
    }

    private static void injectFireBugLite(final String rootUrl, final WebView webView) {
        // The element id FirebugLite ensures the script tag is added only once per page. It goes
        // into head, or into body when there is no head.
        webView.getEngine().executeScript("if (!document.getElementById('FirebugLite')) {" +
                "var s = document.createElement('script');" +
                "s.setAttribute('id', 'FirebugLite');" +
                "s.setAttribute('src', '" + rootUrl + "/resources/scripts/firebug-lite/build/firebug-lite.js#startOpened=true,startInNewWindow=true');" +
                "s.setAttribute('FirebugLite', '4');" +
                "(document.getElementsByTagName('head')[0] || document.getElementsByTagName('body')[0]).appendChild(s);}");
    }

    /** 显示alert */
    public static void showAlert(AlertType alertType, final Window owner, String contentText) {
        // Shown window-modal to owner and blocks until closed. Null content becomes an empty
        // string.
        Alert alert = new Alert(alertType);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(owner);
        alert.setHeaderText("");

        /* 内容字符串是否大于500字符,如果超过则使用TextArea显示 */
        contentText = Objects.toString(contentText, "");
        // Text longer than 500 characters goes into a wrapping TextArea so it can scroll instead
        // of stretching the dialog. A 501-character message uses the TextArea; a 500-character one
        // uses plain content text.
        if (contentText.length() > 500) {
            TextArea contentNode = new TextArea(contentText);
            contentNode.setWrapText(true);
            contentNode.getStyleClass().add("alert_content");
            alert.getDialogPane().setContent(contentNode);
        } else {
            alert.setContentText(contentText);
        }

        alert.showAndWait();
    }

    /** 显示confirm */
    public static boolean showConfirm(Window owner, String contentText) {
        // Uses the same 500-character rule as showAlert. Returns true only if OK was pressed.
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(owner);
        alert.setHeaderText("");

        /* 内容字符串是否大于500字符,如果超过则使用TextArea显示 */
        contentText = Objects.toString(contentText, "");
        if (contentText.length() > 500) {
            TextArea contentNode = new TextArea(contentText);
            contentNode.setWrapText(true);
            contentNode.getStyleClass().add("alert_content");
            alert.getDialogPane().setContent(contentNode);
        } else {
            alert.setContentText(contentText);
        }

        Optional<ButtonType> result = alert.showAndWait();
        return result.isPresent() && result.get() == ButtonType.OK;
    }

    /** 显示confirm */
    public static boolean showConfirm(Window owner, String headerText, Node contentNode) {
        // The caller's node replaces the content area entirely. Returns true only for OK.
        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(owner);
        alert.setHeaderText(headerText);
        alert.getDialogPane().setContent(contentNode);
        Optional<ButtonType> result = alert.showAndWait();
        return result.isPresent() && result.get() == ButtonType.OK;
    }

    /**
     * Private Object instances used as keys, so no other code can reach or clash with these
     * entries in a window's properties map.
     */
    private static final Object WINDOW_MIN_SIZE_KEY = new Object();
    private static final Object WINDOW_OLD_BOUNDS_KEY = new Object();
    private static final Object WINDOW_MAXIMIZED_PROPERTY_KEY = new Object();

    /** 设置窗口最小尺寸 */
    public static void setWindowMinSize(Window window, int minWindowWidth, int minWindowHeight) {
        // Only stored here; it is read by the maximize listener when the window is maximized.
        window.getProperties().put(WINDOW_MIN_SIZE_KEY, new Dimension2D(minWindowWidth, minWindowHeight));
    }

    /** 设置窗口最大化状态 */
    public static void setWindowMaximized(Window window, boolean max) {
        // Setting the same value again does not fire a change, so the window is only moved when
        // the state actually flips.
        getWindowMaximizedProperty(window).set(max);
    }

    /** 是否窗口是最大化状态 */
    public static boolean isWindowMaximized(Window window) {
        return getWindowMaximizedProperty(window).get();
    }

    /** 获取窗口最大化状态属性 */
    public static BooleanProperty getWindowMaximizedProperty(Window window) {
        // One property per window, created on first use and cached in its properties. Its listener
        // is therefore attached only once. The window is resized to a screen's visual bounds
        // directly; the Stage's own maximized flag is never touched.
        final ObservableMap<Object, Object> properties = window.getProperties();
        BooleanProperty prop = (BooleanProperty) properties.get(WINDOW_MAXIMIZED_PROPERTY_KEY);
        if (prop == null) {
            final BooleanProperty p = new SimpleBooleanProperty(false);
            prop = p;

            properties.put(WINDOW_MAXIMIZED_PROPERTY_KEY, p);
            p.addListener((o, oldValue, newValue) -> {
                if (newValue) {
                    // The current bounds are recorded as the restore target and grown to at least
                    // the minimum size. For example, a 600x400 window with minimum 800x600 is
                    // saved as 800x600 at the same position.
                    Rectangle2D oldBounds = new Rectangle2D(window.getX(), window.getY(), window.getWidth(), window.getHeight());

                    // 若原窗口尺寸小于设定的窗口最小尺寸，则按最小尺寸修正记录的原窗口尺寸
                    Dimension2D minSize = (Dimension2D) window.getProperties().get(WINDOW_MIN_SIZE_KEY);
                    if (minSize != null) {
                        if (oldBounds.getWidth() < minSize.getWidth() || oldBounds.getHeight() < minSize.getHeight()) {
                            Util.getLogger("FXUtil").info("Old window size < window min size, oldWinSize=" + oldBounds + ", winMinSize=" + minSize);
                            oldBounds = new Rectangle2D(oldBounds.getMinX(), oldBounds.getMinY(), Math.max(minSize.getWidth(), oldBounds.getWidth()), Math.max(minSize.getHeight(), oldBounds.getHeight()));
                        }
                    } else {
                        Util.getLogger("FXUtil").info("Window min size == null");
                    }

                    properties.put(WINDOW_OLD_BOUNDS_KEY, oldBounds);

                    // 查找与窗口相交面积最大的显示器，找不到时使用主显示器
                    Screen screen = null;
                    // Picks the screen with the largest overlap. The first screen is always taken
                    // because screen starts as null, and ties keep the earlier one. The primary
                    // screen is used when no screen touches the bounds.
                    ObservableList<Screen> screens = Screen.getScreensForRectangle(oldBounds);
                    if (screens != null && !screens.isEmpty()) {
                        double maxArea = 0d;
                        for (final Screen s : screens) {
                            final double area = FXUtil.intersectArea(s.getVisualBounds(), oldBounds);
                            if (screen == null || area > maxArea) {
                                screen = s;
                                maxArea = area;
                            }
                        }
                    } else {
                        screen = Screen.getPrimary();
                    }

                    // Fills the chosen screen's visual bounds, which leave out areas such as the
                    // taskbar.
                    Rectangle2D screenVisualBounds = screen.getVisualBounds();
                    window.setX(screenVisualBounds.getMinX());
                    window.setY(screenVisualBounds.getMinY());
                    window.setWidth(screenVisualBounds.getWidth());
                    window.setHeight(screenVisualBounds.getHeight());
                } else {
                    // Restores the recorded bounds. If the window was never maximized through this
                    // property, nothing is recorded and the window stays as it is.
                    Rectangle2D oldBounds = (Rectangle2D) properties.get(WINDOW_OLD_BOUNDS_KEY);
                    if (oldBounds != null) {
                        window.setX(oldBounds.getMinX());
                        window.setY(oldBounds.getMinY());
                        window.setWidth(oldBounds.getWidth());
                        window.setHeight(oldBounds.getHeight());
                    }
                }
            });
        }

        return prop;
    }

    // 计算两个矩形的相交面积
    private static double intersectArea(final Rectangle2D src1, final Rectangle2D src2) {
        double x1, y1, x2, y2;
        x1 = Math.max(src1.getMinX(), src2.getMinX());
        y1 = Math.max(src1.getMinY(), src2.getMinY());
        x2 = Math.min(src1.getMaxX(), src2.getMaxX());
        y2 = Math.min(src1.getMaxY(), src2.getMaxY());
        return (x2 - x1) * (y2 - y1);
    }

    /** 获取ScrollPane的水平或竖直方向ScrollBar */
    public static ScrollBar getScrollBarOfScrollPane(ScrollPane scrollPane, boolean hor) {
        // lookupAll also searches descendants, so a nested pane's scroll bar can match. The result
        // is null until the pane's skin has created its scroll bars.
        Set<Node> nodes = scrollPane.lookupAll(".scroll-bar");
        for (Node node : nodes) {
            if (node instanceof ScrollBar) {
                ScrollBar sb = (ScrollBar) node;
                if (hor && sb.getOrientation() == Orientation.HORIZONTAL
                        || !hor && sb.getOrientation() == Orientation.VERTICAL) {
                    return sb;
                }
            }
        }
        return null;
    }

    /** 清空嵌入式web页面内容 */
    @SuppressWarnings("unchecked")
	public static void clearEmbedWebView(WebView webView) {
        // Replaces the page with an empty document, then drops the logout and load listeners so
        // the view no longer reacts to them.
        webView.getEngine().loadContent("<html></html>");

        InvalidationListener oldLocationListener = (InvalidationListener) webView.getProperties().get("LOCATION_LISTENER");
        if (oldLocationListener != null) {
            webView.getEngine().locationProperty().removeListener(oldLocationListener);
            webView.getProperties().remove("LOCATION_LISTENER");
        }

        ChangeListener<? super Worker.State> oldListener = (ChangeListener<? super Worker.State>) webView.getProperties().get("LOAD_COMPLETE_EVENT_HANDLER");
        if (oldListener != null) {
            webView.getEngine().getLoadWorker().stateProperty().removeListener(oldListener);
        }
    }

    /**
     * 保存Stage的大小、位置、最大化等信息至配置
     *
     * @param stage Stage对象
     * @param prefKey 保存位置信息所用的配置键名前缀
     */
    public static void saveStagePositionAndSize(final Stage stage, final String prefKey) {
        // Nothing is saved unless a user is logged in (id above 0). Keys are the prefix plus
        // Maximized, X, Y, Width and Height; prefix "main" gives "mainX".
        if (GlobalVars.getLoginUserId() <= 0) {
            return;
        }

        final boolean maximized = isWindowMaximized(stage);
        final double x = stage.getX();
        final double y = stage.getY();
        final double width = stage.getWidth();
        final double height = stage.getHeight();

        Preferences settingNode = PreferenceManager.settingNode();
        settingNode.putBoolean(prefKey + "Maximized", maximized);

        // 最大化状态下不写入x,y,width,height
        if (!maximized) {
            settingNode.putDouble(prefKey + "X", Math.max(x, 0));
            settingNode.putDouble(prefKey + "Y", Math.max(y, 0));
            settingNode.putDouble(prefKey + "Width", width);
            settingNode.putDouble(prefKey + "Height", height);
        }
    }

    /**
     * 从配置恢复Stage的窗口大小、位置和最大化状态
     *
     * @param stage Stage对象
     * @param prefKey 保存位置信息所用的配置键名前缀
     */
    public static void restoreStagePositionAndSize(final Stage stage, final String prefKey) {
        if (GlobalVars.getLoginUserId() <= 0) {
            return;
        }

        // Builds one box covering every screen's visual bounds. Two screens spanning x 0 to 1920
        // and 1920 to 3840 give a box from 0 to 3840.
        ObservableList<Screen> screens = Screen.getScreens();
        double screenMinX = Double.MAX_VALUE;
        double screenMinY = Double.MAX_VALUE;
        double screenMaxX = 0d;
        double screenMaxY = 0d;
        for (final Screen screen : screens) {
            Rectangle2D bounds = screen.getVisualBounds();
            screenMinX = Math.min(screenMinX, bounds.getMinX());
            screenMinY = Math.min(screenMinY, bounds.getMinY());
            screenMaxX = Math.max(screenMaxX, bounds.getMaxX());
            screenMaxY = Math.max(screenMaxY, bounds.getMaxY());
        }

        Preferences settingNode = PreferenceManager.settingNode();
        boolean maximized = settingNode.getBoolean(prefKey + "Maximized", false);
        // Double.MAX_VALUE marks a missing key. Size and position are restored only when all four
        // values exist.
        double x = settingNode.getDouble(prefKey + "X", Double.MAX_VALUE);
        double y = settingNode.getDouble(prefKey + "Y", Double.MAX_VALUE);
        double width = settingNode.getDouble(prefKey + "Width", Double.MAX_VALUE);
        double height = settingNode.getDouble(prefKey + "Height", Double.MAX_VALUE);

        Util.getLogger("FXUtil").info("restoreStagePositionAndSize, maximized=" + maximized
                + ", x=" + x + ", y=" + y + ", width=" + width + ", height=" + height);

        // 恢复原先窗口大小与位置，若原先位置超出当前显示器范围，则回到中央
        if (x != Double.MAX_VALUE && y != Double.MAX_VALUE
                && width != Double.MAX_VALUE && height != Double.MAX_VALUE) {

            // A saved size of 100 or less on either axis is ignored, and the stage keeps its
            // current size.
            if (width > 100 && height > 100) {
                stage.setWidth(width);
                stage.setHeight(height);
            }

            // The saved position is used only if the whole saved rectangle fits in the combined
            // screen box. Otherwise the stage is centered.
            if (x >= screenMinX && y >= screenMinY && x + width <= screenMaxX && y + height <= screenMaxY) {
                stage.setX(x);
                stage.setY(y);
            } else {
                stage.centerOnScreen();
            }
        }

        // Maximizing comes after the bounds are restored, so the maximize listener records them as
        // the bounds to return to.
        if (maximized) {
            FXUtil.setWindowMaximized(stage, true);
        }
    }

    /** 设置node的显示和布局受控属性 */
    public static void setNodeVisibleAndManaged(boolean value, Node... nodes) {
        // Sets both properties directly, so it throws for a node whose visible or managed property
        // is bound.
        for (Node node : nodes) {
            node.setVisible(value);
            node.setManaged(value);
        }
    }

    /**
     * Filters run before the button's default action, so consuming the event in eventHandler keeps
     * the dialog open. The button type must be present in the pane for lookupButton to find it.
     */
    public static void addButtonTypeActionEventFilter(DialogPane dialogPane, ButtonType buttonType, EventHandler<ActionEvent> eventHandler) {
        Button button = (Button) dialogPane.lookupButton(buttonType);
        button.addEventFilter(ActionEvent.ACTION, eventHandler);
    }

    // 显示带备注输入框的Confirm
    public static void showConfirmWithRemarkInput(Window window, String headerText, String remarkLabel, Consumer<String> confirmCallback) {
        showConfirmWithRemarkInput(window, headerText, remarkLabel, null, null, confirmCallback);
    }

    // 显示带备注输入框的Confirm
    public static void showConfirmWithRemarkInput(Window window, String headerText, String remarkLabel, Node customNodeBeforeRemarkInput, Node customNodeAfterRemarkInput, Consumer<String> confirmCallback) {
        TextArea remarkTextArea = new TextArea();
        remarkTextArea.setWrapText(true);
        remarkTextArea.setPrefHeight(150);
        remarkTextArea.setPrefWidth(350);
        // Shortcut+Enter (Ctrl, or Cmd on Mac) fires OK. The OK button is found by walking up from
        // the text area to its DialogPane.
        remarkTextArea.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER && event.isShortcutDown()) {
                // 查找对话框的OK按钮
                DialogPane dialogPane = getAncestorOfClass(DialogPane.class, remarkTextArea);
                Button okButton = (Button)dialogPane.lookupButton(ButtonType.OK);
                // 触发按钮点击
                okButton.fire();
            }
        });

        // Children are ordered as the optional leading node, the label, the text area, then the
        // optional trailing node, with 10 pixels between them.
        VBox remarkVBox = new VBox(10);
        if (customNodeBeforeRemarkInput != null) {
            remarkVBox.getChildren().add(customNodeBeforeRemarkInput);
        }
        remarkVBox.getChildren().add(new Label(remarkLabel));
        remarkVBox.getChildren().add(remarkTextArea);
        if (customNodeAfterRemarkInput != null) {
            remarkVBox.getChildren().add(customNodeAfterRemarkInput);
        }

        Alert alert = new Alert(AlertType.CONFIRMATION);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.setHeaderText(headerText);
        alert.initOwner(window);
        alert.getDialogPane().setContent(remarkVBox);
        // Focus is requested one pass after showing, once the dialog is on screen.
        alert.setOnShown(event -> Platform.runLater(remarkTextArea::requestFocus));
        Optional<ButtonType> result = alert.showAndWait();
        // The callback gets the raw text, which may be empty, and only when OK is pressed. Cancel
        // or close does nothing.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            confirmCallback.accept(remarkTextArea.getText());
        }
    }

    /** 返回一个StringConverter，外部直接实现nameFunc函数即可转换，不用每次都实现toString与fromString */
    public static <T> StringConverter<T> createStringConverter(Function<T, String> nameFunc) {
        return new StringConverter<T>() {
            @Override
            public String toString(T object) {
                // null is shown as an empty string; every other value goes through nameFunc.
                return object == null ? "" : nameFunc.apply(object);
            }

            @Override
            public T fromString(String string) {
                // Converting back always gives null, so this converter suits display-only use.
                return null;
            }
        };
    }

    /** 获取node所属window */
    public static Window getWindow(Node node) {
        // Returns null when the node is null, has no scene, or its scene has no window.
        if (node != null && node.getScene() != null) {
            return node.getScene().getWindow();
        }

        return null;
    }

    /** 获取node相对于某个父节点relativeToNode的位置，用于某节点浮动在某个父节点之上的功能 */
    public static Point2D getNodeLocationRelativeTo(Node node, Node relativeToNode) {
        // Starts at the node's local top-left corner and applies each parent's transform until
        // relativeToNode is reached. relativeToNode must be the node or one of its ancestors, or
        // the walk runs past the root into null. For a node at layout (10,5) inside pane P, with
        // local bounds starting at 0 and relative to P, the result is (10,5).
        Bounds localBounds = node.getBoundsInLocal();
        Point2D position = new Point2D(localBounds.getMinX(), localBounds.getMinY());

        Node nd = node;
        while (nd != relativeToNode) {
            position = nd.localToParent(position);
            nd = nd.getParent();
        }

        return position;
    }

    /** 将ImageView底层NGImageView的图片置空，以释放图片占用的内存 */
    public static void fixImageViewMemLeakHack(final ImageView imageView) {
        Object ngImgView = null;
        try {
            // Two reflective routes to the rendering peer are tried in turn. If neither works, the
            // failure is only printed and the method does nothing more.
            ngImgView = imageView.getClass().getMethod("impl_getPeer").invoke(imageView);
        } catch (Throwable e) {
            try {
                ngImgView = Class.forName("com.sun.javafx.scene.NodeHelper").getMethod("getPeer", Node.class).invoke(null, imageView);
            } catch (Throwable ex) {
                System.err.println("fixImageViewMemLeakHack failed, can't get NGImageView instance");
            }
        }

        if (ngImgView != null) {
            try {
                // The argument is wrapped in new Object[]{null} so invoke passes one null argument
                // rather than treating null as a missing argument array.
                ngImgView.getClass().getMethod("setImage", Object.class).invoke(ngImgView, new Object[] { null });
            } catch (Throwable e) {
                System.err.println("fixImageViewMemLeakHack failed, can't set image of NGImageView to null");
            }
        }
    }

    /**
     * 分隔符自动调整功能：
     * 1.不需要手动指定 Node.visible 属性值，会根据上一个可见结点的类型自动调整自己的可见性。同时最后一个无需手动隐藏
     * 2.作用域为整个 parent 节点。
     * 3.使用此功能的前提是，分隔符的 visible 属性不能进行 bind 绑定。否则必须自行调整
     *
     * @param parent 父节点
     */
    public static void separatorAutoAdjust(final Pane parent) {
        // Listens on the children present now; children added later are not covered. The
        // _adjustingSeparators flag merges many visibility changes into one deferred
        // separatorAdjust. It also stops the adjuster's own visibility changes from scheduling
        // another pass.
        final ObservableMap<Object, Object> props = parent.getProperties();
        for (final Node n : parent.getChildren()) {
            n.visibleProperty().addListener((InvalidationListener) o -> {
                if (props.get("_adjustingSeparators") != Boolean.TRUE) {
                    props.put("_adjustingSeparators", true);
                    Platform.runLater(() -> {
                        separatorAdjust(parent.getChildren());
                        props.put("_adjustingSeparators", false);
                    });
                }
            });
        }
    }

    /**
     * 分隔符自动调整功能：
     * 1.不需要手动指定 Node.visible 属性值，会根据上一个可见结点的类型自动调整自己的可见性。同时最后一个无需手动隐藏
     * 2.作用域为整个 parent 节点。
     * 3.使用此功能的前提是，分隔符的 visible 属性不能进行 bind 绑定。否则必须自行调整
     *
     * @param nodeList 父节点的 childNodeList
     */
    public static void separatorAdjust(final List<Node> nodeList) {
        // Starting as true hides a leading separator. Hidden non-separators leave the flag
        // unchanged, so separators around them merge. [Sep, A, Sep, B(hidden), Sep, C] shows only
        // the second separator, giving A | C.
        boolean prevNodeIsSep = true;
        Node lastVisibleNode = null;
        for (final Node node : nodeList) {
            if (node instanceof Separator) {
                // Bound separators are left as they are but still count as separators for the next
                // item.
                if (!node.visibleProperty().isBound() && !node.managedProperty().isBound()) {
                    setNodeVisibleAndManaged(!prevNodeIsSep, node);
                }
                prevNodeIsSep = true;
            } else if (node.isVisible()) {
                prevNodeIsSep = false;
            }

            if (node.isVisible()) {
                lastVisibleNode = node;
            }
        }

        // Visibility is read after the loop's own changes, so a trailing separator shown by the
        // loop is hidden here. For example, [A, Sep] ends with only A showing.
        if (lastVisibleNode instanceof Separator && !lastVisibleNode.visibleProperty().isBound()
                && !lastVisibleNode.managedProperty().isBound()) {
            setNodeVisibleAndManaged(false, lastVisibleNode);
        }
    }

    /**
     * 分隔符自动调整功能：
     * 1.不需要手动指定 Node.visible 属性值，会根据上一个可见结点的类型自动调整自己的可见性。同时最后一个无需手动隐藏
     * 2.作用域为整个 parent 节点。
     * 3.使用此功能的前提是，分隔符的 visible 属性不能进行 bind 绑定。否则必须自行调整
     *
     * @param menuItems MenuItem 列表
     */
    public static void separatorMenuItemAdjust(final List<MenuItem> menuItems) {
        // Same rules as separatorAdjust for menu items, which have only a visible property.
        boolean prevNodeIsSep = true;
        MenuItem lastVisibleMenuItem = null;
        for (final MenuItem menuItem : menuItems) {
            if (menuItem instanceof SeparatorMenuItem) {
                if (!menuItem.visibleProperty().isBound()) {
                    menuItem.setVisible(!prevNodeIsSep);
                }
                prevNodeIsSep = true;
            } else if (menuItem.isVisible()) {
                prevNodeIsSep = false;
            }

            if (menuItem.isVisible()) {
                lastVisibleMenuItem = menuItem;
            }
        }

        if (lastVisibleMenuItem instanceof SeparatorMenuItem
                && !lastVisibleMenuItem.visibleProperty().isBound()) {
            lastVisibleMenuItem.setVisible(false);
        }
    }

    /** 将 Labeled 的图形放在右侧并靠右对齐 */
    public static void justifyAlignment(Labeled labeled) {
        Node graphic = labeled.getGraphic();
        if (graphic != null) {
            labeled.setContentDisplay(ContentDisplay.RIGHT);
            // The binding stays live, so the graphic keeps following the label's width on resize.
            // For a width of 200 and graphic layoutX of 150, translateX is 29. It applies only if
            // a graphic is set when called.
            graphic.translateXProperty().bind(labeled.widthProperty().subtract(graphic.layoutXProperty()).subtract(21));
        }
    }
}

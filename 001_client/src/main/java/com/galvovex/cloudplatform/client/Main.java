/*
 * Starts the client in stages: it decides the start mode from the arguments, then either forwards
 * a message to a running instance or starts a loopback message server. It next installs the cookie
 * store and proxy, optionally logs in with saved preferences or with cookies carried by a launch
 * action, and launches the JavaFX MainUI. The static action field is shared state: parseStartType
 * and the message server thread set it, main reads it for login, and doActionIfPresent runs and
 * clears it.
 */
package com.galvovex.cloudplatform.client;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwner;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.PersistentCookieStore;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.login.LoginLogoutService;
import com.galvovex.cloudplatform.client.ui.common.login.LogoutEvent;
import com.galvovex.cloudplatform.client.ui.common.main.MainUI;
import com.galvovex.cloudplatform.client.ui.common.setting.SystemSettingChangedEvent;
import com.galvovex.mrp.web.jsonEntity.ClientAccountJson;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Application;

public class Main {

    /**
     * Pending launch action, written both by main's thread and by the message server thread.
     */
    public static Action action = null;
    private static final EventListenerOwner eventListenerOwner = new EventListenerOwnerDefaultImpl();
    private static final Logger logger = Util.getLogger("Main");

    // 程序入口: 初始化日志、监听网络 MessageServer、 清理缓存、设置Cookie、登陆服务器(Cookie登录和自动登录)、UI事件
    public static void main(String[] args) {
        // This call must come first, because parseStartType also fills action, which the rest of
        // main reads.
        String startType = parseStartType(args);
        if ("sendMessage".equals(startType)) {
            // The message goes to the running instance and this process returns without a UI, even
            // when no instance answered.
            trySendMessage(args[1]);
            return;
        }
        if (action instanceof SetupAction) {
            // SetupAction ends the JVM inside doAction, so nothing below runs for it.
            action.doAction();
        }
        redirectOutAndErrStream(); // 重定向标准输出流和错误输出流

        createMessageServer(); // 网络监听, 根据接收消息进行Action
        // 立即清理老的缓存
        new Thread(() -> Util.clearOldCacheFiles(false)).start();

        Logger logger = Util.getLogger("Login");
        Preferences loginPref = PreferenceManager.loginNode();
        // The JDK cookie handler shares the persistent store's cookies; a null policy gives
        // CookieManager's default, which accepts cookies only from the original server.
        CookieHandler.setDefault(new CookieManager(ServiceFactory.defaultInstance().getCookieStore().getJavaCookieStore(), null));
        EventBus.getInstance().addEventListener(LogoutEvent.class, (event) -> {
            GlobalVars.setLoginInfo("", null);
        }, eventListenerOwner);

        boolean automaticLogin = loginPref.getBoolean("autoLogin", false);
        String serverUrl = loginPref.get("serverUrl", "");
        String userName = loginPref.get("userName", "");

        Util.applyProxySetting(); // 设置HTTP或SOCKS代理
        // 代理相关设置变化时重新应用
        EventBus.getInstance().addEventListener(SystemSettingChangedEvent.class, (event) -> {
            if (event.getChanged() == 0
                    || event.getChanged() == 1) {
                Util.applyProxySetting();
            }
        }, eventListenerOwner);

        // Auto-login needs the preference switched on, a non-empty server URL that Util.createUrl
        // accepts, and a non-empty user name.
        automaticLogin = automaticLogin && serverUrl != null && !serverUrl.isEmpty() && Util.createUrl(serverUrl) != null && userName != null && !userName.isEmpty();

        if ("relogin".equals(startType))
            automaticLogin = false; // relogin进来的，默认都是非自动登录状态

        // 如果自动登录用用户和URL与启动的用户和服务器不同，则不自动登录
        if (automaticLogin && action != null && !action.checkLoginServerAndUser(serverUrl, userName)) {
            automaticLogin = false;
        }

        List<CookieJson> actionCookies = action == null?null: action.getCookies();
        String actionCookie = action == null?null : action.getCookie();
        // A cookie list or cookie string on the action triggers login even without auto-login, and
        // the server then becomes the action's http login URL.
        boolean actionLogin = !Util.isNullOrEmpty(actionCookie) || !Util.isNullOrEmpty(actionCookies);

        if (actionLogin) {
            serverUrl = action.getLoginURL(); // 带cookie的动作登录到动作URL中的服务器
        }
        if (automaticLogin || actionLogin) {
            // 动作中包含cookie时，需要将cookie添加后再访问服务器进行登录动作
            ServiceFactory serviceFactory = ServiceFactory.defaultInstance();
            serviceFactory.setTarget(Util.createUrl(serverUrl));//在此设置服务器地址
            if (actionLogin) {
                PersistentCookieStore cookieStore = ServiceFactory.defaultInstance().getCookieStore();
                if(!Util.isNullOrEmpty(actionCookies)) {
                    // 按原有属性逐个添加Cookie
                    for (CookieJson cookie: actionCookies) {
                        cookieStore.addCookie(cookie.toApacheHttpClientCookie());
                    }
                } else {
                    // 以"/"为路径添加共享Cookie
                    cookieStore.addShareCookie(action.getHost(), null, "/", actionCookie);
                }
            }
            LoginLogoutService loginService = serviceFactory.getServiceImpl(LoginLogoutService.class);
            try {
                // Login counts only if the response has code 0, non-null data and a permission
                // list containing a code this client type requires; any failure falls through to
                // launching the UI without login info.
                ClientResponse<ClientAccountJson> resp = loginService.clientGetCurrentUser(2);
                if (resp != null && resp.getCode() == 0 && resp.getData() != null) {
                    // 检查当前客户端类型所需的权限
                    List<Integer> permissionsList = resp.getData().getPermissionsList();
                    if (permissionsList != null
                            && ((GlobalVars.isPublisherOrJournalClient() && (permissionsList.contains(16) || permissionsList.contains(2)))
                                || (GlobalVars.isTypeSettingClient() && (permissionsList.contains(29)))
                                || (GlobalVars.isPrinterClient() && (permissionsList.contains(55)))
                    )
                    ) {
                        logger.severe("自动登录成功，登录用户: " + resp.getData());
                        GlobalVars.setLoginInfo(serverUrl, resp.getData());
                        Util.applyUIScaleSetting(); // 设置缩放比例
						Util.applyHardwareAccSetting(); // 设置硬件加速
                        // Application.launch returns only after the UI exits, so this return stops
                        // the fallback launch below from running a second time.
                        Application.launch(MainUI.class, args);
                        return;
                    }
                }
            } catch (IOException e) {
                logger.severe("自动登录获取登录用户失败!");
            }
        }
        Util.applyUIScaleSetting(); // 设置缩放比例
		Util.applyHardwareAccSetting(); // 设置硬件加速
        Application.launch(MainUI.class, args); // 启动图形界面应用程序 >> MainUI.init(), start()
    }

    private static void redirectOutAndErrStream() {
        File localAppDataDir = GlobalVars.getLocalAppDataDir();
        File logDir = new File(localAppDataDir, "log");
        Util.redirectOutAndErrStream(logDir);
    }

    /**
     * Checks args[0] in a fixed order: restart, relogin, sendMessage (only with a second
     * argument), a load: prefix, then a launch URL. Only the last case sets action. Null or empty
     * args, or an unparsable URL, give normal.
     */
    public static String parseStartType(String[] args) {
        if(args != null) {
            if(args.length > 0) {
                if("restart".equals(args[0])) {
                    return "restart";
                }
                if("relogin".equals(args[0])) {
                    return "relogin";
                }
                if("sendMessage".equals(args[0]) && args.length > 1) {
                    return "sendMessage";
                }
                if(args[0] != null && args[0].startsWith("load:")) {
                    return "load";
                }
                // 作为Action启动客户端
                action = Action.parseAction(args[0]);
                if(action != null) {
                    return "action";
                }
            }
        }
        return "normal";
    }

    /**
     * 通知已经启动的另一个客户端实例执行指定的Action
     */
    public static void trySendMessage(String msg) {
        // The port comes from the MessageServerPort system property (default 26556) and must match
        // createMessageServer. No newline is written, but the server's readLine still returns the
        // text once this socket closes.
        int port = Integer.parseInt(System.getProperty("com.galvovex.client.MessageServerPort", "26556"));
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
             OutputStreamWriter writer = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8)) {
            writer.write(msg);
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    // 创建消息监听事件服务
    public static void createMessageServer() {
        // 创建消息服务端， 接收其他进程的消息
        int port = Integer.parseInt(System.getProperty("com.galvovex.client.MessageServerPort", "26556"));

        Thread msgServerThread = new Thread(() -> {
            try (
                    ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
                while (true) {
                    try (Socket socket = ss.accept();
                         BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8))) {
                        // One line is read per connection, and a failure in one connection is
                        // printed while the loop keeps accepting.
                        String msg = reader.readLine();
                        logger.info("Message Received: " + Action.withoutQuery(msg));
                        if (msg != null) {
                            // The parsed action, or null, replaces any pending one; it runs now
                            // only when a user is logged in, and otherwise waits for
                            // doActionIfPresent.
                            action = Action.parseAction(msg);
                            if (action != null && GlobalVars.getLoginUserId() > 0) {
                                action.doAction();
                            }
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }, "Message Server Thread");
        // As a daemon thread, the accept loop does not keep the JVM alive after the UI exits.
        msgServerThread.setDaemon(true);
        msgServerThread.start();
    }

    // 执行并清除待处理的Action
    public static void doActionIfPresent() {
        if(action != null) {
            // Clearing the field after running means a pending action runs at most once through
            // this method.
            action.doAction();
            action = null;
        }
    }
}

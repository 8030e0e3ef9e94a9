/*
 * Checks at login whether the server offers a different client build and, if so, switches the
 * launcher to it and restarts the client. The server's update URL ends in a build number, which is
 * compared with the running build. A build whose lib directory is already on disk is used straight
 * away. Otherwise it is downloaded on a background thread while a blocking progress window is
 * shown, and on completion the build number files are written and the client restarts. Cookies
 * collected since init are passed to the restarted client, and init must run first so the login
 * listener and cookie callback exist.
 */
package com.galvovex.cloudplatform.client.update;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvovex.cloudplatform.client.CookieJson;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.login.LoginEvent;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.util.Pair;

import org.apache.http.cookie.Cookie;

/**
 * Extends the listener-owner base so the instance itself can be given as owner when the login
 * listener is registered in init.
 */
public class ClientAppUpdateChecker extends EventListenerOwnerDefaultImpl {

    private static final ClientAppUpdateChecker instance = new ClientAppUpdateChecker();

    /**
     * Set once a restart has been triggered, under this instance's monitor, so that the cancel
     * button stops doing anything afterwards.
     */
    private boolean updateComplete = false;

    /**
     * Collects every cookie the cookie store reports through the callback installed in init, with
     * no deduplication, and is handed whole to restartClientApp.
     */
    private final List<Cookie> cookies = new ArrayList<>();

    public static ClientAppUpdateChecker getInstance() {
        return instance;
    }

    public void addCookie(Cookie cookie) {
        cookies.add(cookie);
    }

    /**
     * Removes stored cookie preference nodes whose name or domain is missing or empty. A failure
     * removing one node is printed and the loop continues, while a failure listing the children
     * skips the whole cleanup.
     */
    private static void removeBadCookies() {
        Preferences cookieNode = PreferenceManager.cookieNode();
        try {
            String[] childrenNames = cookieNode.childrenNames();
            for (String child : childrenNames) {
                Preferences pref = cookieNode.node(child);
                String domain = pref.get("domain", "");
                String name = pref.get("name", "");
                if (Util.isNullOrEmpty(name) || Util.isNullOrEmpty(domain)) {
                    try {
                        pref.removeNode();
                    } catch (BackingStoreException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (BackingStoreException e) {
            e.printStackTrace();
        }
    }

    public static void restartClientApp(List<Cookie> cookies) {
        final URL serverUrl = ServiceFactory.defaultInstance().getTarget();
        final String param = GlobalVars.CLIENT_TYPE.getProtocalName()
                + "://"
                + serverUrl.getHost()
                + serverUrl.getPath()
                + "?action=openclient&cookie="
                + getUserCookie(cookies)
                + "&cookies="
                + encodeCookies(cookies);
        Util.restartClient(param);
    }

    /**
     * Takes the first cookie named user whose domain equals the server host exactly and which has
     * no expiry or expires after now, or null if there is none.
     */
    private static String getUserCookie(List<Cookie> cookies) {
        final long now = System.currentTimeMillis();
        final String domain = ServiceFactory.defaultInstance().getTarget().getHost();
        return cookies.stream()
                .filter(cookie -> "user".equals(cookie.getName()))
                .filter(cookie -> Objects.equals(cookie.getDomain(), domain))
                .filter(cookie -> cookie.getExpiryDate() == null || cookie.getExpiryDate().getTime() > now)
                .map(Cookie::getValue)
                .findFirst()
                .orElse(null);
    }

    private static void writeBuildNumberToFile(File buildNumberFile, long buildNumber) {
        try {
            // Writes the decimal number as ASCII, creating the file or replacing its old content.
            // The parent directory must already exist, and IO errors are only printed.
            Files.write(buildNumberFile.toPath(), String.valueOf(buildNumber).getBytes(StandardCharsets.US_ASCII), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Hex-encodes the UTF-8 JSON so it can sit in a URL query without escaping, and returns an
     * empty string when serialization fails.
     */
    private static String encodeCookies(List<Cookie> cookieList) {
        ObjectMapper objectMapper = new ObjectMapper();
        try {
            List<CookieJson> cookies = cookieList.stream().map(CookieJson::new).collect(Collectors.toList());
            String jsonStr = objectMapper.writeValueAsString(cookies);
            return Util.toHexString(jsonStr.getBytes(StandardCharsets.UTF_8));
        } catch (JsonProcessingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Returns a pair only when the response code is 0, the last path segment parses as a long and
     * the path before it ends with /Client Update/update. For example, .../Client
     * Update/update/10007552/ gives (10007552, the URL without the trailing slash). Every other
     * case gives null.
     */
    private static Pair<Long, String> getClientBuildNumberFromServer() {
        ClientUpdateService clientUpdateService = ServiceFactory.defaultInstance().getServiceImpl(ClientUpdateService.class);
        ClientResponse<String> resp = clientUpdateService.getClientUpdateUrlRoot(GlobalVars.CLIENT_TYPE.getClientName());
        if (resp != null && resp.getCode() == 0) {
            String updateRootUrl = resp.getData();   //   .../Client Update/update/10007552
            while (updateRootUrl.endsWith("/")) updateRootUrl = updateRootUrl.substring(0, (updateRootUrl.length() - 1));
            int lastSlash = updateRootUrl.lastIndexOf('/');
            if (lastSlash != -1) {
                try {
                    long buildNumber = Long.parseLong(updateRootUrl.substring(lastSlash + 1));
                    if (!updateRootUrl.substring(0, lastSlash).endsWith("/Client Update/update"))
                        return null;
                    return new Pair<>(buildNumber, updateRootUrl);
                } catch (NumberFormatException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }
    
    /**
     * Runs the check on every LoginEvent and prints any exception it throws, so failures in the
     * check never reach the event bus.
     */
    public void init() {
        ServiceFactory.defaultInstance().getCookieStore().setNewCookieCallback(this::addCookie);
        EventBus.getInstance().addEventListener(LoginEvent.class, e -> {
            try {
                checkClientUpdateAndRestartIfNeeded(); 
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }, this);
    }
    
    private void checkClientUpdateAndRestartIfNeeded() {
    	// The check only proceeds when the launch-command system property is set.
    	if(System.getProperty("com.galvovex.client.launchcommand", null) == null) {
    		//not launch from launcher
    		return;
    	}
    	Pair<Long, String> ret = getClientBuildNumberFromServer();
        // A missing or zero build number from the server means no update is attempted.
        if (ret == null || ret.getKey() == null || ret.getKey() == 0) return;
        long buildnumber = ret.getKey();  
        String updateRootUrl = ret.getValue();

        String curBuildNumber = getCurrentBuildNumber();
        // The comparison is by decimal string, so a current build number of null never matches and
        // falls through to the update branch.
        if (String.valueOf(buildnumber).equals(curBuildNumber)) {
            Util.writeBuildDirLastUseTime(buildnumber);
        } else {
            File updateDir = new File(GlobalVars.getLocalAppDataDir(), "update");
            File buildDir = new File(updateDir, String.valueOf(buildnumber));
            File libDir = new File(buildDir, "lib");
            // Only the presence of the lib directory is taken as proof that the build is already
            // installed.
            if (libDir.exists() && libDir.isDirectory()) {
                 // the target build directory already exists, we just need to restart
                Util.writeBuildDirLastUseTime(buildnumber);
                writeBuildNumberToFileThenRestart(buildnumber, updateDir);
            } else {
                // The download runs on its own thread and calls writeBuildNumberToFileThenRestart
                // when it completes, while showProgressWindow blocks this call until its window is
                // hidden.
                DownloadClientBuildTask task = new DownloadClientBuildTask(updateRootUrl, this, () -> writeBuildNumberToFileThenRestart(buildnumber, updateDir));
                new Thread(task, "Download Client Update Thread").start();
                showProgressWindow(buildnumber, task);
            }
        }
    }

    /**
     * Shows an undecorated window bound to the task's progress and message, which is hidden when
     * the task fails or is cancelled.
     */
    private void showProgressWindow(long buildnumberInServer, DownloadClientBuildTask task) {
        Stage stage = new Stage();
        stage.initStyle(StageStyle.UNDECORATED);
        stage.setTitle("下载客户端更新 (" + buildnumberInServer + ")");
        stage.setResizable(false);
        // Consuming the close request means only code can hide the window, through cancel or
        // failure.
        stage.setOnCloseRequest((event) -> event.consume());

        ProgressBar progressBar = new ProgressBar();
        Label messageLabel = new Label();
        Button cancelButton = new Button("取消");
        HBox buttonBox = new HBox(cancelButton);
        buttonBox.setAlignment(Pos.CENTER_RIGHT);
        cancelButton.setOnAction(event -> {
            // Uses the same monitor as writeBuildNumberToFileThenRestart, so a cancel either
            // happens before the restart starts or is ignored once updateComplete is true.
            synchronized (ClientAppUpdateChecker.this) {
                if (!updateComplete) {
                    task.cancel(false);
                    stage.hide();
                }
            }
        });
        
        progressBar.progressProperty().bind(task.progressProperty());
        messageLabel.textProperty().bind(task.messageProperty());

        VBox contentBox = new VBox(10);
        contentBox.setPrefWidth(400);

        contentBox.setAlignment(Pos.CENTER_LEFT);
        contentBox.setFillWidth(true);
        contentBox.setStyle("-fx-border-color: #0395FA;-fx-border-style: solid;-fx-border-width: 1px;-fx-padding: 20px");

        progressBar.setMaxWidth(1000);
        contentBox.getChildren().setAll(messageLabel, progressBar, buttonBox);

        stage.setScene(new Scene(contentBox));
        stage.centerOnScreen();

        task.setOnFailed(event -> stage.hide());
        // Blocks the caller until the stage is hidden.
        stage.showAndWait();
    }

    /**
     * Writes the same number to both build number files, records the last-use time, purges
     * incomplete stored cookies and then restarts with the collected cookies. updateComplete is
     * set last, while the monitor is still held.
     */
    private synchronized void writeBuildNumberToFileThenRestart(long buildnumber, File updateDir) {
        File buildNumberFile = new File(updateDir, "buildnumber");
        File loaderBuildNumberFile = new File(updateDir, "loader_buildnumber");
        writeBuildNumberToFile(buildNumberFile, buildnumber);
        writeBuildNumberToFile(loaderBuildNumberFile, buildnumber);
        Util.writeBuildDirLastUseTime(buildnumber);
        removeBadCookies();
        restartClientApp(cookies);
        updateComplete = true;
    }

    public String getCurrentBuildNumber() {
        try {
            // Returns the build info's buildnumber entry, which is null when that key is absent.
            final Map<String, String> curVersionBuildInfo = Util.getBuildInfo();
            return curVersionBuildInfo.get("buildnumber");
        } catch (NoSuchMethodError e) {
            // Fall back when Util.getBuildInfo is not available at runtime
            return String.valueOf(GlobalVars.getCurrentBuildNumber());
        }
    }
}

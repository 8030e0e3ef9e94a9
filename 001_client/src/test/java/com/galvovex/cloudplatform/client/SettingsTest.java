/*
 * Drives the settings dialog of a printer administrator's main window through its UI, then checks
 * what was saved: preferences, the local settings file, the cache folder, the server's staff and
 * group pages, and saved login accounts. The main window opens once for the class and is shared by
 * every test. Each test opens the settings dialog from the window menu into the settings field,
 * and closeSettings cancels it afterwards if it is still showing. UI reads and writes go through
 * fx so they run on the FX thread. Buttons whose action opens a blocking dialog are pressed with
 * pressLater, then the alert or dialog they open is found by waiting for its stage.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.util.LoginAccount;
import com.galvovex.cloudplatform.client.common.util.LoginAccountManager;
import com.galvovex.cloudplatform.client.ui.common.setting.SystemSettingChangedEvent;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.concurrent.Worker;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The settings of a printer's administrator: every tab the printer has, its own admin pages too. */
class SettingsTest extends ShellTestSupport {

    static {
        // Runs when the class is initialized, ahead of every @BeforeAll method, so the client type
        // is set before openMainWindow launches the client.
        prepare("PrinterClient");
    }

    private static Stage main;
    /**
     * Set by openSettings; it stays null in a test that never opened settings, which closeSettings
     * checks.
     */
    private Stage settings;

    @BeforeAll
    static void openMainWindow() throws Exception {
        main = openMainWindow("pressadmin", "pressadmin-pass");
    }

    @AfterEach
    void closeSettings() throws Exception {
        // Cancel rather than OK, so a dialog left mid-edit saves nothing and the next test's
        // openSettings finds only its own new dialog.
        if (settings != null && fx(settings::isShowing)) {
            fire(button(settings, ButtonType.CANCEL));
        }
    }

    @Test
    void okChecksTheInputThenSavesEveryTabsOptions() throws Exception {
        CompletableFuture<SystemSettingChangedEvent> changed = new CompletableFuture<>();
        EventListenerOwnerDefaultImpl owner = new EventListenerOwnerDefaultImpl();
        // Registered before the dialog opens so the event raised by saving cannot be missed; the
        // future completes with that event.
        EventBus.getInstance().addEventListener(SystemSettingChangedEvent.class, changed::complete, owner);
        openSettings();
        TabPane tabs = node(settings, "settingRoot");
        // The tab order a printer administrator gets, ending with the two web-page admin tabs.
        assertEquals(List.of("基本设置", "传输设置", "网络代理", "数据目录", "账号管理", "员工管理", "用户组管理"),
                fx(() -> tabs.getTabs().stream().map(Tab::getText).collect(Collectors.toList())));
        // a printer does not choose its upload concurrency
        HBox uploadTaskBox = node(settings, "uploadTaskBox");
        assertTrue(fx(() -> uploadTaskBox.getChildren().isEmpty()));

        set("rowTextField", "30");
        // The row field is checked first: 30 is refused and the dialog switches to its tab, while
        // 12 passes and is later saved as PageSize.
        assertEquals("请输入5到20范围内数字", pressOkForError(tabs, "基本设置"));
        set("rowTextField", "12");
        // The temporary folder exists, so its child named missing does not, and the next check
        // relies on that.
        File downloads = Files.createTempDirectory("downloads").toFile();
        RadioButton saveToFolder = node(settings, "saveToLocationRadioButton");
        ComboBox<?> downloadTasks = node(settings, "downloadConcurrentTaskComboBox");
        CheckBox useProxy = node(settings, "useProxyCheckBox");
        // The lambda returns null only because fx takes a Callable.
        fx(() -> {
            saveToFolder.setSelected(true);
            // Index 2 is the third entry; it is saved below as DownloadConcurrentTask 3.
            downloadTasks.getSelectionModel().select(2);
            return null;
        });
        set("downloadDirTextField", new File(downloads, "missing").getPath());
        // Refusals are checked tab by tab, each fixed before the next OK, so each press stops at
        // the next field still wrong.
        assertEquals("无效目录路径", pressOkForError(tabs, "传输设置"));
        set("downloadDirTextField", downloads.getPath());
        fx(() -> {
            useProxy.setSelected(true);
            return null;
        });
        set("proxyServerTextField", "");
        assertEquals("请输入代理地址", pressOkForError(tabs, "网络代理"));
        set("proxyServerTextField", "proxy.example.org");
        set("proxyPortTextField", "70000");
        // 70000 is above the highest port, 65535, so the proxy tab refuses it.
        assertEquals("代理端口范围是1-65535", pressOkForError(tabs, "网络代理"));
        // left off, so the client keeps talking to the stand-in directly
        fx(() -> {
            useProxy.setSelected(false);
            return null;
        });

        // With every field now valid, OK closes the dialog and writes the options.
        fire(button(settings, ButtonType.OK));
        waitClosed(settings);
        Preferences setting = PreferenceManager.settingNode();
        assertEquals(12, setting.getInt("PageSize", 0));
        // Picking the save-to-folder radio button is stored as ChooseSaveLocation false; each
        // getter's default is the opposite of the expected value, so a missing key fails the test.
        assertFalse(setting.getBoolean("ChooseSaveLocation", true));
        assertEquals(downloads.getPath(), setting.get("DownloadFolder", null));
        assertEquals(3, setting.getInt("DownloadConcurrentTask", 0));
        assertFalse(PreferenceManager.proxyNode().getBoolean("use", true));
        // Blocks up to ten seconds for the event from the listener above; a timeout fails the
        // test.
        assertEquals(0, changed.get(10, TimeUnit.SECONDS).getChanged());
    }

    @Test
    void multiInstanceOptionIsReadAndSavedInTheLocalSettingsBesideTheirOtherLines() throws Exception {
        // the launcher offers the option and keeps its own lines, in GBK, in the same file
        System.setProperty("com.galvovex.client.supportMultiInstance", "true");
        // Writing the file before openSettings lets the dialog read the option as true.
        Path config = new File(GlobalVars.getLocalAppDataDir(), "LocalSettings.config").toPath();
        // GBK is used for both writing and reading so the Chinese path survives the round trip.
        Files.write(config, List.of("var:dataDir /home/编辑/数据", "var:allowMultiInstance true"), Charset.forName("GBK"));
        openSettings();
        CheckBox allow = node(settings, "allowMultiInstanceCheckBox");
        assertTrue(fx(allow::isSelected));

        // Firing the checkbox toggles it from true to false.
        fire(allow);
        fire(button(settings, ButtonType.OK));
        waitClosed(settings);
        // The dataDir line must stay unchanged and first; only the allowMultiInstance value may
        // change.
        assertEquals(List.of("var:dataDir /home/编辑/数据", "var:allowMultiInstance false"),
                Files.readAllLines(config, Charset.forName("GBK")));
    }

    @Test
    void clearNowEmptiesTheCacheFolders() throws Exception {
        // Seeds a file in the temporary-files data folder so clearing has something to delete.
        File cached = new File(GlobalVars.getIsolatedDataDir(GlobalVars.DataDirType.TEMP_FILE_DIR), "page-cache.tmp");
        Files.writeString(cached.toPath(), "cached");
        openSettings();
        // The clear button has no id, so it is found by its text among the dialog's buttons; get
        // fails the test if none matches.
        Button clearNow = fx(() -> settings.getScene().getRoot().lookupAll(".button").stream()
                .map(n -> (Button) n).filter(b -> "立即清理".equals(b.getText())).findFirst().get());

        // Pressed later because the press opens a confirmation that waits for an answer; the
        // confirmation is answered first, then the done notice.
        pressLater(clearNow);
        fire(button(alert("您确定要立即删除所有缓存文件吗?"), ButtonType.OK));
        fire(button(alert("清理完成"), ButtonType.OK));
        assertFalse(cached.exists());
    }

    @Test
    void staffPageAddsAMemberWhoCanThenSignIn() throws Exception {
        openSettings();
        WebView staff = tab("员工管理", "userWebView");
        // The staff page loads asynchronously; an existing member's name shows it has loaded
        // before the script clicks.
        waitFor(() -> pageText(staff).contains("Lena Voss"));

        script(staff, "document.getElementById('addUser').click()");
        Stage add = dialog("添加用户");
        // Scripting the form before its page has loaded would find no fields.
        WebView form = loaded(add, "adduser.action");
        script(form, "document.getElementById('userName').value = 'inkman';"
                + "document.getElementById('password').value = 'ink-pass';"
                + "document.getElementById('displayName').value = 'Ada Ink';"
                + "document.getElementsByName('roles')[0].checked = true");
        fire(button(add, ButtonType.OK));
        waitClosed(add);

        waitFor(() -> pageText(staff).contains("Ada Ink"));
        // Code 0 from a sign-in without forcing shows the server stored the new account with that
        // password.
        assertEquals(0, signIn("inkman", "ink-pass"));
    }

    @Test
    void staffPageShowsTheServersRefusalAndKeepsTheDialog() throws Exception {
        openSettings();
        WebView staff = tab("员工管理", "userWebView");
        waitFor(() -> pageText(staff).contains("Lena Voss"));

        script(staff, "document.getElementById('addUser').click()");
        Stage add = dialog("添加用户");
        WebView form = loaded(add, "adduser.action");
        // The server refuses this user name, and the refusal comes back as the alert checked
        // below.
        script(form, "document.getElementById('userName').value = 'printer';"
                + "document.getElementById('password').value = 'x';"
                + "document.getElementById('displayName').value = 'Someone'");
        // Pressed later because the refusal alert waits for an answer inside the OK handling.
        pressLater(button(add, ButtonType.OK));
        fire(button(alert("用户名已存在"), ButtonType.OK));
        // The dialog outlives the dismissed alert, so a refusal does not close it; the test
        // cancels it itself.
        assertTrue(fx(add::isShowing));
        fire(button(add, ButtonType.CANCEL));
    }

    @Test
    void userGroupPageRenamesAGroup() throws Exception {
        openSettings();
        WebView groups = tab("用户组管理", "roleWebView");
        waitFor(() -> pageText(groups).contains("Press operators"));

        // Clicks the edit control whose element id ends in 2.
        script(groups, "document.getElementById('editRole-2').click()");
        Stage edit = dialog("修改用户组");
        WebView form = loaded(edit, "editUserGroup.action");
        script(form, "document.getElementById('name').value = 'Press crew'");
        fire(button(edit, ButtonType.OK));
        waitClosed(edit);

        waitFor(() -> pageText(groups).contains("Press crew"));
        // The old name must be gone, so the group was renamed rather than a new one added.
        assertFalse(pageText(groups).contains("Press operators"));
    }

    @Test
    void savedAccountsTabAddsAnAccount() throws Exception {
        openSettings();
        // Found by text like the clear button; the first button reading 添加 is taken.
        Button add = fx(() -> settings.getScene().getRoot().lookupAll(".button").stream()
                .map(n -> (Button) n).filter(b -> "添加".equals(b.getText())).findFirst().get());

        // Pressed later because the dialog it opens waits for its result.
        pressLater(add);
        Stage dialog = dialog("添加");
        fx(() -> {
            ((TextField) dialog.getScene().lookup("#nameField")).setText("Press room");
            ((TextField) dialog.getScene().lookup("#userNameField")).setText("printer");
            return null;
        });
        // the server address is required
        pressLater(button(dialog, ButtonType.OK));
        fire(button(alert("服务器地址不能为空!"), ButtonType.OK));
        fx(() -> {
            ((TextField) dialog.getScene().lookup("#serverUrlField")).setText(server.getLoginUrl());
            ((TextField) dialog.getScene().lookup("#passwordField")).setText("printer-pass");
            return null;
        });
        fire(button(dialog, ButtonType.OK));
        waitClosed(dialog);

        LoginAccount account = LoginAccountManager.getInstance().getLoginAccounts().stream()
                .filter(a -> "Press room".equals(a.getName())).findFirst().get();
        assertEquals(server.getLoginUrl(), account.getServerUrl());
        // The stored password is not compared directly; decrypting it must give back the typed
        // one.
        assertEquals("printer-pass", LoginAccountManager.getInstance().decryptPassword(account.getPassword()));
    }

    /** Opens the tab, as a person does, and gives its web view. */
    private WebView tab(String text, String webViewId) throws Exception {
        // Looked up on each call because each test has its own settings dialog.
        TabPane tabs = node(settings, "settingRoot");
        fx(() -> {
            // get fails the test if no tab has the given text; selecting the tab lets its content
            // show, and node then waits for the web view to appear.
            tabs.getSelectionModel().select(tabs.getTabs().stream().filter(t -> text.equals(t.getText())).findFirst().get());
            return null;
        });
        return node(settings, webViewId);
    }

    private void openSettings() throws Exception {
        // choose fires the item later, since the dialog it opens waits for the user; dialog then
        // waits for the stage titled 设置.
        choose(menuItem(main, "设置"));
        settings = dialog("设置");
    }

    private void set(String id, String text) throws Exception {
        // node waits until the field exists in the scene before its text is set.
        TextField field = node(settings, id);
        fx(() -> {
            field.setText(text);
            return null;
        });
    }

    /** Presses OK expecting a refusal: the dialog stays, on the tab of the error it shows. */
    private String pressOkForError(TabPane tabs, String tab) throws Exception {
        // errorShownByOk already asserts the dialog stayed open; this adds that it switched to the
        // tab holding the faulty field.
        String error = errorShownByOk(settings);
        assertEquals(tab, fx(() -> tabs.getSelectionModel().getSelectedItem().getText()));
        return error;
    }

    private static Stage alert(String text) throws Exception {
        // Alerts are matched by their content text, so alerts with different messages can be told
        // apart.
        return waitForStage(stage -> stage.getScene().getRoot() instanceof DialogPane
                && text.equals(((DialogPane) stage.getScene().getRoot()).getContentText()));
    }

    /** The web view of a dialog, once the page of the given address has loaded. */
    private static WebView loaded(Stage dialog, String page) throws Exception {
        // The dialog's content is the web view itself.
        WebView view = fx(() -> (WebView) ((DialogPane) dialog.getScene().getRoot()).getContent());
        // Both conditions are read in one FX call so state and location belong to the same moment;
        // the location check keeps an earlier page's success from counting.
        waitFor(() -> fx(() -> view.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
                && view.getEngine().getLocation().contains(page)));
        return view;
    }

    private static Object script(WebView view, String script) throws Exception {
        return fx(() -> view.getEngine().executeScript(script));
    }

    private static String pageText(WebView view) throws Exception {
        // Gives an empty string while no document exists, so waitFor keeps polling instead of
        // failing on null.
        return fx(() -> view.getEngine().getDocument() == null ? ""
                : view.getEngine().getDocument().getDocumentElement().getTextContent());
    }
}

/*
 * Drives a JavaFX tabbed settings dialog. initialize hides or removes controls and tabs by
 * operating system, client kind and permissions, and embeds server pages into the remaining tabs.
 * It then calls loadSettings to fill the controls from several Preferences nodes. doValidate runs
 * four field checks that share one error popup and the errMessage field; saveSettings writes the
 * controls back and fires a SystemSettingChangedEvent, so callers validate before saving. The
 * controller is passed to FXUtil.embedWebPage as the callback target, and its callback methods
 * open DialogBuilder dialogs by action name, tracking them in the dialogs map so closeDialog can
 * close them by name.
 */
package com.galvovex.cloudplatform.client.ui.common.setting;

import com.galvovex.cloudplatform.client.common.ClientType;
import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.Permission;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.ClosableAlert;
import com.galvovex.cloudplatform.client.common.control.ErrorMessagePopup;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.ClientCallback;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.FileChooserManager;
import com.galvovex.cloudplatform.client.common.util.NativeUtil;
import com.galvovex.cloudplatform.client.common.util.Unit;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.prefs.Preferences;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Spinner;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.web.WebView;
import javafx.stage.DirectoryChooser;
import javafx.stage.Window;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;

/**
 * Acts as the DialogBuilder content validator through doValidate and as the ClientCallback for
 * every page embedded here.
 */
public class SettingController implements DialogBuilder.ContentValidator, ClientCallback {

    @FXML private TabPane settingRoot;
    @FXML private Tab basicTab;
    @FXML private Tab transmissionTab;
    @FXML private Tab proxyTab;
    @FXML private Tab dataDirTab;
    @FXML private Tab userTab;
    @FXML private Tab roleTab;
    @FXML private Tab classifyTab;
    @FXML private Tab projectTab;
    @FXML private Tab componentTab;
    @FXML private Tab typesettingTab;

    @FXML private ComboBox<Integer> uiScaleComboBox;
    @FXML private HBox uiScaleSetting;
    @FXML private HBox uploadTaskBox;
    @FXML private HBox tableRowSet;
    @FXML private TextField rowTextField;
    @FXML private CheckBox runAtStartupCheckBox;
    @FXML private CheckBox allowMultiInstanceCheckBox;
    @FXML private CheckBox useSysUIFontCheckBox;
    @FXML private CheckBox useHardwareAccCheckBox;
    @FXML private CheckBox showRulerCheckBox;
    @FXML private ComboBox<Unit> systemUnitComboBox;
    @FXML private CheckBox clientMessageCheckBox;
    @FXML private ComboBox<Integer> uploadConcurrentTaskComboBox;
    @FXML private ComboBox<Integer> downloadConcurrentTaskComboBox;
    @FXML private TextField downloadDirTextField;
    @FXML private ClosableAlert alert;
    @FXML private Tab bookMarksTab;
    @FXML private CheckBox useProxyCheckBox;
    @FXML private TextField proxyServerTextField;
    @FXML private TextField proxyPortTextField;
    @FXML private Label serverLabel;
    @FXML private Label portLabel;
    @FXML private ToggleGroup toggleGroup;
    @FXML private Label closeOptionLabel;
    @FXML private VBox closeOptionBox;
    @FXML private RadioButton chooseSaveLocRadioButton;
    @FXML private RadioButton saveToLocationRadioButton;
    @FXML private Button browseDownloadDirButton;
    @FXML private Button openDownloadDirButton;
    @FXML private WebView userWebView;
    @FXML private WebView roleWebView;
    @FXML private WebView classifyWebView;
    @FXML private WebView projectWebView;
    @FXML private WebView componentWebView;
    @FXML private WebView typesettingWebView;
    @FXML private WebView dialogWebView;

    /**
     * Package-private rather than private like the other injected fields; the data-directory
     * handlers and loadSettings/saveSettings read and write them.
     */
    @FXML TextField dataDirTextField;
    @FXML Spinner<Integer> clearDataDirTimeSpinner;

    /**
     * One popup serves all four checks: each check sets its text and anchors it to its own field,
     * so only one message is visible at a time.
     */
    private ErrorMessagePopup errorMsgPopover = new ErrorMessagePopup();
    /**
     * Scratch value that each check resets to "" before deciding, so a message never carries over
     * from another check.
     */
    private String errMessage = "";

    /**
     * Builders keyed by the name that is also passed into the dialog page's script calls; entries
     * leave the map only through closeDialog.
     */
    private Map<String, DialogBuilder> dialogs = new HashMap<>();
    /**
     * Counter behind createNextDiaName; it only grows.
     */
    private int i = 0;
    /**
     * Set to true by the UI scale, system font and hardware acceleration controls and set back to
     * false nowhere in this class; showRestartConfirm reads it.
     */
    private boolean needRestart = false;


    @FXML
    void initialize() {
        // setManaged(false) as well as setVisible(false), so the layout also gives up the space of
        // the hidden controls.
        if(Util.isMac()) {
            runAtStartupCheckBox.setVisible(false);
            runAtStartupCheckBox.setManaged(false);
            closeOptionLabel.setVisible(false);
            closeOptionLabel.setManaged(false);
            closeOptionBox.setVisible(false);
            closeOptionBox.setManaged(false);
        }
        // The multi-instance box shows only off macOS and only when that system property is
        // exactly "true"; loadSettings and saveSettings repeat the same test, so a hidden box is
        // neither filled nor saved.
        if(Util.isMac() || !"true".equals(System.getProperty("com.galvovex.client.supportMultiInstance", "false"))) {
            allowMultiInstanceCheckBox.setVisible(false);
            allowMultiInstanceCheckBox.setManaged(false);
        }
        // UI scaling is offered only on Windows with Java 1.8.0 update 60 or later. The converter
        // renders 0 as the "use system setting" label and any other value as a percentage, e.g.
        // 125 becomes "125%".
        if (Util.isWindows() && Util.getJavaRuntimeMajorVersion().equals("1.8.0")
                && Util.getJavaRuntimeUpdateVersion() >= 60) {
            uiScaleComboBox.setConverter(FXUtil.createStringConverter(
                    (i) -> i.intValue() == 0 ? "使用系统设置" : i + "%"
            ));
            // These three controls change settings that take effect only on the next launch, so
            // they flag a restart instead of applying anything.
            uiScaleComboBox.setOnAction(evt -> {
                needRestart = true;
            });
        } else {
            uiScaleSetting.setVisible(false);
            uiScaleSetting.setManaged(false);
        }
        useSysUIFontCheckBox.setOnAction(evt -> {
            needRestart = true;
        });
        useHardwareAccCheckBox.setOnAction(evt -> {
            needRestart = true;
        });

        // The printer client drops the first three children of the upload box. Removing from index
        // 2 down keeps each remaining index valid; removing 0 first would shift the others left.
        if(GlobalVars.isPrinterClient()) {
            uploadTaskBox.getChildren().remove(2);
            uploadTaskBox.getChildren().remove(1);
            uploadTaskBox.getChildren().remove(0);
        }

        // Publisher and journal clients lose the user and role tabs. The bookmarks tab stays only
        // when its system property is "true", and each of the four publisher tabs needs its own
        // permission.
        if(GlobalVars.isPublisherOrJournalClient()) {
            settingRoot.getTabs().remove(userTab);
            settingRoot.getTabs().remove(roleTab);
            if (!"true".equals(System.getProperty("com.galvovex.cloudplatform.client.enablePublisherClientMultipleAccounts"))) {
                settingRoot.getTabs().remove(bookMarksTab);
            }
            if(!GlobalVars.hasPermission(Permission.出版_分类管理)) {
                settingRoot.getTabs().remove(classifyTab);
            }
            if(!GlobalVars.hasPermission(Permission.出版_项目组管理)) {
                settingRoot.getTabs().remove(projectTab);
            }
            if(!GlobalVars.hasPermission(Permission.出版_部件管理)) {
                settingRoot.getTabs().remove(componentTab);
            }
            if(!GlobalVars.hasPermission(Permission.出版_排版公司管理)) {
                settingRoot.getTabs().remove(typesettingTab);
            }
            // All four publisher pages are embedded even when permission checks removed some of
            // their tabs.
            loadPublisherViews();
        } else {
            // && binds tighter than ||: the role tab goes when a typesetting client lacks its role
            // permission or a printer client lacks its own. Any other client kind keeps and loads
            // it.
            if (GlobalVars.isTypeSettingClient() && GlobalVars.noPermission(Permission.排版_排版公司用户组管理) ||
                GlobalVars.isPrinterClient() && GlobalVars.noPermission(Permission.印厂_印刷企业用户组管理)) {
                settingRoot.getTabs().remove(roleTab);
            } else {
                loadRoleViews();
            }
            if (GlobalVars.isTypeSettingClient() && GlobalVars.noPermission(Permission.排版_排版公司员工管理) ||
                GlobalVars.isPrinterClient() && GlobalVars.noPermission(Permission.印厂_印刷企业员工管理)) {
                settingRoot.getTabs().remove(userTab);
            } else {
                loadUserViews();
            }
            // The four publisher-only tabs are removed for every non-publisher client.
            settingRoot.getTabs().remove(classifyTab);
            settingRoot.getTabs().remove(projectTab);
            settingRoot.getTabs().remove(componentTab);
            settingRoot.getTabs().remove(typesettingTab);
        }

        // Both concurrency choices are limited to 1–5 tasks.
        uploadConcurrentTaskComboBox.getItems().addAll(1, 2, 3, 4, 5);
        downloadConcurrentTaskComboBox.getItems().addAll(1, 2, 3, 4, 5);
        // One inverted binding drives all four proxy controls, so the server and port fields are
        // editable only while the proxy box is ticked.
        BooleanBinding notUseProxyBinding = useProxyCheckBox.selectedProperty().not();
        proxyServerTextField.disableProperty().bind(notUseProxyBinding);
        proxyPortTextField.disableProperty().bind(notUseProxyBinding);
        serverLabel.disableProperty().bind(notUseProxyBinding);
        portLabel.disableProperty().bind(notUseProxyBinding);

        // The download folder field and its two buttons are enabled only in the
        // save-to-fixed-location mode.
        downloadDirTextField.disableProperty().bind(saveToLocationRadioButton.selectedProperty().not());
        browseDownloadDirButton.disableProperty().bind(saveToLocationRadioButton.selectedProperty().not());
        openDownloadDirButton.disableProperty().bind(saveToLocationRadioButton.selectedProperty().not());

        // 出版/期刊客户端不显示表格行数设置
        tableRowSet.setVisible(!GlobalVars.isPublisherOrJournalClient());

        // Each edit re-runs the matching check, so the popup updates while typing; the cast
        // selects the InvalidationListener overload of addListener.
        rowTextField.textProperty().addListener((InvalidationListener) e -> checkRowInput());
        proxyServerTextField.textProperty().addListener((InvalidationListener) e -> checkServerInput());
        proxyPortTextField.textProperty().addListener((InvalidationListener) e -> checkPortInput());

        // Leaving a checked field hides the popup so it does not stay pinned to a field the user
        // has left.
        rowTextField.focusedProperty().addListener((InvalidationListener) e -> {
            if (!rowTextField.isFocused()) {
                hideErrorMsgPopover();
            }
        });

        downloadDirTextField.focusedProperty().addListener((InvalidationListener) e -> {
            if (!downloadDirTextField.isFocused()) {
                hideErrorMsgPopover();
            }
        });
        proxyServerTextField.focusedProperty().addListener((InvalidationListener) e -> {
            if (!proxyServerTextField.isFocused()) {
                hideErrorMsgPopover();
            }
        });
        proxyPortTextField.focusedProperty().addListener((InvalidationListener) e -> {
            if (!proxyPortTextField.isFocused()) {
                hideErrorMsgPopover();
            }
        });
        // Switching tabs also hides the popup, since its anchor field may no longer be visible.
        settingRoot.selectionModelProperty().getValue().selectedItemProperty().addListener((InvalidationListener) e -> {
            hideErrorMsgPopover();
        });

        // Runs last, after the combo items, converters and bindings exist, so loaded values land
        // on populated controls.
        loadSettings();
    }

    /**
     * Closes and forgets the dialog stored under diaName; an unknown name does nothing.
     */
    public void closeDialog(String diaName) {
        DialogBuilder dialogBuilder = dialogs.get(diaName);
        if (dialogBuilder != null) {
            dialogBuilder.close();
            dialogs.remove(diaName);
        }
    }
    /**
     * Post-increment: the first call yields "dialog0", the next "dialog1", and so on.
     */
    private String createNextDiaName() {
        return "dialog" + (i++);
    }
    @Override
    public void callbackInt(String action, int param) {
        if ("editRole".equals(action)) { // 修改用户组
            DialogBuilder dialogBuilder = DialogBuilder.create()
                    .title("修改用户组")
                    .content(dialogWebView).resizable(true)
                    .onHide(dia -> {
                        // 刷新当前view
                        roleWebView.getEngine().reload();
                    });
            String dialogName = createNextDiaName();
            dialogs.put(dialogName, dialogBuilder);
            // DO_NOT_HIDE_DIALOG keeps the dialog open when OK runs the page's script; the script
            // receives the dialog name, and the dialog closes through closeDialog with that name.
            dialogBuilder
                    .okButton( DialogBuilder.HideOption.DO_NOT_HIDE_DIALOG,
                            e -> {
                                // 添加角色信息
                                dialogWebView.getEngine().executeScript("obj.addRole(\""+ dialogName +"\",obj);");
                            }
                    )
                    .cancelButton()
                    .build()
                    .showInWindow(userWebView.getScene().getWindow());
            FXUtil.embedWebPage(dialogWebView, "/operate/editUserGroup.action?embed=true&id=" + param, this, null);
        } else if ("viewRole".equals(action)) { // 查看用户组信息
            // The view dialog has only a close button and no onHide reload, because nothing can be
            // changed in it.
            DialogBuilder dialogBuilder = DialogBuilder.create()
                    .title("查看用户组")
                    .content(dialogWebView).resizable(true);
            String dialogName = createNextDiaName();
            dialogs.put(dialogName, dialogBuilder);
            dialogBuilder
                    .closeButton()
                    .build()
                    .showInWindow(userWebView.getScene().getWindow());
            FXUtil.embedWebPage(dialogWebView, "/operate/editUserGroup.action?embed=true&id=" + param, this, null);
        } else if ("editUser".equals(action)) { // 修改用户
            // Closing the user editor reloads the user list so edits show at once.
            DialogBuilder dialogBuilder = DialogBuilder.create()
                    .title("修改用户")
                    .content(dialogWebView).contentPrefWidth(530.0).contentPrefHeight(550.0).resizable(false)
                    .onHide(dia -> {
                        // 刷新当前view
                        userWebView.getEngine().reload();
                    });
            // This name comes from the map size plus one rather than the counter, e.g. two tracked
            // dialogs give "dialog3".
            String dialogName = "dialog" + (dialogs.keySet().size() + 1);
            dialogs.put(dialogName, dialogBuilder);
            dialogBuilder
                    .okButton( DialogBuilder.HideOption.DO_NOT_HIDE_DIALOG,
                            e -> {
                                // 添加用户信息
                                dialogWebView.getEngine().executeScript("obj.addUser(\""+ dialogName +"\",\"\",obj);");
                            }
                    )
                    .cancelButton();
            dialogBuilder.build().showInWindow(userWebView.getScene().getWindow());;
            // type is 3 for the typesetting client and 4 for every other client.
            FXUtil.embedWebPage(dialogWebView, "/operate/edituser.action?id="
                    + param + "&type=" + (GlobalVars.isTypeSettingClient() ? 3 : 4) + "&embed=true", this, null);
        }
    }

    @Override
    public void callbackString(String action, String url) {

        WebView dialogWebView = new WebView();
        dialogWebView.setPrefWidth(1240);
        // The file name is a 14-digit timestamp followed by a random number from 0 to 9999 with no
        // padding, so its length varies.
        if ("ExportUserExcel".equals(action)) { // Excel导出用户信息
            DateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            String formatDate = format.format(new Date());
            int random = new Random().nextInt(10000);
            String fileName = new StringBuffer().append(formatDate).append(random).toString();
            Map<String, String> map = System.getenv();
            String localUname = map.get("USERNAME");//获取当前电脑用户名
            // The target is the Downloads folder under the current user's home directory.
            File file = new File(new File(System.getProperty("user.home"), "Downloads"), fileName + ".xls");
            if (file != null) {
                File dir = file.getParentFile();
                // Creates the Downloads folder if missing and then an empty target file. A
                // creation failure is only printed, and the download is still attempted.
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                try {
                    if (!file.exists()) {
                        file.createNewFile();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Makes the export folder the starting directory of the export file chooser.
                FileChooserManager.getInstance().setInitialDirectory("ExportFileChooser", dir);
                try {
                    // The target URL is given a trailing slash so that "operate/" + url joins to
                    // it with exactly one separator.
                    String rootUrl = ServiceFactory.defaultInstance().getTarget().toString();
                    if (!rootUrl.endsWith("/")) rootUrl += "/";
                    CloseableHttpClient httpClient = ServiceFactory.defaultInstance().getHttpClient();
                    HttpGet get = new HttpGet(rootUrl + "operate/" + url);
                    CloseableHttpResponse response = httpClient.execute(get);
                    // REPLACE_EXISTING is required because the file was already created above;
                    // without it Files.copy would throw FileAlreadyExistsException.
                    Files.copy(response.getEntity().getContent(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    // Opens the finished spreadsheet with the desktop's default application.
                    Util.desktopOpen(file);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void callback(String action) {
        // Same dialog pattern as callbackInt: the shared dialogWebView is shown first, then the
        // page is embedded, and OK hands the dialog name to the page script.
        if ("addRole".equals(action)) {
            DialogBuilder dialogBuilder = DialogBuilder.create()
                    .title("添加用户组")
                    .content(dialogWebView).resizable(true)
                    .onHide(dia -> {
                        // 刷新当前view
                        roleWebView.getEngine().reload();
                    });
            String dialogName = "dialog" + (dialogs.keySet().size() + 1);
            dialogs.put(dialogName, dialogBuilder);
            dialogBuilder
                    .okButton( DialogBuilder.HideOption.DO_NOT_HIDE_DIALOG,
                            e -> {
                                // 添加角色信息
                                dialogWebView.getEngine().executeScript("obj.addRole(\""+ dialogName +"\",obj);");
                            }
                    )
                    .cancelButton();
            dialogBuilder.build().showInWindow(userWebView.getScene().getWindow());;
            // Same type rule as the user editor: 3 for typesetting, 4 otherwise.
            FXUtil.embedWebPage(dialogWebView, "/operate/addUserGroup.action?type="
                    + (GlobalVars.isTypeSettingClient() ? 3 : 4) + "&embed=true", this, null);
        } else if ("addUser".equals(action)) { // 添加用户
            DialogBuilder dialogBuilder = DialogBuilder.create()
                    .title("添加用户")
                    .content(dialogWebView).contentPrefWidth(530.0).contentPrefHeight(550.0).resizable(false)
                    .onHide(dia -> {
                        // 刷新当前view
                        userWebView.getEngine().reload();
                    });
            String dialogName = "dialog" + (dialogs.keySet().size() + 1);
            dialogs.put(dialogName, dialogBuilder);
            dialogBuilder
                    .okButton( DialogBuilder.HideOption.DO_NOT_HIDE_DIALOG,
                            e -> {
                                // 添加用户信息
                                dialogWebView.getEngine().executeScript("obj.addUser(\""+ dialogName +"\",\"\",obj);");
                            }
                    )
                    .cancelButton();
            dialogBuilder.build().showInWindow(userWebView.getScene().getWindow());;

            FXUtil.embedWebPage(dialogWebView, "/operate/adduser.action?type="
                    + (GlobalVars.isTypeSettingClient() ? 3 : 4) + "&embed=true", this, null);
        } else if ("openTypeSettingCompany".equals(action)) {
            // The typesetting company dialogs reload the typesetting list on close and attach to
            // that view's window.
            DialogBuilder dialogBuilder = DialogBuilder.create()
                    .title("添加排版公司")
                    .content(dialogWebView).resizable(false)
                    .onHide(dia -> {
                        // 刷新当前view
                        typesettingWebView.getEngine().reload();
                    });
            String dialogName = "dialog" + (dialogs.keySet().size() + 1);
            dialogs.put(dialogName, dialogBuilder);
            dialogBuilder
                    .okButton( DialogBuilder.HideOption.DO_NOT_HIDE_DIALOG,
                            e -> {
                                // 添加排版公司
                                dialogWebView.getEngine().executeScript("add(\"" + dialogName + "\");");
                            }
                    )
                    .cancelButton();
            dialogBuilder.build().showInWindow(typesettingWebView.getScene().getWindow());;
            // ClientType.PUBLISHER_CLIENT enters the URL through its string form.
            FXUtil.embedWebPage(dialogWebView, "/typesetting/getTypeSettingCompanyViewOnClient.action?type="
                    + ClientType.PUBLISHER_CLIENT + "&embed=true", this, null);
        } else if ("openChooseTypeSettingCompany".equals(action)) {
            DialogBuilder dialogBuilder = DialogBuilder.create()
                    .title("选择排版公司")
                    .content(dialogWebView).resizable(false)
                    .onHide(dia -> {
                        // 刷新当前view
                        typesettingWebView.getEngine().reload();
                    });
            String dialogName = "dialog" + (dialogs.keySet().size() + 1);
            dialogs.put(dialogName, dialogBuilder);
            dialogBuilder
                    .okButton( DialogBuilder.HideOption.DO_NOT_HIDE_DIALOG,
                            e -> {
                                // The page script receives the dialog name so it can ask for this
                                // dialog to be closed by that name.
                                dialogWebView.getEngine().executeScript("obj.addCooperation(\"" + dialogName + "\",obj);");
                            }
                    )
                    .cancelButton();
            dialogBuilder.build().showInWindow(typesettingWebView.getScene().getWindow());;
            FXUtil.embedWebPage(dialogWebView, "/typesetting/getUnRelaOrganizeOnClient.action?type="
                    + ClientType.PUBLISHER_CLIENT + "&embed=true", this, null);
        }
    }

    /**
     * Each list page is embedded with this controller as callback, so its actions reach callback,
     * callbackInt or callbackString.
     */
    private void loadRoleViews() {
        FXUtil.embedWebPage(roleWebView, "/operate/clientrolelist.action?embed=true", this);
    }

    private void loadUserViews() {

        FXUtil.embedWebPage(userWebView, "/operate/clientuserlist.action?embed=true", this);
    }

    private void loadPublisherViews() {
        FXUtil.embedWebPage(classifyWebView, "/typesetting/getCategoryList.action?embed=true", this);
        FXUtil.embedWebPage(projectWebView, "/typesetting/getProjectList.action?embed=true", this);
        FXUtil.embedWebPage(componentWebView, "/typesetting/getComponentsList.action?embed=true", this);
        FXUtil.embedWebPage(typesettingWebView, "/typesetting/getTypeSettingComsList.action?embed=true", this);
    }

    /**
     * Reads three Preferences nodes plus the root node; each get supplies a default for keys that
     * were never saved.
     */
    private void loadSettings() {
        Preferences settingNode = PreferenceManager.settingNode();
        Preferences proxyPref = PreferenceManager.proxyNode();
        Preferences uiScalePref = PreferenceManager.uiScaleNode();

        uiScaleComboBox.setValue(uiScalePref.getInt("UIScale", 0));

        // The default page size is 5 rows, or 10 for the printer client, and it is used only when
        // PageSize was never stored.
        int rowCount = 5; // 默认为5
        if (GlobalVars.isPrinterClient()) {
            rowCount = 10; // 默认为10
        }
        rowTextField.setText(String.valueOf(settingNode.getInt("PageSize",rowCount)));
        // 关闭窗口设置
        for(int i=0;i<toggleGroup.getToggles().size();i++){
            if(toggleGroup.getToggles().get(i).getUserData().equals(settingNode.get("ExitAppOnMainWindowClose", "false"))) {
                toggleGroup.selectToggle(toggleGroup.getToggles().get(i));
            }
        }

        // Short-circuit: the native start-up query runs only on Windows, and elsewhere the box
        // stays unticked.
        runAtStartupCheckBox.setSelected(Util.isWindows() && NativeUtil.isRunAtStartUp(GlobalVars.CLIENT_TYPE.getClientName()));

        if(!Util.isMac() && "true".equals(System.getProperty("com.galvovex.client.supportMultiInstance", "false"))) {
            allowMultiInstanceCheckBox.setSelected("true".equals(GlobalVars.getLocalSettingValue("var:allowMultiInstance", "false")));
        }

        showRulerCheckBox.setSelected(settingNode.getBoolean("ShowRuler", true));
        // Unit.valueOf throws IllegalArgumentException if the stored name is not one of the Unit
        // constants.
        systemUnitComboBox.setValue(Unit.valueOf(settingNode.get("SystemUnit", "MM")));
        clientMessageCheckBox.setSelected(settingNode.getBoolean("ReceiveClientMessage", true));

        uploadConcurrentTaskComboBox.getSelectionModel().select(Integer.valueOf(settingNode.getInt("UploadConcurrentTask", 1)));
        downloadConcurrentTaskComboBox.getSelectionModel().select(Integer.valueOf(settingNode.getInt("DownloadConcurrentTask", 1)));

        chooseSaveLocRadioButton.setSelected(settingNode.getBoolean("ChooseSaveLocation", true));
        // The two save-location radios are set as exact opposites from one stored boolean.
        saveToLocationRadioButton.setSelected(!chooseSaveLocRadioButton.isSelected());
        downloadDirTextField.setText(settingNode.get("DownloadFolder", ""));

        boolean useProxy = proxyPref.getBoolean("use", false);
        String proxyServer = proxyPref.get("server", "");
        // A missing port is read as -1; zero or less is shown as an empty field.
        int proxyPort = proxyPref.getInt("port", -1);

        useProxyCheckBox.setSelected(useProxy);
        proxyServerTextField.setText(proxyServer);
        proxyPortTextField.setText(proxyPort <= 0 ? "" : String.valueOf(proxyPort));

        Preferences rootSettingNode = PreferenceManager.rootSettingNode();
        // CustomDataDir defaults to null here, and saveSettings maps a null field text back to "".
        String customDataDirPath = rootSettingNode.get("CustomDataDir", null);
        int dataDirClearTime = rootSettingNode.getInt("DataDirClearTime", 7);
        dataDirTextField.setText(customDataDirPath);
        clearDataDirTimeSpinner.getValueFactory().setValue(dataDirClearTime);

        useSysUIFontCheckBox.setSelected(rootSettingNode.getBoolean("useSystemUIFont", true));
        // Hardware acceleration defaults to off on Windows and on elsewhere.
        useHardwareAccCheckBox.setSelected(rootSettingNode.getBoolean("useHardwareAcc", !Util.isWindows()));
    }

    /**
     * Writes every control back without validating, so callers run doValidate first. PageSize is
     * stored as text, and loadSettings reads it back with getInt.
     */
    public void saveSettings() {
        Preferences settingNode = PreferenceManager.settingNode();
        Preferences proxyPref = PreferenceManager.proxyNode();
        Preferences uiScalePref = PreferenceManager.uiScaleNode();

        // Run-at-startup is written only on Windows, matching where loadSettings reads it.
        if(Util.isWindows()) {
            NativeUtil.setRunAtStartUp(GlobalVars.CLIENT_TYPE.getClientName(), runAtStartupCheckBox.isSelected(), GlobalVars.getRelaunchCommand());
        }
        if(!Util.isMac() && "true".equals(System.getProperty("com.galvovex.client.supportMultiInstance", "false"))) {
            GlobalVars.setLocalSettingValue("var:allowMultiInstance", String.valueOf(allowMultiInstanceCheckBox.isSelected()));
        }

        uiScalePref.putInt("UIScale", uiScaleComboBox.getValue());
        settingNode.put("PageSize", rowTextField.getText());
        // Requires a selected toggle; loadSettings selects one only when a toggle's user data
        // matches the stored value.
        settingNode.put("ExitAppOnMainWindowClose", toggleGroup.getSelectedToggle().getUserData().toString());
        settingNode.putBoolean("ShowRuler", showRulerCheckBox.isSelected());
        settingNode.put("SystemUnit", systemUnitComboBox.getValue().name());
        // Applies the chosen unit to the running client right away, in addition to storing it.
        Unit.setSystemUnit(Unit.valueOf(systemUnitComboBox.getValue().name()));
        settingNode.putBoolean("ReceiveClientMessage", clientMessageCheckBox.isSelected());
        settingNode.putInt("UploadConcurrentTask", uploadConcurrentTaskComboBox.getValue());
        settingNode.putInt("DownloadConcurrentTask", downloadConcurrentTaskComboBox.getValue());
        settingNode.putBoolean("ChooseSaveLocation", chooseSaveLocRadioButton.isSelected());
        settingNode.put("DownloadFolder", downloadDirTextField.getText());

        proxyPref.putBoolean("use", useProxyCheckBox.isSelected());
        // A blank port or server leaves the value stored earlier in place rather than clearing it.
        if (!proxyPortTextField.getText().trim().isEmpty()) {
            proxyPref.putInt("port", Integer.parseInt(proxyPortTextField.getText().trim()));
        }
        if (!proxyServerTextField.getText().trim().isEmpty()) {
            proxyPref.put("server", proxyServerTextField.getText().trim());
        }

        Preferences rootSettingNode = PreferenceManager.rootSettingNode();
        // Objects.toString turns a null field text into "", the value that means the default data
        // directory.
        rootSettingNode.put("CustomDataDir", Objects.toString(dataDirTextField.getText(), ""));
        rootSettingNode.putInt("DataDirClearTime", clearDataDirTimeSpinner.getValue());

        rootSettingNode.putBoolean("useSystemUIFont", useSysUIFontCheckBox.isSelected());
        rootSettingNode.putBoolean("useHardwareAcc", useHardwareAccCheckBox.isSelected());

        //fire event
        EventBus.getInstance().fireEvent(new SystemSettingChangedEvent(0));
    }

    /**
     * Hides the shared popup only if it is visible, so it is safe to call at any time.
     */
    public void hideErrorMsgPopover() {
        if (errorMsgPopover.isShowing()) {
            errorMsgPopover.hide();
        }
    }

    @FXML
    void onChooseDownloadDir(ActionEvent e) {
        DirectoryChooser dirChooser = FileChooserManager.getInstance().getDirChooser("DownloadOrderChooser");
        dirChooser.setTitle("下载文件");
        // showDialog returns null on cancel, in which case the field keeps its text.
        File dir = dirChooser.showDialog(settingRoot.getScene().getWindow());
        if (dir != null) {
            downloadDirTextField.setText(dir.getAbsolutePath());
        }
    }

    @FXML
    void onOpenDownloadDir(ActionEvent e) {
        // Opens the folder only if the trimmed path names an existing directory; otherwise it does
        // nothing.
        File directory = new File(downloadDirTextField.getText().trim());
        if (directory.isDirectory()) {
            Util.desktopOpen(directory);
        }
    }

    @Override
    public boolean doValidate() {
        // Short-circuit order: the row count, download path, proxy server, then port. Checking
        // stops at the first failure, so only that field's popup shows and its tab is selected.
        return checkRowInput() && checkDownloadPathInput() && checkServerInput() && checkPortInput();
    }

    /**
     * A blank value or a value outside 5–20 gives the range message, and non-numeric text gives
     * the number message. E.g. "25" fails and "12" passes; " 12" also fails, because only the
     * blank test trims.
     */
    private boolean checkRowInput() {
        errMessage = "";
        if (rowTextField.getText().trim().equals("")) {
            errMessage = "请输入5到20范围内数字";
        } else {
            try {
                int rowNum = Integer.parseInt(rowTextField.getText());
                if (rowNum > 20 || rowNum < 5 ) {
                    errMessage = "请输入5到20范围内数字";
                } else {
                    errMessage = "";
                }
            } catch (NumberFormatException e_num) {
                errMessage = "请输入数字";
            }
        }

        if (errMessage.trim().equals("")) {
            hideErrorMsgPopover();
            return true;
        } else {
            errorMsgPopover.setText(errMessage);
            // Switches tab and anchors the popup only when it is hidden; if already visible, only
            // its text changes and it stays where it was.
            if (!errorMsgPopover.isShowing()) {
                settingRoot.getSelectionModel().select(basicTab);
                errorMsgPopover.show(rowTextField);
            }
        }
        return false;
    }

    private boolean checkDownloadPathInput() {

        errMessage = "";
        // The folder is checked only in fixed-location mode. It must be non-blank and an existing
        // directory, e.g. a path to a file gives the invalid-path message.
        if(saveToLocationRadioButton.isSelected()) {
            if (!downloadDirTextField.getText().trim().equals("")) {
                File directory = new File(downloadDirTextField.getText().trim());
                if (!directory.isDirectory()) {
                    errMessage = "无效目录路径";
                } else { // 是目录
                    errMessage = "";
                }
            } else { // 为空
                errMessage = "下载路径不能为空";
            }
        }
        if (errMessage.trim().equals("")) {
            hideErrorMsgPopover();
            return true;
        } else {
            errorMsgPopover.setText(errMessage);
            if (!errorMsgPopover.isShowing()) {
                settingRoot.getSelectionModel().select(transmissionTab);
                errorMsgPopover.show(downloadDirTextField);
            }
        }
        return false;
    }

    private boolean checkServerInput() {

        // With the proxy off, the check passes without touching errMessage or the popup.
        if(!useProxyCheckBox.isSelected()) {
            return true;
        }

        errMessage = "";
        if (proxyServerTextField.getText().trim().equals("")) {
            errMessage = "请输入代理地址";
        }
        if (errMessage.trim().equals("")) {
            hideErrorMsgPopover();
            return true;
        } else {
            errorMsgPopover.setText(errMessage);
            if (!errorMsgPopover.isShowing()) {
                settingRoot.getSelectionModel().select(proxyTab);
                errorMsgPopover.show(proxyServerTextField);
            }
        }
        return false;
    }

    private boolean checkPortInput() {

        if(!useProxyCheckBox.isSelected()) {
            return true;
        }

        errMessage = "";
        if (proxyPortTextField.getText().trim().equals("")) {
            errMessage = "请输入代理端口";
        } else {
            try {
                // The port is parsed untrimmed and must be 1–65535, e.g. 0 and 70000 are rejected
                // and 8080 passes.
                int portNum = Integer.parseInt(proxyPortTextField.getText());
                if (portNum < 1 || portNum > 65535 ) {
                    errMessage = "代理端口范围是1-65535";
                } else {
                    errMessage = "";
                }
            } catch (NumberFormatException e) {
                errMessage = "代理端口必须是数字";
            }
        }
        if (errMessage.trim().equals("")) {
            hideErrorMsgPopover();
            return true;
        } else {
            errorMsgPopover.setText(errMessage);
            if (!errorMsgPopover.isShowing()) {
                settingRoot.getSelectionModel().select(proxyTab);
                errorMsgPopover.show(proxyPortTextField);
            }
        }
        return false;
    }



    @FXML
    void onSetDataDirToDefault() {
        // Empty text stands for the default data directory; saveSettings stores it as "".
        dataDirTextField.setText("");
    }

    @FXML
    void onChooseDataDir() {
        // A fresh chooser is used here rather than one from FileChooserManager, so it has no
        // remembered starting folder.
        DirectoryChooser dirChooser = new DirectoryChooser();
        File dir = dirChooser.showDialog(settingRoot.getScene().getWindow());
        if (dir != null) {
            dataDirTextField.setText(dir.getAbsolutePath());
        }
    }

    @FXML
    void onClearDataDirNow() {
        // Asks first. The stored path defaults to "", so the restore step writes "" when no custom
        // directory was set before.
        if(FXUtil.showConfirm(settingRoot.getScene().getWindow(), "您确定要立即删除所有缓存文件吗?")) {
            String oldDataDirPath = PreferenceManager.rootSettingNode().get("CustomDataDir", "");
            String newDataDirPath = Objects.toString(dataDirTextField.getText(), ""); // 获取填写的地址

            // 临时切换到填写的数据目录进行清理, 之后恢复原设置
            PreferenceManager.rootSettingNode().put("CustomDataDir", newDataDirPath);
            Util.clearOldCacheFiles(true);
            PreferenceManager.rootSettingNode().put("CustomDataDir", oldDataDirPath);

            FXUtil.showAlert(Alert.AlertType.INFORMATION, settingRoot.getScene().getWindow(), "清理完成");
        }
    }

    /**
     * Asks only when a restart-only setting was changed; confirming restarts the client with
     * "restart".
     */
    public void showRestartConfirm(Window owner) {
        if(needRestart) {
            if (FXUtil.showConfirm(owner, "某些设置修改后, 需要重新启动客户端后才能生效。\n立即重新启动客户端吗?")) {
                Util.restartClient("restart");
            }
        }
    }
}

/*
 * Holds process-wide client state in static members: the client type fixed at startup from a
 * system property, the logged-in account and role data, and the server URL. Data directories are
 * built from these as a root (the app data folder or a relocatable custom folder), then
 * servers/<escaped URL>/<type dir>, plus a user folder for per-user types, so login info must be
 * set before isolated directories resolve. Custom-name and config lookups fall back to enum
 * defaults when no account or map is present. A cached map of those values backs ${name}
 * substitution, also exposed as a ResourceBundle. Build-number discovery and a key/value local
 * settings file sit alongside.
 */
package com.galvovex.cloudplatform.client.common;

import com.galvovex.cloudplatform.client.common.download.FileDownloadManager;
import com.galvovex.cloudplatform.client.common.util.NativeUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.ClientAccountJson;
import com.galvovex.mrp.web.jsonEntity.UserRelaJson;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ConfigName;
import com.galvovex.mrp.web.jsonEntity.enumpackage.CustomNameEnum;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.TimeUnit;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class GlobalVars {
    
    /**
     * Each constant names a subfolder and three flags: isolatedByUser adds a user_<id> level and
     * requires a login, canRelocate lets the CustomDataDir preference replace the root, and
     * needClear makes the folder appear in getDataDirsToClear.
     */
    public enum DataDirType {
        WEB_RES_CACHE("webResCache", false, true, true),
        PREVIEW_IMAGE_DIGEST_CACHE("previewImageDigestCache", false, true, true),
        PAGE_COMPARE_RESULT_CACHE("pageCompareResultCache", false, true, true),
        PREFLIGHT_REPORT_CACHE("preflightReportCache", false, true, true),
        NORMALIZED_FILE_CACHE("normalizedFileCache", false, true, true),
        TEMP_FILE_DIR("temp", false, true, true),
        WEBVIEW_DATA_DIR("webview", true, false, false),
        PRINT_TEMPLATE("printTemplate", true, false, false),
        TASKS("tasks", true, false, false);
        private String dirName;
        private boolean isolatedByUser;
        private boolean canRelocate;
        private boolean needClear;
        public String getDirName() {
            return dirName;
        }
        public boolean isIsolatedByUser() {
            return isolatedByUser;
        }
        public boolean canRelocate() {
            return canRelocate;
        }
        public boolean needClear() {
            return needClear;
        }
        DataDirType(String dirName, boolean isolatedByUser, boolean canRelocate, boolean needClear) {
            this.dirName = dirName;
            this.isolatedByUser = isolatedByUser;
            this.canRelocate = canRelocate;
            this.needClear = needClear;
        }
    }
    
    /**
     * Read and written only through the synchronized accessors below, so both use the class lock.
     */
    private static boolean externalDownloadToolUsable = false;
 
    /**
     * Matching is case-insensitive against each ClientType's name; with no property set the
     * publisher client is chosen, while a property naming no known type falls through to the
     * printer client.
     */
    private static ClientType initClientType() {
        String clientTypeName = System.getProperty("com.galvovex.cloudplatform.client.type", ClientType.PUBLISHER_CLIENT.getClientName());
        for (ClientType clientType: ClientType.values()) {
            if (clientType.getClientName().equalsIgnoreCase(clientTypeName))
                return clientType;
        }
        return ClientType.PRINTER_CLIENT;
    }

    /**
     * Resolved once when the class loads, so changing the system property afterwards has no effect
     * on this value or the is...Client checks.
     */
    public static final ClientType CLIENT_TYPE = initClientType();

    public static boolean isPublisherOrJournalClient() {
        return CLIENT_TYPE == ClientType.PUBLISHER_CLIENT || CLIENT_TYPE == ClientType.JOURNAL_CLIENT;
    }

    public static boolean isJournalClient() {
        return CLIENT_TYPE == ClientType.JOURNAL_CLIENT;
    }

    public static boolean isPublisherClient() {
        return CLIENT_TYPE == ClientType.PUBLISHER_CLIENT;
    }

    public static boolean isTypeSettingClient() {
        return CLIENT_TYPE == ClientType.TYPESETTING_CLIENT;
    }

    public static boolean isPrinterClient() {
        return CLIENT_TYPE == ClientType.PRINTER_CLIENT;
    }

    /**
     * 名称-服务器地址
     */

    public static final StringProperty SERVER_URL_PROPERTY = new SimpleStringProperty();
    /**
     * 名称-用户昵称
     */
    public static final StringProperty USER_NAME_PROPERTY = new SimpleStringProperty();
    /**
     * 账号
     */
    private static ClientAccountJson account;
    /**
     * 用户的角色信息
     */
    private static UserRelaJson userRela;

    /**
     * The base differs per platform (user Library folder on macOS, the native local app data
     * folder on Windows, the home folder elsewhere), with a hidden dot-prefixed vendor folder only
     * on the last, then a subfolder per client type.
     */
    public static File getLocalAppDataDir() {

        String appDataPath;

        if (Util.isMac()) {
            appDataPath = System.getProperty("user.home") + "/Library/";
        }
        else if (Util.isWindows()) {
            appDataPath = NativeUtil.getLocalAppDataFolder();
        }
        else {
            appDataPath = System.getProperty("user.home");
        }

        File founderDir = new File(appDataPath, (
                Util.isWindows() || Util.isMac()
                    ? "Founder"
                    : ".Founder"
        ));
        File appDir = new File(founderDir, CLIENT_TYPE.getClientName());
        // Created on every call so callers can write into the returned folder directly; an
        // existing folder is left as is.
        appDir.mkdirs();

        return appDir;

    }
    /**
     * Example: root R, escaped URL host_8080_app, user 42 and TASKS give
     * R/servers/host_8080_app/tasks/user_42, while TEMP_FILE_DIR gives
     * R/servers/host_8080_app/temp with no user level.
     */
    public static File getIsolatedDataDir(DataDirType dataDirType) {

        int loginUserId = getLoginUserId();
        String serverUrl = getEscapedServerUrl();
        // Returns null when no server URL is set, and for per-user types also when no account is
        // logged in, since getLoginUserId reports 0 then.
        if (serverUrl == null || (loginUserId <= 0 && dataDirType.isIsolatedByUser()))
            return null;

        File dataDirRoot = getDataDirRoot(dataDirType);

        File dir = new File(dataDirRoot, dataDirType.isIsolatedByUser() ?
                "servers/" + serverUrl + "/" + dataDirType.getDirName() + "/user_" + loginUserId :
                "servers/" + serverUrl + "/" + dataDirType.getDirName()
        );
        if (!dir.exists())
            dir.mkdirs();

        return dir;

    }

    /**
     * Collects the type's folder under every server subfolder of the root, not only the current
     * server, so caches left by earlier logins are included; types whose needClear flag is false
     * give an empty list.
     */
    public static List<File> getDataDirsToClear(DataDirType dataDirType) {
        if (!dataDirType.needClear())
            return Collections.emptyList();

        List<File> dirList = new ArrayList<>();
        File dataDirRoot = getDataDirRoot(dataDirType);
        File serversDir = new File(dataDirRoot, "servers");
        // listFiles returns null when the servers folder is missing or unreadable, which leaves
        // the list empty.
        File[] files = serversDir.listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory()) {
                    File dir = new File(f, dataDirType.getDirName());
                    if (dir.exists() && dir.isDirectory()) {
                        dirList.add(dir);
                    }
                }
            }
        }
        return dirList;
    }

    /**
     * The custom path is used only for relocatable types and only when it names an existing
     * directory; a blank, missing or non-directory preference falls back to the local app data
     * folder.
     */
    private static File getDataDirRoot(DataDirType dataDirType) {
        File dataDirRoot = null;
        if (dataDirType.canRelocate()) {
            String customDataDirPath = PreferenceManager.rootSettingNode().get("CustomDataDir", null);
            if (customDataDirPath != null && !customDataDirPath.equals("")) {
                File d = new File(customDataDirPath);
                if (d.exists() && d.isDirectory()) {
                    dataDirRoot = d;
                }
            }
        }
        if (dataDirRoot == null) {
            dataDirRoot = getLocalAppDataDir();
        }
        return dataDirRoot;
    }

    public static String getRelaunchCommand() {
        return System.getProperty("com.galvovex.client.launchcommand", null);
    }

    /**
     * Returns 0 when nobody is logged in; getIsolatedDataDir treats any value of 0 or less as no
     * user.
     */
    public synchronized static int getLoginUserId() {
        return account == null ? 0 : account.getId();
    }

    public synchronized static String getLoginUserName() {
        return account == null ? "" : account.getUserName();
    }

    /**
     * 登录时的密码
     */
    public synchronized static String getLogin() {
        // Null rather than an empty string when no account is set.
        return account == null ? null : account.getPwd();
    }

    /**
     * Looks the numeric permission up in the account's permission list; with no account every
     * permission is denied.
     */
    private static Boolean hasPermission(int per) {
        return account != null && account.getPermissionsList().contains(per);
    }

    /**
     * Sets both observable properties before storing the account, so listeners on them run before
     * the account field changes. A non-null account also starts a thread that waits ten seconds
     * and then obtains the FileDownloadManager instance.
     */
    public synchronized static void setLoginInfo(String serverUrl, ClientAccountJson account) {
        SERVER_URL_PROPERTY.set(serverUrl.trim());
        USER_NAME_PROPERTY.set(account == null ? "" : account.getUserName());
        GlobalVars.account = account;

        if (account != null) {
            new Thread(() -> {
                Util.sleep(10, TimeUnit.SECONDS);
                FileDownloadManager.getInstance();
            }).start();
        }
    }

    public static String getEscapedServerUrl() {
        String serverUrl = SERVER_URL_PROPERTY.get();
        if (serverUrl == null || serverUrl.equals(""))
            return null;

        // 去掉前面的 http:// 或者 https://
        int t = serverUrl.indexOf("://");
        if (t != -1) {
            serverUrl = serverUrl.substring(t + 3);
        }

        // 去掉尾部的 /
        if (serverUrl.endsWith("/"))
            serverUrl = serverUrl.substring(0, serverUrl.length() - 1);

        StringBuilder buf = new StringBuilder();

        // 特殊字符会导致 Window 系统无法创建目录， 所以， 下面需要替换掉 Windows 文件系统不支持的字符
        for (int i = 0; i < serverUrl.length(); i++) {
            char c = serverUrl.charAt(i);
            // Windows 文件系统不支持的特殊符号
            if ("\\/:*?\"<>|".indexOf(c) != -1)
                buf.append('_');
            else
                buf.append(c);
        }

        return buf.toString();
    }

    /**
     * 获取领导负责的院系
     */
    public static List<Integer> getLeadDepart() {
        // An empty list is returned when no role data has been set.
        return userRela == null ? new ArrayList<>():userRela.getLeadDepart();
    }

    public static boolean isOrgLeader(){
        return userRela == null ? false : userRela.getIsLeader();
    }

    public static int getCurUserClassifyId() {
        // Both the account and role data must be present; otherwise -1 is returned.
        return account != null && userRela != null ? userRela.getClassifyId():-1;
    }

    /**
     * journalMode picks both the key and the default from the journal variants of the ConfigName;
     * an account map lacking the key still yields that default.
     */
    public static String getAppConfig(boolean journalMode, ConfigName configName) {
        String defaultValue = journalMode ? configName.getJournalDefaultValue() : configName.getDefaultValue();
        String configNameStr = journalMode ? configName.getJournalConfigName() : configName.getConfigName();
        if (account != null && account.getAppConfigs() != null)
            return account.getAppConfigs().getOrDefault(configNameStr, defaultValue);
        return defaultValue;
    }

    /**
     * Chooses journal mode from the fixed client type.
     */
    public static String getAppConfig(ConfigName configName) {
        return getAppConfig(isJournalClient(), configName);
    }

    /**
     * 获取本系统的自定义名称
     * @param customName 自定义字段的Key
     * @return 该自定义字段在本系统上的名称
     */
    public static String getCustomName(CustomNameEnum customName) {
        // The account map is keyed by the enum's value; when no entry exists, the enum's built-in
        // name is used.
        if (account != null && account.getCustomNames() != null) {
            return account.getCustomNames().getOrDefault(customName.getValue(), customName.getName());
        }
        return customName.getName();
    }

    /**
     * Each pass replaces the first ${...} with its looked-up value, or with the trimmed name
     * itself when the map has no entry, then searches again from the start. Example: "Use ${x}"
     * with no entry for x becomes "Use x". If a "${" has no closing brace, the original text is
     * returned unchanged, discarding any replacements already made.
     */
    public static String replaceCustomName(String text) {
        // Builds the shared map on first use so the lookup below never sees null.
        initCustomNameAndAppConfigs();
        StringBuilder buf = new StringBuilder(text);
        while (true) {
            int t1 = buf.indexOf("${");
            if (t1 == -1)
                return buf.toString();
            int t2 = buf.indexOf("}", t1);
            if (t2 == -1)
                return text;
            String name = buf.substring(t1 + 2, t2).trim();
            String value = customNameAndAppCfgs.getOrDefault(name, name);
            buf.replace(t1, t2 + 1, value);
        }
    }

    public static String getCheckPassCustomName() {
        return getCustomName(CustomNameEnum.CHECK_PASS);
    }

    public static String getCheckRefuseCustomName() {
        return getCustomName(CustomNameEnum.CHECK_REFUSE);
    }
    public static String getSubmitCustomName() {
        return getCustomName(CustomNameEnum.SUBMIT);
    }

    public static String getConfirmCustomName() {
        return getCustomName(CustomNameEnum.CONFIRM);
    }

    public static String getFeedbackCustomName() {
        return getCustomName(CustomNameEnum.FEEDBACK);
    }

    public static String getSubmitAndPassCustomName() {
        return getCustomName(CustomNameEnum.SUBMIT_AND_PASS);
    }

    public static String getCheckPassAndIssueCustomName() {
        return getCustomName(CustomNameEnum.CHECK_PASS_AND_ISSUE);
    }

    public static String getCustomColumnTopicNumber() {
        return getAppConfig(ConfigName.CUSTOM_TOPIC_NUMBER);
    }

    public static String getCustomColumnComponent() {
        return getAppConfig(ConfigName.CUSTOM_COMPONENT);
    }

    public static String getCustomColumnDepartment() {
        return getAppConfig(ConfigName.CUSTOM_DEPARTMENT);
    }

    public static String getCustomColumnBookISBN() {
        return getAppConfig(ConfigName.CUSTOM_BOOK_ISBN);
    }

    public static String getCustomColumnHistoryBook() {
        return getAppConfig(ConfigName.CUSTOM_HISTORY_BOOK);
    }

    public static String getFolderNameRule() {
        return getAppConfig(ConfigName.FOLDER_NAMING_RULE);
    }

    public static String getCustomColumnBookNumber() {
        return getAppConfig(ConfigName.CUSTOM_BOOK_NUMBER);
    }

    public static String getCustomColumnBookEdition() {
        return getAppConfig(ConfigName.CUSTOM_EDITION);
    }

    public static String getCustomColumnDesignProjectNumber() {
        return getAppConfig(ConfigName.CUSTOM_DESIGN_PRJ_NUMBER);
    }


    /**
     * A bundle where every key counts as present and a lookup returns the key itself with its
     * ${...} placeholders replaced, so text can be passed in as the key; it lists no keys.
     */
    public static class CustomNameAndAppCfgResBundle extends ResourceBundle {

        private static final ResourceBundle instance;
        static {
            instance = new CustomNameAndAppCfgResBundle();
        }
        public static ResourceBundle getInstance() {
            return instance;
        }

        @Override
        public boolean containsKey(String key) {
            return true;
        }

        @Override
        protected Object handleGetObject(String key) {
            return replaceCustomName(key);
        }

        @Override
        public Enumeration<String> getKeys() {
            return Collections.emptyEnumeration();
        }

    }
    /**
     * Built once by initCustomNameAndAppConfigs and reused afterwards, so it holds the values of
     * the account present at that first call.
     */
    private static Map<String, String> customNameAndAppCfgs;

    public static ResourceBundle getCustomNameAndAppConfigResourceBundle () {
        initCustomNameAndAppConfigs();
        return CustomNameAndAppCfgResBundle.getInstance();
    }

    /**
     * Synchronized so concurrent first callers build the map only once; it holds custom names
     * under their enum values and app configs under their non-journal config names.
     */
    public synchronized static void initCustomNameAndAppConfigs() {
        if (customNameAndAppCfgs == null) {

            customNameAndAppCfgs = new HashMap<>();
            for (CustomNameEnum customNameEnum: CustomNameEnum.values()) {
                String customName = getCustomName(customNameEnum);
                customNameAndAppCfgs.put(customNameEnum.getValue(), customName);
            }

            for (ConfigName configName: ConfigName.values()) {
                String appConfig = getAppConfig(configName);
                // ENABLE_ flags are stored as "true" only when the config value is exactly "1",
                // and "false" for anything else, including null.
                if (configName.name().startsWith("ENABLE_")) {
                    customNameAndAppCfgs.put(configName.getConfigName(), "1".equals(appConfig) ? "true" : "false");
                } else {
                    customNameAndAppCfgs.put(configName.getConfigName(), appConfig);
                }
            }

        }

    }

    /**
     * These capability checks read the account directly, with no fallback when it is absent.
     */
    public static boolean canHDPrint() {
        return account.isHdPrint();
    }
    public static boolean canLatticePrinter() {
        return account.isLatticePrinter();
    }
    public static boolean canPdfPrinter() {
        return account.isPdfPrinter();
    }
    public static boolean canAnnotation() {
        return account.isAnnotation();
    }
    public static boolean canCompare() {
        return account.getCompare();
    }
    public static boolean canSurfaceCompare() {
        return account.isSurfaceCompare();
    }
    public static boolean canCompareMaterial() {
        return account.getCompareMaterial();
    }
    public static boolean canContentSearch() {
        return account.isContentSearch();
    }
    public static boolean needCheckTypesetFile() {
        return account.isCheckTypesetFile();
    }

    /**
     * Returns 0 when no account is set.
     */
    public static int getHomePageId() {
        return account == null ? 0 : account.getHomePageId();
    }
    
    /**
     * Stores the role data separately from the account set by the other setLoginInfo; the two can
     * be updated independently.
     */
    public static void setLoginInfo(UserRelaJson data) {
        userRela = data;
    }

    public static boolean hasPermission(Permission permission) {
        return hasPermission(permission.getValue());
    }

    public static boolean noPermission(Permission permission) {
        return !hasPermission(permission.getValue());
    }

    /**
     * With no permissions given the result is false, while hasAllPermissions below returns true
     * for an empty list.
     */
    public static boolean hasAnyPermission(Permission... permissions) {
        return hasAnyPermission(Arrays.asList(permissions));
    }

    public static boolean hasAnyPermission(List<Permission> permissions) {
        for (Permission permission: permissions) {
            if (hasPermission(permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasAllPermissions(Permission... permissions) {
        for (Permission permission: permissions) {
            if (noPermission(permission)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sources are tried in order: the buildNumber system property; a "buildnumber" file two levels
     * above the code location, used only when it holds a positive value; that folder's own name
     * parsed as a number; a "buildnumber" file next to the relaunch command. 0 is returned when
     * all fail.
     */
    public static long getCurrentBuildNumber() {
        try {
            return Long.parseLong(System.getProperty("com.galvovex.client.buildNumber", ""));
        } catch (NumberFormatException e) {
            try {
                File jarFile = new File(GlobalVars.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
                File buildDir = jarFile.getParentFile().getParentFile();
                File buildNumberFile = new File(buildDir, "buildnumber");
                if (buildNumberFile.exists() && buildNumberFile.isFile()) {
                    long bn = readBuildNumberFromFile(buildNumberFile);
                    if (bn > 0)
                        return bn;
                }
                if (buildDir.exists() && buildDir.isDirectory()) {
                    return Long.parseLong(buildDir.getName());
                }
            } catch (Exception e1) {
                // A folder name that is not a number is an expected miss and is skipped silently;
                // other failures are printed before falling through.
                if (!(e1 instanceof NumberFormatException))
                    e1.printStackTrace();
            }

            String relaunchCommand = getRelaunchCommand();
            if (relaunchCommand != null) {
                File commandFile = new File(relaunchCommand);
                File exeDirBuildNumberFile = new File(commandFile.getParentFile(), "buildnumber");
                if (exeDirBuildNumberFile.exists()) {
                    return readBuildNumberFromFile(exeDirBuildNumberFile);
                }
            }

            return 0L;
        }
    }

    /**
     * Only the first line is parsed; a missing file, an empty file or non-numeric text all give 0.
     */
    private static long readBuildNumberFromFile(File buildNumberFile) {
        try {
            List<String> lines = Files.readAllLines(buildNumberFile.toPath());
            return Long.parseLong(lines.get(0));
        } catch (Exception exp) {
            return 0L;
        }
    }

    public synchronized static boolean isExternalDownloadToolUsable() {
        return externalDownloadToolUsable;
    }

    public synchronized static void setExternalDownloadToolUsable(boolean externalDownloadToolUsable) {
        GlobalVars.externalDownloadToolUsable = externalDownloadToolUsable;
    }

    /**
     * The file is read as GBK, one setting per line, with the key separated from its value by a
     * space or a tab. The first matching line wins and its value is trimmed; a missing file, an
     * unreadable file or no match returns defaultValue.
     */
    public synchronized static String getLocalSettingValue(String key, String defaultValue) {
        File localAppDataDir = getLocalAppDataDir();
        File settingFile = new File(localAppDataDir, "LocalSettings.config");
        if (settingFile.exists()) {
            try {
                String prefix1 = key + " ";
                String prefix2 = key + "\t";
                List<String> settingLines = Files.readAllLines(settingFile.toPath(), Charset.forName("GBK"));
                for (String settingLine: settingLines) {
                    settingLine = settingLine.trim();
                    if (settingLine.startsWith(prefix1) || settingLine.startsWith(prefix2)) {
                        // Cutting at prefix1's length also works for tab-separated lines, since
                        // both prefixes are one character longer than the key.
                        return settingLine.substring(prefix1.length()).trim();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            return defaultValue;
        } else {
            return defaultValue;
        }
    }

    /**
     * Reads all lines, replaces every line that matches the key with "key value" using a space
     * separator, or appends one when none matches, then rewrites the whole file. If reading fails
     * the list stays empty, so the rewritten file holds only this setting.
     */
    public synchronized static void setLocalSettingValue(String key, String value) {
        File localAppDataDir = getLocalAppDataDir();
        File settingFile = new File(localAppDataDir, "LocalSettings.config");
        List<String> settingLines = new ArrayList<>();
        if (settingFile.exists()) {
            try {
                settingLines = Files.readAllLines(settingFile.toPath(), Charset.forName("GBK"));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        String prefix1 = key + " ";
        String prefix2 = key + "\t";
        boolean found = false;
        // A ListIterator is used so matching lines can be replaced in place while walking the
        // list.
        ListIterator<String> iterator = settingLines.listIterator();
        while (iterator.hasNext()) {
            String settingLine = iterator.next().trim();
            if (settingLine.startsWith(prefix1) || settingLine.startsWith(prefix2)) {
                iterator.set(prefix1 + value);
                found = true;
            }
        }
        if (!found) {
            settingLines.add(prefix1 + value);
        }
        try {
            // Lines are written in GBK, the same charset both readers use to parse them.
            Files.write(settingFile.toPath(), settingLines, Charset.forName("GBK"), StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}

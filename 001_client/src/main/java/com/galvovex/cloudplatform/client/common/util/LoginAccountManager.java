/*
 * Keeps the saved login accounts as an in-memory list that is mirrored into the login preferences
 * node, and encrypts and decrypts their passwords. The constructor loads the children of
 * "accounts" sorted by their numeric names. Each change rewrites every child from the list as 0 to
 * n-1 through storeAccounts. Passwords are encrypted with AES-GCM under a key derived from the
 * client id and the operating-system user name, so a stored value decrypts only for the same
 * installation id and local user. The client id is created and flushed on first use, and getKey
 * calls getClientId before building the key.
 */
package com.galvovex.cloudplatform.client.common.util;

import com.galvovex.cloudplatform.client.common.PreferenceManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import javafx.scene.control.Alert;
import javafx.stage.Stage;

/**
 * The saved login accounts, this client's id, and the encryption of saved passwords.
 * <p>
 * Everything is kept in the login preferences node: the id under "clientId", the accounts as
 * child nodes of "accounts" (0, 1, ... in list order). Passwords are stored encrypted with AES-GCM
 * under a key derived from the client id and the local user name.
 */
public class LoginAccountManager {
    private static final String CLIENT_ID_KEY = "clientId";
    private static final String ACCOUNTS_NODE = "accounts";
    private static final String NAME_KEY = "name";
    private static final String SERVER_URL_KEY = "serverUrl";
    private static final String USER_NAME_KEY = "userName";
    private static final String PASSWORD_KEY = "password";

    private static final String CIPHER = "AES/GCM/NoPadding";
    private static final int IV_LENGTH = 12;
    private static final int TAG_LENGTH_BITS = 128;

    private static LoginAccountManager instance;

    /**
     * Read once when the instance is built, so all reads and writes of this instance go to that
     * node.
     */
    private final Preferences loginNode = PreferenceManager.loginNode();
    /**
     * The source for storeAccounts: its order becomes the stored child index order.
     */
    private final List<LoginAccount> accounts = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private String clientId;
    /**
     * Computed lazily by getKey and then cached; it depends on clientId, so building it creates
     * the id if needed.
     */
    private SecretKey key;

    public static synchronized LoginAccountManager getInstance() {
        if (instance == null) {
            instance = new LoginAccountManager();
        }
        return instance;
    }

    private LoginAccountManager() {
        loadAccounts();
    }

    /**
     * The id of this client installation, made once and kept in the preferences.
     */
    public synchronized String getClientId() {
        if (clientId == null) {
            // An empty default means no id has been stored yet.
            String id = loginNode.get(CLIENT_ID_KEY, "");
            if (id.isEmpty()) {
                id = UUID.randomUUID().toString();
                loginNode.put(CLIENT_ID_KEY, id);
                // Flushing here writes the new id at once; storeAccounts flushes only the accounts
                // child node.
                flush(loginNode);
            }
            clientId = id;
        }
        return clientId;
    }

    /**
     * The saved accounts, in the order they were added (read-only).
     */
    public List<LoginAccount> getLoginAccounts() {
        // A live view, so it shows later adds and deletes.
        return Collections.unmodifiableList(accounts);
    }

    /**
     * Adds an account with the password given in plain text (it is stored encrypted) and saves the
     * list.
     */
    public LoginAccount addAccount(String name, String serverUrl, String userName, String password) {
        LoginAccount account = new LoginAccount();
        account.setName(name);
        account.setServerUrl(serverUrl);
        account.setUserName(userName);
        // Stored encrypted, so getPassword returns the Base64 form and callers need
        // decryptPassword to get the plain password.
        account.setPassword(encryptPassword(password));
        accounts.add(account);
        saveAccounts();
        return account;
    }

    public void deleteAccount(LoginAccount account) {
        // LoginAccount does not override equals, so only the same instance, as taken from
        // getLoginAccounts, is removed; otherwise nothing is saved.
        if (accounts.remove(account)) {
            saveAccounts();
        }
    }

    /**
     * Writes the account list to the preferences.
     */
    public void saveAccounts() {
        storeAccounts();
    }

    /**
     * After a successful login: updates the password of the saved account for this server and
     * user, or adds an account for them, and saves the list. A failure to save is shown over the
     * stage.
     */
    public void saveLoginAccount(Stage stage, String serverUrl, String userName, String password) {
        LoginAccount account = null;
        for (LoginAccount a : accounts) {
            if (sameServer(a.getServerUrl(), serverUrl) && userName.equals(a.getUserName())) {
                account = a;
                break;
            }
        }

        if (account == null) {
            account = new LoginAccount();
            // An empty name makes toString show only "user - server".
            account.setName("");
            account.setServerUrl(serverUrl);
            account.setUserName(userName);
            accounts.add(account);
        }
        // Each call encrypts with a fresh IV, so the stored value changes even when the password
        // is the same.
        account.setPassword(encryptPassword(password));

        // On failure the in-memory list has already changed; only the preferences keep the old
        // state.
        if (!storeAccounts()) {
            FXUtil.showAlert(Alert.AlertType.ERROR, stage, "保存登录账号失败!");
        }
    }

    /**
     * The password encrypted (Base64 of IV and AES-GCM cipher text); "" for an empty password.
     */
    public String encryptPassword(String password) {
        // An empty value maps back to "" in decryptPassword, so empty passwords round-trip.
        if (password == null || password.isEmpty()) {
            return "";
        }
        try {
            // A fresh random 12-byte IV for each encryption; GCM needs a different IV for every
            // message under the same key.
            byte[] iv = new byte[IV_LENGTH];
            random.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, iv));
            byte[] encrypted = cipher.doFinal(password.getBytes(StandardCharsets.UTF_8));
            // The layout is the IV followed by the cipher text with its 16-byte tag; a 5-byte
            // password gives 12+5+16 = 33 bytes, which is 44 Base64 characters.
            return Base64.getEncoder().encodeToString(
                    ByteBuffer.allocate(iv.length + encrypted.length).put(iv).put(encrypted).array());
        } catch (GeneralSecurityException e) {
            // Unchecked, so it propagates through addAccount and saveLoginAccount.
            throw new IllegalStateException("Password encryption failed", e);
        }
    }

    /**
     * The plain password of a value made by encryptPassword; "" when the value is empty or cannot
     * be decrypted here (made elsewhere, or changed).
     */
    public String decryptPassword(String encryptedPassword) {
        if (encryptedPassword == null || encryptedPassword.isEmpty()) {
            return "";
        }
        try {
            byte[] data = Base64.getDecoder().decode(encryptedPassword);
            // A value no longer than the IV holds no cipher text. Values that are too short for
            // the tag fail in doFinal and are caught below.
            if (data.length <= IV_LENGTH) {
                return "";
            }
            Cipher cipher = Cipher.getInstance(CIPHER);
            // The IV is read back from the first 12 bytes, matching the layout made by
            // encryptPassword.
            cipher.init(Cipher.DECRYPT_MODE, getKey(), new GCMParameterSpec(TAG_LENGTH_BITS, data, 0, IV_LENGTH));
            byte[] plain = cipher.doFinal(data, IV_LENGTH, data.length - IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException e) {
            Util.getLogger("LoginAccountManager").warning("Cannot decrypt a saved password: " + e);
            return "";
        }
    }

    private synchronized SecretKey getKey() throws GeneralSecurityException {
        if (key == null) {
            // SHA-256 gives 32 bytes, so the key is AES-256.
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(getClientId().getBytes(StandardCharsets.UTF_8));
            // The zero byte separates the two parts, so id "ab" with user "c" gives a different
            // key than id "a" with user "bc".
            sha256.update((byte) 0);
            sha256.update(System.getProperty("user.name", "").getBytes(StandardCharsets.UTF_8));
            key = new SecretKeySpec(sha256.digest(), "AES");
        }
        return key;
    }

    private void loadAccounts() {
        accounts.clear();
        try {
            Preferences accountsNode = loginNode.node(ACCOUNTS_NODE);
            // The order of childrenNames is not specified, so the names are sorted by their
            // numeric value. List.sort is stable, so non-numeric names, placed last, keep their
            // listed order.
            List<String> childNames = new ArrayList<>(List.of(accountsNode.childrenNames()));
            childNames.sort((a, b) -> Integer.compare(parseIndex(a), parseIndex(b)));
            for (String childName : childNames) {
                Preferences node = accountsNode.node(childName);
                LoginAccount account = new LoginAccount();
                // Missing keys read as "" instead of null.
                account.setName(node.get(NAME_KEY, ""));
                account.setServerUrl(node.get(SERVER_URL_KEY, ""));
                account.setUserName(node.get(USER_NAME_KEY, ""));
                account.setPassword(node.get(PASSWORD_KEY, ""));
                accounts.add(account);
            }
        } catch (BackingStoreException e) {
            Util.getLogger("LoginAccountManager").warning("Failed to read saved login accounts: " + e);
        }
    }

    private boolean storeAccounts() {
        try {
            Preferences accountsNode = loginNode.node(ACCOUNTS_NODE);
            // Every old child is removed first, so a shorter list leaves no stale entries: after
            // deleting one of three accounts, only 0 and 1 remain.
            for (String childName : accountsNode.childrenNames()) {
                accountsNode.node(childName).removeNode();
            }
            for (int i = 0; i < accounts.size(); i++) {
                LoginAccount account = accounts.get(i);
                Preferences node = accountsNode.node(String.valueOf(i));
                node.put(NAME_KEY, nullToEmpty(account.getName()));
                node.put(SERVER_URL_KEY, nullToEmpty(account.getServerUrl()));
                node.put(USER_NAME_KEY, nullToEmpty(account.getUserName()));
                node.put(PASSWORD_KEY, nullToEmpty(account.getPassword()));
            }
            // A single flush writes both the removals and the new children.
            accountsNode.flush();
            return true;
        } catch (BackingStoreException | IllegalStateException e) {
            Util.getLogger("LoginAccountManager").warning("Failed to save login accounts: " + e);
            return false;
        }
    }

    private static boolean sameServer(String url1, String url2) {
        return normalizeUrl(url1).equals(normalizeUrl(url2));
    }

    private static String normalizeUrl(String url) {
        String s = nullToEmpty(url).trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s.toLowerCase(Locale.ROOT);
    }

    private static int parseIndex(String name) {
        try {
            return Integer.parseInt(name);
        } catch (NumberFormatException e) {
            // Puts any non-numeric child name after all the numbered ones.
            return Integer.MAX_VALUE;
        }
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }

    /**
     * A failure is only logged; the caller keeps its in-memory value for this session.
     */
    private static void flush(Preferences node) {
        try {
            node.flush();
        } catch (BackingStoreException e) {
            Util.getLogger("LoginAccountManager").warning("Failed to save preferences: " + e);
        }
    }
}

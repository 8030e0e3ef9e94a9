package com.galvovex.cloudplatform.client.common.util;

/**
 * A saved login: a display name, the server URL, the user name and the password in the
 * encrypted form of LoginAccountManager.encryptPassword.
 */
public class LoginAccount {
    private String name;
    private String serverUrl;
    private String userName;
    private String password;

    public String getName() {
        // Holds the encrypted form. A plain password stored here decrypts to "" in
        // decryptPassword.
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * "name (user - server)", or "user - server" when the account has no name.
     */
    @Override
    public String toString() {
        // A null user name or server URL shows as "null"; a null or empty name leaves out the
        // parentheses.
        String login = userName + " - " + serverUrl;
        return Util.isNullOrEmpty(name) ? login : name + " (" + login + ")";
    }
}

/*
 * FTP connection details as five strings (host, user, password, port and remote path), each stored
 * and returned unchanged.
 */
package com.galvovex.mrp.web.jsonEntity;

public class FTPPathJson {

    private String ftpHost;
    private String ftpUser;
    private String ftpPass;
    /**
     * The port is a String, not a number, so a caller needing an int must parse it and handle bad
     * or missing text.
     */
    private String ftpPort;
    private String ftpPath;

    public String getFtpHost() {
        return ftpHost;
    }

    public void setFtpHost(String ftpHost) {
        this.ftpHost = ftpHost;
    }

    public String getFtpUser() {
        return ftpUser;
    }

    public void setFtpUser(String ftpUser) {
        this.ftpUser = ftpUser;
    }

    public String getFtpPass() {
        return ftpPass;
    }

    public void setFtpPass(String ftpPass) {
        this.ftpPass = ftpPass;
    }

    public String getFtpPort() {
        return ftpPort;
    }

    public void setFtpPort(String ftpPort) {
        this.ftpPort = ftpPort;
    }

    public String getFtpPath() {
        return ftpPath;
    }

    public void setFtpPath(String ftpPath) {
        this.ftpPath = ftpPath;
    }
}

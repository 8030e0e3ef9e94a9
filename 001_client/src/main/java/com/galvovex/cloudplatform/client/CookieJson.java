/*
 * Converts between an HttpClient Cookie and a plain bean that can cross a process boundary. The
 * Cookie constructor copies every attribute across, turning the Date expiry into epoch
 * milliseconds, and toApacheHttpClientCookie rebuilds a cookie from those fields in the other
 * direction. The no-argument constructor and the getter/setter pairs give the bean shape a JSON
 * mapper fills field by field before toApacheHttpClientCookie is called.
 */
package com.galvovex.cloudplatform.client;

import java.util.Date;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie2;

/**
 * JSON form of an HttpClient cookie, passed hex-encoded as a list in the launch URL ("cookies"
 * parameter) so a restarted or launched client gets the same session. The expiry is in
 * milliseconds since the epoch, null for a session cookie.
 */
public class CookieJson {
    private String name;
    private String value;
    private String domain;
    private String path;
    /**
     * Boxed so an absent expiry stays null through the round trip; a primitive would default to 0,
     * and new Date(0) is an expiry at the epoch, which marks the cookie expired on arrival.
     */
    private Long expiryDate;
    private boolean secure;
    private int version;
    private String comment;
    private String commentURL;
    private int[] ports;

    public CookieJson() {
    }

    public CookieJson(Cookie cookie) {
        this.name = cookie.getName();
        this.value = cookie.getValue();
        this.domain = cookie.getDomain();
        this.path = cookie.getPath();
        // Example: an expiry Date one second after the epoch is stored as 1000, and
        // toApacheHttpClientCookie turns 1000 back into that Date.
        this.expiryDate = cookie.getExpiryDate() == null ? null : cookie.getExpiryDate().getTime();
        this.secure = cookie.isSecure();
        this.version = cookie.getVersion();
        this.comment = cookie.getComment();
        this.commentURL = cookie.getCommentURL();
        this.ports = cookie.getPorts();
    }

    /**
     * Built the same way as the cookies PersistentCookieStore loads from preferences.
     */
    public Cookie toApacheHttpClientCookie() {
        // BasicClientCookie2 is used because it takes the ports and comment URL; the plain
        // BasicClientCookie has no setters for them, so those two fields would be lost.
        BasicClientCookie2 cookie = new BasicClientCookie2(name, value);
        cookie.setDomain(domain);
        cookie.setPath(path);
        cookie.setExpiryDate(expiryDate == null ? null : new Date(expiryDate));
        cookie.setSecure(secure);
        cookie.setVersion(version);
        cookie.setComment(comment);
        cookie.setCommentURL(commentURL);
        cookie.setPorts(ports);
        return cookie;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDomain() {
        return domain;
    }

    public void setDomain(String domain) {
        this.domain = domain;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public Long getExpiryDate() {
        return expiryDate;
    }

    public void setExpiryDate(Long expiryDate) {
        this.expiryDate = expiryDate;
    }

    public boolean isSecure() {
        return secure;
    }

    public void setSecure(boolean secure) {
        this.secure = secure;
    }

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getCommentURL() {
        return commentURL;
    }

    public void setCommentURL(String commentURL) {
        this.commentURL = commentURL;
    }

    public int[] getPorts() {
        return ports;
    }

    public void setPorts(int[] ports) {
        this.ports = ports;
    }
}

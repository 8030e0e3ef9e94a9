/*
 * Keeps HTTP cookies in memory and persists those with an expiry in child nodes of a Preferences
 * node, one node per cookie. One list of CookieWrapper pairs backs two views: this class serves
 * HttpClient, and the inner JavaCookieStore serves java.net code. All access goes through one
 * lock. The list is loaded from the preference nodes lazily on first use. A second map records
 * which node holds each persisted cookie, so removals delete the matching node. Adding a cookie
 * first evicts any stored one with the same domain, name and path.
 */
package com.galvovex.cloudplatform.client.service;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.util.Util;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.http.client.CookieStore;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.impl.cookie.BasicClientCookie2;

/**
 * 将cookies持久化到{@link Preferences Preferences}中的{@link CookieStore CookieStore}。
 */
public class PersistentCookieStore implements CookieStore {

    /**
     * Gives the java.net.CookieStore view of the same list, map and lock. Cookies added here are
     * wrapped with the URI they arrived for, and the new-cookie callback is not invoked.
     */
    class JavaCookieStore implements java.net.CookieStore {

        @Override
        public void add(URI uri, HttpCookie cookie) {
            synchronized (lock) {
                loadCookiesFromPrefNode();
                CookieWrapper cookieWrapper = new CookieWrapper(cookie, getEffectiveURI(uri));
                removeOldCookie(cookieWrapper);
                cookies.add(cookieWrapper);
                // 不保存会话cookie
                if (cookie.getMaxAge() != -1) {
                    saveCookie(cookieWrapper);
                }
            }
        }

        @Override
        public List<HttpCookie> get(URI uri) {
            synchronized (lock) {
                URI effectiveURI = getEffectiveURI(uri);
                loadCookiesFromPrefNode();
                // A cookie matches if it was filed under the same scheme-and-host URI or if its
                // domain matches the request host. Expired ones are dropped from the result but
                // stay in the list until cleared.
                return cookies.stream()
                        .filter(cookie -> (cookie.getUri() != null && cookie.getUri().equals(effectiveURI)) || HttpCookie
                                .domainMatches(cookie.getJavaNetCookie().getDomain(), effectiveURI.getHost()))
                        .map(CookieWrapper::getJavaNetCookie)
                        .filter(cookie -> !cookie.hasExpired())
                        .collect(Collectors.toList());
            }
        }

        @Override
        public List<HttpCookie> getCookies() {
            synchronized (lock) {
                loadCookiesFromPrefNode();
                return cookies.stream().map(CookieWrapper::getJavaNetCookie).filter(cookie -> !cookie.hasExpired())
                        .collect(Collectors.toList());
            }
        }

        @Override
        public List<URI> getURIs() {
            synchronized (lock) {
                loadCookiesFromPrefNode();
                List<URI> uris = new ArrayList<>();
                // Distinct non-null URIs in insertion order. Cookies whose URI could not be built
                // are skipped.
                for (CookieWrapper cookieWrapper : cookies) {
                    URI uri = cookieWrapper.getUri();
                    if (uri != null && !uris.contains(uri)) {
                        uris.add(uri);
                    }
                }
                return uris;
            }
        }

        @Override
        public boolean remove(URI uri, HttpCookie cookie) {
            synchronized (lock) {
                loadCookiesFromPrefNode();
                for (Iterator<CookieWrapper> iter = cookies.iterator(); iter.hasNext(); ) {
                    CookieWrapper wrapper = iter.next();
                    // Matches by reference to the stored HttpCookie object, not by value, and the
                    // uri argument is not consulted. Only the first match is removed.
                    if (wrapper.getJavaNetCookie() == cookie) {
                        iter.remove();
                        String prefNodeName = cookiePrefNodeNameMap.remove(wrapper);
                        if (prefNodeName != null) {
                            try {
                                cookieNode.node(prefNodeName).removeNode();
                            } catch (BackingStoreException e) {
                                e.printStackTrace();
                            }
                        }
                        return true;
                    }
                }
                return false;
            }
        }

        @Override
        public boolean removeAll() {
            // Delegates to the outer clear, so the list, the map and every stored preference node
            // are wiped; always reports true.
            clear();
            return true;
        }

        private URI getEffectiveURI(URI uri) {
            URI effectiveURI = null;
            try {
                effectiveURI = new URI("http", uri.getHost(), null, null, null);
            } catch (URISyntaxException ignored) {
                effectiveURI = uri;
            }
            return effectiveURI;
        }
    }

    /**
     * Guards the cookie list and node-name map across both store views.
     */
    private final Object lock = new Object();

    private Preferences cookieNode = PreferenceManager.cookieNode();

    /**
     * Null until the first load; clear empties it but never resets it to null.
     */
    private List<CookieWrapper> cookies;

    /**
     * Only cookies with a preference node have an entry. CookieWrapper does not override equals or
     * hashCode, so entries are found by wrapper identity.
     */
    private Map<CookieWrapper, String> cookiePrefNodeNameMap;

    private JavaCookieStore javaCookieStore = new JavaCookieStore();

    /**
     * Called with the raw cookie on every addCookie, while the lock is held.
     */
    private Consumer<Cookie> newCookieCallback;

    public void setNewCookieCallback(Consumer<Cookie> newCookieCallback) {
        this.newCookieCallback = newCookieCallback;
    }

    private void loadCookiesFromPrefNode() {
        synchronized (lock) {
            // Loads only once per instance. A child node that fails to read or convert is logged
            // and skipped, so one bad entry does not block the rest.
            if (cookies == null) {
                cookies = new ArrayList<>();
                cookiePrefNodeNameMap = new HashMap<>();
                try {
                    for (String child : cookieNode.childrenNames()) {
                        try {
                            Cookie cookie = loadCookie(child);
                            if (cookie != null) {
                                CookieWrapper cookieWrapper = new CookieWrapper(cookie);
                                cookies.add(cookieWrapper);
                                cookiePrefNodeNameMap.put(cookieWrapper, child);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (BackingStoreException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 把cookie保存到一个随机命名的子节点中
     */
    private void saveCookie(CookieWrapper cookieWrapper) {
        // A random UUID without dashes gives a 32-character node name, so cookies that share a
        // name never collide.
        String prefNodeName = UUID.randomUUID().toString().replaceAll(Pattern.quote("-"), "");
        Cookie cookie = cookieWrapper.getHttpClientCookie();
        cookiePrefNodeNameMap.put(cookieWrapper, prefNodeName);

        String domain = cookie.getDomain();
        Date expiryDate = cookie.getExpiryDate();
        String name = cookie.getName();
        String path = cookie.getPath();
        String value = cookie.getValue();
        int[] ports = cookie.getPorts();
        int version = cookie.getVersion();
        String comment = cookie.getComment();
        String commentUrl = cookie.getCommentURL();
        Preferences pref = cookieNode.node(prefNodeName);
        pref.put("domain", domain);
        // -1 marks no expiry; loadCookie treats any value of zero or less as no expiry.
        pref.putLong("expiryDate", expiryDate == null ? -1 : expiryDate.getTime());
        pref.put("name", name);
        pref.put("path", path);
        pref.put("value", value);
        pref.putInt("version", version);
        // Preferences.put rejects null values, so absent comments are stored as empty strings.
        // They come back as empty strings, not null.
        pref.put("comment", Objects.toString(comment, ""));
        pref.put("commentUrl", Objects.toString(commentUrl, ""));

        // With no ports, no "ports" key is written, and loading then leaves the ports unset. The
        // secure flag is not among the saved keys.
        if (ports != null) {
            StringJoiner sj = new StringJoiner(",");
            for (int port : ports) {
                sj.add(String.valueOf(port));
            }
            pref.put("ports", sj.toString());
        }
    }

    /**
     * 由{@link #saveCookie(CookieWrapper)}保存
     */
    private Cookie loadCookie(String prefNodeName) {
        Preferences pref = cookieNode.node(prefNodeName);

        String domain = pref.get("domain", "");
        long expiryDateLong = pref.getLong("expiryDate", -1);
        Date expiryDate = expiryDateLong > 0 ? new Date(expiryDateLong) : null;
        String name = pref.get("name", "");
        String path = pref.get("path", "");
        String value = pref.get("value", "");
        String portsStr = pref.get("ports", null);
        int version = pref.getInt("version", 0);
        String comment = pref.get("comment", null);
        String commentUrl = pref.get("commentUrl", null);

        // Nodes without a name or domain are treated as unreadable and produce no cookie.
        if (Util.isNullOrEmpty(name) || Util.isNullOrEmpty(domain)) {
            return null;
        }
        BasicClientCookie2 cookie = new BasicClientCookie2(name, value);
        cookie.setDomain(domain);
        cookie.setExpiryDate(expiryDate);
        cookie.setPath(path);
        cookie.setVersion(version);
        cookie.setComment(comment);
        cookie.setCommentURL(commentUrl);

        if (portsStr != null && !portsStr.isEmpty()) {
            try {
                StringTokenizer st = new StringTokenizer(portsStr, ",");
                int[] ports = new int[st.countTokens()];
                for (int i = 0; st.hasMoreTokens(); ) {
                    // Tokens are not trimmed here, unlike in CookieWrapper. Any bad number drops
                    // the whole port list.
                    ports[i++] = Integer.parseInt(st.nextToken());
                }
                cookie.setPorts(ports);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                cookie.setPorts(null);
            }
        }

        return cookie;
    }

    /**
     * Null-safe: two nulls are equal, and a null never equals a non-null string.
     */
    private boolean equalsIgnoreCase(String s, String t) {
        if (s == t) return true;
        if ((s != null) && (t != null)) {
            return s.equalsIgnoreCase(t);
        }
        return false;
    }

    private void removeOldCookie(CookieWrapper cookieWrapper) {
        synchronized (lock) {
            Cookie httpClientCookie = cookieWrapper.getHttpClientCookie();
            for (Iterator<CookieWrapper> iterator = cookies.iterator(); iterator.hasNext(); ) {

                CookieWrapper cookieWrapperInList = iterator.next();
                Cookie cookieInList = cookieWrapperInList.getHttpClientCookie();
                // A cookie's identity is its domain and name, both case-insensitive, plus an exact
                // path where two null paths count as equal. Every stored match is removed, along
                // with its node.
                if (equalsIgnoreCase(httpClientCookie.getDomain(), cookieInList.getDomain())
                        && equalsIgnoreCase(httpClientCookie.getName(), cookieInList.getName())
                        && Objects.equals(httpClientCookie.getPath(), cookieInList.getPath())) {
                    iterator.remove();

                    String prefNodeName = cookiePrefNodeNameMap.get(cookieWrapperInList);
                    if (prefNodeName != null) {
                        cookiePrefNodeNameMap.remove(cookieWrapperInList);
                        try {
                            cookieNode.node(prefNodeName).removeNode();
                        } catch (BackingStoreException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public JavaCookieStore getJavaCookieStore() {
        return javaCookieStore;
    }

    @Override
    public void addCookie(Cookie cookie) {
        synchronized (lock) {
            loadCookiesFromPrefNode();
            CookieWrapper cookieWrapper = new CookieWrapper(cookie);
            removeOldCookie(cookieWrapper);
            cookies.add(cookieWrapper);
            // 不保存会话cookie
            if (cookie.getExpiryDate() != null) {
                saveCookie(cookieWrapper);
            }
            if (newCookieCallback != null) {
                newCookieCallback.accept(cookie);
            }
        }
    }

    @Override
    public void clear() {
        synchronized (lock) {
            // Runs without loading first and deletes every child node, including ones never
            // loaded. If the list was still unloaded, a later load finds nothing.
            try {
                if (cookies != null) cookies.clear();
                if (cookiePrefNodeNameMap != null) cookiePrefNodeNameMap.clear();
                for (String child : cookieNode.childrenNames()) {
                    cookieNode.node(child).removeNode();
                }
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean clearExpired(Date date) {
        synchronized (lock) {
            loadCookiesFromPrefNode();
            boolean purged = false;
            for (Iterator<CookieWrapper> iterator = cookies.iterator(); iterator.hasNext(); ) {
                CookieWrapper cookieWrapper = iterator.next();
                Cookie cookie = cookieWrapper.getHttpClientCookie();
                // Judged by the HttpClient cookie's expiry date against the given date. Session
                // cookies have no date and are never purged here.
                if (cookie.isExpired(date)) {
                    iterator.remove();

                    String prefNodeName = cookiePrefNodeNameMap.get(cookieWrapper);
                    if (prefNodeName != null) {
                        cookiePrefNodeNameMap.remove(cookieWrapper);
                        Preferences node = cookieNode.node(prefNodeName);
                        try {
                            node.removeNode();
                        } catch (BackingStoreException e) {
                            e.printStackTrace();
                        }
                    }

                    purged = true;
                }
            }
            return purged;
        }

    }

    /**
     * 返回的列表并不是原始的，而是一份拷贝。
     */
    @Override
    public List<Cookie> getCookies() {
        synchronized (lock) {
            loadCookiesFromPrefNode();
            // Includes expired cookies, unlike the java.net view, and the list holds the stored
            // Cookie objects themselves.
            return cookies.stream().map(CookieWrapper::getHttpClientCookie).collect(Collectors.toList());
        }
    }

    /**
     * 添加名为"user"的cookie
     */
    public void addShareCookie(String domain, Date expiryDate, String path, String value) {
        // Goes through addCookie, so a null expiryDate makes this a session-only cookie and the
        // callback still fires.
        BasicClientCookie cookie = new BasicClientCookie("user", value);
        cookie.setDomain(domain);
        cookie.setExpiryDate(expiryDate);
        cookie.setPath(path);
        addCookie(cookie);
    }
}

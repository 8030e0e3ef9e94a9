/*
 * Pairs one Apache HttpClient Cookie with an equivalent java.net.HttpCookie and the URI it is
 * filed under, so the same cookie can be served through either cookie-store interface. Each
 * constructor takes one form and builds the other by copying name, value, domain, path, secure
 * flag, version, comment, comment URL and ports. The two expiry models are converted against the
 * current clock. Both objects are final and built once, so later changes to one are not mirrored
 * in the other.
 */
package com.galvovex.cloudplatform.client.service;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.StringJoiner;
import java.util.StringTokenizer;

import org.apache.http.cookie.Cookie;
import org.apache.http.impl.cookie.BasicClientCookie2;

/**
 * 封装了{@link org.apache.http.client.HttpClient HttpClient}的{@link Cookie Cookie}和{@link java.net.HttpCookie java.net.HttpCookie}，对这两者进行转换。
 * 
 * <p>封装了此对象的{@link java.net.CookieStore java.net.CookieStore}中的方法本质上是操作{@link org.apache.http.client.CookieStore org.apache.http.client.CookieStore}。
 * {@link java.net.CookieStore java.net.CookieStore}添加一个cookie时，会关联一个URI。需要在此记录每个cookie的URI。
 * 
 * @see PersistentCookieStore.JavaCookieStore
 * @see PersistentCookieStore
 */
class CookieWrapper {
    
    /**
     * Null when the domain cannot form a URI; the store's lookups by URI then fall back to domain
     * matching.
     */
    private final URI uri;
    
    private final Cookie httpClientCookie;
    
    private final HttpCookie javaNetCookie;
    
    /**
     * 把{@code HttpClientCookie}转换为{@code JavaNetCookie}
     */
    CookieWrapper(Cookie cookie) {
        this.httpClientCookie = cookie;
        
        URI effectiveURI;
        try {
            effectiveURI = new URI("http", cookie.getDomain(), null, null, null);
        } catch (URISyntaxException e) {
            effectiveURI = null;
            e.printStackTrace();
        }
        this.uri = effectiveURI;
        
        this.javaNetCookie = new HttpCookie(cookie.getName(), cookie.getValue());
        javaNetCookie.setDomain(cookie.getDomain());
        javaNetCookie.setPath(cookie.getPath());
        javaNetCookie.setSecure(cookie.isSecure());
        javaNetCookie.setVersion(cookie.getVersion());
        javaNetCookie.setComment(cookie.getComment());
        javaNetCookie.setCommentURL(cookie.getCommentURL());
        if (cookie.getExpiryDate() == null) {
            // A cookie with no expiry date is a session cookie, which HttpCookie expresses as
            // max-age -1.
            javaNetCookie.setMaxAge(-1);
        } else {
            // Seconds left until expiry, cut down to whole seconds and clamped at zero. For
            // example, an expiry 90500 ms ahead gives 90, and a past expiry gives 0 rather than a
            // negative age.
            javaNetCookie.setMaxAge(Math.max(0, (cookie.getExpiryDate().getTime() - System.currentTimeMillis()) / 1000));
        }
        
        int[] ports = cookie.getPorts();
        if (ports == null) {
            javaNetCookie.setPortlist(null);
        } else {
            // Ports {80, 443} become the port list "80,443".
            StringJoiner sj = new StringJoiner(",");
            for (int port : ports) {
                sj.add(String.valueOf(port));
            }
            javaNetCookie.setPortlist(sj.toString());
        }
    }
    
    /**
     * 把{@code JavaNetCookie}转换为{@code HttpClientCookie}
     */
    CookieWrapper(HttpCookie cookie, URI uri) {
        this.javaNetCookie = cookie;
        this.uri = uri;
        
        BasicClientCookie2 cookie2 = new BasicClientCookie2(cookie.getName(), cookie.getValue());
        cookie2.setDomain(cookie.getDomain());
        cookie2.setPath(cookie.getPath());
        // Max-age -1 maps back to no expiry date. Any other value, including 0, becomes an
        // absolute date from now; an age of 0 yields a cookie that is already due to expire.
        if (cookie.getMaxAge() == -1) {
            cookie2.setExpiryDate(null);
        } else {
            cookie2.setExpiryDate(new Date(System.currentTimeMillis() + cookie.getMaxAge() * 1000));
        }
        cookie2.setSecure(cookie.getSecure());
        cookie2.setVersion(cookie.getVersion());
        cookie2.setComment(cookie.getComment());
        cookie2.setCommentURL(cookie.getCommentURL());
        
        String portValue = cookie.getPortlist();
        // A null or empty port list leaves the new cookie's ports at their default; setPorts is
        // not called.
        if (portValue != null && !portValue.equals("")) {
            StringTokenizer st = new StringTokenizer(portValue, ",");
            int[] ports = new int[st.countTokens()];
            try {
                // Tokens are trimmed, so " 80, 443" parses to [80, 443]. A non-numeric or negative
                // entry discards the whole list, not just that entry.
                for (int i = 0; st.hasMoreTokens(); i++) {
                    ports[i] = Integer.parseInt(st.nextToken().trim());
                    if (ports[i] < 0) {
                        throw new NumberFormatException("Invalid Port " + "attribute.");
                    }
                }
                cookie2.setPorts(ports);
            } catch (NumberFormatException e) {
                e.printStackTrace();
                cookie2.setPorts(null);
            }
        }
        this.httpClientCookie = cookie2;
    }
    
    public URI getUri() {
        return uri;
    }
    
    Cookie getHttpClientCookie() {
        return httpClientCookie;
    }
    
    HttpCookie getJavaNetCookie() {
        return javaNetCookie;
    }
}

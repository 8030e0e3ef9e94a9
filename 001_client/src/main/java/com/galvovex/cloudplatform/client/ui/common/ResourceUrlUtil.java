/*
 * Turns remote resource URLs into addresses under the server's "preview/" path and caches them in
 * a static map by resource type and key. The supplier-based getResourceAccessibleUrl checks the
 * cache and otherwise calls the supplier and wraps its result. clearResourceAccessibleUrlCache
 * drops every entry of one type. Both are synchronized on the class, which guards the plain
 * HashMap.
 */
package com.galvovex.cloudplatform.client.ui.common;

import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

/**
 * 资源URL获取工具类
 */
public class ResourceUrlUtil {

    public enum ResourceCacheType {
        PREVIEW_IMAGE, PAGE_TEXT_COMPARE_RESULT, PAGE_PIXEL_COMPARE_RESULT, PAGE_MATERIAL_COMPARE_RESULT, MATERIAL_COMPARE_FILE_PAGE_IMAGE;

    }

    /**
     * Keys are the enum name, "_" and the caller's key; for example, book 12 with file 5 becomes
     * "PREVIEW_IMAGE_12_5".
     */
    private static Map<String, String> urlCache = new HashMap<>();//key=resType_cacheKey

    public static String getResourceAccessibleUrl(String url) {
        if (!Util.isNullOrEmpty(url)) {
            String serverRootUrl = getServerRootUrl();
            if (url.startsWith("http://")) {
                return serverRootUrl + "preview/" + url;
            } else {
                return serverRootUrl + "preview/?address=" + url;
            }
        } else {
            return url;
        }
    }


    public static synchronized void clearResourceAccessibleUrlCache(ResourceCacheType resType) {
        String keyStart = resType + "_";
        urlCache.keySet().removeIf(key -> key.startsWith(keyStart));
    }

    /**
     * 从远程服务器获取本地可访问的远程资源URL
     *
     * @param resType     资源缓存类型
     * @param cacheKey    缓存KEY键
     * @param urlSupplier URL提供者
     * @return 本地可访问的远程资源URL
     */
    public static synchronized String getResourceAccessibleUrl(ResourceCacheType resType, String cacheKey, Supplier<String> urlSupplier) {
        cacheKey = resType + "_" + cacheKey;
        String resRootUrl = urlCache.get(cacheKey);
        // A null or empty cached value counts as a miss, so a failed lookup is stored but retried
        // on the next call. An exception from the supplier returns null without touching the
        // cache.
        if (Util.isNullOrEmpty(resRootUrl)) {
            try {
                resRootUrl = getResourceAccessibleUrl(urlSupplier.get());
                urlCache.put(cacheKey, resRootUrl);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return resRootUrl;
    }

    /**
     * 获取URL服务器根路径
     *
     * @return 服务器根路径
     */
    public static String getServerRootUrl() {
        String serverRootUrl = ServiceFactory.defaultInstance().getTarget().toString();
        // The match is case-insensitive, and only a match after position 0 truncates the root. A
        // trailing "/" is then added if it is missing.
        int t = serverRootUrl.toLowerCase().indexOf("podcloud");
        // 截取podcloud之前的部分作为根路径
        if (t > 0) {
            serverRootUrl = serverRootUrl.substring(0, t);
        }
        if (!serverRootUrl.endsWith("/")) {
            serverRootUrl = serverRootUrl + "/";
        }
        return serverRootUrl;
    }
}

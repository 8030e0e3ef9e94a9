/*
 * Turns a launch URL, given on the command line or over the local message socket, into an Action
 * subclass that holds the URI and cookies Main uses for login. parseAction matches the scheme to a
 * ClientType protocol name and reads the action, id, type and cookie query parameters. It then
 * picks CollectResourceAction, DownloadResourceAction, OpenClientAction or SetupAction; an unknown
 * scheme or action, or a parse error, gives null. Before automatic login, checkLoginServerAndUser
 * compares the login URL and user taken from the URI with the saved ones.
 */
package com.galvovex.cloudplatform.client;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvovex.cloudplatform.client.common.ClientType;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Logger;

/**
 * 通过URL协议启动本客户端，所要执行的动作
 */
public abstract class Action {
    private URI uri;
    private String cookie;
    /**
     * Decoded from the cookies parameter; null when that parameter is absent or its JSON fails to
     * parse.
     */
    private List<CookieJson> cookies;

    public Action(URI uri, String cookie, List<CookieJson> cookies) {
        this.uri = uri;
        this.cookie = cookie;
        this.cookies = cookies;
    }

    public String getCookie() {
        return cookie;
    }

    public List<CookieJson> getCookies() {
        return cookies;
    }

    public String getHost() {
        return uri.getHost();
    }

    public String getPath() {
        return uri.getPath();
    }

    public String getLoginURL() {
        String host = uri.getHost();
        int port = uri.getPort();
        String path = uri.getPath();
        return "http://" + host + (port != 80 && port != -1 ? ":" + port : "") + path; // 端口为80或未设置时URL中不包含端口
    }

    /**
     * 获取在URL中指定的登录用户名， 如"http://user@host/path"中的user
     */
    public String getLoginUser() {
        String userInfo = uri.getUserInfo();
        if (userInfo == null || userInfo.equals(""))
            return null;
        // Only the text before the first colon is kept, so user:pw yields user.
        int colonIndex = userInfo.indexOf(':');
        if (colonIndex != -1)
            userInfo = userInfo.substring(0, colonIndex);
        return userInfo;
    }

    public abstract void doAction();

    // 去掉查询参数（其中可能包含cookie），用于日志输出
    static String withoutQuery(String uriStr) {
        if (uriStr == null)
            return null;
        int queryIndex = uriStr.indexOf('?');
        return queryIndex == -1 ? uriStr : uriStr.substring(0, queryIndex);
    }

    public static Action parseAction(String uriStr) {
        try {
            URI uri = new URI(uriStr);
            String scheme = uri.getScheme();
            Logger logger = Util.getLogger("Action");
			logger.warning("++++++++++++++++++++++++++++"+withoutQuery(uriStr));

            // Matching ignores case; a URI without a scheme has a null scheme, matches nothing and
            // returns null.
            Optional<ClientType> clientType = Arrays.stream(ClientType.values())
                    .filter(cType -> cType.getProtocolName().equalsIgnoreCase(scheme)).findFirst();
            if (!clientType.isPresent()) {
                return null;
            }

            Map<String, String> queryParams = Util.getQueryParams(uri);
            // Without an action parameter, the default collect only succeeds for the publisher
            // client; for other clients no branch matches and null is returned.
            String action = queryParams.getOrDefault("action", "collect");
            String type = queryParams.getOrDefault("type", "");
			logger.warning("++++++++++++++++++++++++++++"+type);
            String cookie = queryParams.getOrDefault("cookie", "");
            String cookies = queryParams.getOrDefault("cookies", "");
            List<CookieJson> cookieList = null;
            if(cookies!=null && !cookies.isEmpty()) {
                // The parameter holds hex-encoded UTF-8 JSON of a CookieJson list; a parse failure
                // is printed and the action is still built with a null list.
                String cookiesJson = new String(Util.decodeHexString(cookies), StandardCharsets.UTF_8);
                ObjectMapper mapper = Util.getObjectMapper();
                JavaType cookieType = mapper.getTypeFactory().constructParametricType(List.class, CookieJson.class);
                try {
                    cookieList = mapper.readValue(cookiesJson, cookieType);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if ("collect".equals(action) && clientType.get() == ClientType.PUBLISHER_CLIENT) {
                // Missing ids default to 0; a non-numeric one throws NumberFormatException, which
                // the outer catch turns into a logged null.
                long bookId = Long.parseLong(queryParams.getOrDefault("bookId", "0"));
                long folderId = Long.parseLong(queryParams.getOrDefault("folderId", "0"));
                long bookFsId = Long.parseLong(queryParams.getOrDefault("bookFsId", "0"));
                // Only typeSettingMaterial, or no type at all, selects MATERIALFILE; any other
                // value selects PRINT_ATTACHMENT.
                String uploadType = queryParams.getOrDefault("type", "typeSettingMaterial");
                NodeType nodeType =  "typeSettingMaterial".equals(uploadType) ? NodeType.MATERIALFILE : NodeType.PRINT_ATTACHMENT;
                return new CollectResourceAction(uri, bookId, folderId, bookFsId, nodeType, cookie, cookieList);
            } else if ("downloadTypesettingFile".equals(action)) {
                // This branch accepts any client type, and type stays empty when it is absent.
                int bookId = Integer.parseInt(queryParams.getOrDefault("bookId", "0"));
                return new DownloadResourceAction(uri, bookId, cookie, cookieList, type);
            }
            else if ("openclient".equals(action)) {
                return new OpenClientAction(uri, cookie, cookieList);
            } else if ("setup".equals(action)) {
                return new SetupAction(uri);
            }
        } catch (URISyntaxException | UnsupportedEncodingException | NumberFormatException e) {
            Logger logger = Util.getLogger("Action");
            logger.warning("解析文件路径或URL失败, uriString=" + withoutQuery(uriStr));
        }
        return null;
    }

    public boolean checkLoginServerAndUser(String serverUrl, String userName) {
        String actionLoginUser = getLoginUser();
        String actionServerUrl = getLoginURL();
        if (actionLoginUser != null && !actionLoginUser.equalsIgnoreCase(userName)) {
            return false;
        }
        if (actionServerUrl != null) {
            try {
                URI actionServerUri = new URI(actionServerUrl);
                URI serverUri = new URI(serverUrl);
                if (serverUri.equals(actionServerUri)) {
                    return true;
                } else {
                    return false;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return true;
    }
}

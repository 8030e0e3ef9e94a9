/*
 * Launch action that only opens the client: its cookies and URI still drive login in Main, while
 * its doAction does nothing.
 */
package com.galvovex.cloudplatform.client;

import java.net.URI;
import java.util.List;

/**
 * 仅打开客户端，无需其他操作
 */
public class OpenClientAction extends Action {
    public OpenClientAction(URI uri, String cookie, List<CookieJson> cookieList) {
        super(uri, cookie, cookieList);
    }

    @Override
    public void doAction() {
        // doesn't need to do anything
    }
}

package com.galvovex.cloudplatform.client.ui.publisher.paramsetting;

import com.galvovex.cloudplatform.client.common.util.FXUtil;

import javafx.fxml.FXML;
import javafx.scene.web.WebView;

/**
 * 参数管理：平台参数的管理页面，内容为平台的嵌入式网页（与设置中的分类、部件等管理页相同）
 */
public class ParamSettingController {

    @FXML
    private WebView paramWebView;

    /**
     * Loads the parameters of one book and component; -1 for both gives the publisher's own
     * parameters, which is what the 参数管理 menu shows.
     */
    public void loadContent(int bookId, int componentId) {
        // Both ids go into the query string as plain decimals, so -1 is sent as "-1".
        FXUtil.embedWebPage(paramWebView, "/param/paramSetting.action?embed=true&bookId=" + bookId + "&componentId=" + componentId);
    }
}

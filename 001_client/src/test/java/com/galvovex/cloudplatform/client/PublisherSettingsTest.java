/*
 * Opens the settings dialog as the publisher's chief and checks its tabs, the lists its web pages
 * load from the server, and the two typesetting-company dialogs. The web pages are driven by
 * JavaScript run in their WebEngine, and their text is read from the loaded DOM. Every check
 * polls, because the pages load asynchronously.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import javafx.concurrent.Worker;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/** The settings of a publisher's administrator: the publisher's admin pages and their dialogs. */
class PublisherSettingsTest extends ShellTestSupport {

    static {
        prepare("PublisherClient");
    }

    @Test
    void adminTabsShowThePublishersListsAndItsTypesettingCompaniesCanBeAddedAndChosen() throws Exception {
        Stage main = openMainWindow("chief", "chief-pass");
        choose(menuItem(main, "设置"));
        Stage settings = dialog("设置");
        TabPane tabs = node(settings, "settingRoot");
        // no staff, group or saved-account tabs for a publisher; one tab per admin permission
        assertEquals(List.of("基本设置", "传输设置", "网络代理", "数据目录", "分类管理", "项目组管理", "部件管理", "排版公司管理"),
                fx(() -> tabs.getTabs().stream().map(Tab::getText).collect(Collectors.toList())));
        waitFor(() -> text(node(settings, "classifyWebView")).contains("Copy desk"));
        waitFor(() -> text(node(settings, "projectWebView")).contains("Northern seas series"));
        waitFor(() -> text(node(settings, "componentWebView")).contains("Cover"));

        WebView companies = node(settings, "typesettingWebView");
        fx(() -> {
            // Index 7 is the eighth and last tab of the list above, the typesetting-company tab;
            // its page is awaited only after the tab is selected.
            tabs.getSelectionModel().select(tabs.getTabs().get(7));
            return null;
        });
        waitFor(() -> text(companies).contains("Fenn Typesetting"));

        click(companies, "chooseCompany");
        Stage choose = dialog("选择排版公司");
        WebView offered = loaded(choose, "getUnRelaOrganizeOnClient.action");
        assertTrue(text(offered).contains("Quayside Composition"));
        // Ticks the first check box named companies before confirming; the chosen company then
        // appears in the related list.
        fx(() -> offered.getEngine().executeScript("document.getElementsByName('companies')[0].checked = true"));
        fire(button(choose, ButtonType.OK));
        waitClosed(choose);
        waitFor(() -> text(companies).contains("Quayside Composition"));

        click(companies, "addCompany");
        Stage add = dialog("添加排版公司");
        WebView form = loaded(add, "getTypeSettingCompanyViewOnClient.action");
        fx(() -> form.getEngine().executeScript("document.getElementById('name').value = 'Kestrel Type'"));
        fire(button(add, ButtonType.OK));
        waitClosed(add);
        waitFor(() -> text(companies).contains("Kestrel Type"));
        // Cancel closes the settings dialog once both additions show in the list.
        fire(button(settings, ButtonType.CANCEL));
    }

    private static void click(WebView page, String id) throws Exception {
        fx(() -> page.getEngine().executeScript("document.getElementById('" + id + "').click()"));
    }

    /**
     * The dialog's content is its WebView. The view is returned only once a load has succeeded at
     * a location containing the page name, so a page still loading, or an earlier page, does not
     * count.
     */
    private static WebView loaded(Stage dialog, String page) throws Exception {
        WebView view = fx(() -> (WebView) ((DialogPane) dialog.getScene().getRoot()).getContent());
        waitFor(() -> fx(() -> view.getEngine().getLoadWorker().getState() == Worker.State.SUCCEEDED
                && view.getEngine().getLocation().contains(page)));
        return view;
    }

    private static String text(WebView view) throws Exception {
        // A null document before the first load gives empty text, so the polling callers just fail
        // and retry.
        return fx(() -> view.getEngine().getDocument() == null ? ""
                : view.getEngine().getDocument().getDocumentElement().getTextContent());
    }
}

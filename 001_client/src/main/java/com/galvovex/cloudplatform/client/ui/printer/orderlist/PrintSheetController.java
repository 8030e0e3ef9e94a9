/*
 * Opens platform web pages in a window of their own. Each public method builds a title and an
 * embedded page path and passes both to showWebPage, which loads PrintSheet.fxml, sets up the
 * stage and embeds the page in the controller's WebView.
 */
package com.galvovex.cloudplatform.client.ui.printer.orderlist;

import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

/**
 * 付印单及修订详情窗口，内容为平台的嵌入式网页
 */
public class PrintSheetController {

    @FXML
    private WebView webView;

    /**
     * 查看印制单的付印单
     */
    public static void showPrintSheet(Integer orderId, String printingNo) {
        // A null or empty printing number leaves the bare title; e.g. "P01" gives "付印单 - P01".
        String title = printingNo == null || printingNo.isEmpty() ? "付印单" : "付印单 - " + printingNo;
        showWebPage(title, "/print/printSheet.action?embed=true&id=" + orderId);
    }

    /**
     * 查看图书的修订详情
     */
    public static void showReviseMediaDetail(String bookId) {
        showWebPage("修订详情", "/print/reviseMediaDetail.action?embed=true&bookId=" + bookId);
    }

    private static void showWebPage(String title, String pagePath) {
        // Each call loads a fresh FXML and controller, so every window has its own WebView.
        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(PrintSheetController.class, "/fxml/printer/PrintSheet.fxml");
        PrintSheetController controller = result.getController();
        Stage stage = new Stage();
        stage.setTitle(title);
        stage.setScene(new Scene((Parent) result.getNode()));
        FXUtil.initStage(stage, title);
        // The page is dropped when the window closes, so it stops running in the background.
        stage.setOnHidden(event -> FXUtil.clearEmbedWebView(controller.webView));
        FXUtil.embedWebPage(controller.webView, pagePath);
        stage.show();
    }
}

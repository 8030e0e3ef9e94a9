/*
 * Opens a window for one typesetting sheet, given its number. It finds the sheet by running the
 * typesetting list's search again, 50 rows per page, and reads one page after another until a
 * row's number matches. It then fills the labels, or shows a message if the search fails or runs
 * out of rows. initialize titles the field labels with the configured column names and hides the
 * sheet pane and the message. From then on, the progress box stays visible until showSheet or
 * showMessage hides it.
 */
package com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.mrp.web.jsonEntity.PagedResult;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.TypesettingSheetApiJson;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ConfigName;

import java.util.Calendar;
import java.util.List;

import javax.ws.rs.client.InvocationCallback;

import javafx.fxml.FXML;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

/**
 * 排版/设计单窗口：按单号查出排版单并显示其内容
 */
public class TypesetSheetViewController {
    /**
     * Rows asked for in each search request. With a total of 120 rows, pages 0, 1 and 2 are read
     * at most.
     */
    private static final int PAGE_SIZE = 50;

    @FXML
    private GridPane sheetPane;
    @FXML
    private HBox loadProgressBox;
    @FXML
    private Label messageLabel;
    @FXML
    private Label typesetNoLabel;
    @FXML
    private Label bookNameTitleLabel;
    @FXML
    private Label bookNameLabel;
    @FXML
    private Label componentTitleLabel;
    @FXML
    private Label componentNameLabel;
    @FXML
    private Label isbnTitleLabel;
    @FXML
    private Label isbnLabel;
    @FXML
    private Label additionCodeLabel;
    @FXML
    private Label publisherNameLabel;
    @FXML
    private Label bookNumberTitleLabel;
    @FXML
    private Label bookNumberLabel;
    @FXML
    private Label bookEditionTitleLabel;
    @FXML
    private Label bookEditionLabel;
    @FXML
    private Label printTimesLabel;
    @FXML
    private Label topicNumTitleLabel;
    @FXML
    private Label topicNumLabel;
    @FXML
    private Label createTimeLabel;
    @FXML
    private Label typesetFileStateLabel;
    @FXML
    private Label typesetAttachStateLabel;
    @FXML
    private Label printShopAttachStateLabel;

    /**
     * Obtained from ServiceFactory when the controller is constructed, so it is ready before
     * showPrintSheet calls loadSheet.
     */
    private final TypesettingService typesettingService = ServiceFactory.defaultInstance().getServiceImpl(TypesettingService.class);

    @FXML
    void initialize() {
        // Each title label takes the name configured for its column, with a colon added, so these
        // captions follow the same settings as the rest of the client.
        bookNameTitleLabel.setText(GlobalVars.getAppConfig(ConfigName.CUSTOM_BOOK_NAME) + ":");
        componentTitleLabel.setText(GlobalVars.getCustomColumnComponent() + ":");
        isbnTitleLabel.setText(GlobalVars.getCustomColumnBookISBN() + ":");
        bookNumberTitleLabel.setText(GlobalVars.getCustomColumnBookNumber() + ":");
        bookEditionTitleLabel.setText(GlobalVars.getCustomColumnBookEdition() + ":");
        topicNumTitleLabel.setText(GlobalVars.getCustomColumnTopicNumber() + ":");
        // Neither the sheet nor the message shows until the first reply has been handled.
        sheetPane.setVisible(false);
        messageLabel.setVisible(false);
    }

    /**
     * Opens the window of the sheet numbered typesetNo. The sheet is looked up among the
     * typesetting sheets found with keyWords, componentStatus and historyBook, the filters of the
     * typesetting list ("" for no component status filter).
     */
    public static void showPrintSheet(String typesetNo, String keyWords, String componentStatus, boolean historyBook) {
        // The loader constructs the controller and runs initialize, so the labels are titled
        // before loadSheet starts the search.
        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(TypesetSheetViewController.class, "/fxml/typesetting/TypesetSheetView.fxml");
        TypesetSheetViewController controller = result.getController();
        String title = "排版/设计单 - " + typesetNo;
        Stage stage = new Stage();
        stage.setTitle(title);
        stage.setScene(new Scene((Parent) result.getNode()));
        FXUtil.initStage(stage, title);
        stage.show();
        // The service takes the history flag as 1 or 0, and the search always starts at page 0.
        controller.loadSheet(typesetNo, keyWords, componentStatus, historyBook ? 1 : 0, 0);
    }

    /**
     * Reads one page of the search and shows the sheet whose number matches; goes on with the next
     * page while there are more.
     */
    private void loadSheet(String typesetNo, String keyWords, String componentStatus, int historyBook, int pageIndex) {
        // Set again for every page, so the progress box stays up while the search moves through
        // the pages.
        loadProgressBox.setVisible(true);
        // The arguments follow the list's call: page, size, component status and keywords, then
        // publisher 0 (no publisher), an empty sort column and direction, -1 for both file states
        // (the list's "all"), and 0 for the revise-book flag, which leaves only the passed filters
        // in force.
        typesettingService.getTypesettingSheets(pageIndex, PAGE_SIZE, componentStatus, keyWords, 0, "", "", -1, -1, 0,
                historyBook, new InvocationCallback<ClientResponse<PagedResult<TypesettingSheetApiJson>>>() {
                    @Override
                    public void completed(ClientResponse<PagedResult<TypesettingSheetApiJson>> resp) {
                        // A missing reply, a non-zero code or missing data ends the search with
                        // the server's message, or with a default text when there is none.
                        if (resp == null || resp.getCode() != 0 || resp.getData() == null) {
                            showMessage(resp == null || resp.getMessage() == null ? "获取排版/设计单失败！" : resp.getMessage());
                            return;
                        }
                        List<TypesettingSheetApiJson> sheets = resp.getData().getResult();
                        if (sheets != null) {
                            for (TypesettingSheetApiJson sheet : sheets) {
                                // Only an exact match on the sheet number counts. A null typesetNo
                                // never matches, so such a search reads every page and ends with
                                // "not found".
                                if (typesetNo != null && typesetNo.equals(sheet.getTypesetNo())) {
                                    showSheet(sheet);
                                    return;
                                }
                            }
                        }
                        // The search moves to the next page only if this page had rows and the
                        // rows read so far are fewer than the total. With total 120: page 1 gives
                        // 2*50=100<120, so page 2 is read; page 2 gives 150, so the search stops.
                        // The empty-page check also stops it if the total claims more rows than
                        // the pages hold.
                        if (sheets != null && !sheets.isEmpty() && (pageIndex + 1) * PAGE_SIZE < resp.getData().getTotal()) {
                            // Each further page is a new asynchronous request, issued from the
                            // previous page's reply, with the same filters.
                            loadSheet(typesetNo, keyWords, componentStatus, historyBook, pageIndex + 1);
                        } else {
                            showMessage("未找到排版/设计单：" + typesetNo);
                        }
                    }

                    @Override
                    public void failed(Throwable throwable) {
                        // A failure on any page ends the whole search with the default message.
                        showMessage("获取排版/设计单失败！");
                    }
                });
    }

    /**
     * Ends the search with a message in place of the sheet. The pane stays hidden.
     */
    private void showMessage(String message) {
        loadProgressBox.setVisible(false);
        messageLabel.setText(message);
        messageLabel.setVisible(true);
    }

    /**
     * Fills every field from the matching row and only then shows the pane, so a partly filled
     * sheet never appears.
     */
    private void showSheet(TypesettingSheetApiJson sheet) {
        loadProgressBox.setVisible(false);
        typesetNoLabel.setText(sheet.getTypesetNo());
        bookNameLabel.setText(sheet.getBookName());
        componentNameLabel.setText(sheet.getComponentName());
        isbnLabel.setText(sheet.getISBN());
        additionCodeLabel.setText(sheet.getAdditionCode());
        publisherNameLabel.setText(sheet.getPublisherName());
        bookNumberLabel.setText(sheet.getBookNumber());
        bookEditionLabel.setText(sheet.getBookEdition());
        printTimesLabel.setText(sheet.getBookPrintTimes());
        topicNumLabel.setText(sheet.getTopicNum());
        // A missing creation time shows as an empty label.
        createTimeLabel.setText(formatTime(sheet.getCreateTime()));

        // For the typesetting file, the send-back flag decides. For the two attachments below, a
        // non-null send-back time decides. In all three cases a send-back takes precedence over
        // the upload state.
        if (sheet.isTypeSettingFileSendBack()) {
            typesetFileStateLabel.setText(sendBackText(sheet.getSendBackTime(), sheet.getSendBackName(), sheet.getSendBackClassfy()));
        } else {
            typesetFileStateLabel.setText(sheet.isTypeSettingFileUploaded() ? "已上交" : "未上交");
        }
        if (sheet.getTypeSetAttachSendBackTime() != null) {
            typesetAttachStateLabel.setText(sendBackText(sheet.getTypeSetAttachSendBackTime(), sheet.getTypeSetAttachSendBackName(),
                    sheet.getTypeSetAttachSendBackClassify()));
        } else {
            typesetAttachStateLabel.setText(sheet.isTypeSettingAttachUploaded() ? "已上传" : "未上传");
        }
        if (sheet.getPrintShopAttachsendBackTime() != null) {
            printShopAttachStateLabel.setText(sendBackText(sheet.getPrintShopAttachsendBackTime(), sheet.getPrintShopAttachsendBackName(),
                    sheet.getPrintShopAttachsendBackClassfy()));
        } else {
            printShopAttachStateLabel.setText(sheet.isPrintShopAttachUploaded() ? "已上传" : "未上传");
        }
        // This is the only place where the pane is made visible.
        sheetPane.setVisible(true);
    }

    /**
     * e.g. "已退回 (2024-01-02 10:00:00, 张三, 出版部)"; missing parts are left out.
     */
    private static String sendBackText(Calendar time, String name, String classify) {
        // Joins the formatted time, name and classification that are present. With no time, name
        // "N" and an empty classification, the result is "已退回 (N)". With all three missing, it is
        // just "已退回".
        StringBuilder detail = new StringBuilder();
        for (String part : new String[]{formatTime(time), name, classify}) {
            if (!Util.isNullOrEmpty(part)) {
                // The separator goes only before the second and later parts, so a single part
                // carries no leading comma.
                detail.append(detail.length() == 0 ? "" : ", ").append(part);
            }
        }
        return detail.length() == 0 ? "已退回" : "已退回 (" + detail + ")";
    }

    /**
     * A null time gives "" rather than an exception, which lets sendBackText skip it and lets the
     * label show blank.
     */
    private static String formatTime(Calendar time) {
        return time == null ? "" : Util.DEFAULT_DATE_TIME_FORMAT.get().format(time.getTime());
    }
}

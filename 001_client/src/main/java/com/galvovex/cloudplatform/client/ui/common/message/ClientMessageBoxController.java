/*
 * Drives the pop-up message box: it keeps a list of incoming client messages, shows one per pager
 * page, and turns the shown message into navigation events when it is opened. showMessages puts
 * new messages at the front, creates the utility stage on first use and slides it in at the
 * bottom-right of the primary screen. clearMessages, onClearCurrentMessage and onClearAllMessages
 * shrink the list and hide the stage once it is empty. The message list, currentMessage and the
 * pager page index are shared state that each method keeps in step, and onPageChange redraws the
 * labels after every pager change.
 */
package com.galvovex.cloudplatform.client.ui.common.message;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.control.Pager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.NativeUtil;
import com.galvovex.cloudplatform.client.common.util.TrayIconCommandEvent;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.main.MainWindowToFrontEvent;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.resinfo.DownloadPageParam;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseParam;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.cloudplatform.client.ui.printer.orderlist.OrderClientService;
import com.galvovex.cloudplatform.client.ui.printer.orderlist.OrderListParam;
import com.galvovex.cloudplatform.client.ui.publisher.bookdetail.BookDetailService;
import com.galvovex.cloudplatform.client.ui.publisher.collect.CollectController;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;
import com.galvovex.cloudplatform.client.ui.publisher.resourcelist.ShowCheckDetailDialog;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.TypesettingSheetApiJson;
import com.galvovex.mrp.web.jsonEntity.client.message.ClientMessageJson;
import com.galvovex.mrp.web.jsonEntity.client.message.ClientMessageType;
import com.galvovex.mrp.web.jsonEntity.printBill.DistributedPrintingViewJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import javax.ws.rs.client.InvocationCallback;

public class ClientMessageBoxController {
    /**
     * Pending messages in page order; index i is shown on pager page i, and index 0 holds the
     * newest batch.
     */
    private List<ClientMessageJson> messages = new ArrayList<>();
    private Stage msgStage;
    @FXML
    BorderPane rootBox;
    @FXML
    BorderPane buttonPane;
    @FXML
    Pager pager;
    @FXML
    VBox labelListBox;
    /**
     * The message on the current page, or null when the list is empty; open and clear act on it.
     */
    private ClientMessageJson currentMessage = null;

    @FXML
    void initialize() {
        pager.setSimplifiedStyle(true);
    }

    /**
     * Rebuilds the label list for the current page by splitting the message on CR and LF
     * characters, so each non-empty line becomes one label and the first is bold. A page index
     * past the end of the list leaves the box empty and keeps the old currentMessage.
     */
    @FXML
    void onPageChange() {
        labelListBox.getChildren().clear();

        int curPageIndex = pager.getCurrentPage();
        if (curPageIndex < messages.size()) {
            currentMessage = messages.get(curPageIndex);
            StringTokenizer st = new StringTokenizer(currentMessage.getMessage(), "\r\n");
            while (st.hasMoreTokens()) {
                Label msgLabel = new Label(st.nextToken());
                msgLabel.getStyleClass().add("client_message_label");
                if (labelListBox.getChildren().isEmpty()) {
                    msgLabel.setStyle("-fx-font-weight: bold");
                }
                labelListBox.getChildren().add(msgLabel);
            }
        }


        // The window grows up and to the left, keeping its bottom-right corner fixed. For example,
        // at x=1000 a width change from 300 to 360 moves x to 940.
        if (msgStage != null && msgStage.isShowing()) {
            double oldX = msgStage.getX();
            double oldY = msgStage.getY();
            double oldWidth = msgStage.getWidth();
            double oldHeight = msgStage.getHeight();

            msgStage.sizeToScene();

            double newWidth = msgStage.getWidth();
            double newHeight = msgStage.getHeight();

            msgStage.setX(oldX - (newWidth - oldWidth));
            msgStage.setY(oldY - (newHeight - oldHeight));
        }
    }

    /**
     * An exception thrown while navigating is only printed, and the message is still removed from
     * the box.
     */
    @FXML
    void onOpenMessage() {
        if (currentMessage == null) {
            return;
        }

        try {
            doOpenMessage(currentMessage);
        } catch (Exception e) {
            e.printStackTrace();
        }
        onClearCurrentMessage();
    }

    /**
     * Brings the main window to the front, then picks a target by message type. Params are parsed
     * as comma-separated integers whose first token is usually an id. A params value that is not
     * numeric throws NumberFormatException, which onOpenMessage catches.
     */
    private void doOpenMessage(ClientMessageJson msg) {
        EventBus.getInstance().fireEvent(new MainWindowToFrontEvent());
        // This check is a standalone if; the else-if chain below is still evaluated afterwards.
        if (msg.getType() == ClientMessageType.PUBLISH_FILE_CHECK_TASK.getValue()) { // 出版单位文件检查消息
            StringTokenizer st = new StringTokenizer(msg.getParams(), ",");
            int bookId = Integer.parseInt(st.nextToken());

            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.FILE_CHECK,
                new ShowCheckDetailDialog(bookId),
                true));
        }

        if (msg.getType() == ClientMessageType.PUBLISH_PROOF_CHECK_TASK.getValue()) { // 出版单位校样检查消息
            StringTokenizer st = new StringTokenizer(msg.getParams(), ",");
            int bookId = Integer.parseInt(st.nextToken());

            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.PUBLISHER_REVISE,
                new ShowCheckDetailDialog(bookId),
                true));
        } else if (msg.getType() == ClientMessageType.TYPESETTING_TASK.getValue() // 制作单位文件上传消息
            || msg.getType() == ClientMessageType.TYPESETTING_REFUSED.getValue() // 制作单位文件被拒绝消息
            || msg.getType() == ClientMessageType.TYPESETTING_FEEDBACK_MODIFY.getValue()) {  // 制作单位文件被修改消息
            StringTokenizer st = new StringTokenizer(msg.getParams(), ",");
            ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
            int proofVersionId = Integer.parseInt(st.nextToken());
            // The proof version is fetched synchronously; only its component id is used for the
            // revise page.
            ProofVersionJson proofVersionJson = reviseService.getProofVersionJsonById(proofVersionId).getData();
            // 出版单位账号打开制作数字出版物派发 客户端校样修订->制作数字出版物派发
            UIMode uiMode;
            boolean publisherSelfTypeSet = false;
            // Publisher or journal clients first switch to the publisher typeset mode and then
            // open the publisher overview. Other clients go straight to the typesetting overview.
            if (GlobalVars.isPublisherOrJournalClient()) {
                EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.PUBLISHER_TYPESET));
                uiMode = UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET;
                publisherSelfTypeSet = true;
            } else {
                uiMode = UIMode.REVISE_OVERVIEW_TYPESETTING_TYPESET;
            }
            ReviseParam reviseParam = new ReviseParam(proofVersionJson.getCompId(), null);
            EventBus.getInstance().fireEvent(new UINavigationEvent(uiMode, reviseParam));
        } else if (msg.getType() == ClientMessageType.TYPESETTING_MATERIAL_UPLOADED.getValue()) {  // 制作单位素材上传成功消息
            // For this type, the whole params string is a single component id.
            int componentId = Integer.parseInt(msg.getParams());
            BookDetailService bookDetailService = ServiceFactory.defaultInstance().getServiceImpl(BookDetailService.class);
            // The lookup is asynchronous. Navigation happens in the callback only when data is
            // present, and a failure is silently ignored.
            bookDetailService.getTypeSetInfoByBookComponentId(componentId, new InvocationCallback<ClientResponse<TypesettingSheetApiJson>>() {
                @Override
                public void completed(ClientResponse<TypesettingSheetApiJson> resp) {
                    TypesettingSheetApiJson typeSetJson = resp.getData();
                    if (typeSetJson != null) {
                        EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.MATERIAL_DOWNLOAD, new DownloadPageParam(typeSetJson), "素材下载"));
                    }
                }
                @Override
                public void failed(Throwable throwable) {
                }
            });
        } else if (msg.getType() == ClientMessageType.TYPESETTING_FILE_UPLOAD_EXPIRED.getValue()
            || msg.getType() == ClientMessageType.TYPESETTING_FILE_UPLOAD_ABOUT_TO_EXPIRE.getValue()
            || msg.getType() == ClientMessageType.TYPESETTING_FILE_UPLOAD_ABOUT_TO_EXPIRE_NEARLY.getValue()) {  //制作单位文件上传截止消息
            int componentId = Integer.parseInt(msg.getParams());
            BookDetailService bookDetailService = ServiceFactory.defaultInstance().getServiceImpl(BookDetailService.class);
            bookDetailService.getTypeSetInfoByBookComponentId(componentId, new InvocationCallback<ClientResponse<TypesettingSheetApiJson>>() {
                @Override
                public void completed(ClientResponse<TypesettingSheetApiJson> resp) {
                    TypesettingSheetApiJson typeSetJson = resp.getData();
                    if (typeSetJson != null) {
                        // The deadline messages open the typesetting-file upload page for the
                        // component that the server reports.
                        CollectController.CollectParam collectParam = new CollectController.CollectParam(typeSetJson.getBookId(), typeSetJson.getComponentId().intValue(), typeSetJson.getComponentName(), NodeType.TYPESETTINGFILE);
                        EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.TYPESETTING_FILE_COLLECT, collectParam, "制作文件上传"));
                    }
                }
                @Override
                public void failed(Throwable throwable) {
                }
            });
        } else if (msg.getType() == ClientMessageType.PRINT_NEW_TASK.getValue()) { // 打开文件下载
            int orderId = Integer.parseInt(msg.getParams());
            OrderClientService orderClientService = ServiceFactory.defaultInstance().getServiceImpl(OrderClientService.class);
            // Unlike the typesetting lookups, this call blocks. It navigates only on code 0 with
            // data.
            ClientResponse<DistributedPrintingViewJson> resp = orderClientService.getProofDownloadFsList(orderId);
            if (resp != null && resp.getCode() == 0 && resp.getData() != null) {
                DistributedPrintingViewJson json = resp.getData();
                EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.PROOF_FILE_DOWNLOAD, new DownloadPageParam(json), "文件下载"));
            }
        } else if (msg.getType() == ClientMessageType.PUBLISH_COMFIRM_VERSION_TASK.getValue()) {
            StringTokenizer st = new StringTokenizer(msg.getParams(), ",");
            int bookId = Integer.parseInt(st.nextToken());
            // The target receives a command string, for example "ShowPrintArrangeOfBook,15" for
            // book 15.
            EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.PRINT_DISTRIBUTION, "ShowPrintArrangeOfBook," + bookId));
        } else if (msg.getType() == ClientMessageType.FEED_BACK_PRINT.getValue()) {
            // The navigation is deferred to the FX thread. Params must hold three integers: order
            // id, order type and state. For example, "88,0,2" opens the print sheet list for order
            // 88 with state 2; any type other than 0 opens the pre-print list.
            Platform.runLater(()->{
                StringTokenizer feedbackSt = new StringTokenizer(msg.getParams(), ",");
                int feedbackOrderId = Integer.parseInt(feedbackSt.nextToken());
                int printOrderType = Integer.parseInt(feedbackSt.nextToken());
                int stateFeedBack = Integer.parseInt(feedbackSt.nextToken());
                OrderListParam param = new OrderListParam(feedbackOrderId, stateFeedBack);
                if (printOrderType == 0) {
                    EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.PRINTSHEET_LIST, param));
                } else {
                    EventBus.getInstance().fireEvent(new UINavigationEvent(UIMode.PREPRINTSHEET_LIST, param));
                }
            });
        } else if (msg.getType() == ClientMessageType.FEED_BACK_PROGRESS.getValue()) {
        }
    }

    /**
     * Each incoming message is treated as a clear instruction. Its type maps to the message type
     * it removes, and types unknown to ClientMessageType are skipped.
     */
    void clearMessages(List<ClientMessageJson> msgList) {
        for (ClientMessageJson clearMsg : msgList) {
            ClientMessageType clearMsgType = ClientMessageType.findByTypeValue(clearMsg.getType());
            if (clearMsgType == null) {
                continue; // 非本系统认识的消息
            }

            // A pending message is removed only when the clear was created strictly later than it.
            // Equal or missing times keep it, so a clear never removes messages that arrived after
            // it.
            messages.removeIf(msg ->{
               if (msg.getType() == clearMsgType.getClearMessageType()) {
                   if (clearMsg.getCreateTime() == null || msg.getCreateTime() == null || clearMsg.getCreateTime().compareTo(msg.getCreateTime()) <= 0) {
                       return false;
                   }

                   switch (clearMsgType) {
                       case TYPESETTING_TASK_CLEAR:
                       case TYPESETTING_REFUSED_CLEAR:
                       case TYPESETTING_FEEDBACK_MODIFY_CLEAR:
                           // 制作单位文件相关提示只匹配参数末尾的公司号
                           return msg.getParams() != null && msg.getParams().endsWith("," + clearMsg.getParams());
                   }

                   // Other clear types need identical params, and two null params also count as a
                   // match.
                   return Objects.equals(msg.getParams(), clearMsg.getParams());
               } else {
                   return false;
               }
            });
        }

        // Once anything survives, the pager is reset to the first page so that currentMessage
        // points at a message that still exists.
        if (messages.isEmpty()) {
            currentMessage = null;
            if (msgStage != null) {
                msgStage.hide();
            }
        } else {
            pager.setTotalPageCount(messages.size());
            pager.setVisible(messages.size() > 1);
            pager.setCurrentPage(0);
            onPageChange();
        }
    }

    /**
     * The incoming batch is reversed and inserted in front of the pending messages, so the last
     * message of msgList lands on page 0. For example, [A,B,C] added to [D] gives [C,B,A,D].
     */
    void showMessages(List<ClientMessageJson> msgList) {
        final List<ClientMessageJson> reverseMsgList = new ArrayList<>(msgList);
        Collections.reverse(reverseMsgList);

        messages.addAll(0, reverseMsgList);
        pager.setTotalPageCount(messages.size());
        pager.setVisible(messages.size() > 1);
        pager.setCurrentPage(0);
        onPageChange();

        // The stage is built once and reused. When it is already showing, only its content is
        // refreshed and the slide-in is not repeated.
        if (msgStage == null || !msgStage.isShowing()) {
            if (msgStage == null) {
                msgStage = new Stage(StageStyle.UTILITY);
                msgStage.setResizable(false);
                msgStage.setTitle("云舒新消息");
                msgStage.setAlwaysOnTop(true);
                msgStage.setScene(new Scene(rootBox));
                msgStage.addEventHandler(WindowEvent.WINDOW_HIDDEN, this::onMessageWindowHidden);
                msgStage.addEventHandler(WindowEvent.WINDOW_SHOWN, this::onMessageWindowShown);
                FXUtil.addGlobalStyleSheet(msgStage);
            }

            final double screenWidth = Screen.getPrimary().getVisualBounds().getWidth();
            final double screenHeight = Screen.getPrimary().getVisualBounds().getHeight();
            // The stage is first shown far off-screen so that it has a real size and fires
            // WINDOW_SHOWN before the slide-in starts.
            msgStage.setX(screenWidth + 10000);
            msgStage.setY(screenHeight + 10000);
            msgStage.show();

            // After a one-second pause, 21 steps 10 ms apart move the window in from the right
            // edge. With a screen width of 1920 and a window width of 300, step 0 puts x at 1910,
            // step 10 at 1760 and step 20 at 1610. Step 0 also fixes y at 20 px above the bottom
            // of the visible area.
            new Thread(()->{
                Util.sleep(1, TimeUnit.SECONDS);
                for (int i = 0; i <= 20; i++) {
                    final int index = i;
                    Platform.runLater(()->{
                        if (index == 0) {
                            msgStage.sizeToScene();
                            msgStage.setY(screenHeight -  msgStage.getHeight() - 20);
                        }
                        double x = screenWidth - (msgStage.getWidth() / 20.0 * index) - 10;
                        msgStage.setX(x);
                    });
                    Util.sleep(10, TimeUnit.MILLISECONDS);
                }
            }).start();
        }
    }

    /** 消息窗口关闭时清除系统托盘闪烁标记循环，闪烁将会停止 */
    private synchronized void onMessageWindowHidden(WindowEvent e) {
        // Bumping the serial makes the running flash loop see a changed value and exit.
        ++iconFlashLoopSn;
    }

    /**
     * Serial of the current flash loop. Volatile so the flash thread reads each increment; the
     * event handlers that change it are synchronized.
     */
    private volatile int iconFlashLoopSn = 0;

    /**
     * Each show starts a new loop tied to the new serial, so any earlier loop stops. The flash
     * thread runs only on Windows, while the tray command event is fired on every platform.
     */
    private synchronized void onMessageWindowShown(WindowEvent e) {
        // 有新消息，系统托盘闪烁，直到新消息窗口被关闭
        ++iconFlashLoopSn;
        int loopSn = iconFlashLoopSn;
        if (Util.isWindows()) {
            new Thread(()->trayIconFlashLoop(loopSn), "SystemTrayIcon flash thread").start();
        }
        // 发送托盘图标命令
        EventBus.getInstance().fireEvent(new TrayIconCommandEvent(1039));
    }
    private void trayIconFlashLoop(int loopSn) {
        // Each pass toggles the tray icon on and then off, 400 ms apart. A change of serial ends
        // the loop within one 800 ms cycle.
        while (iconFlashLoopSn == loopSn) {
            Util.sleep(400, TimeUnit.MILLISECONDS);
            NativeUtil.changeSystemTrayIcon(true);
            Util.sleep(400, TimeUnit.MILLISECONDS);
            NativeUtil.changeSystemTrayIcon(false);
        }
    }

    /**
     * Removes the shown message and stays on the same page when it still exists, otherwise on the
     * last page. For example, removing page 3 of 4 leaves 3 messages and shows page 2. This relies
     * on showMessages having created msgStage.
     */
    @FXML
    void onClearCurrentMessage() {
        if (currentMessage != null) {
            messages.remove(currentMessage);
            if (messages.isEmpty()) {
                currentMessage = null;
                msgStage.hide();
            } else {
                int curPageIndex = pager.getCurrentPage();
                pager.setTotalPageCount(messages.size());
                pager.setCurrentPage(Math.min(curPageIndex, messages.size() - 1));
                onPageChange();
            }
        }
    }

    /**
     * Drops every pending message and hides the stage; like the single clear, it relies on
     * msgStage already existing.
     */
    @FXML
    void onClearAllMessages() {
        messages.clear();
        currentMessage = null;
        msgStage.hide();
    }
}

/*
 * Runs a single background thread that polls the server for client messages while a user is logged
 * in. The highest message id received is kept in preferences, and each request passes it along.
 * Every message of a known type fires an event on the EventBus. Persistent ones are handed to the
 * message box controller on the JavaFX thread, either to be shown or to clear earlier messages.
 * The wait between requests changes with the result: 30 s by default, 0.5 s after messages arrive,
 * and none when the server returns code 1. After IO failures, if no request has completed for 20
 * minutes, a logout event is fired and the thread ends.
 */
package com.galvovex.cloudplatform.client.ui.common.message;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.login.LogoutEvent;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.message.ClientMessageJson;
import com.galvovex.mrp.web.jsonEntity.client.message.ClientMessageType;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.concurrent.TimeUnit;
import java.util.prefs.Preferences;

import javafx.application.Platform;

public class MessageManager extends Thread {
    /**
     * Created lazily; getInstance is synchronized, so two concurrent first calls cannot create and
     * start two polling threads.
     */
    private static MessageManager instance;
    private final ClientMessageBoxController clientMessageBoxController;

    public static synchronized MessageManager getInstance() {
        if (instance == null) {
            instance = new MessageManager();
        }
        return instance;
    }

    /**
     * Building the instance also starts polling, so the first getInstance call is what begins
     * message checks. The controller field is assigned before start(), so run() always sees it
     * set.
     */
    private MessageManager() {
        super("MessageCheckThread");

        //实例化消息显示窗口
        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(MessageManager.class, "/fxml/main/ClientMessageBox.fxml");
        this.clientMessageBoxController = (ClientMessageBoxController)result.getController();
        this.start();
    }

    @Override
    public void run() {
        ServiceFactory serviceFactory = ServiceFactory.defaultInstance();
        ClientMessageService clientMessageService = serviceFactory.getServiceImpl(ClientMessageService.class);
        Preferences clientMessagePref = PreferenceManager.clientMessageNode();

        //等待5秒开始获取信息
        Util.sleep(5, TimeUnit.SECONDS);

        // The completion time starts at thread start rather than 0, so the 20-minute logout check
        // counts from startup even if no request has ever succeeded.
        long lastRequestStartTime = 0;
        long lastRequestCompleteTime = System.currentTimeMillis();
        while(true) {
            //未登录，返回
            if(GlobalVars.getLoginUserId() <= 0) {
                //等待5秒
                Util.sleep(5, TimeUnit.SECONDS);
                continue;
            }

            //默认等待30秒
            int minInterval = 30000;
            // The highest id stored by an earlier poll, or -1 when none has been stored yet.
            int maxMessageId = clientMessagePref.getInt("maxMessageId", -1);
            try {
                lastRequestStartTime = System.currentTimeMillis();
                ClientResponse<List<ClientMessageJson>> resp =
                        clientMessageService.getClientMessages(maxMessageId, true);
                lastRequestCompleteTime = System.currentTimeMillis();

                // Only code 0 is treated as carrying data; any other code, or a null response,
                // leaves msgList null and nothing is dispatched.
                List<ClientMessageJson> msgList = (resp != null && resp.getCode() == 0) ?
                        resp.getData() : null;
                if(msgList != null && !msgList.isEmpty()) {
                    // Messages arrived, so the next request may start after half a second instead
                    // of 30 s.
                    minInterval = 500;
                    // The list is non-empty here, so getAsInt cannot fail; for ids 12, 15 and 14
                    // the stored maximum becomes 15, while a maximum of 0 or less is not stored.
                    OptionalInt newMaxMessageId = msgList.stream().mapToInt(ClientMessageJson::getId).max();
                    if(newMaxMessageId.getAsInt() > 0) {
                        clientMessagePref.putInt("maxMessageId", newMaxMessageId.getAsInt());
                    }

                    final List<ClientMessageJson> showMsgList = new ArrayList<>();
                    final List<ClientMessageJson> clearMsgList = new ArrayList<>();
                    for(ClientMessageJson msg : msgList) {
                        // A message whose type value matches no ClientMessageType is skipped
                        // completely: no event, no display and no clearing.
                        ClientMessageType type = ClientMessageType.findByTypeValue(msg.getType());
                        if(type == null) continue;

                        //抛事件
                        EventBus.getInstance().fireEvent(new ClientMessageEvent(msg));

                        //需要显示的消息
                        if(type.isPersist()) {
                            // Persistent types with a positive clear-message type go only to the
                            // clear list, the rest to the display list; non-persistent messages
                            // only produce the event above.
                            if(type.getClearMessageType() > 0) {
                                clearMsgList.add(msg);
                            }
                            else {
                                showMsgList.add(msg);
                            }
                        }
                    }

                    // Showing respects the ReceiveClientMessage setting (default true), but
                    // clearing below runs regardless of it. Both lists are new on each pass, so
                    // the deferred lambdas never see later changes.
                    if(!showMsgList.isEmpty() &&
                            PreferenceManager.settingNode().getBoolean("ReceiveClientMessage", true)) {
                        Platform.runLater(() -> clientMessageBoxController.showMessages(showMsgList));
                    }
                    if(!clearMsgList.isEmpty()) {
                        Platform.runLater(() -> clientMessageBoxController.clearMessages(clearMsgList));
                    }
                }

                // continue jumps past the interval sleep at the end of the loop, so the next
                // request is sent at once.
                if(resp != null && resp.getCode() == 1) {
                    //返回码为1时不等待，立即进入下次请求
                    continue;
                }
            }
            catch(IOException e) {
                //请求出错，不做处理
                e.printStackTrace();

                //超过20分钟未请求成功，抛出注销事件
                if(System.currentTimeMillis() - lastRequestCompleteTime >= 20 * 60 * 1000) {
                    // The logout event is fired on the FX thread; break then leaves the loop and
                    // the thread ends, so no further polling happens.
                    Platform.runLater(() -> EventBus.getInstance().fireEvent(new LogoutEvent(9999)));
                    break;
                }
            }
            catch(Exception e) {
                // Other failures are only logged and never count toward the logout timeout; the
                // loop goes on to the normal wait.
                e.printStackTrace();
            }

            // Elapsed time since the request started. For example, a 4000 ms request that returned
            // nothing sleeps 26000 ms more, so request starts stay at least minInterval apart; a
            // request slower than minInterval leads to no sleep at all.
            int reqInterval = (int)(System.currentTimeMillis() - lastRequestStartTime);
            if(reqInterval < minInterval) {
                //等待一定间隔进入下次请求
                Util.sleep(minInterval - reqInterval, TimeUnit.MILLISECONDS);
            }
        }
    }
}

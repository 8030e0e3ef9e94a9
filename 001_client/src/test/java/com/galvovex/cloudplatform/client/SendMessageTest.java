package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.resinfo.BookResourceDownloadParam;
import com.galvovex.cloudplatform.client.ui.publisher.collect.CollectController;
import com.galvovex.cloudplatform.client.ui.publisher.collect.NodeType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.RadioButton;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

class SendMessageTest extends ClientStartSupport {

    static {
        prepare("PublisherClient");
    }

    /**
     * The owner under which the test's bus listener is registered.
     */
    private final EventListenerOwnerDefaultImpl owner = new EventListenerOwnerDefaultImpl();

    /** A second start of the program, in a JVM of its own, with the same message port. */
    private static int secondStart(String... args) throws Exception {
        // The child JVM gets the same java binary, classpath, user home and message port property
        // as this one, so it reaches the running client.
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"),
                "-Duser.home=" + System.getProperty("user.home"),
                "-Dcom.galvovex.client.MessageServerPort=" + System.getProperty("com.galvovex.client.MessageServerPort"),
                Main.class.getName()));
        command.addAll(List.of(args));
        Process process = new ProcessBuilder(command).inheritIO().start();
        // If the process is still running after the timeout, exitValue throws
        // IllegalThreadStateException and the test fails.
        process.waitFor(30, TimeUnit.SECONDS);
        return process.exitValue();
    }

    @Test
    void secondStartHandsItsUrlToTheRunningClient() throws Exception {
        BlockingQueue<UINavigationEvent> navigations = new LinkedBlockingQueue<>();
        // a page loaded for the first time gets its event fired once more
        Set<UINavigationEvent> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        EventBus.getInstance().addEventListener(UINavigationEvent.class, event -> {
            // Only the two modes the URLs below lead to are queued.
            if ((event.getUIMode() == UIMode.MATERIAL_COLLECT || event.getUIMode() == UIMode.BOOK_RESOURCE_DOWNLOAD) && seen.add(event)) {
                navigations.add(event);
            }
        }, owner);
        String root = "fcpc://127.0.0.1:" + server.getPort() + "/PodCloud";
        launch(root + "?action=openclient&cookie=" + portalSession("editor", "editor-pass"));
        Stage main = waitForStage(stage -> GlobalVars.CLIENT_TYPE.getMainTitle().equals(stage.getTitle()));
        // 关闭 -> hide, once the new messages (which bring the main window to the front) are shown:
        // the message's page shows the main window again
        waitForStage(stage -> "云舒新消息".equals(stage.getTitle()));
        fire((Button) main.getScene().lookup("#closeButton"));
        Parent choice = waitForStage(stage -> "关闭提示".equals(stage.getTitle())).getScene().getRoot();
        // Picks the radio option whose text starts with the hide-main-window choice.
        fire(fx(() -> (RadioButton) choice.lookupAll(".radio-button").stream()
                .filter(button -> ((RadioButton) button).getText().startsWith("隐藏主窗口")).findFirst().get()));
        fire((Button) ((DialogPane) choice).lookupButton(ButtonType.OK));
        waitFor(() -> !main.isShowing());

        // The plain openclient URL goes first; the empty poll at the end checks that it queued
        // nothing.
        assertEquals(0, secondStart("sendMessage", root + "?action=openclient"));
        // The bookId, folderId and type query values should arrive in a CollectParam.
        assertEquals(0, secondStart("sendMessage", root + "?action=collect&bookId=100&folderId=7&type=printAttachment"));
        // poll returns null on timeout, so a missing event fails at the next line.
        UINavigationEvent collect = navigations.poll(30, TimeUnit.SECONDS);
        assertEquals(UIMode.MATERIAL_COLLECT, collect.getUIMode());
        CollectController.CollectParam collectParam = (CollectController.CollectParam) collect.getParam();
        assertEquals(100, collectParam.getBookId());
        // getNodeTypes is wrapped in List.of so its single element is compared against
        // PRINT_ATTACHMENT.
        assertEquals(List.of(NodeType.PRINT_ATTACHMENT), List.of(collectParam.getNodeTypes()));
        assertEquals(7, collectParam.getFolderId());
        // The collect navigation shows the hidden main window again.
        waitFor(main::isShowing);

        assertEquals(0, secondStart("sendMessage", root + "?action=downloadTypesettingFile&bookId=100"));
        UINavigationEvent download = navigations.poll(30, TimeUnit.SECONDS);
        assertEquals(UIMode.BOOK_RESOURCE_DOWNLOAD, download.getUIMode());
        // The download URL's bookId arrives in a BookResourceDownloadParam.
        assertEquals(100, ((BookResourceDownloadParam) download.getParam()).getBookId());
        assertNull(navigations.poll(1, TimeUnit.SECONDS)); // openclient navigated nowhere
    }
}

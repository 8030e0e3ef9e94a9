package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.ui.common.login.LoginEvent;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javafx.collections.ListChangeListener;
import javafx.scene.control.Label;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.junit.jupiter.api.Test;

/**
 * The launcher's update: started through update.Main, the client downloads the stand-in's higher
 * build into update/&lt;build&gt;, skipping other platforms' files, and stops at the first file
 * whose signature fails the check (the stand-in signs with a key of its own): the progress window
 * closes, no build number is recorded, no restart happens and the main window opens as usual.
 */
class UpdateDownloadTest extends ClientStartSupport {

    static {
        prepare("PublisherClient");
        prepareLaunchCommand(10007500);
    }

    /** What the progress window showed, and the build folder held, as the window closed. */
    private record Refusal(String title, String message, List<String> files, byte[] buildNumber) {
    }

    private final EventListenerOwnerDefaultImpl owner = new EventListenerOwnerDefaultImpl();

    @Test
    void aBuildWithForeignSignaturesIsRefused() throws Exception {
        File updateDir = new File(GlobalVars.getLocalAppDataDir(), "update");
        File buildDir = new File(updateDir, "10007600");
        // Registered before the update checker's own login listener, so it sees the progress
        // window the checker opens; the hourly check later removes the unused build folder.
        CompletableFuture<Refusal> refusal = new CompletableFuture<>();
        EventBus.getInstance().addEventListener(LoginEvent.class, event -> Window.getWindows().addListener(
                (ListChangeListener<Window>) change -> {
                    while (change.next()) {
                        for (Window window : change.getAddedSubList()) {
                            // String.valueOf turns a missing title into text, so untitled windows
                            // are skipped rather than failing. Only the download progress window
                            // is watched.
                            if (!(window instanceof Stage) || !String.valueOf(((Stage) window).getTitle()).startsWith("下载客户端更新")) {
                                continue;
                            }
                            // The window hides once the download stops, so its last message and
                            // the build folder are read at that moment.
                            window.addEventHandler(WindowEvent.WINDOW_HIDDEN, hidden -> {
                                try {
                                    refusal.complete(new Refusal(((Stage) window).getTitle(),
                                            ((Label) window.getScene().lookup(".label")).getText(),
                                            Arrays.asList(buildDir.list()),
                                            Files.readAllBytes(new File(buildDir, "buildnumber").toPath())));
                                } catch (Exception e) {
                                    // A failed read, such as a missing build folder whose null
                                    // listing breaks Arrays.asList, fails the future so that get
                                    // throws at once instead of waiting out the timeout.
                                    refusal.completeExceptionally(e);
                                }
                            });
                        }
                    }
                }), owner);

        String launchUrl = "fcpc://127.0.0.1:" + server.getPort() + "/PodCloud?action=openclient&cookie="
                + portalSession("editor", "editor-pass");
        // update.Main is the launcher entry and may block. It runs on a daemon thread so it cannot
        // keep the JVM alive, and the test waits on the future instead.
        Thread thread = new Thread(() -> com.galvovex.cloudplatform.client.update.Main.main(new String[] {launchUrl}), "client-main");
        thread.setDaemon(true);
        thread.start();

        // This one bound covers the launch, sign-in, update check and download.
        Refusal seen = refusal.get(30, TimeUnit.SECONDS);
        assertEquals("下载客户端更新 (10007600)", seen.title());
        assertEquals("正在下载文件: buildnumber", seen.message());
        // Only buildnumber was fetched before the first failed signature stopped the download.
        assertEquals(List.of("buildnumber"), seen.files());
        // The saved file must equal what the server serves for that build. %20 is the space in the
        // folder name.
        try (InputStream served = new URL("http://127.0.0.1:" + server.getPort()
                + "/preview/update/PublisherClient/Client%20Update/update/10007600/buildnumber").openStream()) {
            assertArrayEquals(served.readAllBytes(), seen.buildNumber());
        }

        // The refused update does not hold up startup, and the main window still opens.
        waitForStage(stage -> GlobalVars.CLIENT_TYPE.getMainTitle().equals(stage.getTitle()));
        // Neither the client's nor the loader's build number was written at the update root.
        assertFalse(new File(updateDir, "buildnumber").exists());
        assertFalse(new File(updateDir, "loader_buildnumber").exists());
        assertEquals(List.of(), exits);
    }
}

package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.fail;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.util.LoginAccountManager;
import com.galvovex.cloudplatform.client.service.PersistentCookieStore;
import com.galvovex.cloudplatform.stub.server.StubServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeTableRow;
import javafx.scene.control.TreeTableView;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.ws.rs.client.InvocationCallback;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;

/**
 * Starts the client the way the program starts, through Main.main, in this test JVM (each test
 * class runs in a JVM of its own): with a fresh home folder and preferences, the client type of
 * the test class, and the server stand-in on a free port. System.exit is trapped and recorded.
 */
public abstract class ClientStartSupport {

    protected static StubServer server;
    /**
     * Every status passed to System.exit, in order. Copy-on-write because client threads add to it
     * while the test thread reads it.
     */
    protected static final List<Integer> exits = new CopyOnWriteArrayList<>();

    /** Call from the test class's static initializer, before any client class is loaded. */
    protected static void prepare(String clientType) {
        // Properties set here only count if no client class has read them yet, hence the static
        // initializer.
        try {
            String home = Files.createTempDirectory("client-home").toString();
            System.setProperty("user.home", home);
            // Keeps the Java preferences in the fresh home as well, so no earlier run's settings
            // or login leak in.
            System.setProperty("java.util.prefs.userRoot", home + "/prefs");
            System.setProperty("com.galvovex.cloudplatform.client.type", clientType);
            // the build the stand-in offers is installed, so no update reminder takes the focus
            // from the windows under test (the update tests install an older one)
            Path update = Files.createDirectories(Path.of(GlobalVars.getLocalAppDataDir().getPath(), "update"));
            Files.writeString(update.resolve("buildnumber"), "10007600");
            // Port 0 picks a free port. The socket is closed at once so the client can bind that
            // port itself.
            try (ServerSocket socket = new ServerSocket(0)) {
                System.setProperty("com.galvovex.client.MessageServerPort", String.valueOf(socket.getLocalPort()));
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @BeforeAll
    @SuppressWarnings("removal")
    static synchronized void startStubServer() throws IOException {
        // @BeforeAll runs for each class; the server and exit trap are set up once per JVM.
        if (server == null) {
            server = new StubServer(0).start();
            // Allows everything except exit. An exit is recorded and then thrown as
            // SecurityException, so the JVM survives for the assertions.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(java.security.Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    exits.add(status);
                    throw new SecurityException("exit " + status);
                }
            });
        }
    }

    @AfterAll
    @SuppressWarnings("removal")
    static void allowExit() {
        // Lifts the trap so the test runner can end the JVM.
        System.setSecurityManager(null);
    }

    /** Fires a control on the FX thread; an exit the control asks for stops its handler. */
    protected static void fire(ButtonBase button) throws Exception {
        // Runs on the FX thread and waits for it. A RuntimeException is swallowed only once some
        // exit has been recorded, as the trap's SecurityException unwinds the handler.
        fx(() -> {
            try {
                button.fire();
            } catch (RuntimeException e) {
                if (exits.isEmpty()) {
                    throw e;
                }
            }
            return null;
        });
    }

    /** Runs Main.main with the arguments, as the program's start does. */
    protected static void launch(String... args) {
        // A daemon thread, so a main that stays blocked cannot keep the JVM alive. Returns at
        // once.
        Thread thread = new Thread(() -> Main.main(args), "client-main");
        thread.setDaemon(true);
        thread.start();
    }

    protected static <T> T fx(Callable<T> callable) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<>();
        // Platform.runLater throws IllegalStateException until the toolkit is started, which
        // waitForStage relies on.
        Platform.runLater(() -> {
            try {
                // Throwable is caught so assertion errors inside the callable reach the caller,
                // wrapped in ExecutionException.
                result.complete(callable.call());
            } catch (Throwable e) {
                result.completeExceptionally(e);
            }
        });
        // Waits at most 20 s, then throws TimeoutException.
        return result.get(20, TimeUnit.SECONDS);
    }

    /** Waits until a stage showing and matching the predicate exists. */
    protected static Stage waitForStage(Predicate<Stage> predicate) throws Exception {
        // Polls every 200 ms for up to 30 s. fail throws, so the final return null is never
        // reached.
        long end = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < end) {
            try {
                Stage stage = fx(() -> Window.getWindows().stream()
                        .filter(w -> w instanceof Stage && w.isShowing()).map(w -> (Stage) w)
                        .filter(predicate).findFirst().orElse(null));
                if (stage != null) {
                    return stage;
                }
            } catch (IllegalStateException e) {
                // the toolkit is not up yet
            }
            Thread.sleep(200);
        }
        fail("no such window");
        return null;
    }

    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30_000;
        // The condition runs on the test thread. Callers wrap UI reads in fx.
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met");
            }
            Thread.sleep(200);
        }
    }

    /** Signs in at the stand-in as the platform's portal does, and gives its session cookie. */
    protected static String portalSession(String user, String password) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getLoginUrl() + "/api/login.action").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            out.write(("username=" + user + "&pwd=" + password + "&forceLogin=true")
                    .getBytes(StandardCharsets.UTF_8));
        }
        String cookie = conn.getHeaderField("Set-Cookie");
        conn.getInputStream().close();
        // Keeps name=value, the part before the first ';', dropping the cookie attributes. Throws
        // if the header has no ';'.
        return cookie.substring(0, cookie.indexOf(';'));
    }

    /**
     * Leaves the preferences as a session signed in with auto-login left them: the login node's
     * server, user and auto-login flag, and the stand-in's kept session cookie in the client's
     * PersistentCookieStore.
     */
    protected static void storeAutoLogin(String user, String password) throws IOException {
        // The client's own cookie store, so the session cookie set by this login is found by the
        // client when it starts.
        try (CloseableHttpClient client = HttpClients.custom().setDefaultCookieStore(new PersistentCookieStore()).build()) {
            HttpPost post = new HttpPost(server.getLoginUrl() + "/api/login.action");
            post.setEntity(new UrlEncodedFormEntity(List.of(
                    new BasicNameValuePair("clientId", LoginAccountManager.getInstance().getClientId()),
                    new BasicNameValuePair("forceLogin", "true"),
                    new BasicNameValuePair("username", user),
                    new BasicNameValuePair("pwd", password),
                    new BasicNameValuePair("keep", "true"),
                    new BasicNameValuePair("remember", "true")), StandardCharsets.UTF_8));
            client.execute(post).close();
        }
        Preferences loginPref = PreferenceManager.loginNode();
        loginPref.put("serverUrl", server.getLoginUrl());
        loginPref.put("userName", user);
        loginPref.putBoolean("autoLogin", true);
    }

    /** A callback of the client's asynchronous service calls that hands the answer to the future. */
    protected static <T> InvocationCallback<T> callback(CompletableFuture<T> future) {
        return new InvocationCallback<T>() {
            @Override
            public void completed(T response) {
                future.complete(response);
            }

            @Override
            public void failed(Throwable throwable) {
                future.completeExceptionally(throwable);
            }
        };
    }

    /**
     * Ticks the item's check box as a click on it does: fires the box in the cell that shows its
     * row, which does nothing while the box is disabled.
     */
    protected static <T> void tick(TreeTableView<T> tree, TreeItem<T> item) throws Exception {
        // a page just shown has no rows until its first pulse lays it out
        waitFor(() -> fx(() -> {
            // Only rows on screen have cells, so the item is scrolled into view and laid out now.
            // Returning false makes waitFor try again.
            tree.scrollTo(tree.getRow(item));
            tree.layout();
            Optional<Node> row = tree.lookupAll(".tree-table-row-cell").stream()
                    .filter(r -> ((TreeTableRow<?>) r).getTreeItem() == item).findFirst();
            row.ifPresent(r -> ((CheckBox) r.lookup(".check-box")).fire());
            return row.isPresent();
        }));
    }

    /**
     * Opens the window's menu with its menu button and chooses the item with this text; the item
     * runs on the FX thread without being waited for, as it may open a dialog that waits.
     */
    protected static void chooseWindowMenuItem(Stage stage, String text) throws Exception {
        MenuItem item = fx(() -> {
            ((Button) stage.getScene().lookup("#menuButton")).fire();
            return Window.getWindows().stream()
                    .filter(w -> w instanceof ContextMenu && w.isShowing())
                    .flatMap(w -> ((ContextMenu) w).getItems().stream())
                    .filter(i -> text.equals(i.getText())).findFirst().orElseThrow();
        });
        // Hidden first, as a click on an item does. runLater instead of fx, so the test thread is
        // not held while a dialog the item opens waits.
        Platform.runLater(() -> {
            item.getParentPopup().hide();
            item.fire();
        });
    }

    /**
     * Gives the client the launch command its native launcher passes (call after prepare), in an
     * install folder of its own holding the build number file the launcher keeps there.
     */
    protected static void prepareLaunchCommand(long buildNumber) {
        try {
            // Removes the build number prepare wrote, so the only one left is in the install
            // folder. Throws NoSuchFileException when prepare has not run.
            Files.delete(Path.of(GlobalVars.getLocalAppDataDir().getPath(), "update", "buildnumber"));
            Path installDir = Files.createTempDirectory("client-install");
            Files.writeString(installDir.resolve("buildnumber"), String.valueOf(buildNumber));
            System.setProperty("com.galvovex.client.launchcommand", installDir.resolve("Client").toString());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}

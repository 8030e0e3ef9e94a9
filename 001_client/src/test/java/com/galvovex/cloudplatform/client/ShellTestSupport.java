package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.control.ErrorMessagePopup;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.ui.common.main.MainUIController;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.header.TitleButton;
import com.galvovex.cloudplatform.client.ui.common.main.header.UINavigationEvent;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseOverviewController;
import com.galvovex.mrp.web.jsonEntity.UserDetailJson;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.web.WebView;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterAll;

/**
 * The main window as a person meets it: started from the portal with a user's session, its
 * header, its window menu and the dialogs they open.
 */
abstract class ShellTestSupport extends ClientStartSupport {

    static {
        // ClientStartSupport's security manager traps System.exit; with one installed, the web
        // views check their loads against the policy, which must then allow what the client does.
        java.security.Policy.setPolicy(new java.security.Policy() {
            // Every domain gets every permission, so the policy check made under the installed
            // security manager never refuses a load or file access of the client.
            @Override
            public boolean implies(java.security.ProtectionDomain domain, java.security.Permission permission) {
                return true;
            }
        });
    }

    /** Stops the web views' loads before the JVM ends: WebKit may crash on a load finishing at exit. */
    @AfterAll
    static void stopWebViews() throws Exception {
        fx(() -> {
            for (Window window : Window.getWindows()) {
                if (window.getScene() != null) {
                    // Loading null replaces whatever the engine is loading, so no load is still
                    // running when the JVM ends.
                    window.getScene().getRoot().lookupAll(".web-view").forEach(view -> ((WebView) view).getEngine().load(null));
                }
            }
            return null;
        });
        // Gives WebKit time to settle the stopped loads; without it a load can still finish during
        // exit.
        Thread.sleep(500);
    }

    /** Starts the client from the portal's launch URL with the user's session; gives the main window. */
    static Stage openMainWindow(String user, String password) throws Exception {
        // The session from portalSession rides in the cookie parameter, as the portal passes it.
        launch(GlobalVars.CLIENT_TYPE.getProtocolName() + "://127.0.0.1:" + server.getPort()
                + "/PodCloud?action=openclient&cookie=" + portalSession(user, password));
        // The main window is known only by its title, so a dialog with the same title would match
        // as well.
        return waitForStage(stage -> GlobalVars.CLIENT_TYPE.getMainTitle().equals(stage.getTitle()));
    }

    @SuppressWarnings("unchecked")
    static <T extends Node> T node(Stage stage, String id) throws Exception {
        // a node inside a control of a part just shown (a page, side bar, tab) is there after that control's first pulse
        waitFor(() -> fx(() -> stage.getScene().lookup("#" + id) != null));
        return fx(() -> (T) stage.getScene().lookup("#" + id));
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object target, String name) throws Exception {
        // getDeclaredField looks only at the runtime class itself: a field declared in a
        // superclass throws NoSuchFieldException.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(target);
    }

    static MainUIController mainController(Stage main) throws Exception {
        // The root's controller is kept in its node properties under CONTROLLER_KEY.
        return (MainUIController) node(main, "rootPane").getProperties().get(FXMLHelper.CONTROLLER_KEY);
    }

    /** The ids of the nav buttons the header shows, in the header's order. */
    static List<String> visibleNavButtons(Stage main) throws Exception {
        // All header nav buttons share one toggle group, so any one of them gives it.
        ToggleGroup group = ((ToggleButton) node(main, "typesetDistributionToggleButton")).getToggleGroup();
        return fx(() -> group.getToggles().stream().map(t -> (ToggleButton) t).filter(Node::isVisible).map(Node::getId)
                .collect(Collectors.toList()));
    }

    static UIMode selectedMode(Stage main) throws Exception {
        ToggleGroup group = ((ToggleButton) node(main, "typesetDistributionToggleButton")).getToggleGroup();
        // Null while no page button is selected; every toggle in the group is a TitleButton.
        return fx(() -> group.getSelectedToggle() == null ? null : ((TitleButton) group.getSelectedToggle()).getUiMode());
    }

    /** The pages in the main window's back history, oldest first. */
    static List<UIMode> history(Stage main) throws Exception {
        // The history list is live and changed on the FX thread, so it is only read there.
        LinkedList<UINavigationEvent> history = field(mainController(main), "uiNavHistory");
        return fx(() -> history.stream().map(UINavigationEvent::getUIMode).collect(Collectors.toList()));
    }

    /** Opens the window menu with its button, as a person does, and gives the item with the text. */
    static MenuItem menuItem(Stage main, String text) throws Exception {
        fire((Button) node(main, "menuButton"));
        ContextMenu menu = field(mainController(main), "windowContextMenu");
        MenuItem item = fx(() -> menu.getItems().stream().filter(i -> text.equals(i.getText())).findFirst().orElse(null));
        assertNotNull(item, text);
        return item;
    }

    /** Chooses a menu item; runs later, as its dialog may wait for the user. */
    static void choose(MenuItem item) {
        Platform.runLater(() -> {
            // Hides the menu first, as a click on an item would, so the menu does not stay open
            // over the dialog.
            item.getParentPopup().hide();
            // Inside runLater this call returns at once, even when the item's dialog blocks the FX
            // thread in a nested event loop.
            item.fire();
        });
    }

    /** Presses a button later, for buttons whose action waits in a dialog of its own. */
    static void pressLater(Button button) {
        // Firing through fx() would wait for a modal dialog's answer and time out after 10 s.
        Platform.runLater(button::fire);
    }

    static Stage dialog(String title) throws Exception {
        return waitForStage(stage -> title.equals(stage.getTitle()));
    }

    static Button button(Stage dialog, ButtonType type) throws Exception {
        // lookupButton gives null when the dialog has no button of that type.
        return fx(() -> (Button) ((DialogPane) dialog.getScene().getRoot()).lookupButton(type));
    }

    /**
     * Presses the dialog's OK, which it refuses, and gives the text of the last error popup that
     * showed meanwhile, or else of the one still showing (null: none). The popup is caught as it
     * shows, as a late focus event of a busy X server may hide it again at once.
     */
    static String errorShownByOk(Stage dialog) throws Exception {
        // The listener adds on the FX thread while the test thread reads, hence a concurrent list.
        List<String> shown = new CopyOnWriteArrayList<>();
        ListChangeListener<Window> popups = change -> {
            while (change.next()) {
                change.getAddedSubList().stream().filter(w -> w instanceof ErrorMessagePopup)
                        .forEach(w -> shown.add(((ErrorMessagePopup) w).getText()));
            }
        };
        fx(() -> {
            // Registered before OK is pressed, so a popup that shows and is hidden again at once
            // is still recorded.
            Window.getWindows().addListener(popups);
            return null;
        });
        try {
            fire(button(dialog, ButtonType.OK));
        } finally {
            fx(() -> {
                Window.getWindows().removeListener(popups);
                return null;
            });
        }
        // A refused OK leaves the dialog open; a closed dialog fails here.
        assertTrue(fx(dialog::isShowing));
        // The last recorded popup wins; only when none showed during the press is a popup still
        // showing asked for.
        return !shown.isEmpty() ? shown.get(shown.size() - 1) : fx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof ErrorMessagePopup && w.isShowing()).map(w -> ((ErrorMessagePopup) w).getText())
                .findFirst().orElse(null));
    }

    /** Waits until the dialog's window has closed. */
    static void waitClosed(Stage dialog) throws Exception {
        waitFor(() -> fx(() -> !dialog.isShowing()));
    }

    /** The controller of the view that holds the dialog's node (#id). */
    static Object controllerIn(Stage dialog, String id) throws Exception {
        return fx(() -> {
            Node node = dialog.getScene().lookup(id);
            // Walks up to the nearest ancestor that carries a controller. The node must exist and
            // have such an ancestor; otherwise this throws NullPointerException.
            while (!node.getProperties().containsKey(FXMLHelper.CONTROLLER_KEY)) {
                node = node.getParent();
            }
            return node.getProperties().get(FXMLHelper.CONTROLLER_KEY);
        });
    }

    /**
     * In the 提交审校 dialog, opens the user picker from the file's receivers cell, ticks the first
     * user of the first group and presses OK; gives that user.
     */
    static UserDetailJson submitToFirstReceiver(Stage dialog) throws Exception {
        Object controller = controllerIn(dialog, "#fileTableView");
        // Cells are found by class name; a cell without a graphic is empty or not yet laid out.
        Callable<TableCell<?, ?>> cell = () -> (TableCell<?, ?>) dialog.getScene().getRoot().lookupAll(".table-cell").stream()
                .filter(n -> n.getClass().getSimpleName().equals("FileReceiversTableCell") && ((TableCell<?, ?>) n).getGraphic() != null)
                .findFirst().orElse(null);
        waitFor(() -> fx(cell) != null);
        fx(() -> {
            // A primary-button press with click count 1 on the cell's graphic opens the user
            // picker.
            Event.fireEvent(cell.call().getGraphic(), new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0,
                    MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null));
            return null;
        });
        FlowPane users = field(field(controller, "receiverSelectBoxController"), "userSelectPane");
        // The first user's check box is child 1, so the wait is for at least two children.
        waitFor(() -> fx(() -> users.getChildren().size() > 1));
        UserDetailJson receiver = fx(() -> {
            CheckBox first = (CheckBox) users.getChildren().get(1);
            first.fire();
            return (UserDetailJson) first.getUserData();
        });
        fire(button(dialog, ButtonType.OK));
        waitClosed(dialog);
        return receiver;
    }

    /** The file name of the overview's file row, null for other nodes. */
    private static String rowName(Node node) {
        try {
            // Only FileNode rows give a name: the text of their toggle button.
            return node.getClass().getSimpleName().equals("FileNode") ? ((ToggleButton) field(node, "toggleButton")).getText() : null;
        } catch (Exception e) {
            // Rethrown unchecked, as this runs inside stream lambdas, which cannot throw checked
            // exceptions.
            throw new IllegalStateException(e);
        }
    }

    /** The button (by its field) of the overview's row of the named file. */
    static javafx.scene.control.ButtonBase rowButton(ReviseOverviewController overview, String fileName, String button) throws Exception {
        com.galvovex.cloudplatform.client.common.control.SectionGridPane<?, ?, ?> pages = field(overview, "pageListPane");
        // The overview's rows appear after its load, so the row is waited for before it is taken.
        waitFor(() -> fx(() -> pages.lookupAll("*").stream().anyMatch(n -> fileName.equals(rowName(n)))));
        Node row = fx(() -> pages.lookupAll("*").stream().filter(n -> fileName.equals(rowName(n))).findFirst().orElseThrow());
        return field(row, button);
    }

    /** Signs in at the stand-in without forcing; gives its answer's code. */
    static int signIn(String user, String password) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(server.getLoginUrl() + "/api/login.action").openConnection();
        conn.setDoOutput(true);
        try (OutputStream out = conn.getOutputStream()) {
            // The values go unencoded, so user and password must need no URL encoding. With
            // forceLogin=false an existing session is not ended, and the code tells whether the
            // sign-in was refused.
            out.write(("username=" + user + "&pwd=" + password + "&forceLogin=false&clientId=check")
                    .getBytes(StandardCharsets.UTF_8));
        }
        String answer = new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The greedy prefix takes the last "code" in the answer: {"code":200,"msg":"ok"} gives
        // 200. With no code, the answer stays whole and parseInt throws NumberFormatException.
        return Integer.parseInt(answer.replaceAll("(?s).*\"code\"\\s*:\\s*(\\d+).*", "$1"));
    }
}

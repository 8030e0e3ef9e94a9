/*
 * Signs in once for the whole class, then checks the main window's context menu and the dialogs
 * its items open: user info, password change, and about with an update zip dropped onto it. A
 * further test covers the release notes that appear after sign-in. Each test finds its menu item
 * or dialog through ShellTestSupport helpers, changes controls inside fx on the FX thread, and
 * closes every dialog it opens. The drag helper gives the about dialog a dragboard backed by a
 * proxy clipboard holding one file, which is what its drop handling reads from a desktop drop.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.update.ReleaseNote;
import com.sun.javafx.scene.input.DragboardHelper;
import com.sun.javafx.tk.TKClipboard;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WindowMenuTest extends ShellTestSupport {

    static {
        prepare("PublisherClient");
    }

    /**
     * Shared by every test; set once in openMainWindow before any test runs.
     */
    private static Stage main;

    @BeforeAll
    static void openMainWindow() throws Exception {
        main = openMainWindow("editor", "editor-pass");
    }

    @Test
    void menuOffersTheItemsThePermissionsAndTheServerAllow() throws Exception {
        ContextMenu menu = field(mainController(main), "windowContextMenu");
        menuItem(main, "访问统一工作平台网站");
        // Only visible items with text are kept, so separators and hidden items drop out; the
        // order is kept so that positions can be compared below.
        List<String> shown = fx(() -> menu.getItems().stream().filter(MenuItem::isVisible).map(MenuItem::getText)
                .filter(t -> t != null).collect(Collectors.toList()));

        assertTrue(shown.contains("登录用户: Mara Quell"), shown.toString());
        // parameter management (81) and taking pictures (7) are the user's; the editing system is closed
        assertTrue(shown.containsAll(List.of("参数管理", "拍照")), shown.toString());
        assertFalse(shown.contains("登录采编系统"), shown.toString());
        // the publisher type's custom link goes in before the picture item
        assertEquals(shown.indexOf("拍照") - 1, shown.indexOf("Style guide"), shown.toString());
    }

    @Test
    void userInfoShowsTheServersRecordOfTheUser() throws Exception {
        // choose triggers the item; the dialog it opens is then found by its title.
        choose(menuItem(main, "登录用户: Mara Quell"));
        Stage info = dialog("用户信息");

        assertEquals("Mara Quell", text(info, "trueNameLabel"));
        assertEquals("555-0101", text(info, "telLabel"));
        assertEquals("mara@example.org", text(info, "emailLabel"));
        assertEquals("所属出版单位:", text(info, "orgTypeLabel"));
        assertEquals("Harbour Lane Press", text(info, "orgNameLabel"));
        assertEquals("Editorial", text(info, "classifyNameLabel"));
        fire(button(info, ButtonType.OK));
        waitClosed(info);
    }

    @Test
    void changePasswordChecksTheInputThenTakesTheServersAnswer() throws Exception {
        choose(menuItem(main, "修改密码"));
        Stage dialog = dialog("修改密码");
        // The dialog's three password fields in scene-graph order; tryPasswords takes them as old,
        // new and repeated password.
        List<PasswordField> fields = fx(() -> dialog.getScene().getRoot().lookupAll(".password-field").stream()
                .map(n -> (PasswordField) n).collect(Collectors.toList()));

        // The dialog stays open after each rejected try, so the same field list is reused for the
        // next one.
        assertEquals("新密码长度必须为6~14个字符", tryPasswords(dialog, fields, "editor-pass", "Ab1", "Ab1"));
        assertEquals("密码不一致请检查", tryPasswords(dialog, fields, "editor-pass", "Newpass1", "Newpass2"));
        assertEquals("密码错误", tryPasswords(dialog, fields, "not-my-pass", "Newpass1", "Newpass1"));
        // Code 2 is what sign-in gives for a wrong password (SignInTest checks it with its
        // message), so the rejected tries have left the password unchanged.
        assertEquals(2, signIn("editor", "Newpass1"));

        fx(() -> {
            // Only the old-password field is corrected; the other two still hold the matching new
            // password from the last try.
            fields.get(0).setText("editor-pass");
            return null;
        });
        // The press is queued, so this thread is free to wait for the success alert that follows
        // it.
        pressLater(button(dialog, ButtonType.OK));
        Stage done = waitForStage(stage -> stage.getScene().getRoot() instanceof DialogPane
                && "密码修改成功!".equals(((DialogPane) stage.getScene().getRoot()).getContentText()));
        fire(button(done, ButtonType.OK));
        waitClosed(dialog);
        // the stand-in now takes the new password (7: the user is signed in elsewhere) and not the old
        assertEquals(7, signIn("editor", "Newpass1"));
        // The old password is now refused with the wrong-password code.
        assertEquals(2, signIn("editor", "editor-pass"));
    }

    @Test
    void aboutShowsTheLicenceEndAndInstallsADroppedUpdateZip() throws Exception {
        choose(menuItem(main, "关于"));
        Stage about = dialog("关于");
        assertEquals("有效期至: 2021-06-30", text(about, "validTimeLabel"));
        assertEquals("出版管理客户端 1.0", text(about, "clientNameLabel"));

        // Arbitrary bytes; the test only checks that they are copied unchanged into the update
        // directory.
        byte[] jar = "client jar of build 4242".getBytes(StandardCharsets.UTF_8);
        File zip = new File(Files.createTempDirectory("drop").toFile(), "update.zip");
        // The zip holds a descriptor.js naming build 4242 and a lib/client.jar, which the install
        // places at update/4242/lib/client.jar, as asserted below.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            out.putNextEntry(new ZipEntry("descriptor.js"));
            out.write("{\"buildNumber\": 4242, \"entries\": []}".getBytes(StandardCharsets.UTF_8));
            out.putNextEntry(new ZipEntry("lib/client.jar"));
            out.write(jar);
        }
        // The drag events are fired at the parent of the image view.
        Node target = node(about, "clientImageView").getParent();
        DragEvent over = drag(target, DragEvent.DRAG_OVER, zip);
        // A DRAG_OVER counts as accepted only if a handler called acceptTransferModes on it, which
        // is checked before the drop is sent.
        assertTrue(fx(over::isAccepted));
        drag(target, DragEvent.DRAG_DROPPED, zip);

        Stage restart = waitForStage(stage -> stage.getScene().getRoot() instanceof DialogPane
                && "客户端已更新到 4242, 现在要重启客户端吗?".equals(((DialogPane) stage.getScene().getRoot()).getContentText()));
        // Cancel declines the restart, so the client keeps running and the installed files can be
        // checked.
        fire(button(restart, ButtonType.CANCEL));
        File updateDir = new File(GlobalVars.getLocalAppDataDir(), "update");
        assertArrayEquals(jar, Files.readAllBytes(new File(updateDir, "4242/lib/client.jar").toPath()));
        // The buildnumber file records the newly installed build as plain text.
        assertEquals("4242", Files.readString(new File(updateDir, "buildnumber").toPath()));
        fire(button(about, ButtonType.OK));
        waitClosed(about);
    }

    @Test
    void releaseNotesOfTheVersionShowOnceAfterTheFirstSignIn() throws Exception {
        // No menu action here: the notes dialog opened by itself after the sign-in in setup, so it
        // is only waited for.
        Stage notes = dialog("版本更新说明");
        ComboBox<ReleaseNote> versions = node(notes, "versionComboBox");
        WebView page = node(notes, "webView");
        assertEquals("1.0", fx(() -> versions.getValue().getVersion()));
        // The page loads asynchronously, so its document text is polled until it holds the notes.
        waitFor(() -> fx(() -> page.getEngine().getDocument() != null
                && page.getEngine().getDocument().getDocumentElement().getTextContent().contains("首个版本")));
        // The preference flag for this version is set once the notes have been shown.
        assertTrue(PreferenceManager.settingNode().getBoolean("ReleaseNotesDisplayed_1.0", false));
        fire(button(notes, ButtonType.OK));
        waitClosed(notes);
    }

    private static String text(Stage stage, String id) throws Exception {
        // Reads a label's text on the FX thread.
        Label label = node(stage, id);
        return fx(label::getText);
    }

    /** Fills the three fields, presses OK and gives the error the dialog then shows. */
    private static String tryPasswords(Stage dialog, List<PasswordField> fields, String old, String pwd, String check)
            throws Exception {
        fx(() -> {
            fields.get(0).setText(old);
            fields.get(1).setText(pwd);
            fields.get(2).setText(check);
            return null;
        });
        return errorShownByOk(dialog);
    }

    /** Drags the file over or onto the node, as the desktop's drag and drop does. */
    private static DragEvent drag(Node target, javafx.event.EventType<DragEvent> type, File file) throws Exception {
        // A dynamic proxy implements TKClipboard with just what a file drop reads: the FILES
        // format, the one file as content, and COPY as the only transfer mode.
        TKClipboard files = (TKClipboard) Proxy.newProxyInstance(TKClipboard.class.getClassLoader(),
                new Class<?>[]{TKClipboard.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getContentTypes":
                            return Set.of(DataFormat.FILES);
                        case "hasContent":
                            return DataFormat.FILES.equals(args[0]);
                        case "getContent":
                            return DataFormat.FILES.equals(args[0]) ? List.of(file) : null;
                        case "getTransferModes":
                            return Set.of(TransferMode.COPY);
                        case "hashCode":
                            // hashCode and equals go by proxy identity, so the proxy behaves as a
                            // plain object when hashed or compared.
                            return System.identityHashCode(proxy);
                        case "equals":
                            return proxy == args[0];
                        case "toString":
                            return "files " + file;
                        default:
                            // Every other method answers false for a boolean return, 0.0 for a
                            // double return and null otherwise; the two primitive answers avoid
                            // null where a primitive is expected.
                            return method.getReturnType() == boolean.class ? false
                                    : method.getReturnType() == double.class ? 0.0 : null;
                    }
                });
        // The dragboard and the event are built and fired on the FX thread, and the event is
        // returned so the caller can read isAccepted.
        return fx(() -> {
            Dragboard dragboard = DragboardHelper.createDragboard(files);
            // The node is the event's source and target and its gesture target. The position is
            // 10,10 both locally and on screen, and there is no gesture source.
            DragEvent event = new DragEvent(target, target, type, dragboard, 10, 10, 10, 10, TransferMode.COPY, null, target, null);
            Event.fireEvent(target, event);
            return event;
        });
    }
}

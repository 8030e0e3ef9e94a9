/*
 * Controls the About dialog. showAboutDialog loads the FXML view, whose initialize fills the
 * labels from the server's validity date, the release info and the build info. It then adds
 * release-notes and copy-info buttons that act without closing the dialog. Double-clicking the
 * view opens the local app data folder. Dropping update.zip on the view starts a background thread
 * that reads the build number from descriptor.js and extracts the archive under update/<build
 * number>. That thread then records the number in update/buildnumber and offers a restart.
 */
package com.galvovex.cloudplatform.client.ui.common.main;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.main.userinfo.UserInfoService;
import com.galvovex.cloudplatform.client.update.ReleaseInfo;
import com.galvovex.cloudplatform.client.update.ReleaseNotesController;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.UpdateDescriptor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.stage.Window;

public class AboutController {
    @FXML
    ImageView clientImageView;
    @FXML
    Label clientNameLabel;
    @FXML
    Label copyrightLabel;
    @FXML
    Label validTimeLabel;
    @FXML
    Label buildInfoLabel;

    /**
     * Builds the dialog around the loaded view and blocks until it is dismissed. The controller
     * from the same load handles the two extra buttons.
     */
    public static void showAboutDialog(Window window) {
        // LEFT button data places these two buttons on the left side of the button bar, apart from
        // OK.
        ButtonType viewReleaseNotesButton = new ButtonType("更新说明", ButtonBar.ButtonData.LEFT);
        ButtonType copyClientInfoButton = new ButtonType("复制版本信息", ButtonBar.ButtonData.LEFT);
        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(AboutController.class, "/fxml/main/About.fxml");
        AboutController controller = (AboutController) result.getController();
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.initOwner(window);
        dialog.setTitle("关于");
        dialog.getDialogPane().setContent(result.getNode());
        dialog.getDialogPane().getButtonTypes().setAll(viewReleaseNotesButton, copyClientInfoButton, ButtonType.OK, ButtonType.CLOSE);
        // CLOSE is kept but hidden. A JavaFX dialog can be closed from its window's close box only
        // when it has a cancel-type button, and CLOSE is one.
        Node closeButton = dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
        closeButton.setVisible(false);
        closeButton.setManaged(false);

        FXUtil.addButtonTypeActionEventFilter(
                dialog.getDialogPane(), viewReleaseNotesButton, event -> {
                    ActionEvent actionEvent = (ActionEvent) event;
                    // Consuming the action in a filter stops the default close on button press, so
                    // the dialog stays open after the action runs.
                    actionEvent.consume();
                    controller.showReleaseNotes();
                });

        FXUtil.addButtonTypeActionEventFilter(
                dialog.getDialogPane(), copyClientInfoButton, event -> {
                    ActionEvent actionEvent = (ActionEvent) event;
                    actionEvent.consume();
                    controller.copyClientInfo();
                });
        dialog.showAndWait();
    }

    /**
     * Puts OS and Java properties plus the build info on the clipboard as properties text.
     * Build-info keys are added last, so a duplicate key replaces the OS or Java entry. store also
     * writes a date comment line before the pairs.
     */
    private void copyClientInfo() {
        Properties info = new Properties();
        info.setProperty("os.name", System.getProperty("os.name"));
        info.setProperty("os.version", System.getProperty("os.version"));
        info.setProperty("java.version", System.getProperty("java.version"));
        info.putAll(Util.getBuildInfo());
        StringWriter sw = new StringWriter();
        try {
            info.store(sw, null);
            Clipboard.getSystemClipboard().setContent(
                    Collections.singletonMap(DataFormat.PLAIN_TEXT, sw.toString()));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void showReleaseNotes() {
        ReleaseNotesController.showDialog(clientImageView.getScene().getWindow());
    }

    /**
     * Runs during FXML loading, before the dialog is shown. The validity lookup is a synchronous
     * service call, so loading waits for it.
     */
    @FXML
    void initialize() {
        UserInfoService userInfoService =
                ServiceFactory.defaultInstance().getServiceImpl(UserInfoService.class);
        ClientResponse<String> validTime = userInfoService.getValidTime();
        validTimeLabel.setText("有效期至: " + validTime.getData());

        String appName = GlobalVars.CLIENT_TYPE.getClientName();
        // The logo is chosen by client name; for example, a name X loads /images/logo/X_48.png
        // from the classpath.
        Image appImage = new Image(FXUtil.class.getResourceAsStream("/images/logo/" + appName + "_48.png"));
        clientImageView.setImage(appImage);
        ReleaseInfo releaseInfo = ReleaseInfo.getReleaseInfo();
        String name = GlobalVars.CLIENT_TYPE.getMainTitle();
        // Without release info, the title gets no version appended.
        if (releaseInfo != null) {
            name = name + " " + releaseInfo.getCurrentVersion();
        }
        Map<String, String> buildInfo = Util.getBuildInfo();
        // Example: buildnumber 512, branch dev and a 40-character commit give "512 / dev / "
        // followed by the commit's first nine characters.
        String buildInfoStr = buildInfo.get("buildnumber");
        if (buildInfo.containsKey("branch")) {
            buildInfoStr = buildInfoStr + " / " + buildInfo.get("branch");
        }
        if (buildInfo.containsKey("commit")) {
            buildInfoStr = buildInfoStr + " / " + buildInfo.get("commit").substring(0, 9);
        }
        buildInfoLabel.setText(buildInfoStr);

        clientNameLabel.setText(name);
    }

    @FXML
    void onMousePressed(MouseEvent event) {
        // Only a double click acts; single presses are ignored.
        if (event.getClickCount() == 2) {
            File localAppDataDir = GlobalVars.getLocalAppDataDir();
            Util.desktopOpen(localAppDataDir);
        }
    }

    @FXML
    void onDragOver(DragEvent event) {
        Dragboard db = event.getDragboard();
        if (db.hasContent(DataFormat.FILES)) {
            @SuppressWarnings("unchecked")
            List<File> fileList = (List<File>) db.getContent(DataFormat.FILES);
            // Copy or move is offered only for exactly one file named update.zip, in any letter
            // case. The event is consumed either way.
            if (fileList.size() == 1 && (fileList.get(0).getName().equalsIgnoreCase("update.zip"))) {
                event.acceptTransferModes(TransferMode.COPY_OR_MOVE);
            }
        }
        event.consume();
    }

    @FXML
    void onDragDropped(DragEvent event) {
        Dragboard db = event.getDragboard();
        if (db.hasContent(DataFormat.FILES)) {
            @SuppressWarnings("unchecked")
            List<File> fileList = (List<File>) db.getContent(DataFormat.FILES);
            // Only the first update.zip in the list is handled, and the handler returns right
            // after. Extraction runs on a new thread, so the unzip does not run on the FX thread.
            for (File file : fileList) {
                if (file.getName().equalsIgnoreCase("update.zip")) {
                    new Thread(() -> extractUpdateFile(FXUtil.getWindow(clientImageView), file)).start();
                    return;
                } else if (file.getName().equalsIgnoreCase("FileUploadConfig.properties")) {
                }
            }

        }
    }

    /**
     * 从update.zip文件读取更新包描述文件，更新到该版本目录并更新buildnumber文件
     */
    private void extractUpdateFile(Window owner, File updateFile) {
        // Stays 0 when descriptor.js is absent, which the check below reports as missing version
        // info.
        long buildNumber = 0;
        // Any failure opening the zip or parsing the descriptor is reported as a broken package.
        // UI calls go through Platform.runLater because this method runs off the FX thread.
        try (ZipFile zipFile = new ZipFile(updateFile)) {
            ZipEntry entry = zipFile.getEntry("descriptor.js");
            if (entry != null) {
                try (InputStream input = zipFile.getInputStream(entry)) {
                    UpdateDescriptor updateDescriptor =
                            Util.getObjectMapper().readValue(input, UpdateDescriptor.class);
                    buildNumber = updateDescriptor.getBuildNumber();
                }
            }
        } catch (Exception e) {
            Platform.runLater(() -> FXUtil.showAlert(Alert.AlertType.ERROR,
                    owner, "更新包不完整或已损坏!"));
            e.printStackTrace();
            return;
        }

        if (buildNumber <= 0) {
            Platform.runLater(() -> FXUtil.showAlert(Alert.AlertType.ERROR,
                    owner, "更新包中没有找到版本信息文件!"));
            return;
        }
        // Example: build number 1234 targets update/1234 and writes the text 1234 into
        // update/buildnumber.
        File updateDir = new File(GlobalVars.getLocalAppDataDir(), "update");
        File buildNumberFile = new File(updateDir, "buildnumber");
        File targetDir = new File(updateDir, String.valueOf(buildNumber));

        // An existing version folder is reused without extracting again; only the build number
        // file is rewritten.
        if (targetDir.exists()) {    // 已安装过该版本
            try {
                Files.write(buildNumberFile.toPath(), String.valueOf(buildNumber).getBytes(StandardCharsets.US_ASCII),
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                String bn = String.valueOf(buildNumber);
                Platform.runLater(() -> {
                    if (FXUtil.showConfirm(owner, "客户端已更新到 " + bn + ", 现在要重启客户端吗?")) {
                        Util.restartClient("restart");
                    }
                });
            } catch (IOException e) {
                e.printStackTrace();
                Platform.runLater(() -> FXUtil.showAlert(Alert.AlertType.ERROR,
                        owner, "更新版本号文件失败!"));
            }
            return;
        }
        byte[] buffer = new byte[8192];
        // Entries go to a uniquely named temporary folder first. The version folder appears,
        // through the rename, only once every entry is written.
        File tempDir = new File(updateDir, Util.generateUniqueId());
        ZipEntry entry;
        int len;
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(updateFile))) {
            while ((entry = zis.getNextEntry()) != null) {
                // Backslashes become slashes, so entries stored with Windows separators still
                // create nested folders.
                String entryPath = entry.getName().replace('\\', '/');
                if (entry.isDirectory()) {
                    resolveEntryFile(tempDir, entryPath).mkdirs();
                } else {
                    File file = resolveEntryFile(tempDir, entryPath);
                    // Parents are created because a file entry may come before its directory
                    // entry, or without one.
                    file.getParentFile().mkdirs();
                    try (OutputStream output = new FileOutputStream(file)) {
                        // read returns -1 at the end of the current entry, not the end of the
                        // archive, so each loop copies one entry.
                        while ((len = zis.read(buffer)) != -1) {
                            output.write(buffer, 0, len);
                        }
                    }
                }
                zis.closeEntry();
            }
            // The build number file is rewritten, and the restart offered, only when the rename
            // succeeds.
            if (tempDir.renameTo(targetDir)) {
                Files.write(buildNumberFile.toPath(), String.valueOf(buildNumber).getBytes(StandardCharsets.US_ASCII),
                        StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
                String bn = String.valueOf(buildNumber);
                Platform.runLater(() -> {
                    if (FXUtil.showConfirm(owner, "客户端已更新到 " + bn + ", 现在要重启客户端吗?")) {
                        Util.restartClient("restart");
                    }
                });
            }

        } catch (IOException e) {
            // Any write failure ends here, including an entry rejected by resolveEntryFile.
            e.printStackTrace();
            Platform.runLater(() -> FXUtil.showAlert(Alert.AlertType.INFORMATION,
                    owner, "更新失败!"));
        }
    }

    /**
     * 将压缩包条目路径解析为解压目录下的文件，路径必须位于解压目录之内
     */
    private static File resolveEntryFile(File baseDir, String entryPath) throws IOException {
        // Rejects entries whose canonical path leaves baseDir. For example, with base /d/tmp, the
        // entry ../x resolves to /d/x and throws.
        File file = new File(baseDir, entryPath);
        String basePath = baseDir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        // The separator is appended so that a sibling such as /d/tmp2 fails the prefix test. The
        // base itself is allowed.
        if (!filePath.equals(basePath) && !filePath.startsWith(basePath + File.separator)) {
            throw new IOException("Zip entry is outside of the target directory: " + entryPath);
        }
        return file;
    }
}

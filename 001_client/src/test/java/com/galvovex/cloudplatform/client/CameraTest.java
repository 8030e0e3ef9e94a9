/*
 * Drives the publisher client's camera window against the stub camera library, which films the one
 * PPM frame in a temporary folder named by the camera.frames property. The test holds up a page
 * whose QR code carries its page id and snaps it. It then holds up a blank page, is refused a
 * mistyped id and binds the page by its correct id. On submit, each photo must be the only proof
 * attachment of its page in proof record 400. hold draws each page and swaps it in as the single
 * frame.
 */
package com.galvovex.cloudplatform.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvovex.cloudplatform.client.common.print.BarCodeUtil;
import com.galvovex.cloudplatform.client.common.util.NativeUtil;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.FileService;
import com.galvovex.cloudplatform.client.ui.common.print.AbstractPrintTask;
import com.galvovex.cloudplatform.client.ui.common.smartnotation.ImageSnapshot;
import com.galvovex.mrp.web.jsonEntity.proof.PageProofAttachmentJson;
import com.google.zxing.BarcodeFormat;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.junit.jupiter.api.Test;

/**
 * The camera window (拍照) from the window menu, filming through the camera stand-in
 * (stubs/camera, built by stubs/camera/build): each page is held in front of the camera as the one
 * frame in the folder the stand-in films.
 */
class CameraTest extends ShellTestSupport {

    /**
     * The folder the camera reads its frame from, created once for the JVM in the static block.
     */
    private static final Path FRAMES;

    static {
        prepare("PublisherClient");
        // A static initializer cannot throw checked exceptions, so a failure to create the folder
        // is rethrown unchecked.
        try {
            FRAMES = Files.createTempDirectory("camera-frames");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // The property is set before the test opens the camera window, so the camera knows where
        // to look.
        System.setProperty("camera.frames", FRAMES.toString());
    }

    @Test
    void pagesReadFromTheirQrCodeOrBoundByHandBecomeTheRefusedPagesAttachments() throws Exception {
        // Fails early with this message when the native camera library could not be loaded.
        assertTrue(NativeUtil.libraryLoaded(), "the camera stand-in is built (stubs/camera/build)");
        Stage main = openMainWindow("editor", "editor-pass");
        // Page 1 of proof record 400, encoded the way the print code encodes page ids; the first
        // snapshot must read it from the QR code.
        hold(AbstractPrintTask.encodePageId("1", "400"));
        chooseWindowMenuItem(main, "拍照");
        Stage camera = dialog("拍照");
        Button snapshot = node(camera, "snapshotButton");
        VBox photos = node(camera, "imageListBox");
        // The snapshot button is fired only once it is enabled.
        waitFor(() -> fx(() -> !snapshot.isDisabled()));
        fire(snapshot);
        waitFor(() -> fx(() -> photos.getChildren().size() == 1));

        // a page whose QR code the camera does not see is bound by its page id, once the id is valid
        hold(null);
        fire(snapshot);
        Stage bind = dialog("手工绑定页面");
        TextField id = fx(() -> (TextField) bind.getScene().lookup(".text-field"));
        Button ok = button(bind, ButtonType.OK);
        String pageId = AbstractPrintTask.encodePageId("2", "400");
        fx(() -> {
            // The mistyped id keeps the first five characters and puts the next digit modulo 10 in
            // the sixth place (a 7 becomes 8, a 9 becomes 0), dropping anything after it, so it
            // never equals the real id.
            id.setText(pageId.substring(0, 5) + (pageId.charAt(5) - '0' + 1) % 10);
            // OK is fired in the same FX call as the edit, so the isShowing check after it sees
            // the dialog that refused the id.
            ok.fire();
            return null;
        });
        assertTrue(fx(bind::isShowing));
        fx(() -> {
            id.setText(pageId);
            return null;
        });
        // With the correct id set, OK is pressed without waiting, and the second photo is waited
        // for in the list.
        pressLater(ok);
        waitFor(() -> fx(() -> photos.getChildren().size() == 2));
        // The photos' file names in list order, so index 0 belongs to page 1 and index 1 to page
        // 2.
        List<String> names = fx(() -> photos.getChildren().stream()
                .map(n -> ((ImageSnapshot) n).getResult().getImageFile().getName()).collect(Collectors.toList()));

        fire(node(camera, "submitButton"));
        waitClosed(camera);
        FileService files = ServiceFactory.defaultInstance().getServiceImpl(FileService.class);
        for (int pageNo = 1; pageNo <= 2; pageNo++) {
            // Each page's attachment list must be exactly its own photo, matched by the
            // attachment's original name.
            assertEquals(List.of(names.get(pageNo - 1)), files.getPageProofRecordByFileProofRecordIdAndPageNo(400, pageNo)
                    .getData().getProofAttachmentList().stream().map(PageProofAttachmentJson::getOldName).collect(Collectors.toList()));
        }
    }

    /** Makes a white page with the QR code of the page id (none for null) the camera's one frame, as a binary PPM. */
    private static void hold(String pageId) throws IOException {
        // A 600 by 800 white RGB page; the QR code, when there is one, sits 40 pixels in from the
        // top-left corner.
        BufferedImage page = new BufferedImage(600, 800, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = page.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 800);
        if (pageId != null) {
            g.drawImage(BarCodeUtil.encodeBufferedImage(BarcodeFormat.QR_CODE, pageId, BarCodeUtil.CODE_SIZE, 300, 2), 40, 40, null);
        }
        g.dispose();
        ByteArrayOutputStream ppm = new ByteArrayOutputStream();
        // The binary PPM header gives the format, the width, the height and the maximum sample of
        // 255; three bytes per pixel follow, row by row.
        ppm.write("P6\n600 800\n255\n".getBytes(StandardCharsets.US_ASCII));
        for (int y = 0; y < 800; y++) {
            for (int x = 0; x < 600; x++) {
                int rgb = page.getRGB(x, y);
                // Each byte cast keeps the low 8 bits of its shift: red is bits 16 to 23, green 8
                // to 15 and blue 0 to 7, so white 0xFFFFFF becomes FF FF FF.
                ppm.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        // The frame is written under another name and then moved atomically, so a reader of
        // frame.ppm sees either the old frame or the whole new one.
        Path part = Files.write(FRAMES.resolve("frame.part"), ppm.toByteArray());
        Files.move(part, FRAMES.resolve("frame.ppm"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}

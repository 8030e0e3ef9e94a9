/*
 * Renders one page, laid out as a JavaFX scene by the controller's rootPane, to three targets: a
 * Java2D Graphics through the Printable callback, a line-based text protocol sent to an external
 * process over a pair of streams, and a set of EPS files describing marks around the page content.
 * Each entry point first queues doLayout on the FX thread and blocks in waitLayoutComplete until
 * every visible, non-empty label has been measured. It then reads each node's local-to-scene
 * transform and turns it into an AWT affine transform, so every element is drawn where the scene
 * places it. The layoutCompleted property is the only state shared between the FX thread, which
 * sets and signals it, and the printing thread, which waits on it.
 */
package com.galvovex.cloudplatform.client.ui.common.print;

import com.galvovex.cloudplatform.client.common.image.NativeImageLoader;
import com.galvovex.cloudplatform.client.common.image.NativeImageLoaderManager;
import com.galvovex.cloudplatform.client.common.image.NativeImageLoaderWrapper;
import com.galvovex.cloudplatform.client.common.print.BarCodeUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.PicUrlUtil;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintMode;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintPageController;
import com.galvovex.cloudplatform.client.ui.common.print.printsetting.PrintSetting;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.AffineTransform;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.function.BiConsumer;
import java.util.logging.Logger;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Line;
import javafx.scene.text.Font;
import javafx.scene.transform.MatrixType;
import javafx.scene.transform.Transform;

import javax.imageio.ImageIO;

import org.apache.xmlgraphics.java2d.GraphicContext;
import org.apache.xmlgraphics.java2d.ps.EPSDocumentGraphics2D;

public class PrintPage implements Printable {
    /**
     * One timer shared by all instances; its task only hands doLayout back to the FX thread
     * through Platform.runLater, because scene-graph changes must happen on that thread.
     */
    private static Timer layoutTimer = new Timer();

    /**
     * Used for log messages and to locate the page's image file through PicUrlUtil.
     */
    private FilePageJson page;
    /**
     * Supplies rootPane and the named nodes that are painted: the page content image, the QR code
     * view, the page-info group and its background view.
     */
    private PrintPageController controller;
    /**
     * Host for rootPane during layout; its padding gives rootPane's offset, and doLayout replaces
     * all of its children.
     */
    private HBox pageLayoutBox;

    // Set to true once the labels of rootPane have been laid out; printing waits on it.
    private final BooleanProperty layoutCompleted = new SimpleBooleanProperty(false);
    /**
     * Read only by the block-based paintImage and getSubImage; externalProcessPrint takes its own
     * grayscale flag instead.
     */
    private boolean printInGrayscale;
    /**
     * When true, print skips the page image and the other image views but still draws cut lines,
     * the white background, the QR code and the labels.
     */
    private boolean excludeImages = false;

    /**
     * Nothing is laid out here; layout is redone each time an entry point runs.
     */
    public PrintPage(FilePageJson page, PrintPageController controller, HBox pageLayoutBox, boolean printInGrayscale) {
        this.page = page;
        this.controller = controller;
        this.pageLayoutBox = pageLayoutBox;
        this.printInGrayscale = printInGrayscale;
    }

    public boolean isExcludeImages() {
        return excludeImages;
    }

    public void setExcludeImages(boolean excludeImages) {
        this.excludeImages = excludeImages;
    }

    private void doLayout() {
        // Unmanaged, so the HBox will not position or resize rootPane; its position is set by hand
        // from the box padding instead.
        controller.rootPane.setManaged(false);
        controller.rootPane.setLayoutX(pageLayoutBox.getPadding().getLeft());
        controller.rootPane.setLayoutY(pageLayoutBox.getPadding().getTop());
        // setAll leaves rootPane as the only child of pageLayoutBox.
        pageLayoutBox.getChildren().setAll(controller.rootPane);

        // autosize and layout compute sizes now instead of on the next pulse, so label widths can
        // be checked right away.
        controller.rootPane.autosize();
        controller.rootPane.layout();

        // If any label is still unmeasured, the whole layout is retried 10 ms later through the
        // timer and runLater, and this repeats until the check passes; there is no retry limit.
        if (checkLabelLayout()) {
            // Locking the same object waitLayoutComplete waits on is required for notifyAll and
            // ensures the waiting thread sees the new value.
            synchronized (layoutCompleted) {
                layoutCompleted.set(true);
                layoutCompleted.notifyAll();
            }
        } else {
            // controller.rootPane not layout complete, delay
            layoutTimer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            Platform.runLater(PrintPage.this::doLayout);
                        }
                    },
                    10
            );
        }
    }

    private boolean checkLabelLayout() {
        // The selector "Label" matches nodes by their CSS type selector, so the cast below expects
        // every match to be a Label.
        Set<Node> labels = controller.rootPane.lookupAll("Label");
        for (Node labelNode : labels) {
            Label label = (Label) labelNode;
            // A label counts as not laid out only when it is visible, has text and is under 1 px
            // wide; hidden or empty labels are ignored, so a pane with no labels passes at once.
            if (label.isVisible() && !label.getText().isEmpty()
                    && label.getLayoutBounds().getWidth() < 1) {
                return false;
            }
        }
        return true;
    }

    /**
     * Print the page to a java printer directly. This method should not be called in FX thread.
     */
    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex){
        // Logs the page identifiers before any layout work starts.
        Util.getLogger("PrintPage").info(
                "Printing page, , BookFsId:" +page.getBookFsId()
                        +" FileProofRecordId:"+page.getFileProofRecordId()+", PageNo:"+page.getPageNo());
        // Cleared first so the wait below blocks until this call's layout finishes rather than
        // returning on a flag left set by an earlier one.
        synchronized (layoutCompleted) {
            layoutCompleted.set(false);
        }
        // doLayout is queued on the FX thread while this thread blocks; called from the FX thread
        // itself, the wait would keep the queued layout from ever running.
        Platform.runLater(this::doLayout);
        waitLayoutComplete();

        Graphics2D g2d = (Graphics2D) graphics;
        // Saved so the caller's transform is restored after all the translating and per-node
        // transforms below.
        AffineTransform oldTransform = g2d.getTransform();

        // Translate to printable area.
        g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

        // The page content comes from the original JPG file read through a native loader and drawn
        // in blocks, not from the ImageView's FX image; if no file is found the page content is
        // silently left out.
        if (!excludeImages) {
            // Print page content.
            Path imageFile = PicUrlUtil.loadPageImageFile(
                    page,
                    PicUrlUtil.DirType.ORIGINAL,
                    PicUrlUtil.FileType.JPG);
            if (imageFile != null) {
                NativeImageLoaderWrapper imgLoader = NativeImageLoaderManager.getInstance().getImageLoader(
                        imageFile.toAbsolutePath().toString());
                paintImage(g2d, controller.pageContentImageView, imgLoader.getImageLoader());
                // Releases the native loader once its blocks have been painted.
                imgLoader.dispose();
            }
        }
        // Print page add cutting lines.
        Set<Node> cutLines = controller.rootPane.lookupAll("Line");
        // Only visible lines are painted, each with its own stroke width.
        for (Node cutLine : cutLines) {
            if (cutLine.isVisible()) {
                paintCutLine(g2d, (Line) cutLine);
            }
        }
        // Print page info.
        if (controller.qrCodeImageView.isVisible() || controller.pageInfoGroup.isVisible()) {
            // Painted before the QR code and labels so they sit on a white area over the page
            // image.
            paintQrCodeAndLabelsBackground(g2d);
        }
        // qrCodeImageView is not excluded here, so its raster image is drawn and then painted over
        // by the vector QR code below.
        if (!excludeImages) {
            Set<Node> imageViews = controller.rootPane.lookupAll("ImageView");
            for (Node imageView : imageViews) {
                if (imageView.isVisible() && imageView != controller.pageContentImageView) {
                    paintImage(g2d, (ImageView) imageView);
                }
            }
        }
        if (controller.qrCodeImageView.isVisible()) {
            paintQrCode(g2d, controller.qrCodeImageView);
        }
        // Labels are painted last, on top of every image.
        Set<Node> labels = controller.rootPane.lookupAll("Label");
        for (Node label : labels) {
            if (label.isVisible()) {
                paintLabel(g2d, (Label) label);
            }
        }

        // Restores the transform saved before the imageable-area translate.
        g2d.setTransform(oldTransform);
        // pageIndex is never read, so every index is reported as an existing page.
        return PAGE_EXISTS;
    }

    /**
     * Applies the background node's scene transform on top of the imageable-area translate, then
     * fills a white rectangle from the local origin to the node's local width and height.
     */
    private void paintQrCodeAndLabelsBackground(Graphics2D g2d) {
        Node bgNode = controller.pageInfoGroupBgImgView;
        Transform transform = bgNode.getLocalToSceneTransform();
        AffineTransform awtTransform = convertFxTransformToAwtTransform(transform);
        AffineTransform oldTransform = g2d.getTransform();
        g2d.transform(awtTransform);
        g2d.setColor(Color.WHITE);
        Bounds bgNodeBounds = bgNode.getBoundsInLocal();
        g2d.fill(new Rectangle2D.Double(0, 0, bgNodeBounds.getWidth(), bgNodeBounds.getHeight()));
        g2d.setTransform(oldTransform);
    }

    private void paintLabel(Graphics2D g2d, Label label) {
        Transform transform = label.getLocalToSceneTransform();
        AffineTransform awtTransform = convertFxTransformToAwtTransform(transform);
        AffineTransform oldTransform = g2d.getTransform();
        g2d.transform(awtTransform);
        g2d.setColor(Color.BLACK);
        // Only the family and size carry over to the AWT font, and the style is always PLAIN; the
        // size is truncated, so 10.5 becomes 10.
        Font labelFont = label.getFont();
        java.awt.Font font = new java.awt.Font(
                labelFont.getFamily(),
                java.awt.Font.PLAIN,
                (int) labelFont.getSize());
        g2d.setFont(font);
        FontMetrics fm = g2d.getFontMetrics();
        // Baseline at the ascent puts the top of the text at the label's local origin; the text is
        // drawn as one string from x 0.
        g2d.drawString(label.getText(), 0, fm.getAscent());
        g2d.setTransform(oldTransform);
    }

    private void paintQrCode(Graphics2D g2d, ImageView qrCodeImageView) {
        Transform transform = qrCodeImageView.getLocalToSceneTransform();
        AffineTransform awtTransform = convertFxTransformToAwtTransform(transform);
        AffineTransform oldTransform = g2d.getTransform();
        g2d.transform(awtTransform);
        // The QR content is stored as the view's user data and must be a String for this cast.
        String qrCode = (String) controller.qrCodeImageView.getUserData();
        g2d.setColor(Color.BLACK);
        // Drawn as vectors rather than from the view's raster image.
        BarCodeUtil.paintQrCode(g2d, qrCode, 26.0, 150, 1);
        g2d.setTransform(oldTransform);
    }

    private void paintImage(Graphics2D g2d, ImageView imageView) {
        // The FX image is copied into a BufferedImage so Java2D can draw it.
        BufferedImage image = SwingFXUtils.fromFXImage(imageView.getImage(), null);

        Transform transform = imageView.getLocalToSceneTransform();
        AffineTransform awtTransform = convertFxTransformToAwtTransform(transform);
        AffineTransform oldTransform = g2d.getTransform();
        g2d.transform(awtTransform);

        // Scale and draw image.
        int imgWid = image.getWidth();
        // Sizes here are in image pixels; the fit sizes below are in the view's local units.
        int imgHei = image.getHeight();
        double imgFitWid = imageView.getFitWidth();
        double imgFitHei = imageView.getFitHeight();
        double sx = imgFitWid / imgWid;
        double sy = imgFitHei / imgHei;
        // The smaller ratio keeps the aspect ratio inside the fit box: a 1000x500 image with fit
        // 200x200 gives sx 0.2 and sy 0.4, so s is 0.2 and the image is drawn 200x100. A zero fit
        // width or height makes s zero.
        double s = Math.min(sx, sy);
        g2d.drawImage(image, AffineTransform.getScaleInstance(s, s), null);

        g2d.setTransform(oldTransform);
    }

    private void paintCutLine(Graphics2D g2d, Line cutLine) {
        Transform transform = cutLine.getLocalToSceneTransform();
        AffineTransform awtTransform = convertFxTransformToAwtTransform(transform);
        AffineTransform oldTransform = g2d.getTransform();
        g2d.transform(awtTransform);
        // The stroke width is given in the line's local units, so the node transform scales it as
        // well.
        g2d.setStroke(new BasicStroke((float) cutLine.getStrokeWidth()));
        g2d.setColor(Color.BLACK);
        g2d.draw(new Line2D.Double(
                cutLine.getStartX(),
                cutLine.getStartY(),
                cutLine.getEndX(),
                cutLine.getEndY()));
        g2d.setTransform(oldTransform);
    }

    private void paintImage(Graphics2D g2d, ImageView imageView, NativeImageLoader imageLoader) {
        Transform transform = imageView.getLocalToSceneTransform();
        AffineTransform awtTransform = convertFxTransformToAwtTransform(transform);
        AffineTransform oldTransform = g2d.getTransform();
        g2d.transform(awtTransform);

        // Scale and draw image block by block.
        int[] imgDimension = imageLoader.getImageDimension();
        // Dimensions come from the native loader, so the full image is never decoded into memory
        // at once.
        int imgWid = imgDimension[0];
        int imgHei = imgDimension[1];
        double imgFitWid = imageView.getFitWidth();
        double imgFitHei = imageView.getFitHeight();
        double sx = imgFitWid / imgWid;
        double sy = imgFitHei / imgHei;
        // Same aspect-preserving scale as the other paintImage.
        double s = Math.min(sx, sy);
        // Blocks of 500x500 pixels; one buffer of 3 bytes per pixel is allocated once and reused
        // for every block.
        int blockSize = 500;
        byte[] buffer = new byte[blockSize * blockSize * 3];
        // Ceiling division: a 1200x700 image gives 3 columns (widths 500, 500, 200) and 2 rows
        // (heights 500, 200).
        int rowCount = imgHei % blockSize == 0 ? imgHei / blockSize : imgHei / blockSize + 1;
        int colCount = imgWid % blockSize == 0 ? imgWid / blockSize : imgWid / blockSize + 1;
        for (int row = 0; row < rowCount; ++row) {
            for (int col = 0; col < colCount; ++col) {
                int blockX = col * blockSize;
                int blockY = row * blockSize;
                int blockW = Math.min(blockSize, imgWid - blockX);
                int blockH = Math.min(blockSize, imgHei - blockY);
                // Each block is placed at its pixel origin times s and then scaled by s, so the
                // blocks tile; with s 0.5 the block at pixel x 1000 lands at 500.
                double drawX = blockX * s;
                double drawY = blockY * s;
                AffineTransform imageTransform = AffineTransform.getTranslateInstance(drawX, drawY);
                imageTransform.scale(s, s);
                // The block image is created fresh each time, but its bytes come through the
                // shared buffer.
                BufferedImage imgBlock = getSubImage(imageLoader, blockX, blockY, blockW, blockH, printInGrayscale, buffer);
                if (printInGrayscale) {
                    WritableRaster raster = imgBlock.getRaster();
                    // The raster has three bands, so getPixel fills only the first three entries
                    // of this four-slot array.
                    int[] buf = new int[4];
                    for (int r = 0; r < blockH; ++r) {
                        for (int c = 0; c < blockW; ++c) {
                            raster.getPixel(c, r, buf);
                            // Rec. 709 luma weights add up to 1 and the +0.5 rounds, so the result
                            // stays within 0 to 255; white (255, 255, 255) stays 255.
                            int gray = (int)(0.2126 * buf[0] + 0.7152 * buf[1] + 0.0722 * buf[2] + 0.5);
                            buf[0] = gray;
                            buf[1] = gray;
                            buf[2] = gray;
                            raster.setPixel(c, r, buf);
                        }
                    }
                }

                // Drawn through the block transform on top of the image view's scene transform.
                g2d.drawImage(imgBlock, imageTransform, null);
            }
        }

        g2d.setTransform(oldTransform);
    }

    private BufferedImage getSubImage(NativeImageLoader imageLoader, int x, int y, int w, int h, boolean printInGrayscale, byte[] buffer) {
        // For this image type the raster's bands 0, 1 and 2 are red, green and blue, whatever the
        // byte order in storage.
        BufferedImage imgBlock = new BufferedImage(w, h, BufferedImage.TYPE_3BYTE_BGR);

        // The loader is expected to fill the first w*h*3 bytes of the buffer, packed row by row at
        // width w.
        imageLoader.getImageRegionBytes(x, y, w, h, buffer);
        WritableRaster raster = imgBlock.getRaster();
        int[] buf = new int[4];
        for (int r = 0; r < h; ++r) {
            for (int c = 0; c < w; ++c) {
                // Example: with w 200, the pixel at row 2, column 5 starts at (2*200+5)*3 = 1215.
                int offset = (r * w + c) * 3;
                // Masking turns the signed byte into 0 to 255, so byte -1 becomes 255.
                buf[0] = buffer[offset] & 0xff;
                buf[1] = buffer[offset + 1] & 0xff;
                buf[2] = buffer[offset + 2] & 0xff;
                if (printInGrayscale) {
                    int gray = (int)(0.2126 * buf[0] + 0.7152 * buf[1] + 0.0722 * buf[2] + 0.5);
                    buf[0] = gray;
                    buf[1] = gray;
                    buf[2] = gray;
                }
                // Writes the pixel, converted to gray when the flag is set.
                raster.setPixel(c, r, buf);
            }
        }

        return imgBlock;
    }

    private AffineTransform convertFxTransformToAwtTransform(Transform transform) {
        // AWT's six-element constructor takes the order m00, m10, m01, m11, m02, m12, so the FX
        // row-major 2x3 matrix is interleaved by column.
        double[] matrix = new double[6];
        matrix[0] = transform.getElement(MatrixType.MT_2D_2x3, 0, 0);
        matrix[2] = transform.getElement(MatrixType.MT_2D_2x3, 0, 1);
        matrix[4] = transform.getElement(MatrixType.MT_2D_2x3, 0, 2);
        matrix[1] = transform.getElement(MatrixType.MT_2D_2x3, 1, 0);
        matrix[3] = transform.getElement(MatrixType.MT_2D_2x3, 1, 1);
        matrix[5] = transform.getElement(MatrixType.MT_2D_2x3, 1, 2);
        // Example: a pure FX translation of (30, 40) becomes {1, 0, 0, 1, 30, 40}.
        AffineTransform awtTransform = new AffineTransform(matrix);

        return awtTransform;
    }

    private Path createTempImageFile(ImageView imageView) throws IOException {
        // Used when no image file is given; the PNG holds a snapshot of the view's FX image.
        File tempImgFile = File.createTempFile("CloudPlatformPrint", ".png");
        ImageIO.write(SwingFXUtils.fromFXImage(imageView.getImage(), null), "png", tempImgFile);
        // Deletion on exit is a fallback, since externalProcessPrintImage deletes the file itself
        // once the process replies.
        tempImgFile.deleteOnExit();

        return tempImgFile.toPath();
    }

    private void externalProcessPrintCutLine(OutputStream output, Line cutLine, boolean postscript) throws IOException {
        // Both endpoints are mapped into scene coordinates, so the message carries absolute points
        // rather than a transform.
        Transform transform = cutLine.getLocalToSceneTransform();
        AffineTransform awtTransform = convertFxTransformToAwtTransform(transform);
        Point2D startPoint = new Point2D.Double(cutLine.getStartX(), cutLine.getStartY());
        Point2D endPoint = new Point2D.Double(cutLine.getEndX(), cutLine.getEndY());
        // The source and destination are the same point object, so each endpoint is transformed in
        // place.
        awtTransform.transform(startPoint, startPoint);
        awtTransform.transform(endPoint, endPoint);

        // The command name depends only on the PostScript flag; the fields that follow are the
        // same for both.
        if (postscript) {
            output.write("PrintLineToPostscriptPage|".getBytes());
        } else {
            output.write("PrintLine|".getBytes());
        }
        // Coordinates are sent in points, not converted to millimetres as image positions are;
        // e.g. "PrintLine|10.0|20.0|110.0|20.0|0.5".
        output.write(String.valueOf(startPoint.getX()).getBytes());
        output.write('|');
        output.write(String.valueOf(startPoint.getY()).getBytes());
        output.write('|');
        output.write(String.valueOf(endPoint.getX()).getBytes());
        output.write('|');
        output.write(String.valueOf(endPoint.getY()).getBytes());
        output.write('|');
        // The stroke width is sent untransformed, in the line's local units.
        output.write(String.valueOf(cutLine.getStrokeWidth()).getBytes());
        output.write('\n');
        // No reply is read for a line, unlike for an image.
        output.flush();
    }

    /**
     * Call external process to print.
     * @param imageFile If null, create a temporary file to store image.
     */
    private void externalProcessPrintImage(OutputStream output, InputStream input, ImageView imageView, int rotate, Path imageFile, boolean convertToGrayscale, boolean postscript) throws IOException {
        // Without a file, a temporary PNG of the view's image is written and deleted again once
        // the process replies.
        Path targetImageFile = imageFile != null ? imageFile : createTempImageFile(imageView);

        String imgFilePath = targetImageFile.toAbsolutePath().toString();
        Transform transform = imageView.getLocalToSceneTransform();
        AffineTransform awtTransform = convertFxTransformToAwtTransform(transform);
        double imgFitWid = imageView.getFitWidth();
        double imgFitHei = imageView.getFitHeight();
        // The corners (0,0) and (fitWidth, fitHeight) are mapped to the scene; for rotations by
        // multiples of 90 degrees they land on opposite corners, so the rectangle spanned between
        // them is the scene area.
        Rectangle2D imgRect = transformRect(imgFitWid, imgFitHei, awtTransform);
        double imgPosX = imgRect.getMinX();
        double imgPosY = imgRect.getMinY();

        if (postscript) {
            output.write("AddImageToPostscriptPage|".getBytes());
        } else {
            output.write("PrintImage|".getBytes());
        }
        output.write(imgFilePath.getBytes(StandardCharsets.UTF_8));
        output.write('|');
        // Points to millimetres: 144 pt / 72 * 25.4 = 50.8 mm. Position, width and height are all
        // sent in mm.
        output.write(String.valueOf(imgPosX / 72 * 25.4).getBytes());
        output.write('|');
        output.write(String.valueOf(imgPosY / 72 * 25.4).getBytes());
        output.write('|');
        output.write(String.valueOf(imgRect.getWidth() / 72 * 25.4).getBytes());
        output.write('|');
        output.write(String.valueOf(imgRect.getHeight() / 72 * 25.4).getBytes());
        output.write('|');
        // The rotation is sent separately as whole degrees, truncated by the caller's int cast.
        output.write(String.valueOf(rotate).getBytes());
        output.write('|');
        // Sent as the text true or false, ending the newline-terminated command.
        output.write(String.valueOf(convertToGrayscale).getBytes());
        output.write('\n');
        output.flush();
        // Wait for client feedback.
        int r;
        // Blocks until the process sends a newline or closes the stream; the reply's content is
        // ignored.
        do {
            r = input.read();
        } while (r != -1 && r != '\n');

        // A file passed in by the caller is left in place.
        if (imageFile == null){
            // Only delete temp image file.
            Files.delete(targetImageFile);
        }
    }

    /**
     * Call external process to print. This method should not be called in FX thread.
     */
    public void externalProcessPrint(PrintMode printMode, OutputStream output, InputStream input, boolean grayscale) throws IOException {
        // Logs each stage so a stalled external print can be traced to a step.
        Logger logger = Util.getLogger("PrintPage");
        logger.info("PrintTask, printing page:" + page.getPageNo());

        // The flag is not cleared here before waiting.
        Platform.runLater(this::doLayout);
        waitLayoutComplete();
        logger.info("PrintTask, done layout page.");

        // Only the two PostScript modes switch to the PostScript command names.
        boolean postscript = printMode == PrintMode.WINDOWS_POSTSCRIPT || printMode == PrintMode.OSX_POSTSCRIPT;

        // Print page content.
        Path imageFile;
        // PostScript grayscale output uses the one-bit TIFF, and everything else uses the JPG; a
        // null result makes externalProcessPrintImage snapshot the view's image instead.
        if (postscript && grayscale) {
            imageFile = PicUrlUtil.loadPageImageFile(
                    page,
                    PicUrlUtil.DirType.ORIGINAL,
                    PicUrlUtil.FileType.ONE_BIT_TIFF);
        } else {
            imageFile = PicUrlUtil.loadPageImageFile(
                    page,
                    PicUrlUtil.DirType.ORIGINAL,
                    PicUrlUtil.FileType.JPG);
        }
        logger.info("PrintTask, done load image file.");
        // Page content is sent first, and each image command waits for the process's reply before
        // the next command.
        externalProcessPrintImage(
                output,
                input,
                controller.pageContentImageView,
                (int) controller.pageContentImageView.getRotate(),
                imageFile,
                grayscale,
                postscript);
        logger.info("PrintTask, done print image file.");

        // Print page add cutting lines.
        Set<Node> cutLines = controller.rootPane.lookupAll("Line");
        // Only visible cut lines are sent; labels are never sent in this path.
        for (Node cutLine : cutLines) {
            if (cutLine.isVisible()) {
                externalProcessPrintCutLine(output, (Line) cutLine, postscript);
            }
        }

        // Every other visible image view is sent from a temporary PNG, including the QR code view
        // and the info background when they are image views.
        Set<Node> imageViews = controller.rootPane.lookupAll("ImageView");
        for (Node imageView : imageViews) {
            if (imageView.isVisible() && imageView != controller.pageContentImageView) {
                // These views take the rotation of pageInfoAndQrCodePane, not their own.
                externalProcessPrintImage(
                        output,
                        input,
                        (ImageView) imageView,
                        (int) controller.pageInfoAndQrCodePane.getRotate(),
                        null,
                        grayscale,
                        postscript);
            }
        }
        logger.info("PrintTask, done print page.");
    }

    /**
     * Blocks until doLayout signals; an interrupt is printed and the wait goes on. Only print
     * resets the flag, so other later calls on this object return at once.
     */
    private void waitLayoutComplete() {
        synchronized (layoutCompleted) {
            // The loop rechecks the flag after every wake-up, so a spurious or unrelated notify
            // cannot end the wait early.
            while (!layoutCompleted.get()) {
                try {
                    layoutCompleted.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Rectangle2D transformRect(double rectWidth, double rectHeight, AffineTransform transform) {
        Point2D p1 = new Point2D.Double(0, 0);
        Point2D p2 = new Point2D.Double(rectWidth, rectHeight);
        // Both points are transformed in place.
        transform.transform(p1, p1);
        transform.transform(p2, p2);
        Rectangle2D newRect = new Rectangle2D.Double();
        // Builds the rectangle from the diagonal, whichever corner ends up smaller.
        newRect.setFrameFromDiagonal(p1, p2);

        return newRect;
    }

    private Rectangle2D getNodeRect(Node node) {
        // Axis-aligned bounds of the node in scene coordinates, rotation included.
        Bounds bounds = node.localToScene(node.getBoundsInLocal());
        return new Rectangle2D.Double(bounds.getMinX(), bounds.getMinY(),
                bounds.getWidth(), bounds.getHeight());
    }

    private Rectangle2D getCutLineRect(Bounds pageContentBounds, boolean isInner, Pos pos) {
        // Millimetres to points: 6 mm is about 17.01 pt, 3 mm about 8.50 pt and 9 mm about 25.51
        // pt.
        double outerMargin = 6.0 / 25.4 * 72;
        double innerMargin = 3.0 / 25.4 * 72;
        double innerSize = 9.0 / 25.4 * 72;
        double outerSize = 6.0 / 25.4 * 72;

        // Inner marks are 9 mm squares that run from 6 mm outside a content corner to 3 mm inside
        // it; outer marks are 6 mm squares lying wholly outside the corner.
        if (isInner) {
            switch (pos) {
                case TOP_LEFT:
                    // Example: with content minX 100 pt the box spans 82.99 to 108.50 pt, that is
                    // 6 mm out and 3 mm in.
                    return new Rectangle2D.Double(pageContentBounds.getMinX() - outerMargin,
                            pageContentBounds.getMinY() - outerMargin,
                            innerSize,
                            innerSize);
                // Starting 3 mm left of maxX, the 9 mm box reaches 6 mm past the right edge.
                case TOP_RIGHT:
                    return new Rectangle2D.Double(pageContentBounds.getMaxX() - innerMargin,
                            pageContentBounds.getMinY() - outerMargin,
                            innerSize,
                            innerSize);
                case BOTTOM_LEFT:
                    return new Rectangle2D.Double(pageContentBounds.getMinX() - outerMargin,
                            pageContentBounds.getMaxY() - innerMargin,
                            innerSize,
                            innerSize);
                case BOTTOM_RIGHT:
                    return new Rectangle2D.Double(pageContentBounds.getMaxX() - innerMargin,
                            pageContentBounds.getMaxY() - innerMargin,
                            innerSize,
                            innerSize);
                default:
                    // Only the four corner positions are accepted; any other Pos throws.
                    throw new IllegalArgumentException();
            }
        } else {
            switch (pos) {
                case TOP_LEFT:
                    // The outer square ends exactly at the content corner.
                    return new Rectangle2D.Double(pageContentBounds.getMinX() - outerMargin,
                            pageContentBounds.getMinY() - outerMargin,
                            outerSize,
                            outerSize);
                case TOP_RIGHT:
                    // Starts exactly on the right edge and extends 6 mm outward.
                    return new Rectangle2D.Double(pageContentBounds.getMaxX(),
                            pageContentBounds.getMinY() - outerMargin,
                            outerSize,
                            outerSize);
                case BOTTOM_LEFT:
                    return new Rectangle2D.Double(pageContentBounds.getMinX() - outerMargin,
                            pageContentBounds.getMaxY(),
                            outerSize,
                            outerSize);
                case BOTTOM_RIGHT:
                    return new Rectangle2D.Double(pageContentBounds.getMaxX(),
                            pageContentBounds.getMaxY(),
                            outerSize,
                            outerSize);
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    private void paintCutLine(boolean isInnter, Pos markPos, Rectangle2D curLineRect, Graphics2D g) {
        // 0.1 mm once the scale below puts user units in millimetres.
        float lineWidth = 0.1f;
        // Draw in millimetres.
        g.scale(72 / 25.4, 72 / 25.4);
        // The scale is never undone; each EPS document draws only one mark.
        g.setColor(Color.BLACK);
        // Butt caps keep line ends from extending past the given coordinates.
        g.setStroke(new BasicStroke(lineWidth, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        // The integer coordinates are millimetres within the box from getCutLineRect: 0 to 9 for
        // inner marks, 0 to 6 for outer ones; any other markPos draws nothing.
        if (isInnter) {
            switch (markPos) {
                case TOP_LEFT:
                    // In the inner top-left box the content corner sits at (6, 6), so lines at 6
                    // mark the content edges and lines at 9 mark 3 mm inside, each drawn only
                    // within the 6 mm outside margin.
                    g.drawLine(0, 6, 6, 6);
                    g.drawLine(0, 9, 6, 9);
                    g.drawLine(6, 0, 6, 6);
                    g.drawLine(9, 0, 9, 6);
                    break;
                case TOP_RIGHT:
                    g.drawLine(0, 0, 0, 6);
                    g.drawLine(3, 0, 3, 6);
                    g.drawLine(3, 6, 9, 6);
                    g.drawLine(3, 9, 9, 9);
                    break;
                case BOTTOM_LEFT:
                    g.drawLine(0, 0, 6, 0);
                    g.drawLine(0, 3, 6, 3);
                    g.drawLine(6, 3, 6, 9);
                    g.drawLine(9, 3, 9, 9);
                    break;
                case BOTTOM_RIGHT:
                    g.drawLine(3, 0, 9, 0);
                    g.drawLine(3, 3, 9, 3);
                    g.drawLine(3, 3, 3, 9);
                    g.drawLine(0, 3, 0, 9);
                    break;
            }
        } else {
            switch(markPos) {
                case TOP_LEFT:
                    // In the outer top-left box the content corner is at (6, 6); x 6 is the left
                    // content edge and x 3 lies 3 mm outside it.
                    g.drawLine(6, 0, 6, 3);
                    g.drawLine(3, 0, 3, 3);
                    g.drawLine(0, 3, 3, 3);
                    g.drawLine(0, 6, 3, 6);
                    break;
                case TOP_RIGHT:
                    g.drawLine(0, 0, 0, 3);
                    g.drawLine(3, 0, 3, 3);
                    g.drawLine(3, 3, 6, 3);
                    g.drawLine(3, 6, 6, 6);
                    break;
                case BOTTOM_LEFT:
                    g.drawLine(0, 0, 3, 0);
                    g.drawLine(0, 3, 3, 3);
                    g.drawLine(3, 3, 3, 6);
                    g.drawLine(6, 3, 6, 6);
                    break;
                case BOTTOM_RIGHT:
                    g.drawLine(3, 0, 6, 0);
                    g.drawLine(3, 3, 6, 3);
                    g.drawLine(3, 3, 3, 6);
                    g.drawLine(0, 3, 0, 6);
                    break;
            }
        }
    }

    double[] createQrCodeAndPageInfoLabelEpsFiles(PrintSetting printSetting, List<String> pageMarkList) {
        // Layout must be done before any scene bounds are read.
        Platform.runLater(this::doLayout);
        waitLayoutComplete();

        // The page content's scene bounds are the reference for every mark offset.
        Bounds pageContentBounds = controller.pageContentImageView.localToScene(
                controller.pageContentImageView.getBoundsInLocal());
        // Starts equal to the content bounds and is widened in place by each createEpsFile call;
        // the patch marks and offsets below read the grown result.
        Rectangle2D allElementsBounds = new Rectangle2D.Double(
                pageContentBounds.getMinX(),
                pageContentBounds.getMinY(),
                pageContentBounds.getWidth(),
                pageContentBounds.getHeight());

        String cutLine = printSetting.getCutLine();
        // Only the exact upper-case values enable cut lines, so isInner is decided only for those
        // two strings.
        boolean printCutLine = "INNER".equals(cutLine) || "OUTER".equals(cutLine);
        if (printCutLine) {
            boolean isInner = "INNER".equalsIgnoreCase(cutLine);
            // One EPS per corner, never rotated.
            Stream.of(Pos.TOP_LEFT, Pos.TOP_RIGHT, Pos.BOTTOM_LEFT, Pos.BOTTOM_RIGHT)
                    .forEach(pos -> pageMarkList.add(createEpsFile(getCutLineRect(pageContentBounds, isInner, pos),
                            false,
                            pageContentBounds,
                            allElementsBounds,
                            (rect, g) -> {
                                paintCutLine(isInner, pos, rect, g);
                            }
                    )));
        }

        // The white background EPS covers the info group's scene bounds and is never rotated.
        if (printSetting.isPrintQrCode() || printSetting.isPrintPageInfo()) {
            // Print background for QR code and labels.
            pageMarkList.add(createEpsFile(getNodeRect(controller.pageInfoGroupBgImgView), false, pageContentBounds, allElementsBounds,
                    (nodeRect, g) -> {
                        g.setColor(Color.WHITE);
                        g.fill(new Rectangle2D.Double(0, 0, nodeRect.getWidth(), nodeRect.getHeight()));
                    }));
        }

        // With page info on the left or right, the QR code and label files are drawn rotated by 90
        // degrees.
        boolean rotate = "LEFT".equals(printSetting.getPageInfoPosition())
                || "RIGHT".equals(printSetting.getPageInfoPosition());
        // The QR content is read from the view's user data when the file is written.
        if (printSetting.isPrintQrCode()) {
            pageMarkList.add(createEpsFile(getNodeRect(controller.qrCodeImageView), rotate, pageContentBounds, allElementsBounds,
                    (nodeRect, g) -> {
                        String qrCode = (String) controller.qrCodeImageView.getUserData();
                        g.setColor(Color.BLACK);
                        BarCodeUtil.paintQrCode(g, qrCode, 26.0, 300, 2);
                    }));
        }

        if (printSetting.isPrintPageInfo()) {
            Set<Node> labels = controller.rootPane.lookupAll("Label");
            for (Node labelNode : labels) {
                // Only visibility is checked, so a visible label with empty text still gets its
                // own file.
                if (labelNode.isVisible()) {
                    Label label = (Label) labelNode;
                    // Each label becomes its own EPS, with the Label captured by the paint
                    // callback.
                    pageMarkList.add(createEpsFile(getNodeRect(label),
                            rotate,
                            pageContentBounds,
                            allElementsBounds,
                            (nodeRect, g) -> {
                                g.setColor(Color.BLACK);
                                Font labelFont = label.getFont();
                                java.awt.Font font = new java.awt.Font(labelFont.getFamily(),
                                        java.awt.Font.PLAIN,
                                        (int) labelFont.getSize());
                                g.setFont(font);
                                FontMetrics fm = g.getFontMetrics();
                                g.drawString(label.getText(), 0, fm.getAscent());
                            }
                    ));
                }
            }
        }

        // How far the marks reach past the content's right edge; if positive, an empty EPS of that
        // width and 1 pt high is added with position code 6.
        double dx = allElementsBounds.getMaxX() - pageContentBounds.getMaxX();
        if (dx > 0) {
            // A null result from a failed write is not added to the list.
            String patchMark = createEmptyEpsFile(dx, 1, 6);
            if (patchMark != null) {
                pageMarkList.add(patchMark);
            }
        }
        // The same for marks reaching below the content, using an empty EPS 1 pt wide with
        // position code 2.
        double dy = allElementsBounds.getMaxY() - pageContentBounds.getMaxY();
        if (dy > 0) {
            String patchMark = createEmptyEpsFile(1, dy, 2);
            if (patchMark != null) {
                pageMarkList.add(patchMark);
            }
        }
        // The returned offset is the top-left of all marks and content, in scene points.
        double offsetX = allElementsBounds.getX();
        double offsetY = allElementsBounds.getY();
        // With no marks at all, the offset stays at the content's top-left.
        if (printCutLine || printSetting.isPrintPageInfo() || printSetting.isPrintQrCode()) {

            // 5 mm is about 14.17 pt.
            double fiveMMInPt = 5.0 / 25.4 * 72;
            double topGap = pageContentBounds.getMinY() - allElementsBounds.getMinY();
            // Example: content top 100 and marks top 92 give a gap of 8, so offsetY moves from 92
            // to 85.83, leaving the offset 5 mm above the content.
            if (topGap < fiveMMInPt) {
                offsetY -= (fiveMMInPt - topGap);
            }
        }

        return new double[] {offsetX, offsetY};
    }

    /**
     * Creates an empty EPS file and returns its page mark description.
     * @param width  width in pt
     * @param height height in pt
     * @param markPosition position of the mark
     */
    private String createEmptyEpsFile(double width, double height, int markPosition) {
        // On any IO failure null is returned, and the caller skips it.
        try {
            // A fresh temporary file, deleted when the JVM exits.
            File tempEpsFile = File.createTempFile("CP_", ".eps");
            tempEpsFile.deleteOnExit();
            // The only drawing is showpage; the BoundingBox alone gives the file its size, e.g.
            // "%%BoundingBox: 0 0 12.5 1.0".
            String content = "%!PS-Adobe-3.0 EPSF-3.0\n"
                    + "%%Pages: 1\n"
                    + "%%BoundingBox: 0 0 " + width + " " + height +"\n"
                    + "%%LanguageLevel: 3\n"
                    + "%%EndComments\n"
                    + "%%Page: 1 1\n"
                    + "showpage\n"
                    + "%%PageTrailer\n"
                    + "%%Trailer\n"
                    + "%%EOF\n";
            // Points to millimetres for the mark description.
            float widInMM = (float) (width / 72.0 * 25.4);
            float heiInMM = (float) (height / 72.0 * 25.4);
            // The byte length is taken after encoding and goes into the description.
            byte[] bytes = content.getBytes(StandardCharsets.US_ASCII);
            // The file was just created empty, so truncating only guarantees the content starts at
            // byte 0.
            Files.write(tempEpsFile.toPath(), bytes, StandardOpenOption.TRUNCATE_EXISTING);
            // Same space-separated layout as createEpsFile: id, path, byte length and size in mm,
            // with both offsets zero and the given position code.
            return "(" + Util.generateUniqueId() + ") "
                    + "(" + tempEpsFile.getAbsolutePath() + ") "
                    + "0 "
                    + bytes.length + " "
                    + "0 "
                    + "0 "
                    + widInMM + " "
                    + heiInMM + " "
                    + "0 "
                    + "0 "
                    + markPosition;
        } catch (IOException e) {
            // The failure is only printed; the method then returns null.
            e.printStackTrace();
        }
        return null;
    }

    private String createEpsFile(Rectangle2D rect, boolean rotate, Bounds pageContentBounds, Rectangle2D allElementsBounds,
                               BiConsumer<Rectangle2D , Graphics2D> paintCallback) {
        // Any IO failure yields null, which the caller adds to the list as it is.
        try {
            // Rounded up to whole points, so 17.01 becomes 18 and the document fully holds the
            // mark.
            int wid = (int) Math.ceil(rect.getWidth());
            int hei = (int) Math.ceil(rect.getHeight());
            // Temporary file, removed when the JVM exits.
            File tempEpsFile = File.createTempFile("CP_", ".eps");
            tempEpsFile.deleteOnExit();
            try (FileOutputStream fos = new FileOutputStream(tempEpsFile)) {
                // Renders Java2D drawing into the EPS stream opened here.
                EPSDocumentGraphics2D g = new EPSDocumentGraphics2D(true);
                // The document size is the rounded width and height in points.
                g.setupDocument(fos, wid, hei);
                // A graphics context must be set before any drawing call.
                g.setGraphicContext(new GraphicContext());
                // With rotation, a local point (x, y) lands at (wid − y, x), so the callback's
                // origin sits at the document's top-right corner and its x axis runs downward.
                if (rotate) {
                    g.rotate(Math.toRadians(90));
                    g.translate(0, -wid);
                }
                // The callback gets the scene rectangle so it can size its drawing; it draws from
                // the local origin.
                paintCallback.accept(rect, g);
                // finish writes the document trailer before try-with-resources closes the stream,
                // so length() below sees the complete file.
                g.finish();
            }

            // Offsets in mm from the content's top-left corner; x grows to the right.
            float markOffsetX = (float) ((rect.getMinX() - pageContentBounds.getMinX()) / 72 * 25.4);
            // y is the negated distance from the content top to the mark's bottom edge: a bottom
            // 20 pt below the top gives about -7.06 mm.
            float markOffsetY = (float) (-(rect.getMaxY() - pageContentBounds.getMinY()) / 72 * 25.4);
            int markPosition = 0;
            // Taken from the rounded sizes, so 18 pt gives 6.35 mm.
            float fMarkWidth = wid / 72.0f * 25.4f;
            float fMarkHeight = hei / 72.0f * 25.4f;
            // Space-separated fields with the id and path in parentheses, followed by the byte
            // length, size, offsets and position code 0.
            String mark = "(" + Util.generateUniqueId() + ") "
                    + "(" + tempEpsFile.getAbsolutePath() + ") "
                    + "0 "
                    + tempEpsFile.length() + " "
                    + "0 "
                    + "0 "
                    + fMarkWidth + " "
                    + fMarkHeight + " "
                    + markOffsetX + " "
                    + markOffsetY + " "
                    + markPosition;

            // Update allElementsBounds
            Rectangle2D.Double nodeRect
                    = new Rectangle2D.Double(rect.getMinX(), rect.getMinY(), rect.getWidth(), rect.getHeight());
            // The union is written back into allElementsBounds, which the caller shares across all
            // calls so it keeps growing.
            Rectangle2D.union(allElementsBounds, nodeRect, allElementsBounds);

            return mark;
        } catch (IOException e) {
            // Printed only; null is returned below.
            e.printStackTrace();
        }

        return null;
    }
}

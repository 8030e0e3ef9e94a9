/*
 * Lays out one print page in points on an AnchorPane. The page holds an optional block with a QR
 * code and page-info text anchored to one edge, and the content image with its rotation, scaling,
 * offset and corner cut marks. initialize creates a fixed pool of sixteen cut lines and hooks
 * bounds listeners. layout can then be called repeatedly with a setting and a page format, and
 * each call sets every position again. A background image behind the info block is resized
 * whenever the QR code or an info item changes bounds. Page info is shown as JavaFX labels or, on
 * request, as text bitmaps drawn through AWT.
 */
package com.galvovex.cloudplatform.client.ui.common.print.printsetting;

import com.galvovex.cloudplatform.client.common.print.BarCodeUtil;
import com.google.zxing.BarcodeFormat;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Bounds;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.shape.Line;

public class PrintPageController {
    public static final double QR_CODE_SIZE = 26.0; // 二维码大小, 即对应图片的宽度及高度
    @FXML
    public AnchorPane rootPane;

    @FXML
    public Group pageInfoGroup;
    @FXML
    public ImageView qrCodeImageView;
    @FXML
    public FlowPane pageInfoFlowPane;
    @FXML
    public HBox pageContentBox;
    @FXML
    public Group pageContentGroup;
    @FXML
    public ImageView pageContentImageView;
    @FXML
    public BorderPane pageInfoAndQrCodePane;
    @FXML
    public ImageView pageInfoGroupBgImgView;

    /**
     * When true, page info lines are drawn as AWT bitmaps instead of JavaFX labels; it only takes
     * effect on the next call to layout.
     */
    private boolean convertTextToImage = false;

    /**
     * Sixteen lines, created once in initialize and reused by every layout call, which addresses
     * them by index 0 to 15.
     */
    private final List<Line> cutLines = new ArrayList<>();

    @FXML
    void initialize() {
        final double lineWidth = 0.2834645669291339;    // 0.1mm, 单位为 Pt
        for (int i = 0; i < 16; i++) {
            Line cutLine = new Line();
            cutLine.setStrokeWidth(lineWidth);
            // Unmanaged so that the HBox does not position them; layout sets their coordinates
            // directly.
            cutLine.setManaged(false);
            cutLines.add(cutLine);
            pageContentBox.getChildren().add(cutLine);
        }

        // 二维码或页信息区域的 Bounds 变化时, 更新背景图大小
        qrCodeImageView.boundsInParentProperty().addListener((observable -> updatePageInfoBgImgViewSize()));
        pageInfoFlowPane.boundsInParentProperty().addListener((observable -> updatePageInfoBgImgViewSize()));
    }

    /**
     * Sizes the background to cover the visible QR code and every page-info child, measured from
     * the group origin. Child bounds are relative to the flow pane, so the pane's min corner is
     * added. Example: a pane starting at x 26 with a child ending at 100 gives a width of 126, and
     * 131 after the 5 pt margin.
     */
    private void updatePageInfoBgImgViewSize() {
        double w = 0, h = 0;
        if (qrCodeImageView.isVisible()) {
            Bounds b = qrCodeImageView.getBoundsInParent();
            w = b.getMaxX();
            h = b.getMaxY();
        }
        if (pageInfoFlowPane.isVisible()) {
            Bounds pb = pageInfoFlowPane.getBoundsInParent();
            for (Node node : pageInfoFlowPane.getChildren()) {
                Bounds b = node.getBoundsInParent();
                w = Math.max(w, pb.getMinX() + b.getMaxX());
                h = Math.max(h, pb.getMinY() + b.getMaxY());
            }
        }
        // 右方留出少许余量
        pageInfoGroupBgImgView.setFitWidth(w + 5);
        pageInfoGroupBgImgView.setFitHeight(h);
    }


    /**
     * Widens the cut lines to 1 so they stay visible at preview scale; layout does not reset this
     * width.
     */
    public void updateCutLineWidthForPreview() {
        cutLines.forEach(cutLine -> cutLine.setStrokeWidth(1));
    }

    public boolean isConvertTextToImage() {
        return convertTextToImage;
    }

    public void setConvertTextToImage(boolean convertTextToImage) {
        this.convertTextToImage = convertTextToImage;
    }

    /**
     * Registers the same handler for both presses and drags on the page-info group; each call adds
     * the handler again.
     */
    public void setPageInfoMouseEventHandler(EventHandler<MouseEvent> handler) {
        pageInfoGroup.addEventHandler(MouseEvent.MOUSE_PRESSED, handler);
        pageInfoGroup.addEventHandler(MouseEvent.MOUSE_DRAGGED, handler);
    }

    /**
     * Rebuilds the whole page in points: first the info and QR block, then the content image with
     * its rotation, scale and offset, then the cut marks, and finally it sets the root to the
     * imageable size. A null content image reuses the image already in the view, or a blank one
     * when needed.
     */
    public void layout(PrintSetting printSetting, PageFormat pageFormat,
                       double pageContentWidthInPt, double pageContentHeightInPt,
                       Image pageContentImage, String qrCode, List<String> pageInfoList) {
        final double printableWidth = pageFormat.getImageableWidth();   // 实际能打印的区域, 单位为 Pt
        final double printableHeight = pageFormat.getImageableHeight();

        // Set to 0 when no QR code is printed, so the clamps and available lengths below reserve
        // no room for it.
        double qrCodeSize = QR_CODE_SIZE;    // 二维码大小, 即对应图片的宽度及高度


        //--------------------------------------
        // 设置页信息显示的布局以及内容
        //--------------------------------------
        pageInfoGroup.setVisible(printSetting.isPrintPageInfo() || printSetting.isPrintQrCode());
        // Managed follows visible, so hidden parts take no layout space.
        pageInfoGroup.setManaged(printSetting.isPrintPageInfo() || printSetting.isPrintQrCode());

        qrCodeImageView.setVisible(printSetting.isPrintQrCode());
        qrCodeImageView.setManaged(printSetting.isPrintQrCode());

        pageInfoFlowPane.setVisible(printSetting.isPrintPageInfo());
        pageInfoFlowPane.setManaged(printSetting.isPrintPageInfo());

        if (printSetting.isPrintPageInfo() || printSetting.isPrintQrCode()) {
            if (printSetting.isPrintQrCode()) {
                // The code text is also kept as user data on the view, and the image is fitted to
                // QR_CODE_SIZE in both directions.
                qrCodeImageView.setImage(BarCodeUtil.encode(BarcodeFormat.QR_CODE, qrCode, QR_CODE_SIZE, 300, 2));
                qrCodeImageView.setUserData(qrCode);
                qrCodeImageView.setFitWidth(QR_CODE_SIZE);
                qrCodeImageView.setFitHeight(QR_CODE_SIZE);
            } else {
                qrCodeSize = 0;
            }

            // 置空所有锚点位置
            AnchorPane.setTopAnchor(pageInfoGroup, null);
            AnchorPane.setLeftAnchor(pageInfoGroup, null);
            AnchorPane.setBottomAnchor(pageInfoGroup, null);
            AnchorPane.setRightAnchor(pageInfoGroup, null);

            pageInfoFlowPane.setMinWidth(0);

            double pageInfoOffsetX = printSetting.getPageInfoOffsetX();
            double pageInfoOffsetY = printSetting.getPageInfoOffsetY();

            // 防止页信息区域大小超出边界
            pageInfoOffsetX = Math.min(printableWidth - qrCodeSize, pageInfoOffsetX);
            // Example: with a printable width of 500 pt and the QR code shown, an X offset of 600
            // is clamped to 474; Y is clamped against the height the same way. Offsets are only
            // capped from above.
            pageInfoOffsetY = Math.min(printableHeight - qrCodeSize, pageInfoOffsetY);

            double infoLabelMaxWidth = 0;

            // 设置二维码及页信息显示位置
            switch (printSetting.getPageInfoPosition()) {
                // The length left for the text is the length of the edge minus the QR size and the
                // offset along that edge.
                case "TOP":
                    AnchorPane.setTopAnchor(pageInfoGroup, 0.0);
                    AnchorPane.setLeftAnchor(pageInfoGroup, 0.0);
                    AnchorPane.setRightAnchor(pageInfoGroup, 0.0);
                    infoLabelMaxWidth = printableWidth - qrCodeSize - pageInfoOffsetX;
                    pageInfoFlowPane.setPrefWrapLength(infoLabelMaxWidth);
                    pageInfoFlowPane.setMaxWidth(infoLabelMaxWidth);
                    pageInfoFlowPane.setAlignment(Pos.TOP_LEFT);
                    pageInfoAndQrCodePane.setRotate(0);
                    break;

                case "RIGHT":
                    AnchorPane.setTopAnchor(pageInfoGroup, 0.0);
                    AnchorPane.setRightAnchor(pageInfoGroup, 0.0);
                    AnchorPane.setBottomAnchor(pageInfoGroup, 0.0);
                    // The pane is turned 90 degrees for side positions, so the text runs along the
                    // height. Example: height 700, QR 26 and Y offset 10 leave 664 pt.
                    infoLabelMaxWidth = printableHeight - qrCodeSize - pageInfoOffsetY;
                    pageInfoFlowPane.setPrefWrapLength(infoLabelMaxWidth);
                    pageInfoFlowPane.setMaxWidth(infoLabelMaxWidth);
                    pageInfoFlowPane.setAlignment(Pos.TOP_LEFT);
                    pageInfoAndQrCodePane.setRotate(90);
                    break;

                case "BOTTOM":
                    AnchorPane.setBottomAnchor(pageInfoGroup, 0.0);
                    AnchorPane.setLeftAnchor(pageInfoGroup, 0.0);
                    AnchorPane.setRightAnchor(pageInfoGroup, 0.0);
                    infoLabelMaxWidth = printableWidth - qrCodeSize - pageInfoOffsetX;
                    pageInfoFlowPane.setPrefWrapLength(infoLabelMaxWidth);
                    pageInfoFlowPane.setMaxWidth(infoLabelMaxWidth);
                    pageInfoFlowPane.setAlignment(Pos.BOTTOM_LEFT);
                    pageInfoAndQrCodePane.setRotate(0);
                    break;

                case "LEFT":
                    AnchorPane.setTopAnchor(pageInfoGroup, 0.0);
                    AnchorPane.setLeftAnchor(pageInfoGroup, 0.0);
                    AnchorPane.setBottomAnchor(pageInfoGroup, 0.0);
                    infoLabelMaxWidth = printableHeight - qrCodeSize - pageInfoOffsetY;
                    pageInfoFlowPane.setPrefWrapLength(infoLabelMaxWidth);
                    pageInfoFlowPane.setMaxWidth(infoLabelMaxWidth);
                    pageInfoFlowPane.setAlignment(Pos.BOTTOM_LEFT);
                    pageInfoAndQrCodePane.setRotate(90);
                    break;
            }

            if (printSetting.isPrintPageInfo()) {
                // Copied to a final local so the lambda below can use it.
                double labelMaxWid = infoLabelMaxWidth;

                pageInfoFlowPane.getChildren().setAll(pageInfoList.stream().map(info -> {
                    if (convertTextToImage) {
                        return createTextImage(printSetting, info, labelMaxWid);
                    } else {
                        Label label = new Label(info);
                        // The size has no unit, so JavaFX CSS reads it as pixels.
                        label.setStyle("-fx-font-size:" + printSetting.getPageInfoFontSize());
                        label.setMaxWidth(labelMaxWid);
                        return label;
                    }
                }).collect(Collectors.toList()));

                // Each new child gets a bounds listener so the background follows the labels as
                // they lay out; setAll has already replaced the children from any earlier layout.
                pageInfoFlowPane.getChildren().forEach(n -> n.boundsInParentProperty().addListener((observable -> updatePageInfoBgImgViewSize())));
            }

            // printSetting 单位为 Pt
            pageInfoGroup.setTranslateX(printSetting.getPageInfoPosition().equals("RIGHT") ? -pageInfoOffsetX : pageInfoOffsetX);
            // Offsets push the group inward from its anchored edge: X is negated for RIGHT and Y
            // is negated for BOTTOM, and both are positive otherwise.
            pageInfoGroup.setTranslateY(printSetting.getPageInfoPosition().equals("BOTTOM") ? -pageInfoOffsetY : pageInfoOffsetY);
        }


        //--------------------------------------
        // 设置页内容专区布局以及内容
        //--------------------------------------
        pageContentBox.setMinWidth(0);
        pageContentBox.setMinHeight(0);
        // Capped at the printable area so the content box cannot grow past the page.
        pageContentBox.setMaxWidth(printableWidth);
        pageContentBox.setMaxHeight(printableHeight);

        AnchorPane.setTopAnchor(pageContentBox, 0.0);
        AnchorPane.setRightAnchor(pageContentBox, 0.0);
        AnchorPane.setBottomAnchor(pageContentBox, 0.0);
        AnchorPane.setLeftAnchor(pageContentBox, 0.0);

        if (pageContentImage == null) {
            pageContentImage = pageContentImageView.getImage();
            if (pageContentImage == null) {
                // The content size is truncated to whole pixels for the blank image.
                pageContentImage = new WritableImage((int) pageContentWidthInPt, (int) pageContentHeightInPt);
            } else {
                // Example: content of 595 by 842 gives a ratio of 0.707, while a reused image of
                // 842 by 595 gives 1.415, so a blank image of the right shape replaces it.
                double pageSizeRatio = pageContentWidthInPt / pageContentHeightInPt;
                double imgSizeRatio = pageContentImage.getWidth() / pageContentImage.getHeight();
                if (Math.abs(pageSizeRatio - imgSizeRatio) > 0.01) {
                    pageContentImage = new WritableImage((int) pageContentWidthInPt, (int) pageContentHeightInPt);
                }
            }
        }
        pageContentImageView.setImage(pageContentImage);

        // -1 表示按可打印区域与页内容的方向自动决定是否旋转
        double imgRotate = printSetting.getPageContentRotation();
        if (imgRotate == -1) {
            final double rotateAngelForVariablePageOrientation = 90;
            double printableRatio = printableWidth / printableHeight;
            double contentRatio = pageContentWidthInPt / pageContentHeightInPt;
            // Rotates only when page and content orientations differ. For example, a printable
            // area of 800 by 500 (ratio 1.6) with content of 595 by 842 (ratio 0.71) gives 90. A
            // ratio of exactly 1 never triggers rotation.
            if ((printableRatio > 1 && contentRatio < 1) || (printableRatio < 1 && contentRatio > 1)) {
                imgRotate = rotateAngelForVariablePageOrientation;
            } else {
                imgRotate = 0;
            }
        }

        if (printSetting.isAutoScalePageContent()) {
            // The percentage applies only with auto-scale on; for example, 80 percent turns 595 by
            // 842 pt into 476 by 673.6 pt.
            double s = printSetting.getScalePercentage() / 100.0;
            pageContentImageView.setFitWidth(pageContentWidthInPt * s);
            pageContentImageView.setFitHeight(pageContentHeightInPt * s);
        } else {
            pageContentImageView.setFitWidth(pageContentWidthInPt);
            pageContentImageView.setFitHeight(pageContentHeightInPt);
        }
        // Rotation turns about the view's centre and leaves the fit sizes unchanged, so they are
        // swapped below when the rotated footprint is measured.
        pageContentImageView.setRotate(imgRotate);

        pageContentGroup.setTranslateX(printSetting.getPageContentOffsetX());
        pageContentGroup.setTranslateY(printSetting.getPageContentOffsetY());

        String cutLineSetting = printSetting.getCutLine();
        if ("NONE".equals(cutLineSetting)) {
            cutLines.forEach(cutLine -> cutLine.setVisible(false));
        } else {
            double imgWidth, imgHeight;  // 旋转后图片在页面上的宽度及高度
            // Any angle other than 0 or 180 is treated as a quarter turn.
            if (imgRotate == 0 || imgRotate == 180) {
                imgWidth = pageContentImageView.getFitWidth();
                imgHeight = pageContentImageView.getFitHeight();
            } else {
                imgWidth = pageContentImageView.getFitHeight();
                imgHeight = pageContentImageView.getFitWidth();
            }
            // Takes the image as centred in the printable area, then shifts it by the same offset
            // as the content group; for example, width 500, image 400 and offset 10 put the left
            // edge at 60.
            double cutLineDx = (printableWidth - imgWidth) / 2 + printSetting.getPageContentOffsetX();
            double cutLineDy = (printableHeight - imgHeight) / 2 + printSetting.getPageContentOffsetY();

            // Any setting other than NONE and INNER uses the outer mark table.
            final CutLinePos[] cutLinePos = "INNER".equals(cutLineSetting) ? CutLinePos.INNER_CUT_LINE_POS : CutLinePos.OUTER_CUT_LINE_POS;
            // Reads 16 entries, so each position table must hold at least that many.
            for (int i = 0; i < 16; i++) {
                CutLinePos pos = cutLinePos[i];
                Line cutLine = cutLines.get(i);
                cutLine.setVisible(true);

                double dx = cutLineDx;
                double dy = cutLineDy;
                // Each entry belongs to one corner of the image footprint: right corners add the
                // image width and bottom corners add the image height.
                if (pos.getPos() == Pos.TOP_RIGHT || pos.getPos() == Pos.BOTTOM_RIGHT) {
                    dx += imgWidth;
                }
                if (pos.getPos() == Pos.BOTTOM_LEFT || pos.getPos() == Pos.BOTTOM_RIGHT) {
                    dy += imgHeight;
                }

                // Entry coordinates are millimetres from that corner, turned into points by
                // dividing by 25.4 and multiplying by 72; for example, 3 mm becomes about 8.5 pt.
                cutLine.setStartX(dx + pos.getX1() / 25.4 * 72);
                cutLine.setStartY(dy + pos.getY1() / 25.4 * 72);
                cutLine.setEndX(dx + pos.getX2() / 25.4 * 72);
                cutLine.setEndY(dy + pos.getY2() / 25.4 * 72);
            }
        }

        // The root is sized exactly to the imageable area, so the page lays out at print size in
        // points.
        rootPane.setPrefWidth(printableWidth);
        rootPane.setPrefHeight(printableHeight);
        rootPane.setMaxWidth(printableWidth);
        rootPane.setMaxHeight(printableHeight);
    }

    /**
     * Draws the text on a white bitmap at ten times the font size and returns a view scaled down
     * by ten. The result matches the point size but has ten times the pixel density. The 1 by 1
     * scratch image is used only to measure the text.
     */
    private ImageView createTextImage(PrintSetting printSetting, String text, double maxWidth) {
        BufferedImage img = new BufferedImage(1, 1, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        Font font = new Font(Font.SANS_SERIF, Font.PLAIN, printSetting.getPageInfoFontSize() * 10);
        g.setFont(font);
        FontMetrics fm = g.getFontMetrics();
        // At least 1 pixel wide, so even text that measures zero width gives a valid image.
        int width = Math.max(1, fm.stringWidth(text));
        int height = fm.getHeight();
        g.dispose();

        BufferedImage textImage = new BufferedImage(width, height, BufferedImage.TYPE_3BYTE_BGR);
        Graphics2D g2d = textImage.createGraphics();
        g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g2d.setColor(Color.WHITE);
        g2d.fillRect(0, 0, textImage.getWidth(), textImage.getHeight());
        g2d.setFont(font);
        g2d.setColor(Color.BLACK);
        // Placing the baseline at the ascent puts the tops of the glyphs at the top edge of the
        // image.
        g2d.drawString(text, 0, fm.getAscent());
        g2d.dispose();

        WritableImage fxImg = SwingFXUtils.toFXImage(textImage, null);
        ImageView imgView = new ImageView(fxImg);
        // The width is capped at the available length while the height stays fixed, so over-long
        // text is squeezed horizontally.
        imgView.setFitWidth(Math.min(maxWidth, width / 10.0));
        imgView.setFitHeight(height / 10.0);
        return imgView;
    }
}

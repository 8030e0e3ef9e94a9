/*
 * A modal dialog sets the page-info and QR-code options for a PDF download, and shows a live
 * preview of one of the selected pages. The preview is redrawn when any option changes.
 * showPdfPrintSettingDialog flattens the selected pages and starts the preview, then waits for the
 * user. On Download it reads the controls into a PdfPrintSetting, saves it and returns it. Control
 * changes call updatePagePreview, which turns the UI values into a PrintSetting and hands it to
 * the preview controller. Zoom, font and offset changes also call startLoadPreviewImage to render
 * the page image asynchronously. The skipEvent flag mutes both calls while setPrintSettingToUI
 * fills the controls.
 */
package com.galvovex.cloudplatform.client.ui.common.print.printsetting;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.UnitValueField;
import com.galvovex.cloudplatform.client.common.image.ImageRegionParam;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Unit;
import com.galvovex.cloudplatform.client.common.util.UnitValue;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.NativePageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.print.AbstractPrintTask;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.prefs.Preferences;

import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.print.PageOrientation;
import javafx.scene.Group;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tooltip;
import javafx.scene.effect.DropShadow;
import javafx.scene.image.Image;
import javafx.scene.image.WritableImage;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Window;

public class PdfDownloadSettingController {

    /**
     * Blank 10x10 image shown until the real page image arrives; it is put back on every page
     * change so the old page's image is not drawn at the new page's size.
     */
    private static final Image PLACE_HOLDER_IMAGE = new WritableImage(10, 10);
    @FXML
    private BorderPane printSettingRootPane;
    @FXML
    private CheckBox printPageInfoCheckBox;
    @FXML
    private CheckBox printQrCodeCheckBox;
    @FXML
    private ComboBox<String> pageInfoPositionComboBox;
    @FXML
    private ComboBox<Integer> pageInfoFontSizeComboBox;
    @FXML
    private UnitValueField pageInfoOffsetXField;
    @FXML
    private UnitValueField pageInfoOffsetYField;
    @FXML
    private Slider scaleSlider;
    @FXML
    private Label scaleText;
    @FXML
    private Tooltip scaleSliderTooltip;
    @FXML
    private Button prevPageButton;
    @FXML
    private Button nextPageButton;
    @FXML
    private Group previewPageGroup;
    @FXML
    private BorderPane printPagePanel;
    @FXML
    private PrintPageController printPagePreviewController;

    @FXML
    private HBox pageInfoPositionRow;
    @FXML
    private HBox pageInfoFontSizeRow;
    @FXML
    private HBox pageInfoOffsetXRow;
    @FXML
    private HBox pageInfoOffsetYRow;

    private ProofVersionJson proofVersion;
    /**
     * Files mapped to their selected pages; findFileOfPage searches it to find the file a page
     * belongs to.
     */
    private LinkedHashMap<FileProofRecordJson, List<FilePageJson>> pages;
    /**
     * Every selected page flattened in map order; page navigation steps through this list, and
     * currentPage is always one of its elements.
     */
    private List<FilePageJson> allPagesList;
    private FilePageJson currentPage;
    private Image previewImage;
    private NativePageBoxImageLoader previewImageLoader;

    /**
     * True only inside setPrintSettingToUI, so filling the controls does not trigger a preview
     * update or an image load for each single change.
     */
    private boolean skipEvent = false;

    /**
     * Returns the saved setting when Download is pressed, and null on Cancel, on window close or
     * if any exception is thrown (for example an empty page selection).
     */
    public PdfPrintSetting showPdfPrintSettingDialog(Window owner,
                                                  ProofVersionJson currentVersion,
                                                  LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selectedPages) {
        try {

            // Runs first because it sets currentPage, which the preview methods read.
            setPreviewPageInfo(currentVersion, selectedPages);
            Dialog<ButtonType> dialog = new Dialog();
            dialog.setTitle("PDF下载设置");
            dialog.initModality(Modality.WINDOW_MODAL);
            dialog.initOwner(owner);
            dialog.setResizable(true);

            DialogPane dialogPane = dialog.getDialogPane();
            dialogPane.setContent(printSettingRootPane);

            ButtonType okButtonType = new ButtonType("下载", ButtonBar.ButtonData.OK_DONE);
            ButtonType resetButtonType = new ButtonType("重置参数", ButtonBar.ButtonData.LEFT);
            dialogPane.getButtonTypes().addAll(resetButtonType, okButtonType, ButtonType.CANCEL);

            Button resetButton = (Button) dialogPane.lookupButton(resetButtonType);
            // The filter consumes the action so the dialog stays open; reset only restores default
            // values in the controls and nothing is saved.
            resetButton.addEventFilter(ActionEvent.ACTION, event -> {
                event.consume();
                resetToDefault();
            });

            Preferences settingNode = PreferenceManager.settingNode();
            // A default of -1 means no size was ever stored, and the dialog then keeps its natural
            // size.
            double w = settingNode.getDouble("PdfPrintSettingDialogWidth", -1d);
            double h = settingNode.getDouble("PdfPrintSettingDialogHeight", -1d);
            if (w > 0 && h > 0) {
                dialogPane.setPrefSize(w, h);
            }

            PdfPrintSetting result = null;
            // Closing the window without a button counts as Cancel through orElse.
            if (dialog.showAndWait().orElse(ButtonType.CANCEL) == okButtonType) {
                Preferences pref = PreferenceManager.settingNode().node("pdfPrintSetting");
                // The zoom is remembered only when the user downloads, while the dialog size below
                // is saved on every exit.
                pref.putDouble("previewZoomScale", scaleSlider.getValue());

                result = getPrintSettingFromUI();
                result.save();
            }

            settingNode.putDouble("PdfPrintSettingDialogWidth", dialogPane.getWidth());
            settingNode.putDouble("PdfPrintSettingDialogHeight", dialogPane.getHeight());

            // The loader is created fresh in setPreviewPageInfo for each showing, so it is
            // released here.
            if (previewImageLoader != null) {
                previewImageLoader.dispose();
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void resetToDefault() {
        // Events are muted while the controls are filled, so the preview has to be refreshed
        // explicitly afterwards.
        setPrintSettingToUI(new PdfPrintSetting());
        updatePagePreview();
    }

    @FXML
    void initialize() {

        previewPageGroup.setEffect(new DropShadow(5, Color.BLACK));

        // The items hold position keys, which are the values stored in the setting; the converter
        // only shows a localized label, and an unknown key shows as null.
        pageInfoPositionComboBox.getItems().setAll("TOP", "LEFT", "RIGHT", "BOTTOM");
        pageInfoPositionComboBox.setConverter(FXUtil.createStringConverter(pos -> {
            switch (pos) {
                case "TOP":
                    return "上边";
                case "RIGHT":
                    return "右边";
                case "LEFT":
                    return "左边";
                case "BOTTOM":
                    return "下边";
            }
            return null;
        }));

        // Font sizes 5 to 15 inclusive.
        for (int i = 5; i < 16; i++) {
            pageInfoFontSizeComboBox.getItems().add(i);
        }

        // A zoom of 1.25 shows as "125%". The panel is scaled by the same factor, and the image is
        // requested again because its pixel size follows the zoom.
        scaleSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            String scaleStr = String.format("%.0f", newValue.doubleValue() * 100) + "%";
            scaleSliderTooltip.setText("当前比例：" + scaleStr);
            scaleText.setText(scaleStr);
            printPagePanel.setScaleX(newValue.doubleValue());
            printPagePanel.setScaleY(newValue.doubleValue());
            startLoadPreviewImage();
        });

        printPagePreviewController.setPageInfoMouseEventHandler(this::onPageInfoMouseEvent);

        // The position, font and offset rows appear only while page info or the QR code is
        // switched on.
        BooleanBinding p = printPageInfoCheckBox.selectedProperty().or(printQrCodeCheckBox.selectedProperty());
        FXUtil.bindVisibleAndManagedProperty(pageInfoPositionRow, p);
        FXUtil.bindVisibleAndManagedProperty(pageInfoFontSizeRow, p);
        FXUtil.bindVisibleAndManagedProperty(pageInfoOffsetXRow, p);
        FXUtil.bindVisibleAndManagedProperty(pageInfoOffsetYRow, p);

        InvalidationListener updatePreviewHandler = o -> {
            startLoadPreviewImage();
            updatePagePreview();
        };
        // The checkboxes and the position box only re-layout the preview, because these options do
        // not change the size of the rendered page image.
        printPageInfoCheckBox.setOnAction((e) -> updatePagePreview());
        printQrCodeCheckBox.setOnAction((e) -> updatePagePreview());
        printPageInfoCheckBox.setOnAction((e) -> updatePagePreview());
        printQrCodeCheckBox.setOnAction((e) -> updatePagePreview());
        pageInfoPositionComboBox.setOnAction((e) -> updatePagePreview());
        // Value listeners also fire on programmatic changes, such as a drag setting the offsets,
        // not only on user input.
        pageInfoFontSizeComboBox.valueProperty().addListener(updatePreviewHandler);
        pageInfoOffsetXField.valueProperty().addListener(updatePreviewHandler);
        pageInfoOffsetYField.valueProperty().addListener(updatePreviewHandler);

        // Runs under skipEvent, which matters because currentPage is still null until
        // setPreviewPageInfo runs.
        setPrintSettingToUI(PdfPrintSetting.load());
    }

    /**
     * Screen point where the drag started, and the offsets in points at that moment.
     */
    private double pageInfoPressedX, pageInfoPressedY;
    private double pageInfoDragStartX, pageInfoDragStartY;

    /**
     * On press it stores the start point and the current offsets. On drag the screen movement is
     * divided by the zoom to get points: at zoom 2, a 20 px move right gives dx = 10 pt. For RIGHT
     * the horizontal delta is negated, and for BOTTOM the vertical one, so for those positions
     * dragging right or down lowers the offset. Results are clamped to at least 0 and written to
     * the fields in the system unit.
     */
    private void onPageInfoMouseEvent(MouseEvent event) {
        if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
            pageInfoPressedX = event.getScreenX();
            pageInfoPressedY = event.getScreenY();
            pageInfoDragStartX = pageInfoOffsetXField.getValue().toPtValue();
            pageInfoDragStartY = pageInfoOffsetYField.getValue().toPtValue();
            event.consume();
        } else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
            String position = pageInfoPositionComboBox.getValue();
            double dx = (event.getScreenX() - pageInfoPressedX) / scaleSlider.getValue();
            double dy = (event.getScreenY() - pageInfoPressedY) / scaleSlider.getValue();
            if (position.equals("BOTTOM")) {
                dy = -dy;
            } else if (position.equals("RIGHT")) {
                dx = -dx;
            }
            double newOffsetX = Math.max(0, pageInfoDragStartX + dx);
            double newOffsetY = Math.max(0, pageInfoDragStartY + dy);
            pageInfoOffsetXField.setValue(new UnitValue(newOffsetX, Unit.PT).toSysUnitValue());
            pageInfoOffsetYField.setValue(new UnitValue(newOffsetY, Unit.PT).toSysUnitValue());
            event.consume();
            updatePagePreview();
        }
    }

    @FXML
    void onScroll(ScrollEvent scrollEvent) {
        if (scrollEvent.isControlDown()) {
            if (scrollEvent.getDeltaY() < 0) {
                onPageScaleReduceBtnClicked();
            } else {
                onPageScaleEnlargeBtnClicked();
            }
        }
    }

    @FXML
    void onPageScaleReduceBtnClicked() {
        int scale = (int) (scaleSlider.getValue() * 100 + 0.5);
        double newScale = scale % 10 == 0 ? scale - 10 : Math.floor((double) scale / 10) * 10;
        newScale = Math.max(10, newScale);
        scaleSlider.setValue(newScale / 100);
    }

    @FXML
    void onPageScaleEnlargeBtnClicked() {
        int scale = (int) (scaleSlider.getValue() * 100 + 0.5);
        double newScale = scale % 10 == 0 ? scale + 10 : Math.ceil((double) scale / 10) * 10;
        newScale = Math.min(400, newScale);
        scaleSlider.setValue(newScale / 100);
    }

    @FXML
    void onPrevPage() {
        FilePageJson prevPage = findPrevPage(currentPage);
        if (prevPage != null) {
            currentPage = prevPage;
            previewImage = PLACE_HOLDER_IMAGE;
            updatePageNavButtonsStatus();
            updatePagePreview();
            startLoadPreviewImage();
        }
    }

    @FXML
    void onNextPage() {
        FilePageJson nextPage = findNextPage(currentPage);
        if (nextPage != null) {
            currentPage = nextPage;
            previewImage = PLACE_HOLDER_IMAGE;
            updatePageNavButtonsStatus();
            updatePagePreview();
            startLoadPreviewImage();
        }
    }

    /**
     * The target pixel size is the page size in points times the zoom. When either side exceeds
     * 2000, the longer side becomes 2000 and the other keeps the aspect ratio. For example a
     * 595x842 pt page at zoom 3 gives 1785x2526, which becomes h = 2000 and w = (int)(2000*595/842
     * + 0.5) = 1413.
     */
    private void startLoadPreviewImage() {
        if (skipEvent) {
            return;
        }

        double pageWidth = currentPage.getPageWidthInPt();
        double pageHeight = currentPage.getPageHeightInPt();

        double previewZoomScale = scaleSlider.getValue();
        //noinspection ConstantConditions
        if (previewZoomScale == 0) previewZoomScale = 1.0;
        int w = (int) (pageWidth * previewZoomScale);
        int h = (int) (pageHeight * previewZoomScale);

        //限制生成图片大小不超过2000x2000的范围
        if (w > 2000 || h > 2000) {
            if (pageWidth > pageHeight) {
                w = 2000;
                h = (int) (2000 * pageHeight / pageWidth + 0.5);
            } else {
                h = 2000;
                w = (int) (2000 * pageWidth / pageHeight + 0.5);
            }
        }

        // No load is started when the image view already holds an image of exactly this size.
        Image curContentImg = printPagePreviewController.pageContentImageView.getImage();
        if (curContentImg != null && curContentImg.getWidth() == w && curContentImg.getHeight() == h) {
            return;
        }
        ImageRegionParam imgRegionParam = new ImageRegionParam(0, 0, 1, 1, w, h);

        PageBoxImageLoader.PageAndParam pageAndParam = new PageBoxImageLoader.PageAndParam(currentPage, imgRegionParam);
        // The callback looks up the result by the same key it requested, stores the image and
        // re-lays the preview.
        previewImageLoader.startLoad(pageAndParamPageImageMap -> {
            PageBox.PageImage pageImage = pageAndParamPageImageMap.get(pageAndParam);
            previewImage = pageImage.getImage();
            updatePagePreview();
        }, 300, pageAndParam);
    }

    private void updatePageNavButtonsStatus() {
        FilePageJson prevPage = findPrevPage(currentPage);
        FilePageJson nextPage = findNextPage(currentPage);
        prevPageButton.setDisable(prevPage == null);
        nextPageButton.setDisable(nextPage == null);
    }

    private FilePageJson findPrevPage(FilePageJson curPage) {
        int index = allPagesList.indexOf(curPage);
        // Returns null at index 0 to mark the first page.
        return index == 0 ? null : allPagesList.get(index - 1);
    }

    private FilePageJson findNextPage(FilePageJson curPage) {
        int index = allPagesList.indexOf(curPage);
        // Returns null at the last index to mark the last page.
        return index == allPagesList.size() - 1 ? null : allPagesList.get(index + 1);
    }

    /**
     * Pages are flattened in the map's insertion order, and the first one becomes current. An
     * empty selection makes get(0) throw, which the dialog method turns into a null result.
     */
    private void setPreviewPageInfo(ProofVersionJson proofVersion,
                                    LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selectedPages) {
        this.proofVersion = proofVersion;
        this.pages = selectedPages;
        allPagesList = new ArrayList<>();
        this.previewImage = PLACE_HOLDER_IMAGE;
        this.previewImageLoader = new NativePageBoxImageLoader();
        for (List<FilePageJson> pageList : selectedPages.values()) {
            allPagesList.addAll(pageList);
        }
        this.currentPage = allPagesList.get(0);
        updatePageNavButtonsStatus();

        Preferences pref = PreferenceManager.settingNode().node("pdfPrintSetting");
        // Setting the slider fires its listener only if the value changes; the explicit calls
        // below cover the case where it does not.
        scaleSlider.setValue(pref.getDouble("previewZoomScale", 1.0));
        updatePagePreview();
        startLoadPreviewImage();
    }

    /**
     * Builds a portrait PageFormat whose paper equals the page size with a full imageable area, so
     * the preview has no margins. The QR payload is built from the page number and the file record
     * id. The page-info lines are produced only when the version is not a file comparison, and an
     * empty list is used otherwise.
     */
    private void updatePagePreview() {
        if (skipEvent) {
            return;
        }
        PageFormat pageFormat = new PageFormat();
        pageFormat.setOrientation(PageFormat.PORTRAIT);
        double paperWid = currentPage.getPageWidthInPt();
        double paperHei = currentPage.getPageHeightInPt();
        Paper paper = new Paper();
        paper.setSize(paperWid, paperHei);
        paper.setImageableArea(0, 0, paperWid, paperHei);
        pageFormat.setPaper(paper);

        String fileProofRecordIdStr = String.valueOf(currentPage.getFileProofRecordId());
        String pageNumberStr = String.valueOf(currentPage.getPageNo());
        String qrCode = AbstractPrintTask.encodePageId(pageNumberStr, fileProofRecordIdStr);

        PdfPrintSetting pdfPrintSetting = getPrintSettingFromUI();
        PrintSetting printSetting = convertPdfPrintSettingToPrintSetting(pdfPrintSetting);

        List<String> pageInfoList = Collections.emptyList();
        if (!proofVersion.getIsTypeFileCompare()) {
            pageInfoList = AbstractPrintTask.getPageInfoStringList(proofVersion, findFileOfPage(currentPage), currentPage);
        }

        printPagePanel.setPadding(new Insets(0));
        printPagePreviewController.layout(printSetting, pageFormat,
                currentPage.getPageWidthInPt(), currentPage.getPageHeightInPt(), previewImage, qrCode, pageInfoList);
    }

    /**
     * Linear search over the files; a page that belongs to no file throws.
     */
    private FileProofRecordJson findFileOfPage(FilePageJson page) {
        for (Map.Entry<FileProofRecordJson, List<FilePageJson>> entry : pages.entrySet()) {
            if (entry.getValue().contains(page)) {
                return entry.getKey();
            }
        }
        throw new RuntimeException("File not found");
    }

    /**
     * Every option except page info and QR code is fixed: no rotation or offset, 100% scale,
     * portrait, colour and no cut line.
     */
    public static PrintSetting convertPdfPrintSettingToPrintSetting(PdfPrintSetting pdfPrintSetting) {
        PrintSetting printSetting = new PrintSetting();
        printSetting.setPageContentRotation(0);
        printSetting.setPageContentOffsetX(0);
        printSetting.setPageContentOffsetY(0);
        printSetting.setAutoScalePageContent(false);
        printSetting.setPrintInGrayscale(false);
        printSetting.setScalePercentage(100);
        printSetting.setPageOrientation(PageOrientation.PORTRAIT.name());
        printSetting.setCutLine("NONE");
        printSetting.setPrintQrCode(pdfPrintSetting.isPrintQrCode());
        printSetting.setPrintPageInfo(pdfPrintSetting.isPrintPageInfo());
        printSetting.setPageInfoFontSize(pdfPrintSetting.getPageInfoFontSize());
        printSetting.setPageInfoOffsetX(pdfPrintSetting.getPageInfoOffsetX());
        printSetting.setPageInfoOffsetY(pdfPrintSetting.getPageInfoOffsetY());
        printSetting.setPageInfoPosition(pdfPrintSetting.getPageInfoPosition());
        return printSetting;
    }

    /**
     * Offsets are stored in points and converted to the system unit for the fields; skipEvent is
     * cleared again at the end.
     */
    private void setPrintSettingToUI(PdfPrintSetting printSetting) {
        skipEvent = true;
        printQrCodeCheckBox.setSelected(printSetting.isPrintQrCode());
        printPageInfoCheckBox.setSelected(printSetting.isPrintPageInfo());
        pageInfoFontSizeComboBox.setValue(printSetting.getPageInfoFontSize());
        pageInfoPositionComboBox.setValue(printSetting.getPageInfoPosition());
        pageInfoOffsetXField.setValue(new UnitValue(printSetting.getPageInfoOffsetX(), Unit.PT).toSysUnitValue());
        pageInfoOffsetYField.setValue(new UnitValue(printSetting.getPageInfoOffsetY(), Unit.PT).toSysUnitValue());
        skipEvent = false;
    }

    /**
     * Offsets are read back from the fields in points, the same unit PdfPrintSetting stores.
     */
    private PdfPrintSetting getPrintSettingFromUI() {
        PdfPrintSetting setting = new PdfPrintSetting();
        setting.setPrintQrCode(printQrCodeCheckBox.isSelected());
        setting.setPrintPageInfo(printPageInfoCheckBox.isSelected());
        setting.setPageInfoFontSize(pageInfoFontSizeComboBox.getValue());
        setting.setPageInfoPosition(pageInfoPositionComboBox.getValue());
        setting.setPageInfoOffsetX(pageInfoOffsetXField.getPtValue());
        setting.setPageInfoOffsetY(pageInfoOffsetYField.getPtValue());
        return setting;
    }

}

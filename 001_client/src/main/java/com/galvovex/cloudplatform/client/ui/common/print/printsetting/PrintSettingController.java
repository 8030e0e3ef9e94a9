/*
 * Runs a modal print-settings dialog. It fills the printer, paper, rotation, cut-line and
 * page-info controls, loads a named template into them, and redraws a scaled preview of one
 * selected page whenever a setting changes. showPrintSettingDialog is the entry point: it sets
 * uiMode, calls init to wire lists and listeners, calls setPreviewPageInfo to pick the first page
 * and load the stored template, then restores the last print mode. In EAGLE_RIP, WINDOWS_GDI and
 * WINDOWS_POSTSCRIPT modes, paper and orientation come from a temporary template file handled by
 * EagleRIPPrintUtil; the other modes build a PageFormat from the paper combo box and the printer's
 * printable area. The shared skipEvent flag stops redraws while controls are filled in bulk.
 */
package com.galvovex.cloudplatform.client.ui.common.print.printsetting;

import com.galvovex.cloudplatform.client.common.PermissionCheckTool;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.SVGIconButton;
import com.galvovex.cloudplatform.client.common.control.UnitValueField;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.image.ImageRegionParam;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Unit;
import com.galvovex.cloudplatform.client.common.util.UnitValue;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.NativePageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBoxImageLoader;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.print.AbstractPrintTask;
import com.galvovex.cloudplatform.client.ui.common.print.EagleRIPPrintUtil;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.awt.print.PageFormat;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Properties;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.scene.Group;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputDialog;
import javafx.scene.control.TitledPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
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
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.Media;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.print.attribute.standard.MediaSize;
import javax.print.attribute.standard.MediaSizeName;

/**
 * Holds the FXML-injected controls and the preview state for the pages being printed. init uses
 * add for printers and addListener for handlers, so each run of init adds to what an earlier run
 * on the same instance left behind.
 */
public class PrintSettingController extends EventListenerOwnerDefaultImpl {


    /**
     * A blank 10x10 image that stands in while the real page render loads. onPrevPage and
     * onNextPage switch back to it, so the old page's image is never laid out at the new page's
     * size.
     */
    public static final Image PLACE_HOLDER_IMAGE = new WritableImage(10,10);

    /**
     * Maps javax.print paper names to JavaFX Paper names for display only. The paperComboBox
     * converter falls back to the MediaSizeName's own toString for any size missing here.
     */
    private static final Map<MediaSizeName, String> mediaSizeNamePaperNameMap = new HashMap<>();
    static {
        mediaSizeNamePaperNameMap.put(MediaSizeName.NA_LETTER, Paper.NA_LETTER.getName());
        mediaSizeNamePaperNameMap.put(MediaSizeName.TABLOID, Paper.TABLOID.getName());
        mediaSizeNamePaperNameMap.put(MediaSizeName.NA_LEGAL, Paper.LEGAL.getName());
        mediaSizeNamePaperNameMap.put(MediaSizeName.EXECUTIVE, Paper.EXECUTIVE.getName());
        mediaSizeNamePaperNameMap.put(MediaSizeName.NA_8X10, Paper.NA_8X10.getName());

        mediaSizeNamePaperNameMap.put(MediaSizeName.MONARCH_ENVELOPE, Paper.MONARCH_ENVELOPE.getName());
        mediaSizeNamePaperNameMap.put(MediaSizeName.NA_NUMBER_10_ENVELOPE, Paper.NA_NUMBER_10_ENVELOPE.getName());

        mediaSizeNamePaperNameMap.put(MediaSizeName.ISO_A0, Paper.A0.getName());
        mediaSizeNamePaperNameMap.put(MediaSizeName.ISO_A1, Paper.A1.getName());
        mediaSizeNamePaperNameMap.put(MediaSizeName.ISO_A2, Paper.A2.getName());
        mediaSizeNamePaperNameMap.put(MediaSizeName.ISO_A3, Paper.A3.getName());
        mediaSizeNamePaperNameMap.put(MediaSizeName.ISO_A4, Paper.A4.getName());
        mediaSizeNamePaperNameMap.put(MediaSizeName.ISO_A5, Paper.A5.getName());
        mediaSizeNamePaperNameMap.put(MediaSizeName.ISO_A6, Paper.A6.getName());

        mediaSizeNamePaperNameMap.put(MediaSizeName.C, Paper.C.getName());
        mediaSizeNamePaperNameMap.put(MediaSizeName.ISO_DESIGNATED_LONG, Paper.DESIGNATED_LONG.getName());

        mediaSizeNamePaperNameMap.put(MediaSizeName.JIS_B4, Paper.JIS_B4.getName());
        mediaSizeNamePaperNameMap.put(MediaSizeName.JIS_B5, Paper.JIS_B5.getName());
        mediaSizeNamePaperNameMap.put(MediaSizeName.JIS_B6, Paper.JIS_B6.getName());

        mediaSizeNamePaperNameMap.put(MediaSizeName.JAPANESE_POSTCARD, Paper.JAPANESE_POSTCARD.getName());
    }

    /**
     * Matches on each item's toString, the same form that getPrintSettingFromUI stores as the
     * paper name. It returns ISO_A4 when nothing matches, including when the list is empty, even
     * if A4 is not one of the items.
     */
    public MediaSizeName getMediaSizeNameByPaperName(String paperName) {
        return paperComboBox.getItems().stream().filter(p -> Objects.equals(p.toString(), paperName)).findFirst().orElse(MediaSizeName.ISO_A4);
    }

    @FXML
    private BorderPane printSettingRootPane;
    @FXML
    private BorderPane printPagePanel;
    @FXML
    private ComboBox<String> templateCombobox;
    @FXML
    private SVGIconButton deleteTplButton;
    @FXML
    private ChoiceBox<PrintMode> printModeChoiceBox;
    @FXML
    private Group previewPageGroup;
    @FXML
    private ComboBox<PrintService> printerComboBox;
    @FXML
    private BorderPane settingPane;
    @FXML
    private Button settingButton;
    @FXML
    private MenuButton settingMenuButton;
    @FXML
    private Label eagleRIPPrintPaperInfoLabel;
    @FXML
    private TitledPane paperSettingPane;
    @FXML
    private ComboBox<MediaSizeName> paperComboBox;
    @FXML
    private ToggleGroup paperOrientationToggleGroup;
    @FXML
    private RadioButton portraitRadioButton;
    @FXML
    private RadioButton landscapeRadioButton;
    @FXML
    private ToggleGroup pageContentScaleModeToggleGroup;
    @FXML
    private ToggleButton autoScaleToggleButton;
    @FXML
    private ToggleButton originSizeToggleButton;
    @FXML
    private TextField scalePercentageTextField;
    @FXML
    private ComboBox<Integer> pageContentRotationComboBox;
    @FXML
    private UnitValueField pageContentOffsetXField;
    @FXML
    private UnitValueField pageContentOffsetYField;
    @FXML
    private CheckBox printInGrayscaleCheckBox;
    @FXML
    private ComboBox<String> cutLineComboBox;
    @FXML
    private CheckBox printQrCodeCheckBox;
    @FXML
    private CheckBox printPageInfoCheckBox;
    @FXML
    private ComboBox<String> pageInfoPositionComboBox;
    @FXML
    private ComboBox<Integer> pageInfoFontSizeComboBox;
    @FXML
    private UnitValueField pageInfoOffsetXField;
    @FXML
    private UnitValueField pageInfoOffsetYField;
    @FXML
    private HBox pageInfoPositionRow;
    @FXML
    private HBox pageInfoFontSizeRow;
    @FXML
    private HBox pageInfoOffsetXRow;
    @FXML
    private HBox pageInfoOffsetYRow;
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
    private PrintPageController printPagePreviewController;

    /**
     * UID of the loaded template. It names the permanent RIP template file, and
     * getTempTemplateName appends "_temp" to it to name the working copy that every edit goes to.
     */
    private String printSettingUid;
    private ProofVersionJson proofVersion;
    /**
     * Selected pages grouped by their file, in insertion order; findFileOfPage searches it to find
     * a page's file for the page-info text.
     */
    private LinkedHashMap<FileProofRecordJson, List<FilePageJson>> pages;
    /**
     * The same pages flattened in map order, which is the order prev/next navigation walks.
     */
    private List<FilePageJson> allPagesList;
    private FilePageJson currentPage;
    /**
     * The last render of currentPage, or PLACE_HOLDER_IMAGE until the loader's callback replaces
     * it.
     */
    private Image previewImage;
    /**
     * Created once per dialog in setPreviewPageInfo and disposed when showPrintSettingDialog
     * finishes.
     */
    private NativePageBoxImageLoader previewImageLoader;

    /**
     * True while code sets many controls at once. updatePagePreview and the printer listener
     * return early while it is set, so one redraw follows the batch instead of one per field.
     */
    private boolean skipEvent = false;
    private UIMode uiMode;

    /**
     * Screen point at mouse press, plus the page-info offsets in pt at that moment. A drag
     * computes the offset from these start values rather than adding small steps, so rounding
     * errors do not build up.
     */
    private double pageInfoPressedX;
    private double pageInfoPressedY;
    private double pageInfoDragStartX;
    private double pageInfoDragStartY;

    /**
     * Must run before setPreviewPageInfo, because loading a template looks up printers, paper
     * items and converters that are set up here, and restoreLastUsedPrintMode relies on the mode
     * listener added below.
     */
    void init() {
        // The choice of print modes depends on the OS. On Windows, EAGLE_RIP is offered only when
        // EagleRIPPrintUtil reports it installed and uiMode grants HD print permission.
        if (Util.isWindows()) {
            if (EagleRIPPrintUtil.isEagleRIPInstalled() && PermissionCheckTool.hasHDPrintPermission(uiMode)) {
                printModeChoiceBox.getItems().setAll(
                        PrintMode.WINDOWS_GDI,
                        PrintMode.WINDOWS_POSTSCRIPT,
                        PrintMode.EAGLE_RIP
                );
            } else {
                printModeChoiceBox.getItems().setAll(
                        PrintMode.WINDOWS_GDI,
                        PrintMode.WINDOWS_POSTSCRIPT
                );
            }
        } else if (Util.isMac()) {
            printModeChoiceBox.getItems().setAll(PrintMode.DEFAULT, PrintMode.OSX_POSTSCRIPT);
        } else {
            printModeChoiceBox.getItems().setAll(PrintMode.DEFAULT);
        }
        printModeChoiceBox.valueProperty().addListener(o -> onPrintModeChange());

        // Runs once so the preview's cut lines start at their preview width before the first
        // layout.
        printPagePreviewController.updateCutLineWidthForPreview();

        // Used by settings that change the rendered image size or the layout. It re-renders first
        // (startLoadPreviewImage skips the work when the size is unchanged), then redraws with the
        // current image.
        InvalidationListener updatePreviewHandler = o -> {
            startLoadPreviewImage();
            updatePagePreview();
        };

        previewPageGroup.setEffect(new DropShadow(5, Color.BLACK));

        // "default" is always chosen first and shown through the converter with a localized label.
        // The delete button is hidden while it is selected, so the default template cannot be
        // removed.
        String[] templateNames = PrintSetting.getTemplateNames();
        templateCombobox.getItems().setAll(templateNames);
        templateCombobox.setValue("default");
        templateCombobox.setConverter(FXUtil.createStringConverter(object -> "default".equals(object) ? "缺省模板" : object));
        deleteTplButton.visibleProperty().bind(templateCombobox.valueProperty().isNotEqualTo("default"));

        // With a null flavor and null attributes, the lookup returns every installed print
        // service. They are sorted by name so the list order does not depend on the system.
        PrintService[] allPrinters = PrintServiceLookup.lookupPrintServices(null, null);
        Arrays.sort(allPrinters, Comparator.comparing(PrintService::getName));
        for (PrintService printer : allPrinters) {
            printerComboBox.getItems().add(printer);
        }
        printerComboBox.setConverter(FXUtil.createStringConverter(PrintService::getName));
        // In the template-file modes, a printer change rewrites the temp template for the new
        // printer, refreshes the paper label and preview, and may offer to reset the curve. In
        // other modes it rebuilds the paper list from the new printer's supported media.
        printerComboBox.valueProperty().addListener(o -> {
            if (!skipEvent) {
                PrintMode printMode = printModeChoiceBox.getValue();
                if (printMode == PrintMode.EAGLE_RIP || printMode == PrintMode.WINDOWS_GDI || printMode == PrintMode.WINDOWS_POSTSCRIPT) {
                    String printerName = printerComboBox.getValue().getName();
                    EagleRIPPrintUtil.createTempTemplateFile(printSettingUid, getTempTemplateName(), printerName, getRIPColorMode());
                    updateEagleRIPPrintPaperInfo();
                    updatePagePreview();
                    resetAntiDotGainCurveIfNecessary();
                } else {
                    updatePaperComboBox();
                }
            }
        });

        paperComboBox.setConverter(FXUtil.createStringConverter(paper -> mediaSizeNamePaperNameMap.getOrDefault(paper, paper.toString())));

        // Cut-line and page-info positions are stored as the code strings listed here; the
        // converters only map them to display labels, and null is shown for any unknown code.
        cutLineComboBox.getItems().setAll("NONE", "INNER", "OUTER");
        cutLineComboBox.setConverter(FXUtil.createStringConverter(pos -> {
            switch (pos) {
                case "NONE": return "不打印";
                case "INNER": return "内角线";
                case "OUTER": return "外角线";
                default: return null;
            }
        }));

        pageInfoPositionComboBox.getItems().setAll("TOP", "BOTTOM", "LEFT", "RIGHT");
        pageInfoPositionComboBox.setConverter(FXUtil.createStringConverter(pos -> {
            switch (pos) {
                case "TOP": return "上边";
                case "RIGHT": return "右边";
                case "BOTTOM": return "下边";
                case "LEFT": return "左边";
                default: return null;
            }
        }));

        // -1 stands for automatic rotation and the other values are degrees. onPrintModeChange
        // narrows this list to 0 in EAGLE_RIP mode and restores the full list in the other modes.
        pageContentRotationComboBox.getItems().setAll(-1, 0, 90, 180, 270);
        pageContentRotationComboBox.setConverter(FXUtil.createStringConverter(object -> {
            switch (object) {
                case -1: return "自动旋转";
                case 0: return "不旋转";
                case 90: return "旋转90度";
                case 180: return "旋转180度";
                case 270: return "旋转270度";
                default: return null;
            }
        }));

        pageContentOffsetXField.setMinValue(null);
        pageContentOffsetYField.setMinValue(null);

        // Font sizes 5 through 15; the loop stops before 16.
        for (int i = 5; i < 16; i += 1) {
            pageInfoFontSizeComboBox.getItems().add(i);
        }

        // These three settings only move the text or QR overlay and do not change the image size,
        // so they redraw without re-rendering.
        printPageInfoCheckBox.setOnAction(event -> {
            updatePagePreview();
        });
        printQrCodeCheckBox.setOnAction(event -> {
            updatePagePreview();
        });
        pageInfoPositionComboBox.setOnAction(event -> {
            updatePagePreview();
        });

        paperComboBox.valueProperty().addListener(updatePreviewHandler);
        paperOrientationToggleGroup.selectedToggleProperty().addListener(updatePreviewHandler);
        pageContentScaleModeToggleGroup.selectedToggleProperty().addListener(updatePreviewHandler);
        pageContentOffsetXField.valueProperty().addListener(updatePreviewHandler);
        pageContentOffsetYField.valueProperty().addListener(updatePreviewHandler);
        pageInfoFontSizeComboBox.valueProperty().addListener(updatePreviewHandler);
        pageInfoOffsetXField.valueProperty().addListener(updatePreviewHandler);
        pageInfoOffsetYField.valueProperty().addListener(updatePreviewHandler);
        pageContentRotationComboBox.valueProperty().addListener(updatePreviewHandler);
        // Grayscale changes the result of getRIPColorMode, so in the template-file modes the temp
        // template is rewritten before the redraw.
        printInGrayscaleCheckBox.setOnAction(event -> {
            PrintMode printMode = printModeChoiceBox.getValue();
            if (printMode == PrintMode.EAGLE_RIP || printMode == PrintMode.WINDOWS_GDI || printMode == PrintMode.WINDOWS_POSTSCRIPT) {
                String printerName = printerComboBox.getValue().getName();
                EagleRIPPrintUtil.createTempTemplateFile(printSettingUid, getTempTemplateName(), printerName, getRIPColorMode());
            }
            updatePagePreview();
        });
        cutLineComboBox.valueProperty().addListener(updatePreviewHandler);
        // The scale text feeds the render size in startLoadPreviewImage, but only while auto scale
        // is selected.
        scalePercentageTextField.textProperty().addListener(updatePreviewHandler);

        // The position, font size and offset rows are shown and take space only when page info or
        // the QR code will be printed.
        BooleanBinding p = printPageInfoCheckBox.selectedProperty().or(printQrCodeCheckBox.selectedProperty());
        FXUtil.bindVisibleAndManagedProperty(pageInfoPositionRow, p);
        FXUtil.bindVisibleAndManagedProperty(pageInfoFontSizeRow, p);
        FXUtil.bindVisibleAndManagedProperty(pageInfoOffsetXRow, p);
        FXUtil.bindVisibleAndManagedProperty(pageInfoOffsetYRow, p);

        // Zoom scales the whole preview panel through node scale, and the page image is then
        // rendered again at the new zoom so it stays sharp. For example, 1.25 gives the text
        // "125%".
        scaleSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            String scaleStr = String.format("%.0f", newValue.doubleValue() * 100) + "%";
            scaleSliderTooltip.setText("当前比例：" + scaleStr);
            scaleText.setText(scaleStr);
            printPagePanel.setScaleX(newValue.doubleValue());
            printPagePanel.setScaleY(newValue.doubleValue());

            startLoadPreviewImage();
        });

        // Lets the preview forward mouse events on the page-info overlay here, so the overlay can
        // be dragged.
        printPagePreviewController.setPageInfoMouseEventHandler(this::onPageInfoMouseEvent);

        // Runs on both focus gain and focus loss. It clamps the text to 1 to 1000 and replaces
        // anything that is not a number with "100"; for example, "0.5" becomes "1" and "abc"
        // becomes "100". In-range text is left as typed.
        scalePercentageTextField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            try {
                double s = Double.parseDouble(scalePercentageTextField.getText());
                if (s < 1) {
                    scalePercentageTextField.setText("1");
                } else if (s > 1000) {
                    scalePercentageTextField.setText("1000");
                }
            } catch (NumberFormatException e) {
                scalePercentageTextField.setText("100");
            }
        });
    }

    /**
     * The conditions short-circuit, so the confirm dialog appears only in EAGLE_RIP mode and only
     * when checkCurvePrinterName returns true for the temp template. The curve is reset only if
     * the user confirms.
     */
    private void resetAntiDotGainCurveIfNecessary() {
        PrintMode printMode = printModeChoiceBox.getValue();
        if (printMode == PrintMode.EAGLE_RIP && EagleRIPPrintUtil.checkCurvePrinterName(getTempTemplateName())
                && FXUtil.showConfirm(printSettingRootPane.getScene().getWindow(), "导入校正曲线时的打印机与当前选择的打印机不同, 要把校正曲线重置为缺省值吗?")) {
            EagleRIPPrintUtil.resetAntiDotGainCurve(getTempTemplateName());
        }
    }

    /**
     * The grayscale checkbox wins. Otherwise the RIPColorMode property of the print config
     * chooses: "RGB", in any case, gives RGB, and a missing property or any other value gives
     * CMYK.
     */
    private EagleRIPPrintUtil.RIPColorMode getRIPColorMode() {
        if (printInGrayscaleCheckBox.isSelected()) {
            return EagleRIPPrintUtil.RIPColorMode.Gray;
        }
        Properties printCfg = AbstractPrintTask.getPrintConfig();
        if (printCfg.getProperty("RIPColorMode", "CMYK").equalsIgnoreCase("RGB")) {
            return EagleRIPPrintUtil.RIPColorMode.RGB;
        } else {
            return EagleRIPPrintUtil.RIPColorMode.CMYK;
        }
    }

    /**
     * The template's paper info is read as name, width and height in points and shown in
     * millimetres as pt / 72 * 25.4. For example, 595.3 x 841.9 pt is shown as 210 x 297. A null
     * result clears the label.
     */
    private void updateEagleRIPPrintPaperInfo() {
        Object[] paperInfo = EagleRIPPrintUtil.getPaperInfoOfTemplate(getTempTemplateName());
        if (paperInfo != null) {
            String paperName = (String) paperInfo[0];
            Double paperWidth = (Double) paperInfo[1];
            Double paperHeight = (Double) paperInfo[2];
            DecimalFormat df = new DecimalFormat("0.#");
            eagleRIPPrintPaperInfoLabel.setText("纸张名称: " + paperName + "   尺寸: " + df.format(paperWidth / 72 * 25.4) + " x " + df.format(paperHeight / 72 * 25.4) + " 毫米");
        } else {
            eagleRIPPrintPaperInfoLabel.setText("");
        }
    }

    /**
     * Keeps only MediaSizeName values and drops the printer's other Media values. A null answer
     * gives an empty list, which updatePaperComboBox replaces with its fallback sizes.
     */
    private List<MediaSizeName> getSupportedPapers(PrintService printer) {
        Media[] mediaArray = (Media[]) printer.getSupportedAttributeValues(Media.class, null, null);
        if (mediaArray != null) {
            return Arrays.stream(mediaArray)
                    .filter(m -> m instanceof MediaSizeName)
                    .map(m -> ((MediaSizeName) m))
                    .collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * The screen delta is divided by the zoom so the offset changes in page points; for example, a
     * 50 px drag at zoom 2 moves the text 25 pt. BOTTOM flips dy and RIGHT flips dx, so moving
     * away from the anchored edge always raises the offset. Both offsets are kept at 0 or more.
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

    /**
     * Gets the page format from the temp template in the template-file modes, or from the chosen
     * paper, printer and orientation in the other modes. It returns early, without a redraw, when
     * either source is missing.
     */
    private void updatePagePreview() {
        if (skipEvent) return;
        PageFormat pageFormat;
        PrintMode printMode = printModeChoiceBox.getValue();
        if (printMode == PrintMode.EAGLE_RIP || printMode == PrintMode.WINDOWS_GDI || printMode == PrintMode.WINDOWS_POSTSCRIPT) {
            pageFormat = EagleRIPPrintUtil.getPageFormatOfTemplate(getTempTemplateName(), true);
            if (pageFormat == null) {
                return;
            }
        } else {
            MediaSizeName paper = paperComboBox.getValue();
            PrintService printer = printerComboBox.getValue();
            if (paper == null || printer == null)
                return;
            int orientation = portraitRadioButton.isSelected() ?
                    PageFormat.PORTRAIT :
                    PageFormat.LANDSCAPE;
            pageFormat = getPageFormat(printer, paper, orientation);
        }
        // The QR code carries the page number and the file proof record id of the page being
        // previewed.
        String fileProofRecordIdStr = String.valueOf(currentPage.getFileProofRecordId());
        String pageNumberStr = String.valueOf(currentPage.getPageNo());
        String qrCode = AbstractPrintTask.encodePageId(pageNumberStr, fileProofRecordIdStr);

        PrintSetting printSetting = getPrintSettingFromUI();
        List<String> pageInfoList = Collections.emptyList();
        // In REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE mode no page-info text is built, and the
        // preview gets an empty list.
        if (uiMode != UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE) {
            pageInfoList = AbstractPrintTask.getPageInfoStringList(proofVersion, findFileOfPage(currentPage), currentPage);
        }
        // The panel's padding is the non-printable margin in Insets order: top, right, bottom,
        // left. For A4 with the 0.75 in fallback margins, every side is 54 pt, because the right
        // side is 595.3 - 54 - 487.3.
        printPagePanel.setPadding(new Insets(
                pageFormat.getImageableY(),
                pageFormat.getWidth() - pageFormat.getImageableX() - pageFormat.getImageableWidth(),
                pageFormat.getHeight() - pageFormat.getImageableY() - pageFormat.getImageableHeight(),
                pageFormat.getImageableX()
        ));
        printPagePreviewController.layout(printSetting, pageFormat, currentPage.getPageWidthInPt(), currentPage.getPageHeightInPt(), previewImage, qrCode, pageInfoList);
    }

    /**
     * A linear search that uses List.contains, and so equals. It throws when the page is in none
     * of the groups.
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
     * Asks the printer for the printable area of this media and uses the first entry, in inches.
     * Without one, it centres a fallback area on the page. Paper size and area are then converted
     * to points by multiplying by 72.
     */
    public static PageFormat getPageFormat(PrintService printer, MediaSizeName mediaSizeName, int orientation) {
        MediaSize size = MediaSize.getMediaSizeForName(mediaSizeName);
        PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        pras.add(mediaSizeName);
        MediaPrintableArea[] mpa = (MediaPrintableArea[]) printer.getSupportedAttributeValues(MediaPrintableArea.class, null, pras);
        Rectangle2D area = null;
        if (mpa != null && mpa.length > 0 && mpa[0] != null) {
            area = new Rectangle2D(
                    mpa[0].getX(MediaPrintableArea.INCH),
                    mpa[0].getY(MediaPrintableArea.INCH),
                    mpa[0].getWidth(MediaPrintableArea.INCH),
                    mpa[0].getHeight(MediaPrintableArea.INCH)
            );
        }
        if (area == null) {
            // 0.75 inch margins, or 75% of the size for small paper
            double pw = size.getX(MediaSize.INCH);
            double ph = size.getY(MediaSize.INCH);
            double iw = pw < 3.0 ? pw*0.75 : pw - 1.5;
            double ih = ph < 3.0 ? ph*0.75 : ph - 1.5;
            // The margins centre the area. A width of 8.5 in gives iw 7.0 and lm 0.75; a width of
            // 2.5 in gives iw 1.875 and lm 0.3125.
            double lm = (pw - iw)/2.0;
            double tm = (ph - ih)/2.0;
            area = new Rectangle2D(lm, tm, iw, ih);
        }
        PageFormat pageFormat = new PageFormat();
        // Paper keeps its portrait size. In landscape, PageFormat's width, height and imageable
        // getters report the rotated values, and updatePagePreview reads those rotated values.
        pageFormat.setOrientation(orientation);
        java.awt.print.Paper paper = new java.awt.print.Paper();
        // "unit" is [1/72 inch]
        paper.setSize(size.getX(MediaSize.INCH)*72.0, size.getY(MediaSize.INCH)*72.0);
        paper.setImageableArea(area.getMinX()*72.0, area.getMinY()*72.0,
                area.getWidth()*72.0, area.getHeight()*72.0);
        pageFormat.setPaper(paper);
        return pageFormat;
    }

    @FXML
    void onPageScaleReduceBtnClicked() {
        int scale = (int)(scaleSlider.getValue()*100 + 0.5);
        double newScale;
        if (scale % 10 == 0) {
            newScale = scale - 10;
        } else {
            newScale = Math.floor(scale / 10.0) * 10;
        }
        newScale = Math.max(10, newScale);
        scaleSlider.setValue(newScale / 100);
    }

    @FXML
    void onPageScaleEnlargeBtnClicked() {
        int scale = (int)(scaleSlider.getValue()*100 + 0.5);
        double newScale;
        if (scale % 10 == 0) {
            newScale = scale + 10;
        } else {
            newScale = Math.ceil(scale / 10.0) * 10;
        }
        newScale = Math.min(400, newScale);
        scaleSlider.setValue(newScale / 100);
    }

    @FXML
    void onScrollScalePercentage(ScrollEvent scrollEvent) {
        scrollEvent.consume();
        double deltaY = scrollEvent.getDeltaY();
        double scale = 100;
        try {
            scale = Double.parseDouble(scalePercentageTextField.getText());
        } catch (NumberFormatException ignore) {
        }
        double newScale;
        double step = 1;
        if (deltaY > 0) {
            newScale = scale % step == 0 ? scale + step : Math.ceil(scale / step) * step;
        } else {
            newScale = scale % step == 0 ? scale - step : Math.floor(scale / step) * step;
        }
        newScale = Math.max(1, Math.min(1000, newScale));
        scalePercentageTextField.setText(String.valueOf(newScale));
    }

    @FXML
    void onPrinterSetting() {
        EagleRIPPrintUtil.showPrinterPropertyDialog((Stage) printSettingRootPane.getScene().getWindow(), getTempTemplateName());
        updateEagleRIPPrintPaperInfo();
        updatePagePreview();
    }

    @FXML
    void onShowAntiDotGainCurveDialog() {
        FXMLHelper.LoadResult loadResult = FXMLHelper.loadFXML(getClass(), "/fxml/print/AntiDotGainCurve.fxml");
        AntiDotGainCurveController controller = (AntiDotGainCurveController) loadResult.getController();
        controller.showDialog(printSettingRootPane.getScene().getWindow(), getTempTemplateName(), getRIPColorMode());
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
     * Disables each navigation button at its end of allPagesList.
     */
    private void updatePageNavButtonsStatus() {
        FilePageJson prevPage = findPrevPage(currentPage);
        FilePageJson nextPage = findNextPage(currentPage);
        prevPageButton.setDisable(prevPage == null);
        nextPageButton.setDisable(nextPage == null);
    }

    /**
     * Returns null for the first page. findNextPage returns null for the last.
     */
    private FilePageJson findPrevPage(FilePageJson curPage) {
        int index = allPagesList.indexOf(curPage);
        return index == 0 ? null : allPagesList.get(index - 1);
    }

    private FilePageJson findNextPage(FilePageJson curPage) {
        int index = allPagesList.indexOf(curPage);
        return index == allPagesList.size()-1 ? null : allPagesList.get(index + 1);
    }

    /**
     * Falls back to ISO A0 to A6 and JIS B4 to B6 when the printer reports no sizes. Setting null
     * first makes the value change to null and back, so value listeners fire even when the old
     * paper is kept. The old paper is kept if it is offered, else A4 if offered, else the value
     * stays null and updatePagePreview returns early.
     */
    private void updatePaperComboBox() {
        MediaSizeName oldPaper = paperComboBox.getValue();
        PrintService printer = printerComboBox.getValue();
        List<MediaSizeName> mediaSize = printer == null ? Collections.emptyList() : getSupportedPapers(printer);
        if (mediaSize.isEmpty()) {
            mediaSize = Arrays.asList(
                    MediaSizeName.ISO_A0, MediaSizeName.ISO_A1, MediaSizeName.ISO_A2, MediaSizeName.ISO_A3, MediaSizeName.ISO_A4,
                    MediaSizeName.ISO_A5, MediaSizeName.ISO_A6, MediaSizeName.JIS_B4, MediaSizeName.JIS_B5, MediaSizeName.JIS_B6
            );
        }
        paperComboBox.getItems().setAll(mediaSize);
        paperComboBox.setValue(null);
        if (mediaSize.contains(oldPaper)) {
            paperComboBox.setValue(oldPaper);
        } else if (mediaSize.contains(MediaSizeName.ISO_A4)) {
            paperComboBox.setValue(MediaSizeName.ISO_A4);
        }
    }

    /**
     * Returns null when no printer exists, when the dialog is cancelled or closed, or when any
     * exception occurs. Otherwise it returns the saved setting with the chosen printer and mode.
     */
    public PrintSettingResult showPrintSettingDialog(Window owner, UIMode uiMode, ProofVersionJson currentVersion, LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selectedPages) {
        // Runs before init and template loading, which read the print config through
        // getRIPColorMode.
        AbstractPrintTask.createPrintConfigFileIfNotExist();
        // Every mode prints to one of the installed printers; the dialog is built around them.
        if (PrintServiceLookup.lookupPrintServices(null, null).length == 0) {
            FXUtil.showAlert(Alert.AlertType.ERROR, owner, "没有找到打印机!");
            return null;
        }
        try {
            // Must be set before init, which checks HD print permission for this uiMode.
            this.uiMode = uiMode;
            init();
            setPreviewPageInfo(currentVersion, selectedPages);
            // Runs last, so the mode listener can build the temp template for the uid of the
            // template that was just loaded.
            restoreLastUsedPrintMode();

            Dialog<ButtonType> dialog = new Dialog<>();
            dialog.setTitle("点阵打印设置");
            dialog.initModality(Modality.WINDOW_MODAL);
            dialog.initOwner(owner);
            dialog.setResizable(true);

            DialogPane dialogPane = dialog.getDialogPane();

            dialogPane.setContent(printSettingRootPane);
            ButtonType saveButtonType = new ButtonType("保存模板", ButtonBar.ButtonData.LEFT);
            ButtonType saveAsButtonType = new ButtonType("另存为新模板", ButtonBar.ButtonData.LEFT);
            ButtonType resetButtonType = new ButtonType("重置参数", ButtonBar.ButtonData.LEFT);
            ButtonType printButtonType = new ButtonType("打印", ButtonBar.ButtonData.OK_DONE);
            dialogPane.getButtonTypes().addAll(
                    saveButtonType,
                    saveAsButtonType,
                    resetButtonType,
                    printButtonType,
                    ButtonType.CANCEL
            );

            // The event filters consume ACTION so these three buttons do their work and leave the
            // dialog open. Only Print and Cancel close it.
            Button saveAsButton = (Button) dialogPane.lookupButton(saveAsButtonType);
            saveAsButton.addEventFilter(ActionEvent.ACTION, event -> {
                event.consume();
                saveAsNewTemplate();
            });

            Button resetButton = (Button) dialogPane.lookupButton(resetButtonType);
            resetButton.addEventFilter(ActionEvent.ACTION, event -> {
                event.consume();
                resetToDefault();
            });

            Button saveButton = (Button) dialogPane.lookupButton(saveButtonType);
            saveButton.addEventFilter(ActionEvent.ACTION, event -> {
                event.consume();
                saveTemplate();
            });


            // 加载Dialog之前恢复大小
            Preferences settingNode = PreferenceManager.settingNode();
            // -1 means no size has been stored; the saved size is applied only when both values
            // are positive.
            double w = settingNode.getDouble("PrintSettingDialogWidth", -1);
            double h = settingNode.getDouble("PrintSettingDialogHeight", -1);
            if (w > 0 && h > 0) {
                dialogPane.setPrefSize(w, h);
            }


            PrintSettingResult result = null;
            // Closing the window without a button counts as CANCEL.
            if (dialog.showAndWait().orElse(ButtonType.CANCEL) == printButtonType) {
                PrintMode printMode = printModeChoiceBox.getValue();
                PrintMode.setLastUsedPrintMode(printMode);
                // Saves under the template name that is currently selected. In the template-file
                // modes, the temp template is then moved onto the permanent uid.
                PrintSetting printSetting = savePrintSetting();
                if (printMode == PrintMode.EAGLE_RIP || printMode == PrintMode.WINDOWS_GDI || printMode == PrintMode.WINDOWS_POSTSCRIPT) {
                    EagleRIPPrintUtil.moveTemplate(getTempTemplateName(), printSettingUid);
                }
                result = new PrintSettingResult(printSetting, printerComboBox.getValue(), printMode);
            }
            // Runs after every close that gets this far, whether Print or Cancel, so temp
            // templates do not outlive the dialog.
            EagleRIPPrintUtil.deleteAllTempTemplate();

            // 记录dialog大小
            settingNode.putDouble("PrintSettingDialogWidth", dialogPane.getWidth());
            settingNode.putDouble("PrintSettingDialogHeight", dialogPane.getHeight());
            if (previewImageLoader != null) {
                previewImageLoader.dispose();
            }
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Setting the value fires onPrintModeChange when the mode differs from the current one; the
     * explicit redraw covers the case where it does not.
     */
    private void restoreLastUsedPrintMode() {
        PrintMode printMode = PrintMode.getLastUsedPrintMode(uiMode);
        printModeChoiceBox.setValue(printMode);
        updatePagePreview();
    }

    /**
     * In the template-file modes, it builds the temp template for the current printer and shows
     * the template paper label instead of the paper pane. EAGLE_RIP shows settingMenuButton,
     * WINDOWS_GDI and WINDOWS_POSTSCRIPT show settingButton, and the other modes show neither.
     */
    private void onPrintModeChange() {
        PrintMode printMode = printModeChoiceBox.getValue();
        boolean flag = printMode == PrintMode.EAGLE_RIP || printMode == PrintMode.WINDOWS_GDI || printMode == PrintMode.WINDOWS_POSTSCRIPT;
        if (flag) {
            String printerName = printerComboBox.getValue().getName();
            EagleRIPPrintUtil.createTempTemplateFile(printSettingUid, getTempTemplateName(), printerName, getRIPColorMode());
            updateEagleRIPPrintPaperInfo();
            resetAntiDotGainCurveIfNecessary();
        }
        if (printMode == PrintMode.EAGLE_RIP) {
            settingPane.setRight(settingMenuButton);
        } else if (printMode == PrintMode.WINDOWS_GDI || printMode == PrintMode.WINDOWS_POSTSCRIPT) {
            settingPane.setRight(settingButton);
        } else {
            settingPane.setRight(null);
        }
        eagleRIPPrintPaperInfoLabel.setVisible(flag);
        eagleRIPPrintPaperInfoLabel.setManaged(flag);

        paperSettingPane.setVisible(!flag);
        paperSettingPane.setManaged(!flag);

        skipEvent = true;
        // EAGLE_RIP offers only rotation 0. In the other modes the full list comes back and the
        // previous rotation is restored. The value is cleared before the items change so no stale
        // selection remains, and skipEvent blocks redraws until the single call at the end.
        if (printMode == PrintMode.EAGLE_RIP) {
            pageContentRotationComboBox.setValue(null);
            pageContentRotationComboBox.getItems().setAll(0);
            pageContentRotationComboBox.setValue(0);
        } else {
            int r = pageContentRotationComboBox.getValue();
            pageContentRotationComboBox.setValue(null);
            pageContentRotationComboBox.getItems().setAll(-1, 0, 90, 180, 270);
            pageContentRotationComboBox.setValue(r);
        }
        skipEvent = false;

        updatePagePreview();
    }


    /**
     * All edits go to this working copy. saveTemplate copies it and the Print path moves it onto
     * printSettingUid.
     */
    private String getTempTemplateName() {
        return printSettingUid + "_temp";
    }

    /**
     * Flattens the selection and makes its first page the current one. It then selects the stored
     * current template, or "default" if that template no longer exists, loads it through
     * onTemplateChange, and restores the preview zoom, which defaults to 1.
     */
    private void setPreviewPageInfo(ProofVersionJson proofVersion, LinkedHashMap<FileProofRecordJson, List<FilePageJson>> selectedPages) {
        this.proofVersion = proofVersion;
        this.pages = selectedPages;
        allPagesList = new ArrayList<>();
        previewImage = PLACE_HOLDER_IMAGE;
        previewImageLoader = new NativePageBoxImageLoader();
        for (List<FilePageJson> pageList : selectedPages.values()) {
            allPagesList.addAll(pageList);
        }
        currentPage = allPagesList.get(0);

        updatePageNavButtonsStatus();
        startLoadPreviewImage();

        Preferences pref = PreferenceManager.settingNode().node("printSetting");
        String tplName = pref.get("currentTemplateName", "default");
        if (templateCombobox.getItems().contains(tplName)) {
            templateCombobox.setValue(tplName);
        } else {
            templateCombobox.setValue("default");
        }
        onTemplateChange();
        scaleSlider.setValue(pref.getDouble("previewZoomScale", 1));
    }

    /**
     * The render size is the page size in pt times the zoom times the print scale. The print scale
     * applies only under auto scale and is clamped to 0.01 to 10, with 1 for bad text. For
     * example, A4 at zoom 1.5 and 100% gives 892 x 1263.
     */
    private void startLoadPreviewImage() {
        double pageWidth = currentPage.getPageWidthInPt();
        double pageHeight = currentPage.getPageHeightInPt();
        double printPageScale = 1;
        if (autoScaleToggleButton.isSelected()) {
            try {
                printPageScale = Double.parseDouble(scalePercentageTextField.getText()) / 100;
                printPageScale = Math.max(printPageScale, 0.01);
                printPageScale = Math.min(printPageScale, 10);
            } catch (NumberFormatException e) {
                printPageScale = 1;
            }
        }
        double previewZoomScale = scaleSlider.getValue();
        if (previewZoomScale == 0) {
            previewZoomScale = 1;
        }

        int w = (int) (pageWidth * previewZoomScale * printPageScale);
        int h = (int) (pageHeight * previewZoomScale * printPageScale);
        // 图片尺寸限制在2000以内
        if (w > 2000 || h > 2000) {
            if (pageWidth > pageHeight) {
                w = 2000;
                h = (int) (2000 * pageHeight / pageWidth + 0.5);
            } else {
                h = 2000;
                w = (int) (2000 * pageWidth / pageHeight + 0.5);
            }
        }

        Image curContentImg = printPagePreviewController.pageContentImageView.getImage();
        // Skips the render when the image already on screen has this exact size. The callback
        // stores the new image and redraws.
        if (curContentImg == null || curContentImg.getWidth() != w || curContentImg.getHeight() != h) {
            ImageRegionParam imgRegionParam = new ImageRegionParam(0, 0, 1, 1, w, h);
            PageBoxImageLoader.PageAndParam pageAndParam = new PageBoxImageLoader.PageAndParam(currentPage, imgRegionParam);
            previewImageLoader.startLoad(pageImages -> {
                PageBox.PageImage pageImage = pageImages.get(pageAndParam);
                previewImage = pageImage.getImage();
                updatePagePreview();
            }, 300, pageAndParam);
        }
    }

    /**
     * In the template-file modes, paper name and orientation come from the temp template, and
     * orientation follows the proportions: taller than wide is portrait, and square counts as
     * landscape. The scale is clamped like the text field, and all offsets are stored in pt.
     */
    private PrintSetting getPrintSettingFromUI() {
        PrintMode printMode = printModeChoiceBox.getValue();
        PrintSetting printSetting = new PrintSetting();
        printSetting.setUid(printSettingUid);
        if (printMode == PrintMode.EAGLE_RIP || printMode == PrintMode.WINDOWS_GDI || printMode == PrintMode.WINDOWS_POSTSCRIPT) {
            Object[] paperInfo = EagleRIPPrintUtil.getPaperInfoOfTemplate(getTempTemplateName());
            if (paperInfo != null) {
                String paperName = (String) paperInfo[0];
                Double paperWidth = (Double) paperInfo[1];
                Double paperHeight = (Double) paperInfo[2];
                printSetting.setPaperName(paperName);
                printSetting.setPageOrientation(paperHeight > paperWidth ?
                        PageOrientation.PORTRAIT.name() :
                        PageOrientation.LANDSCAPE.name());
            }
        } else {
            printSetting.setPaperName(paperComboBox.getValue().toString());
            printSetting.setPageOrientation(
                    portraitRadioButton.isSelected() ? PageOrientation.PORTRAIT.name() : PageOrientation.LANDSCAPE.name());
        }
        printSetting.setPrinterName(printerComboBox.getValue().getName());
        printSetting.setPrintPageInfo(printPageInfoCheckBox.isSelected());
        printSetting.setPrintQrCode(printQrCodeCheckBox.isSelected());
        printSetting.setPageInfoFontSize(pageInfoFontSizeComboBox.getValue());
        printSetting.setPageInfoPosition(pageInfoPositionComboBox.getValue());
        printSetting.setAutoScalePageContent(autoScaleToggleButton.isSelected());
        try {
            printSetting.setScalePercentage(Double.parseDouble(scalePercentageTextField.getText()));
            if (printSetting.getScalePercentage() < 1) {
                printSetting.setScalePercentage(1);
            } else if (printSetting.getScalePercentage() > 1000) {
                printSetting.setScalePercentage(1000);
            }
        } catch (NumberFormatException e) {
            printSetting.setScalePercentage(100);
        }

        printSetting.setPageContentOffsetX(pageContentOffsetXField.getValue().toPtValue());
        printSetting.setPageContentOffsetY(pageContentOffsetYField.getValue().toPtValue());
        printSetting.setPageInfoOffsetX(pageInfoOffsetXField.getValue().toPtValue());
        printSetting.setPageInfoOffsetY(pageInfoOffsetYField.getValue().toPtValue());
        printSetting.setPageContentRotation(pageContentRotationComboBox.getValue());

        printSetting.setPrintInGrayscale(printInGrayscaleCheckBox.isSelected());
        printSetting.setCutLine(cutLineComboBox.getValue());

        return printSetting;
    }

    /**
     * Picks the printer by name, else the default printer, then rebuilds the paper list for it and
     * picks the paper by name, else A4. Offsets stored in pt are converted to the fields' unit.
     * skipEvent is cleared before the temp template is built and the single redraw runs.
     */
    private void setPrintSettingToUI(PrintSetting printSetting) {
        skipEvent = true;
        String printerName = printSetting.getPrinterName();
        for (PrintService printer : printerComboBox.getItems()) {
            if (printer.getName().equals(printerName)) {
                printerComboBox.setValue(printer);
                break;
            }
        }

        PrintService defPrinter;
        if (printerComboBox.getValue() == null && (defPrinter = getDefaultPrinter()) != null) {
            printerComboBox.setValue(defPrinter);
        }

        updatePaperComboBox();
        MediaSizeName paper = paperComboBox.getItems().stream().filter(p -> Objects.equals(p.toString(), printSetting.getPaperName()))
                .findFirst().orElse(MediaSizeName.ISO_A4);
        printSettingUid = printSetting.getUid();
        paperComboBox.setValue(paper);
        paperOrientationToggleGroup.selectToggle(printSetting.getPageOrientation().equalsIgnoreCase("PORTRAIT") ? portraitRadioButton : landscapeRadioButton);
        printPageInfoCheckBox.setSelected(printSetting.isPrintPageInfo());
        printQrCodeCheckBox.setSelected(printSetting.isPrintQrCode());
        pageInfoFontSizeComboBox.setValue(printSetting.getPageInfoFontSize());
        pageInfoPositionComboBox.setValue(printSetting.getPageInfoPosition());
        pageContentScaleModeToggleGroup.selectToggle(printSetting.isAutoScalePageContent() ? autoScaleToggleButton : originSizeToggleButton);
        scalePercentageTextField.setText(String.valueOf(printSetting.getScalePercentage()));
        pageContentOffsetXField.setValue(new UnitValue(printSetting.getPageContentOffsetX(), Unit.PT).toSysUnitValue());
        pageContentOffsetYField.setValue(new UnitValue(printSetting.getPageContentOffsetY(), Unit.PT).toSysUnitValue());
        pageInfoOffsetXField.setValue(new UnitValue(printSetting.getPageInfoOffsetX(), Unit.PT).toSysUnitValue());
        pageInfoOffsetYField.setValue(new UnitValue(printSetting.getPageInfoOffsetY(), Unit.PT).toSysUnitValue());
        pageContentRotationComboBox.setValue(printSetting.getPageContentRotation());

        printInGrayscaleCheckBox.setSelected(printSetting.isPrintInGrayscale());
        cutLineComboBox.setValue(printSetting.getCutLine());
        skipEvent = false;

        PrintMode printMode = printModeChoiceBox.getValue();
        if (printMode == PrintMode.EAGLE_RIP || printMode == PrintMode.WINDOWS_GDI || printMode == PrintMode.WINDOWS_POSTSCRIPT) {
            EagleRIPPrintUtil.createTempTemplateFile(printSettingUid, getTempTemplateName(), printerName, getRIPColorMode());
            updateEagleRIPPrintPaperInfo();
        }

        updatePagePreview();
    }

    /**
     * Returns the combo's own instance whose name matches the system default, so setValue selects
     * an existing item. With no match or no default, it returns the first printer.
     */
    private PrintService getDefaultPrinter() {
        PrintService defPrinter = PrintServiceLookup.lookupDefaultPrintService();
        if (defPrinter != null) {
            for (PrintService p : printerComboBox.getItems()) {
                if (p.getName().equals(defPrinter.getName())) {
                    return p;
                }
            }
        }
        return printerComboBox.getItems().get(0);
    }

    /**
     * Stores the zoom and the template name that setPreviewPageInfo reads the next time the dialog
     * opens.
     */
    private PrintSetting savePrintSetting() {
        String tplName = templateCombobox.getValue();
        PrintSetting printSetting = getPrintSettingFromUI();
        printSetting.save(tplName);

        Preferences pref = PreferenceManager.settingNode().node("printSetting");
        pref.putDouble("previewZoomScale", scaleSlider.getValue());
        pref.put("currentTemplateName", tplName);
        return printSetting;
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

    /**
     * Copies the temp template rather than moving it, because the dialog stays open and edits
     * continue on the temp copy.
     */
    private void saveTemplate() {
        PrintMode printMode = printModeChoiceBox.getValue();
        PrintMode.setLastUsedPrintMode(printMode);
        savePrintSetting();
        if (printMode == PrintMode.EAGLE_RIP || printMode == PrintMode.WINDOWS_GDI || printMode == PrintMode.WINDOWS_POSTSCRIPT) {
            EagleRIPPrintUtil.copyTemplate(getTempTemplateName(), printSettingUid);
        }
        FXUtil.showAlert(Alert.AlertType.INFORMATION, printSettingRootPane.getScene().getWindow(), "保存模板完成!");
    }

    /**
     * Ignores an empty name or a cancelled dialog. A name that already exists, "default" or the
     * default template's display label shows an error and reopens the prompt on a later pulse.
     * Otherwise the current settings are saved under a fresh uid, the temp template is copied to
     * that uid in the template-file modes, and the new name becomes selected.
     */
    private void saveAsNewTemplate() {
        Window ownerWindows = templateCombobox.getScene().getWindow();
        TextInputDialog dialog = new TextInputDialog("");
        dialog.initModality(Modality.WINDOW_MODAL);
        dialog.initOwner(ownerWindows);
        dialog.setTitle("添加模板");
        dialog.setHeaderText("模板名称");
        dialog.setContentText(null);
        Optional<String> result = dialog.showAndWait();
        if (result.isPresent() && !result.get().isEmpty()) {
            String name = result.get();
            if (!templateCombobox.getItems().contains(name) && !name.equals("default") && !name.equals("缺省模板")) {
                PrintSetting newSetting = getPrintSettingFromUI();
                newSetting.setUid(Util.generateUniqueId());
                newSetting.save(name);
                PrintMode printMode = printModeChoiceBox.getValue();
                if (printMode == PrintMode.EAGLE_RIP || printMode == PrintMode.WINDOWS_GDI || printMode == PrintMode.WINDOWS_POSTSCRIPT) {
                    String oldTempTplName = getTempTemplateName();
                    EagleRIPPrintUtil.copyTemplate(oldTempTplName, newSetting.getUid());
                }
                printSettingUid = newSetting.getUid();
                templateCombobox.getItems().add(name);
                templateCombobox.setValue(name);
            } else {
                FXUtil.showAlert(Alert.AlertType.ERROR, ownerWindows, "已经存在此名称的模板");
                Platform.runLater(this::saveAsNewTemplate);
            }
        }
    }

    @FXML
    void onDeleteTemplate() {
        Window ownerWindows = templateCombobox.getScene().getWindow();
        String tplName = templateCombobox.getValue();
        boolean confirmed = FXUtil.showConfirm(ownerWindows, "您确定要删除模板 \"" + tplName + "\" 吗?");
        if (confirmed) {
            Preferences pref = PreferenceManager.settingNode().node("printSetting");
            try {
                pref.node(tplName).removeNode();
                if (EagleRIPPrintUtil.isEagleRIPInstalled() && PermissionCheckTool.hasHDPrintPermission(uiMode)) {
                    EagleRIPPrintUtil.deleteTemplate(printSettingUid);
                }
                templateCombobox.getItems().remove(tplName);
                templateCombobox.setValue("default");
            } catch (BackingStoreException e) {
                e.printStackTrace();
            }
        }
    }

    @FXML
    void onTemplateChange() {
        String tplName = templateCombobox.getValue();
        PrintSetting setting = PrintSetting.load(tplName);
        setPrintSettingToUI(setting);
    }

    /**
     * Starts from a fresh PrintSetting that keeps the current uid and printer. Rotation is set to
     * 0 in EAGLE_RIP, the only rotation that mode offers. On Windows the temp template is first
     * reset in Gray mode; in the template-file modes, setPrintSettingToUI then rebuilds it with
     * the color mode that follows from the restored checkbox.
     */
    private void resetToDefault() {
        PrintSetting defSetting = new PrintSetting();
        defSetting.setUid(printSettingUid);
        defSetting.setPrinterName(printerComboBox.getValue().getName());

        if (printModeChoiceBox.getValue() == PrintMode.EAGLE_RIP) {
            defSetting.setPageContentRotation(0);
        }
        if (Util.isWindows()) {
            EagleRIPPrintUtil.resetTemplateToDefault(getTempTemplateName(), defSetting.getPrinterName(), EagleRIPPrintUtil.RIPColorMode.Gray);
        }
        setPrintSettingToUI(defSetting);
    }

    /**
     * The value returned when Print is pressed: the setting as saved, the printer chosen in the
     * combo, and the print mode.
     */
    public static class PrintSettingResult {
        private PrintSetting printSetting;
        private PrintService printer;
        private PrintMode printMode;

        PrintSettingResult(PrintSetting printSetting, PrintService printer, PrintMode printMode) {
            this.printSetting = printSetting;
            this.printer = printer;
            this.printMode = printMode;
        }

        public PrintSetting getPrintSetting() {
            return printSetting;
        }

        public PrintService getPrinter() {
            return printer;
        }

        public PrintMode getPrintMode() {
            return printMode;
        }
    }
}

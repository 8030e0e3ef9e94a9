/*
 * Backs the report options dialog. It loads the dialog's controls from saved preferences, checks
 * the input before OK is allowed to close the dialog, writes the chosen values back to
 * preferences, and returns them as an AnnotationReportOptions. showReportOptionsDialog is the
 * entry point: it loads the FXML, which runs initialize, and then shows the dialog modally over
 * the owner window. checkInput is the only gate on OK, and it reports the first problem it finds
 * as a message.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.report;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.FileChooserManager;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.mrp.web.jsonEntity.AnnotationReportOptions;
import com.galvovex.mrp.web.jsonEntity.PageNoRangeType;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import java.io.File;
import java.util.List;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.Pane;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Window;

public class AnnotationReportOptionsController {

    @FXML Pane rootBox;
    @FXML CheckBox exportTableCheckBox;
    @FXML CheckBox exportPagesCheckBox;
    @FXML CheckBox exportCancelledCheckBox;
    @FXML CheckBox exportRepliesCheckBox;
    @FXML CheckBox exportSnCheckBox;
    @FXML CheckBox exportCommentCheckBox;
    @FXML CheckBox showQrCodeCheckBox;
    @FXML ComboBox<PageNoRangeType> pageNoRangeComboBox;
    @FXML TextField pageNoRangeTextField;
    @FXML ComboBox<String> prevImgQualityComboBox;

    @FXML CheckBox exportPdfCheckBox;
    @FXML ComboBox<String> pdfPageSizeComboBox;
    @FXML ComboBox<String> pdfPageOrientationComboBox;
    @FXML TextField pdfSaveFolderTextField;


    /**
     * Called by the FXML loader once the annotated fields are injected. The range listener is
     * added before the default is selected, so that first selection already sets whether the page
     * text field is visible.
     */
    @FXML
    void initialize() {
        // The free-text page field is shown only while SPECIFIED_PAGES is chosen. Every other
        // range type hides it.
        pageNoRangeComboBox.valueProperty().addListener(observable -> {
            PageNoRangeType pageNoRangeType = pageNoRangeComboBox.getSelectionModel().getSelectedItem();
            if (pageNoRangeType == PageNoRangeType.SPECIFIED_PAGES) {
                pageNoRangeTextField.setVisible(true);
            } else {
                pageNoRangeTextField.setVisible(false);
            }
        });
        pageNoRangeComboBox.getSelectionModel().select(PageNoRangeType.ALL_PAGES);
        // The stored values stay "Landscape" or "Portrait", since those are written to
        // preferences. Only the displayed label is localized, and any value other than "Landscape"
        // shows as portrait.
        pdfPageOrientationComboBox.setConverter(FXUtil.createStringConverter(
                object -> object.equals("Landscape")? "横向" : "纵向"));

        // Each key has a default that applies on first use: table, pages and replies start
        // checked, the other boxes start unchecked, image quality starts at index 0, and the page
        // setup is A4 portrait with no save folder.
        Preferences settingNode = PreferenceManager.settingNode();
        boolean showQrCode = settingNode.getBoolean("annotationReportShowQrCode", false);
        int prevImgQuality = settingNode.getInt("annotationReportPrevImgQuality", 0);
        boolean exportTable = settingNode.getBoolean("annotationReportExportTable", true);
        boolean exportPages = settingNode.getBoolean("annotationReportExportPages", true);
        boolean exportSn = settingNode.getBoolean("annotationReportExportSn", false);
        boolean exportComment = settingNode.getBoolean("annotationReportExportComment", false);
        boolean exportCancelled = settingNode.getBoolean("annotationReportExportCancelled", false);
        boolean exportReplies = settingNode.getBoolean("annotationReportExportReplies", true);
        showQrCodeCheckBox.setSelected(showQrCode);
        exportTableCheckBox.setSelected(exportTable);
        exportPagesCheckBox.setSelected(exportPages);
        exportSnCheckBox.setSelected(exportSn);
        exportCommentCheckBox.setSelected(exportComment);
        exportCancelledCheckBox.setSelected(exportCancelled);
        exportRepliesCheckBox.setSelected(exportReplies);
        // Image quality is stored by list position and not by text, so reordering the FXML items
        // changes what a saved value means.
        prevImgQualityComboBox.getSelectionModel().select(prevImgQuality);

        boolean exportPdf = settingNode.getBoolean("annotationReportExportPdf", false);
        String pdfPageSize = settingNode.get("annotationReportPageSize", "A4");
        String pdfPageOrientation = settingNode.get("annotationReportPageOrientation", "Portrait");
        String pdfSaveFolder = settingNode.get("annotationReportPageSaveFolder", "");
        exportPdfCheckBox.setSelected(exportPdf);
        pdfPageSizeComboBox.setValue(pdfPageSize);
        pdfPageOrientationComboBox.setValue(pdfPageOrientation);
        pdfSaveFolderTextField.setText(pdfSaveFolder);
    }


    /**
     * Returns the chosen options, or null when the dialog is cancelled or closed without OK.
     * allPages is passed through to checkInput to set the valid page range. The CURRENT_PAGES
     * choice is removed when noCurrentPagesOption is true.
     */
    public static AnnotationReportOptions showReportOptionsDialog(Window ownerWindow, String proofVersionNo,
                                                                  String fileName, List<? extends ResourceFilePage> allPages,
                                                                  boolean noCurrentPagesOption) {
        FXMLHelper.LoadResult res = FXMLHelper.loadFXML(AnnotationReportOptionsController.class,
                "/fxml/filepageview/annotation/AnnotationReportOptions.fxml");
        AnnotationReportOptionsController controller = (AnnotationReportOptionsController) res.getController();
        if (noCurrentPagesOption) {
            controller.pageNoRangeComboBox.getItems().remove(PageNoRangeType.CURRENT_PAGES);
        }
        Alert alert = new Alert(Alert.AlertType.NONE);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(ownerWindow);
        alert.setHeaderText(null);
        alert.getDialogPane().setContent(controller.rootBox);
        alert.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        // A null version number becomes "" so the title does not print "null".
        if (proofVersionNo == null) {
            proofVersionNo = "";
        }
        alert.setTitle("生成报告   " + proofVersionNo + " / " + fileName);
        Button okBtn = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
        // An event filter runs before the dialog's own OK handling. When checkInput returns a
        // message, consuming the event shows the error and keeps the dialog open, so invalid input
        // never reaches the code below.
        okBtn.addEventFilter(ActionEvent.ACTION, event -> {
            String errMsg = checkInput(controller.exportTableCheckBox.isSelected(),
                    controller.exportPagesCheckBox.isSelected(),
                    controller.pageNoRangeComboBox.getValue(),
                    controller.pageNoRangeTextField.getText(),
                    allPages,
                    controller.exportPdfCheckBox.isSelected(),
                    controller.pdfSaveFolderTextField.getText());
            if (errMsg != null) {
                FXUtil.showAlert(Alert.AlertType.ERROR, okBtn.getScene().getWindow(), errMsg);
                event.consume();
            }
        });
        Optional<ButtonType> result = alert.showAndWait();
        // Preferences are written only on OK, so cancelling leaves the previous choices for next
        // time.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            boolean showQrCode = controller.showQrCodeCheckBox.isSelected();
            boolean exportTable = controller.exportTableCheckBox.isSelected();
            boolean exportPages = controller.exportPagesCheckBox.isSelected();
            boolean exportCancelled = controller.exportCancelledCheckBox.isSelected();
            boolean exportSn = controller.exportSnCheckBox.isSelected();
            boolean exportComment = controller.exportCommentCheckBox.isSelected();
            boolean exportReplies = controller.exportRepliesCheckBox.isSelected();
            // Saved as an index so initialize can select it again by position.
            int prevImgQuality = controller.prevImgQualityComboBox.getSelectionModel().getSelectedIndex();
            Preferences settingNode = PreferenceManager.settingNode();
            settingNode.putBoolean("annotationReportShowQrCode", showQrCode);
            settingNode.putInt("annotationReportPrevImgQuality", prevImgQuality);
            settingNode.putBoolean("annotationReportExportTable", exportTable);
            settingNode.putBoolean("annotationReportExportPages", exportPages);
            settingNode.putBoolean("annotationReportExportSn", exportSn);
            settingNode.putBoolean("annotationReportExportComment", exportComment);
            settingNode.putBoolean("annotationReportExportCancelled", exportCancelled);
            settingNode.putBoolean("annotationReportExportReplies", exportReplies);

            boolean exportPdf = controller.exportPdfCheckBox.isSelected();
            String pdfPageSize = controller.pdfPageSizeComboBox.getValue();
            String pdfPageOrientation = controller.pdfPageOrientationComboBox.getValue();
            String pdfSaveFolder = controller.pdfSaveFolderTextField.getText();
            settingNode.putBoolean("annotationReportExportPdf", exportPdf);
            settingNode.put("annotationReportPageSize", pdfPageSize);
            settingNode.put("annotationReportPageOrientation", pdfPageOrientation);
            settingNode.put("annotationReportPageSaveFolder", pdfSaveFolder);

            // The page range text is passed on even when the range type does not use it.
            return new AnnotationReportOptions(controller.pageNoRangeComboBox.getValue(),
                    controller.pageNoRangeTextField.getText(),
                    exportTable, exportPages,
                    exportSn, exportComment,
                    exportCancelled, exportReplies,
                    prevImgQuality, showQrCode,
                    exportPdf, pdfPageSize, pdfPageOrientation, pdfSaveFolder);
        }
        return null;
    }

    /**
     * Returns null when the input is acceptable, otherwise the message for the first failed check,
     * in this order: neither table nor pages chosen, empty or invalid page range, and then PDF
     * export without a folder.
     */
    private static String checkInput(boolean exportTable, boolean exportPages,
                                     PageNoRangeType pageNoRangeType, String pageNoRange,
                                     List<? extends ResourceFilePage> allPages,
                                     boolean exportPdf, String pdfSaveFolder) {
        if (!exportTable && !exportPages) {
            return "\"导出批注列表\"和\"导出页面列表\"请至少选择一个";
        }
        if (pageNoRangeType == PageNoRangeType.SPECIFIED_PAGES) {
            if (pageNoRange == null || pageNoRange.isEmpty()) {
                return "请输入要导出的页号";
            }
            // allPages must be non-empty and sorted by page number, because the bounds come from
            // its first and last entries. For pages numbered 1 to 10, any parsed number below 1 or
            // above 10 is rejected as out of range.
            int minPageNo = allPages.get(0).getPageNo();
            int maxPageNo = allPages.get(allPages.size() - 1).getPageNo();
            try {
                List<int[]> result = AnnotationReportOptions.parsePageNoRange(pageNoRange);
                // Text that parses to no ranges is treated the same as empty text.
                if (result.isEmpty()) {
                    return "请输入要导出的页号";
                } else {
                    for (int[] r : result) {
                        for (int i : r) {
                            if (i < minPageNo || i > maxPageNo) {
                                return "输入的页号超过范围";
                            }
                        }
                    }
                }
            } catch (NumberFormatException e) {
                return "页号格式错误";
            }
        }
        // A folder is required only when PDF export is checked.
        if (exportPdf && Util.isNullOrEmpty(pdfSaveFolder)) {
            return "请选择Pdf文件导出目录";
        }
        return null;
    }


    /**
     * The chosen folder is remembered as the initial directory under the same chooser key, so the
     * next browse opens there. If the chooser is cancelled (dir is null), the text field is left
     * unchanged.
     */
    @FXML
    void onBrowsePdfSaveFolder() {
        DirectoryChooser dirChooser = FileChooserManager.getInstance().getDirChooser("PdfExportDirChooser");
        File dir = dirChooser.showDialog(rootBox.getScene().getWindow());
        if (dir != null) {
            FileChooserManager.getInstance().setInitialDirectory("PdfExportDirChooser", dir);
            pdfSaveFolderTextField.setText(dir.getAbsolutePath());
        }
    }
}

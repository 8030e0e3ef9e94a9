/*
 * Backs the compare-report options form loaded from CompareReportOptions.fxml and offers two
 * static entry points. Each shows the form in a window-modal alert and turns the input into a
 * CompareReportOptions, or null when the dialog is not confirmed with OK. initialize fills the
 * controls from the user preferences node, and OK writes the values back, so each dialog opens
 * with the last confirmed choices. The full report dialog validates with checkInput inside an
 * event filter on the OK button, where consuming the event keeps the dialog open. The PDF-only
 * dialog reuses three rows of the same form.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.FileChooserManager;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.PagePair;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.ProofFileReportJson;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageCompareType;

import java.io.File;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.prefs.Preferences;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Window;

public class CompareReportOptionsController {

    @FXML
    GridPane rootBox;

    @FXML
    ComboBox<String> pageNoRangeComboBox;

    @FXML
    TextField pageNoRangeTextField;

    @FXML
    ComboBox<String> prevImgQualityComboBox;

    @FXML
    CheckBox saveReportCheckBox;

    @FXML
    CheckBox exportPdfCheckBox;

    @FXML
    ComboBox<String> pdfPageSizeComboBox;
    @FXML
    ComboBox<String> pdfPageOrientationComboBox;
    @FXML
    TextField pdfSaveFolderTextField;

    /**
     * Row containers that showExportPdfOptionsDialog lifts out of the form to build its smaller
     * layout.
     */
    @FXML
    HBox pdfSaveFolderRow;
    @FXML
    HBox pdfPageOrientationRow;
    @FXML
    HBox pdfPageSizeRow;

    @FXML
    void initialize() {
        // Shows the page-range text field only while the last combo box item is selected. The
        // listener is attached before select(0) below, so that initial selection also runs it and
        // hides the field.
        pageNoRangeComboBox.valueProperty().addListener((observable, oldVal, newVal) -> {
            if (newVal.equals(pageNoRangeComboBox.getItems().get(pageNoRangeComboBox.getItems().size() - 1))) {
                pageNoRangeTextField.setVisible(true);
            } else {
                pageNoRangeTextField.setVisible(false);
            }
        });
        pageNoRangeComboBox.getSelectionModel().select(0);

        // Only the display text changes: the value stays the string saved to preferences, and any
        // value other than "Landscape" shows the second label.
        pdfPageOrientationComboBox.setConverter(FXUtil.createStringConverter(object ->
                object.equals("Landscape") ? "横向" : "纵向"));

        // Defaults when nothing is stored: high preview quality, save report on, PDF export off,
        // page size A4, orientation Portrait and an empty folder. The quality preference is used
        // directly as a combo box index.
        Preferences settingNode = PreferenceManager.settingNode();
        int prevImgQuality = settingNode.getInt("compareReportPrevImgQuality", CompareReportOptions.PREV_IMG_QUALITY_HIGH);
        boolean saveReport = settingNode.getBoolean("saveCompareReport", true);
        saveReportCheckBox.setSelected(saveReport);

        prevImgQualityComboBox.getSelectionModel().select(prevImgQuality);

        boolean exportPdf = settingNode.getBoolean("compareReportExportPdf", false);
        String pdfPageSize = settingNode.get("compareReportPageSize", "A4");
        String pdfPageOrientation = settingNode.get("compareReportPageOrientation", "Portrait");
        String pdfSaveFolder = settingNode.get("compareReportPageSaveFolder", "");

        exportPdfCheckBox.setSelected(exportPdf);
        pdfPageSizeComboBox.setValue(pdfPageSize);
        pdfPageOrientationComboBox.setValue(pdfPageOrientation);
        pdfSaveFolderTextField.setText(pdfSaveFolder);
    }

    /**
     * Blocks in showAndWait until the dialog closes. allPagePairs supplies the page-number limits
     * for validation and the record id used to look for an earlier report; compareType decides
     * which earlier report would be overwritten.
     */
    public static CompareReportOptions showReportOptionsDialog(Window ownerWindow,
                                                               PagePair currentPagePair,
                                                               List<PagePair> allPagePairs,
                                                               PageCompareType compareType) {
        FXMLHelper.LoadResult res = FXMLHelper.loadFXML(CompareReportOptionsController.class,
                "/fxml/filepageview/compare/CompareReportOptions.fxml");
        CompareReportOptionsController controller = (CompareReportOptionsController) res.getController();

        Alert alert = new Alert(Alert.AlertType.NONE);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(ownerWindow);
        alert.setHeaderText(null);
        alert.getDialogPane().setContent(controller.rootBox);
        alert.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        alert.setTitle("生成报告");

        Button okBtn = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
        // An event filter runs before the dialog's own OK handling, so consuming the event here
        // cancels closing and leaves the user in the dialog to correct the input.
        okBtn.addEventFilter(ActionEvent.ACTION, event -> {
            String errMsg = checkInput(controller.pageNoRangeComboBox.getSelectionModel().getSelectedIndex(),
                    controller.pageNoRangeTextField.getText(), allPagePairs, controller.exportPdfCheckBox.isSelected(),
                    controller.pdfSaveFolderTextField.getText());
            if (errMsg != null) {
                FXUtil.showAlert(Alert.AlertType.ERROR, okBtn.getScene().getWindow(), errMsg);
                event.consume();
                return;
            }
            if (controller.saveReportCheckBox.isSelected()) {
                // The record id comes from the first pair that has a right page; if no pair has
                // one, the overwrite check is skipped.
                Integer fileProofRecordId = allPagePairs.stream()
                        .map(PagePair::getRightPage)
                        .map(p -> (FilePageJson) p)
                        .filter(Objects::nonNull)
                        .map(FilePageJson::getFileProofRecordId)
                        .findFirst().orElse(null);

                if (fileProofRecordId != null) {
                    ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
                    // Asks the revise service for this record's stored reports. The prompt appears
                    // for each stored report whose type equals compareType, and declining consumes
                    // the event so the dialog stays open.
                    ClientResponse<List<ProofFileReportJson>> resp = reviseService.getProofFileReports(fileProofRecordId, "0,1,3,2");
                    if (resp != null && resp.getData() != null && !resp.getData().isEmpty()) {
                        for (ProofFileReportJson report : resp.getData()) {
                            if (report.getType() == compareType.getValue()) {
                                if (!FXUtil.showConfirm(okBtn.getScene().getWindow(), "是否覆盖上次的对比报告?")) {
                                    event.consume();
                                }
                            }
                        }
                    }
                }
            }
        });

        Optional<ButtonType> result = alert.showAndWait();
        // Closing the window or pressing Cancel returns null and leaves preferences untouched;
        // only on OK are the quality, save flag and PDF settings stored before the options are
        // built.
        if (result.isPresent() && result.get() == ButtonType.OK) {
            int prevImgQuality = controller.prevImgQualityComboBox.getSelectionModel().getSelectedIndex();
            boolean saveReport = controller.saveReportCheckBox.isSelected();
            Preferences settingNode = PreferenceManager.settingNode();
            settingNode.putBoolean("saveCompareReport", saveReport);
            settingNode.putInt("compareReportPrevImgQuality", prevImgQuality);

            boolean exportPdf = controller.exportPdfCheckBox.isSelected();
            String pdfPageSize = controller.pdfPageSizeComboBox.getValue();
            String pdfPageOrientation = controller.pdfPageOrientationComboBox.getValue();
            String pdfSaveFolder = controller.pdfSaveFolderTextField.getText();

            settingNode.putBoolean("compareReportExportPdf", exportPdf);
            settingNode.put("compareReportPageSize", pdfPageSize);
            settingNode.put("compareReportPageOrientation", pdfPageOrientation);
            settingNode.put("compareReportPageSaveFolder", pdfSaveFolder);

            // The scope is the combo box's selected index, matching the scope constants, and the
            // range text is passed whether or not it is used. The constructor parses it only for
            // PAGE_RANGE, after checkInput has accepted it.
            return new CompareReportOptions(controller.pageNoRangeComboBox.getSelectionModel().getSelectedIndex(),
                    controller.pageNoRangeTextField.getText(), currentPagePair, prevImgQuality, saveReport,
                    exportPdf, pdfPageSize, pdfPageOrientation, pdfSaveFolder);
        } else {
            return null;
        }
    }

    /**
     * Shows only the PDF page size, orientation and save folder rows from the same form, and
     * returns options that export a PDF without saving a report.
     */
    public static CompareReportOptions showExportPdfOptionsDialog(Window ownerWindow) {
        FXMLHelper.LoadResult res = FXMLHelper.loadFXML(CompareReportOptionsController.class,
                "/fxml/filepageview/compare/CompareReportOptions.fxml");
        CompareReportOptionsController controller = (CompareReportOptionsController) res.getController();
        // Forced on so the OK filter always demands a save folder, since this dialog does not show
        // the checkbox.
        controller.exportPdfCheckBox.setSelected(true);

        // Adding the rows to a new VBox takes them out of the loaded form, as a JavaFX node has
        // one parent. Their own padding is cleared so the VBox's padding and spacing set the
        // layout.
        VBox box = new VBox(10, controller.pdfPageSizeRow, controller.pdfPageOrientationRow,
                controller.pdfSaveFolderRow);
        box.setPadding(new Insets(20));
        controller.pdfSaveFolderRow.setPadding(Insets.EMPTY);
        controller.pdfPageOrientationRow.setPadding(Insets.EMPTY);
        controller.pdfPageSizeRow.setPadding(Insets.EMPTY);

        Alert alert = new Alert(Alert.AlertType.NONE);
        alert.initModality(Modality.WINDOW_MODAL);
        alert.initOwner(ownerWindow);
        alert.setHeaderText(null);
        alert.getDialogPane().setContent(box);
        alert.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
        alert.setTitle("导出Pdf文件");

        Button okBtn = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
        okBtn.addEventFilter(ActionEvent.ACTION, event -> {
            if (controller.exportPdfCheckBox.isSelected() &&
                    Util.isNullOrEmpty(controller.pdfSaveFolderTextField.getText())) {
                FXUtil.showAlert(Alert.AlertType.ERROR, okBtn.getScene().getWindow(), "请选择Pdf文件导出目录");
                event.consume();
            }
        });

        Optional<ButtonType> result = alert.showAndWait();
        if (result.isPresent() && result.get() == ButtonType.OK) {
            Preferences settingNode = PreferenceManager.settingNode();
            String pdfPageSize = controller.pdfPageSizeComboBox.getValue();
            String pdfPageOrientation = controller.pdfPageOrientationComboBox.getValue();
            String pdfSaveFolder = controller.pdfSaveFolderTextField.getText();

            // Only the PDF preferences are saved here; the report-only settings keep their stored
            // values.
            settingNode.put("compareReportPageSize", pdfPageSize);
            settingNode.put("compareReportPageOrientation", pdfPageOrientation);
            settingNode.put("compareReportPageSaveFolder", pdfSaveFolder);

            // Scope 0 is ALL_PAGES, so no range text is parsed and no current pair is needed;
            // preview quality 0 is PREV_IMG_QUALITY_HIGH and saving is off.
            return new CompareReportOptions(0, "", null, 0, false,
                    true, pdfPageSize, pdfPageOrientation, pdfSaveFolder);
        } else {
            return null;
        }
    }

    /**
     * Returns the first error message to show, or null when the input is acceptable. For
     * PAGE_RANGE the text must be non-empty, must parse into at least one entry, and must keep
     * every number between the page numbers of the first and last pairs, which requires
     * allPagePairs to be non-empty. Example: with pairs numbered 1 to 10, "3,8-12" fails because
     * 12 exceeds 10, and "3,x" gets the format message.
     */
    private static String checkInput(int pageNoRangeType, String pageNoRange,
                                     List<PagePair> allPagePairs,
                                     boolean exportPdf, String pdfSaveFolder) {
        if (pageNoRangeType == CompareReportOptions.PAGE_RANGE) {
            if (pageNoRange == null || pageNoRange.isEmpty()) {
                return "请输入要比较的页号";
            }

            int minPageNo = CompareReportOptions.getPageNoOfPair(allPagePairs.get(0));
            int maxPageNo = CompareReportOptions.getPageNoOfPair(allPagePairs.get(allPagePairs.size() - 1));

            try {
                List<int[]> result = CompareReportOptions.parsePageNoRange(pageNoRange);
                if (result.isEmpty()) {
                    return "请输入要比较的页号";
                }

                for (int[] r : result) {
                    for (int i : r) {
                        if (i < minPageNo || i > maxPageNo) {
                            return "输入的页号超过范围";
                        }
                    }
                }
            } catch (NumberFormatException e) {
                return "页号格式错误";
            }
        }

        // Checked for every scope, so a PDF export always needs a folder.
        if (exportPdf && Util.isNullOrEmpty(pdfSaveFolder)) {
            return "请选择Pdf文件导出目录";
        }

        return null;
    }

    @FXML
    void onBrowsePdfSaveFolder() {
        // The chooser is shared under this key, and the chosen folder becomes its next initial
        // directory; cancelling leaves the text field unchanged.
        DirectoryChooser dirChooser = FileChooserManager.getInstance().getDirChooser("PdfExportDirChooser");
        File dir = dirChooser.showDialog(FXUtil.getWindow(pdfSaveFolderRow));
        if (dir != null) {
            FileChooserManager.getInstance().setInitialDirectory("PdfExportDirChooser", dir);
            pdfSaveFolderTextField.setText(dir.getAbsolutePath());
        }
    }

}

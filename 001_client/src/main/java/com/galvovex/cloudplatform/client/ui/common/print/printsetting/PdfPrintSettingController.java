/*
 * Builds the PDF print options panel and shows it inside a confirmation dialog, returning the
 * settings the user confirmed. The static entry point loads the FXML, which creates the controller
 * and runs initialize. initialize fills the position and font-size choices and then copies the
 * stored settings into the controls. On confirmation the controls are read back onto a freshly
 * loaded settings object, which is saved and returned; on cancel nothing is saved and null comes
 * back.
 */
package com.galvovex.cloudplatform.client.ui.common.print.printsetting;

import com.galvovex.cloudplatform.client.common.control.UnitValueField;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Unit;
import com.galvovex.cloudplatform.client.common.util.UnitValue;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.stage.Window;

public class PdfPrintSettingController {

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
    void initialize() {
        pageInfoPositionComboBox.getItems().setAll("TOP", "LEFT", "RIGHT");
        // The position codes stay as the item values; the converter only changes the text shown
        // for them, and any other code is shown as null.
        pageInfoPositionComboBox.setConverter(FXUtil.createStringConverter(pos -> {
            switch (pos) {
                case "TOP":
                    return "上边";
                case "RIGHT":
                    return "右边";
                case "LEFT":
                    return "左边";
                default:
                    return null;
            }
        }));
        // Offers font sizes 5 through 15 inclusive, one item per size.
        for (int i = 5; i < 16; i++) {
            pageInfoFontSizeComboBox.getItems().add(i);
        }

        setPrintSettingToUI(PdfPrintSetting.load());
    }

    private void setPrintSettingToUI(PdfPrintSetting printSetting) {
        printPageInfoCheckBox.setSelected(printSetting.isPrintPageInfo());
        pageInfoFontSizeComboBox.setValue(printSetting.getPageInfoFontSize());
        pageInfoPositionComboBox.setValue(printSetting.getPageInfoPosition());
        // Stored offsets are in points; wrapping them as PT values and converting lets the field
        // show them in the system unit, and getPtValue turns them back into points on save.
        pageInfoOffsetXField.setValue(new UnitValue(printSetting.getPageInfoOffsetX(), Unit.PT).toSysUnitValue());
        pageInfoOffsetYField.setValue(new UnitValue(printSetting.getPageInfoOffsetY(), Unit.PT).toSysUnitValue());
    }

    private PdfPrintSetting getPrintSettingFromUI() {
        // Starting from the loaded setting keeps any fields this dialog does not edit at their
        // stored values.
        PdfPrintSetting setting = PdfPrintSetting.load();
        setting.setPrintPageInfo(printPageInfoCheckBox.isSelected());
        setting.setPageInfoFontSize(pageInfoFontSizeComboBox.getValue());
        setting.setPageInfoPosition(pageInfoPositionComboBox.getValue());
        setting.setPageInfoOffsetX(pageInfoOffsetXField.getPtValue());
        setting.setPageInfoOffsetY(pageInfoOffsetYField.getPtValue());

        return setting;
    }

    public static PdfPrintSetting showPdfPrintSettingDialog(Window owner, String pdfFileName) {
        FXMLHelper.LoadResult result = FXMLHelper.loadFXML(PdfPrintSettingController.class, "/fxml/print/PdfPrintSetting.fxml");
        PdfPrintSettingController controller = (PdfPrintSettingController) result.getController();
        // The loaded node becomes the body of the confirmation dialog, so the controls are read
        // only after the user has answered.
        boolean confirmed = FXUtil.showConfirm(owner, "您确定要打印文件 \"" + pdfFileName + "\" 吗?", result.getNode());
        if (confirmed) {
            PdfPrintSetting setting = controller.getPrintSettingFromUI();
            setting.save();
            return setting;
        } else {
            return null;
        }
    }
}

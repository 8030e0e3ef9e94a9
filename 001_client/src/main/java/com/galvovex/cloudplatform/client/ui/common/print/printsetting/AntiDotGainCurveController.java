/*
 * Shows a modal dialog with the anti-dot-gain correction curve for a print template and color
 * mode, and lets the user import a curve file or reset the curve to its defaults.
 * createCurveDisplay loads the curve map from EagleRIPPrintUtil into curveData and fills the
 * separation combo box. onChangeSeparation then draws the selected separation's curve through
 * createSeparationNode, which also writes each point's value into the matching text field. After a
 * successful import or a confirmed reset, the display is rebuilt from fresh data, so the FXML
 * fields must be injected before showDialog is called.
 */
package com.galvovex.cloudplatform.client.ui.common.print.printsetting;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.FileChooserManager;
import com.galvovex.cloudplatform.client.ui.common.print.EagleRIPPrintUtil;
import com.galvovex.cloudplatform.client.ui.common.print.EagleRIPPrintUtil.RIPColorMode;

import java.io.File;
import java.util.Map;
import java.util.StringTokenizer;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Group;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar.ButtonData;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextField;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.paint.Color;
import javafx.scene.shape.Circle;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Window;

public class AntiDotGainCurveController {
	@FXML GridPane rootPane;
	@FXML BorderPane curvePane;
	@FXML ComboBox<String> sepNameComboBox;
	@FXML TextField curveNameTextField;
	
	/**
	 * Latest map from getCurveData, keyed by separation name plus a "CurveName" entry; it is
	 * replaced on each rebuild and read by onChangeSeparation.
	 */
	private Map<String, String> curveData;

	public void showDialog(Window owner, final String templateName, final RIPColorMode colorMode) {    	
    	final Dialog<ButtonType> dialog = new Dialog<ButtonType>();
    	dialog.setTitle("校正曲线");
    	dialog.initOwner(owner);
    	dialog.initModality(Modality.WINDOW_MODAL);

    	ButtonType importCurveBtnType = new ButtonType("导入曲线", ButtonData.LEFT);    	
    	ButtonType resetCurveBtnType = new ButtonType("重置曲线", ButtonData.LEFT);
    	dialog.getDialogPane().getButtonTypes().setAll(importCurveBtnType, resetCurveBtnType, ButtonType.CLOSE);
    	
    	// The content is built before it is placed in the dialog, so the first view already shows
    	// the stored curve.
    	createCurveDisplay(templateName, colorMode);    	
    	
		dialog.getDialogPane().setContent(rootPane);

    	Button loadCurveBtn = (Button)dialog.getDialogPane().lookupButton(importCurveBtnType);
    	// The filter runs before the dialog's own button handling, so consuming the event here
    	// keeps the dialog open; the display is rebuilt only when importAntiDotGainCurve reports
    	// success.
    	loadCurveBtn.addEventFilter(ActionEvent.ACTION, event -> {	
    		//阻止控制变量，不让对话框关闭
    		event.consume();
    		if (importAntiDotGainCurve(loadCurveBtn.getScene().getWindow(), templateName, colorMode)) {
    			createCurveDisplay(templateName, colorMode);
    		}
    	});    	
    	
    	//重置校正曲线
    	Button resetCurveBtn = (Button)dialog.getDialogPane().lookupButton(resetCurveBtnType);
    	resetCurveBtn.addEventFilter(ActionEvent.ACTION, event -> {	
    		//阻止控制变量，不让对话框关闭
    		event.consume();
    		// Declining the confirmation leaves both the stored curve and the display unchanged.
    		if (FXUtil.showConfirm(loadCurveBtn.getScene().getWindow(), "您确定要把校正曲线重置为缺省值吗?")) {
    			EagleRIPPrintUtil.resetAntiDotGainCurve(templateName);
        		
    			createCurveDisplay(templateName, colorMode);
    		}
    	});
    	
    	Button closeBtn = (Button)dialog.getDialogPane().lookupButton(ButtonType.CLOSE);
    	// Making Close both the default and the cancel button lets Enter and Escape close the
    	// dialog.
    	closeBtn.setDefaultButton(true);
    	closeBtn.setCancelButton(true);
    	
    	dialog.showAndWait();
	}
	
	private void createCurveDisplay(String templateName, RIPColorMode colorMode) {
		// Clearing the list and the plot first means a null curve map leaves an empty view rather
		// than the previous curve.
		sepNameComboBox.getItems().clear();
		
		curvePane.setCenter(null);
		
		curveData = EagleRIPPrintUtil.getCurveData(templateName, colorMode);
		if (curveData != null) {
			curveNameTextField.setText(curveData.get("CurveName"));
			sepNameComboBox.getItems().setAll(curveData.keySet());
			// "CurveName" holds the curve's title, not a separation, so it is dropped from the
			// choices; get(0) below then expects at least one separation key to remain.
			sepNameComboBox.getItems().remove("CurveName");
			sepNameComboBox.setValue(sepNameComboBox.getItems().get(0));

			onChangeSeparation();
		}
	}
	
	@FXML void onChangeSeparation() {
		String sepName = sepNameComboBox.getValue();
		if (sepName != null) {
			String sepCurveValue = curveData.get(sepName);		
			// The pane's preferred width is used as the side length for both axes, so the plot is
			// square.
			curvePane.setCenter(createSeparationNode(sepCurveValue, curvePane.getPrefWidth()));
		}
	}
	
	/**
	 * 选择并导入校正曲线文件，导入成功返回true
	 * @param ownerWindow
	 * @param templateName
	 * @param colorMode
	 */
	private boolean importAntiDotGainCurve(Window ownerWindow, String templateName, RIPColorMode colorMode) {
		// Stays false when the chooser is cancelled or the import throws, so the caller redraws
		// only after a successful load.
		boolean reloaded = false;
		FileChooser fileChooser = FileChooserManager.getInstance().getFileChooser("AntiDotGainCurveFile", FileChooserManager.ANTIDOTGAIN_CURVE_EF, FileChooserManager.ANTIDOTGAIN_CURVE_EF);
		File curveFile = fileChooser.showOpenDialog(ownerWindow);
		if (curveFile != null) {
			// The parent folder is remembered under the same key, so the next chooser opens there.
			FileChooserManager.getInstance().setInitialDirectory("AntiDotGainCurveFile", curveFile.getParentFile());
			
			try {
				EagleRIPPrintUtil.importAntiDotGainCurve(templateName, colorMode, curveFile);				
				
				FXUtil.showAlert(Alert.AlertType.INFORMATION, ownerWindow, "校正曲线加载完成");
				reloaded = true;
			} catch (Exception e) {
				e.printStackTrace();
				FXUtil.showAlert(Alert.AlertType.ERROR, ownerWindow, "加载曲线数据失败!");
			}
		}
		
		return reloaded;
	}
	
	private Group createSeparationNode(String curveValue, double size) {
		Path grid = new Path();		
		Path curve = new Path();
		Group group = new Group(grid, curve);
		
		//Draw grid
		grid.setStroke(new Color(0.753, 0.753, 0.753, 1));
		for (int i = 0; i <= 10; i++) {
			// Gridlines fall at every tenth of size and are shifted half a pixel so a one-pixel
			// stroke covers a single pixel column; for size 300, i = 3 gives 90.5.
			double v = Math.round(i/10.0d * size) + 0.5;
			grid.getElements().add(new MoveTo(v, 0));
			grid.getElements().add(new LineTo(v, size));
			grid.getElements().add(new MoveTo(0, v));
			grid.getElements().add(new LineTo(size, v));
		}
		
		// The 24 input levels in percent; each has a text field whose id is "curveValueField"
		// followed by the level.
		int xValues[] = {0, 1, 3, 5, 10, 15, 20, 25, 30, 35, 40, 45, 50, 55, 60, 65, 70, 75, 80, 85, 90, 95, 98, 100};
		StringTokenizer st = new StringTokenizer(curveValue, " ");
		// A valid curve string is one name token followed by 24 x/y pairs, 1 + 48 = 49 tokens; any
		// other count falls back to the identity curve below.
		if (st.countTokens() == 7 * 7) {
			// Name
			st.nextToken();
			
			for (int i=0; i<xValues.length; i++){
				String xValStr = st.nextToken();
				String yValStr = st.nextToken();
				
				double xVal = Double.parseDouble(xValStr);
				double yVal = Double.parseDouble(yValStr);
				
				TextField curveValueField = (TextField)rootPane.lookup("#curveValueField" + xValues[i]);
				// The field shows the output value exactly as it is written in the curve string.
				curveValueField.setText(yValStr);
				
				//翻转一下Y值
				double y = size - ((yVal / 100.0d) * size);
				double x = (xVal / 100.0d) * size;
				// Points are percentages of size with y measured from the bottom; for size 200 and
				// the point (25, 40), x = 50 and y = 200 - 80 = 120. The first point starts the
				// path and each later one extends it.
				if (i == 0) {
					curve.getElements().add(new MoveTo(x, y));
				} else {
					curve.getElements().add(new LineTo(x, y));
				}
				// Circles are added after the two paths, so the point markers draw on top of the
				// lines.
				group.getChildren().add(new Circle(x, y, 3));					
			}		
		} else {
			// With no usable curve data, each output equals its input, giving a straight diagonal
			// from bottom-left to top-right, and each field shows its own level.
			for (int i=0; i < xValues.length; i++) {
				String valStr = String.valueOf(xValues[i]);
				TextField curveValueField = (TextField)rootPane.lookup("#curveValueField" + xValues[i]);
				curveValueField.setText(valStr);
				
				//翻转一下Y值
				double y = size - ((xValues[i] / 100.0d) * size);
				double x = (xValues[i]/ 100.0d) * size;
				if (i == 0) {
					curve.getElements().add(new MoveTo(x, y));
				} else {
					curve.getElements().add(new LineTo(x, y));
				}
				group.getChildren().add(new Circle(x, y, 3));
			}
		}
		
		return group;
	}
}

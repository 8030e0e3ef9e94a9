/*
 * Dialog content for editing a guide line's position: a label and a unit-aware field, converted to
 * points on the way out. The dialog checks input through doValidate and focuses the field's text
 * input through defaultNode. Each valid edit moves the guide line at once through
 * PageBox.modifyGuideLinePosition, giving a live preview while the dialog is open.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.control.UnitValueField;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.util.Unit;
import com.galvovex.cloudplatform.client.common.util.UnitValue;

import javafx.beans.InvalidationListener;
import javafx.beans.Observable;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

class GuidelinePositionInput extends HBox implements DialogBuilder.ContentValidator, DialogBuilder.HasDefaultNode, InvalidationListener {

	private UnitValueField positionField = new UnitValueField();
	
	private PageBox pageBox;
	private PageBoxGuideLine guideLine;
	
	public GuidelinePositionInput(PageBox pageBox, PageBoxGuideLine guideLine, double positionInPt) {		
		super(5);
		this.pageBox = pageBox;
		this.guideLine = guideLine;
		
		setAlignment(Pos.CENTER_LEFT);
		
		getChildren().add(new Label("辅助线位置:"));
		getChildren().add(positionField);
		
		positionField.setMinValue(null);		
		// The position arrives in points and is shown in the system unit; getInputPosition
		// converts back to points.
		positionField.setValue(new UnitValue(positionInPt, Unit.PT).toSysUnitValue());
		
		// Registered after the initial value is set, so opening the dialog does not move the guide
		// line.
		positionField.valueProperty().addListener(this);
	}
	
	public double getInputPosition() {
		//单位转换为pt
		return positionField.getValue().toPtValue();
	}


	@Override
	public Node defaultNode() {
		return positionField.lookup(".text-field");
	}


	@Override
	public boolean doValidate() {
		return positionField.isValueValid();
	}

	
	@Override
	public void invalidated(Observable observable) {
		// Invalid input is ignored, so the guide line stays at the last valid position.
		if (positionField.isValueValid()) {
			pageBox.modifyGuideLinePosition(guideLine, getInputPosition());
		}
	}
}

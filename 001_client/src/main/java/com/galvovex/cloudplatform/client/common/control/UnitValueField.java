/*
 * Numeric input with a unit picker: the text is parsed as a number in the current unit and, while
 * inside the min/max range, becomes the field's value. Range checks compare everything in points
 * and allow a small tolerance, so rounding from unit conversion does not reject a boundary value.
 * Out-of-range or unparsable text turns red and leaves the value property at its last accepted
 * setting. Programmatic setValue writes formatted text while the skip flag stops the text listener
 * from parsing it again. The unit menu, the mouse wheel and an optional convert-on-focus-loss all
 * go through the same text or setValue path.
 */
package com.galvovex.cloudplatform.client.common.control;

import com.galvovex.cloudplatform.client.common.util.Unit;
import com.galvovex.cloudplatform.client.common.util.UnitValue;

import java.text.NumberFormat;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.HBox;

/**
 * 带有单位控件的带数值输入框，用户可通过输入框选择不同的单位或单位之间的换算，
 * 并且输入时会根据minValue、maxValue的范围，检查输入值的有效性（有效范围以对应的系统单位为准）
 *
 */
public class UnitValueField extends HBox {
	private ContextMenu unitSelectPopup; //单位选择
	private TextField textField=new TextField(); //数值
	private MenuButton unitSelectBtn = new MenuButton(); //单位下拉按钮
	
	/**
	 * Holds the last value that passed validation; typing never sets it to null, because empty or
	 * unparsable text fails validation.
	 */
	private ObjectProperty<UnitValue> value=new SimpleObjectProperty<>();
	/**
	 * Only the string "angle" has effect: it limits the unit menu to the angle unit, otherwise the
	 * four length units are offered.
	 */
	private ObjectProperty<String> unitType=new SimpleObjectProperty<>();
	
	// 用来确定有效单位的最大、最小值范围
	private UnitValue maxValue=null; //最大值，默认没有
	private UnitValue minValue=UnitValue.ZERO; //最小值是0
	
	/**
	 * The unit the typed number is read in; the menu button's label is bound to it.
	 */
	private ObjectProperty<Unit> currentUnit=new SimpleObjectProperty<>(); //默认采用系统单位
	private boolean tooltipEnabled=true;
	private boolean formatValue=true; //小数自动格式化
	
	//容差：输入值超出有效范围不足errorValue时，仍认为该输入值是有效的
	private UnitValue errorValue=new UnitValue(0.0005f, Unit.getSystemUnit());

	private boolean convertToSystemUnitOnFocusLost; //失去焦点时是否将单位换算为系统单位
	/**
	 * True only inside setValue, so the text listener ignores the text that setValue itself
	 * writes.
	 */
	private boolean skipTextChangeEvt=false;
	
	/**
	 * 带有单位控件的带数值输入框：用户可通过输入框选择不同的单位或单位之间的换算
	 * @param value
	 * @param column 设置输入框显示长度
	 */
	public UnitValueField(UnitValue value, int column) {
		getStyleClass().add("unit_field");
		textField.getStyleClass().add("text_filed");
		
		// A null value gives empty text and the system unit; the empty text then fails validation
		// and shows red.
		textField.setText(value==null? "" : value.toString());
		textField.setPrefColumnCount(column);
		this.value.set(value);
		this.currentUnit.set(value==null? Unit.getSystemUnit() : value.getUnit());
		
		textField.disableProperty().bind(disabledProperty());
		textField.addEventHandler(KeyEvent.KEY_PRESSED, e->{
			if(e.getCode()==KeyCode.DOWN){
				showUnitMenu();
			}
		});
		
		textField.setTooltip(new Tooltip());
		updateTooltipText();
		
		unitSelectBtn.getStyleClass().add("sel_btn");
		unitSelectBtn.setCursor(Cursor.DEFAULT);
		unitSelectBtn.setOnMousePressed(e->showUnitMenu());
		unitSelectBtn.setMaxHeight(100);
		unitSelectBtn.setTranslateX(-1);
		
		getChildren().addAll(textField, unitSelectBtn);
		
		unitSelectBtn.disableProperty().bind(disabledProperty());
		unitSelectBtn.textProperty().bind(currentUnit.asString());
		
		// Every text edit is parsed again and validated.
		textField.textProperty().addListener(o->{
			updateValue();
		});
		// Gaining focus selects all text for overwriting; losing it converts a non-system-unit
		// value to the system unit when that option is on.
		textField.focusedProperty().addListener(o->{
			if(textField.isFocused()) {
				textField.selectAll();
			}else if(convertToSystemUnitOnFocusLost){ //失去焦点时才更新到输入框中
				UnitValue v = getValue();
				Unit systemUnit = Unit.getSystemUnit();
				if(v!=null && v.getUnit()!=systemUnit){
					UnitValue newValue=v.convertTo(systemUnit);					
					setValue(newValue);
				}
			}
		});
		
		setOnScroll(e->onMouseWheelScroll(e));
	}
	
	void onMouseWheelScroll(ScrollEvent e) {
		// Consumed so that enclosing scroll containers do not also scroll.
		e.consume();
		
		UnitValue curValue=getValue();
		// Wheel up lowers the number and wheel down raises it, by 0.1 in the value's own unit;
		// e.g. 2.3 mm scrolled down becomes 2.4 mm.
		double delta=e.getDeltaY()>0 ? -0.1 : 0.1;
		
		// getValue() is null when the field is empty or was never set; the wheel then does
		// nothing.
		if(curValue==null) return;
		UnitValue newValue = new UnitValue(curValue.getValue()+delta, curValue.getUnit());
		// Reaching or passing a bound snaps to that bound: 0.05 with the default minimum of zero
		// becomes -0.05, which compares at or below zero, so it is set to zero.
		if(minValue!=null && newValue.compareTo(minValue)<=0) {
			newValue=minValue;
		}else if(maxValue!=null && newValue.compareTo(maxValue)>=0) {
			newValue=maxValue;
		}
		
		setValue(newValue);
	}
	
	private void updateValue() {
		if(skipTextChangeEvt) return;
		
		// Unparsable text, including an empty string, leaves newValue null, which the validity
		// check rejects.
		UnitValue newValue=null;
		try {
			double valuePart=parseValue(textField.getText());
			newValue=new UnitValue(valuePart, currentUnit.get());
		}catch(NumberFormatException e) {
			//SILENT X
		}
		
		// set text color
		if(!isValueValid(newValue)) {
			textField.setStyle("-fx-text-fill: red");
		}else {
			textField.setStyle("-fx-text-fill: black");
			
			boolean valueChanged=newValue!=null && !newValue.equals(value); //newValue==>maybe null
			value.set(newValue);
		}
		
	}
	
	private void showUnitMenu(){
		// The menu is not offered while the field is disabled or read-only.
		if(textField.isDisabled() || !textField.isEditable()) return;
		
		// Built once on first opening, so a unitType change after that does not change the menu's
		// items.
		if(unitSelectPopup==null){
			unitSelectPopup=new ContextMenu();
			
			if("angle".equals(unitType.get())){
				unitSelectPopup.getItems().add(createPopupMenuItem(Unit.ANGLE));
			}else{
				unitSelectPopup.getItems().add(createPopupMenuItem(Unit.PT));
				unitSelectPopup.getItems().add(createPopupMenuItem(Unit.MM));
				unitSelectPopup.getItems().add(createPopupMenuItem(Unit.CM));
				unitSelectPopup.getItems().add(createPopupMenuItem(Unit.INCH));
			}
		}
		
		unitSelectPopup.show(unitSelectBtn, Side.BOTTOM, 0, 0);
	}

	private MenuItem createPopupMenuItem(Unit unit){
		MenuItem mi=new MenuItem(unit.toString());
		
		mi.setOnAction(e->{
			final Unit oldUnit = currentUnit.get();
			if(unit!=oldUnit){ //单位有发生变化时，大小需要做相应转换
				// The unit is switched before the converted text is written, so the text listener
				// parses the new number in the new unit.
				currentUnit.set(unit);
				UnitValue newValue=null;
				try {
					double valuePart=parseValue(textField.getText());
					// The old text is read in the old unit and then converted; e.g. 10 in MM
					// becomes the equivalent CM figure. If the text cannot be parsed, only the
					// unit changes and the text is left as it was.
					newValue=new UnitValue(valuePart, oldUnit);
				}catch(NumberFormatException ex) {
					//SILENT X
				}
				if(newValue!=null){
					newValue=newValue.convertTo(unit);
					
					if(formatValue){
						NumberFormat fmt=unit.getDefaultFormat();
						textField.setText(fmt.format(newValue.getValue()));
					}else{
						textField.setText(String.valueOf(newValue.getValue()));
					}
					
				}
			}
		});
		
		return mi;
	}

	/**
	 * Labels for the tooltip that lists the valid range.
	 */
	private static final String VALUERANGE="有效数值范围";
	private static final String MAXVALUE="最大值";
	private static final String MINVALUE="最小值";
	private static final String NOLIMIT="没有限制";
	
	public UnitValue getErrorValue() {
		return errorValue;
	}

	/**
	 * 当输入的值与有效范围之间的差距太少（小于errorValue），则认为该输入值是正确的(虽然超出边界范围一点点)
	 * @param errorValue
	 */
	public void setErrorValue(UnitValue errorValue) {
		// Replaces the tolerance used by isValueValid; it is not applied to the current text until
		// the next validation.
		this.errorValue = errorValue;
	}
	
	/**
	 * 输入值为英寸或毫米等单位时（非系统单位时), 失去焦点时将输入值自动换算为系统单位
	 * @param b
	 */
	public void setConvertToSystemUnitOnFocusLost(boolean b){
		this.convertToSystemUnitOnFocusLost=b;
	}
	
	/**
	 * 输入值为英寸或毫米等单位时（非系统单位时), 失去焦点时将输入值自动换算为系统单位
	 * @return
	 */
	public boolean isConvertToSystemUnitOnFocusLost(){
		return convertToSystemUnitOnFocusLost;
	}
	
	public boolean isFormatValue() {
		return formatValue;
	}

	public void setFormatValue(boolean formatValue) {
		this.formatValue = formatValue;
	}

	public UnitValueField(int column) {
		this(null, column);
	}

	public UnitValueField() {
		this(null, 10);
	}

	public ObjectProperty<String> unitTypeProperty() {
		return unitType;
	}

	public String getUnitType() {
		return (String)unitType.getValue();
	}

	public void setUnitType(String value) {
		unitType.setValue(value);
	}

	public ObjectProperty<UnitValue> valueProperty() {
		return value;
	}

	public UnitValue getValue() {
		return value.get();
	}

	public void setValue(UnitValue value) {
		// The value's own unit becomes the current unit, so the text shows the value as given, not
		// in the system unit.
		this.value.set(value);
		this.currentUnit.set(value==null? Unit.getSystemUnit() : value.getUnit());
		
		//以向用户输入形式时的值显示－－向控件设值时，其单位并没有与系统单位保持一致
		String text;
		skipTextChangeEvt=true;
		text="";
		if(value!=null){
			if(!formatValue) {
				text=String.valueOf(value.getValue());
			}else {
				NumberFormat fmt=currentUnit.get().getDefaultFormat();
				text=fmt.format(value.getValue());
			}
			
		}
		
		//跟踪bug，有时候会出现-0的情况
		if("-0".equals(text)) text="0";
		
		textField.setText(text);
		
		// Colours the new text now, since the text listener was skipped.
		doValueValidate();
		skipTextChangeEvt=false;
	}

	public UnitValue getMaxValue() {
		return maxValue;
	}
	public void setMaxValue(UnitValue maxValue) {
		// Changing a bound re-colours the current text and refreshes the tooltip, but does not
		// clamp the value.
		this.maxValue = maxValue;
		doValueValidate();
		
		updateTooltipText();
	}
	
	public UnitValue getMinValue() {
		return minValue;
	}
	public void setMinValue(UnitValue minValue) {
		this.minValue = minValue;
		doValueValidate();
		
		updateTooltipText();
	}
	
	public void setTooltipEnable(boolean b){
		this.tooltipEnabled=b;
		updateTooltipText();
	}
	public boolean isTooltipEnabled(){
		return tooltipEnabled;
	}
	
	protected void updateTooltipText() {
		// Within this class the tooltip is recomputed from the constructor and the min, max and
		// tooltip-enable setters, so disabling the field later does not blank it by itself.
		if(!tooltipEnabled || textField.isDisabled() || !textField.isEditable()){
			textField.getTooltip().setText("");
			return;
		}
		
		Unit unit=Unit.getSystemUnit();
		// Bounds are shown in the system unit, except in angle mode, where they are shown in the
		// angle unit.
		if(currentUnit.get()==Unit.ANGLE){ //对于角度总是用角度做显示
			unit=currentUnit.get();
		}
		
		StringBuilder buf=new StringBuilder(VALUERANGE).append(": \n");
		buf.append("   ").append(MINVALUE).append(": ");
		if(minValue==null) buf.append(NOLIMIT).append("\n");
		else{
			if(formatValue) buf.append(minValue.convertTo(unit)).append("\n");
			else buf.append(minValue.convertTo(unit).getValue()).append(" ")
					.append(unit).append("\n");
		}
		buf.append("   ").append(MAXVALUE).append(": ");
		if(maxValue==null) buf.append(NOLIMIT).append('\n');
		else{
			if(formatValue) buf.append(maxValue.convertTo(unit)).append("\n");
			else buf.append(maxValue.convertTo(unit).getValue()).append(" ").append(unit).append("\n");
		}
		textField.getTooltip().setText(buf.toString());
	}
	
	private static double parseValue(String text){
		// Double.parseDouble ignores surrounding whitespace and throws NumberFormatException on
		// empty or non-numeric text.
		return Double.parseDouble(text);
	}
	
	/**
	 * 判断输入值是否在有效范围
	 */
	public boolean isValueValid(){
		// Checks the text as it stands, read in the current unit, rather than the stored value
		// property.
		UnitValue value=null;
		try {
			double valuePart=parseValue(textField.getText());
			value=new UnitValue(valuePart, currentUnit.get());
		}catch(NumberFormatException e) {
			return false;
		}
		
		return isValueValid(value);
	}
	
	/**
	 * 判断输入值是否在有效范围
	 */
	protected boolean isValueValid(UnitValue value){
		if(value==null) return false;
		
		//由于各单位之间的换算会有精度的损失，需要有一定容差
		//当输入的值大小大于minValue不足容错值，认为输入的值是有效的
		//当输入的值大小小于maxValue不足容错值，认为输入的值是有效的
		double cur=value.toPtValue();
		
		// A value fails only if it lies beyond a bound by at least the tolerance; if the tolerance
		// came to 0.01 pt, -0.005 pt against a minimum of 0 would pass and -0.02 pt would fail. A
		// null bound means no limit on that side.
		double errorValuePt=errorValue.toPtValue(); //容错值
		if(minValue!=null){
			double min=minValue.toPtValue();
			if(min-cur>=errorValuePt) return false;
		}
		if(maxValue!=null){
			double max=maxValue.toPtValue();
			if(cur-max>=errorValuePt) return false;
		}
		
		return true;
	}
	
	protected void doValueValidate(){
		boolean valid=isValueValid();
		
		// set text color
		if(!valid){
			textField.setStyle("-fx-text-fill: red");
		}else{
			textField.setStyle("-fx-text-fill: black");
		}
		
	}
	
	public double getPtValue(){
		// Needs a non-null value; with none set, this throws NullPointerException.
		return getValue().toPtValue();
	}
	
	public void setPtValue(double ptValue){
		// The point value is converted to the system unit first, so the field then shows it in the
		// system unit.
		setValue(new UnitValue(ptValue, Unit.PT).toSysUnitValue());
	}
	
	public void setPrefColumnCount(int prefColCount){
		textField.setPrefColumnCount(prefColCount);
	}
	
	public int getPrefColumnCount(){
		return textField.getPrefColumnCount();
	}
	
	public IntegerProperty prefColumnCountProperty() {
		return textField.prefColumnCountProperty();
	}
}

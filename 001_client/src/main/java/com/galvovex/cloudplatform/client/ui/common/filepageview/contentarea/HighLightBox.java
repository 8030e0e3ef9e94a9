/*
 * Draws a yellow, half-transparent rectangle that highlights a region whose position and size are
 * held in content points. layoutInPageBox converts that region to PageBox pixels, sizes and places
 * the rectangle, and attaches the box to the PageBox on the first call. The setters only change
 * the stored numbers, so layoutInPageBox must run again before the rectangle reflects them.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.util.Unit;
import com.galvovex.cloudplatform.client.common.util.UnitValue;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox.ConvertType;

import javafx.scene.Group;
import javafx.scene.paint.Color;
import javafx.scene.shape.Rectangle;

public class HighLightBox extends Group {

	protected double x;
	protected double y;
	protected double width;
	protected double height;

	private Rectangle backgroundRect = new Rectangle();
	
	public HighLightBox(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		
		backgroundRect.setFill(Color.YELLOW);
		backgroundRect.setOpacity(0.5);
		backgroundRect.setStrokeWidth(0);
		
		getChildren().add(backgroundRect);
	}
	
	public double getX() {
		return x;
	}
	
	public void setX(double x) {
		this.x = x;
	}
	
	public double getY() {
		return y;
	}
	
	public void setY(double y) {
		this.y = y;
	}
	
	public double getWidth() {
		return width;
	}
	
	public void setWidth(double width) {
		this.width = width;
	}
	
	public double getHeight() {
		return height;
	}
	
	public void setHeight(double height) {
		this.height = height;
	}
	
	@Override
	public String toString() {
		// Reports the position in the system unit, converted from the stored points.
		return "横向 " + new UnitValue(x, Unit.PT).toSysUnitValue().toString() + "纵向 " + 
				new UnitValue(y, Unit.PT).toSysUnitValue().toString();
	}

	public void layoutInPageBox(PageBox pageBox) {
		// Each corner is converted to pixels, rounded, and shifted by 0.5 to sit on a pixel
		// center; x1/y1 is the far corner (x + width, y + height) and x2/y2 is the origin.
		double x1 = Math.round(pageBox.convertPosition(x + width, true, ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL)) + 0.5;
		double y1 = Math.round(pageBox.convertPosition(y + height, false, ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL)) + 0.5;

		double x2 = Math.round(pageBox.convertPosition(x, true, ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL)) + 0.5;
		double y2 = Math.round(pageBox.convertPosition(y, false, ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL)) + 0.5;
		double y3 = Math.round(pageBox.convertPosition(y - height, false, ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL)) + 0.5;			
		
		backgroundRect.setX(0);
		backgroundRect.setY(0);
		// Math.abs keeps the size positive even when the conversion reverses an axis; 10.5 and
		// 40.5 give a size of 30.
		backgroundRect.setWidth(Math.abs(x1 - x2));
		backgroundRect.setHeight(Math.abs(y1 - y2));
		
		setLayoutX(x2);
		setLayoutY(y2);
		
		// A node already in the children list cannot be added again, so later calls only raise the
		// box above its siblings.
		if (getParent() != pageBox) {
			pageBox.getChildren().add(this);			
		} else {
			toFront();
		}
	}
	
}

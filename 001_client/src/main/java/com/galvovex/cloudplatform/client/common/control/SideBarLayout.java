/*
 * Holds the width and folded state of the left and right side bars as JavaFX properties, so views
 * can bind to them or share one layout. Both bars start unfolded and 300 wide. bindBidirectional
 * links all four properties to another layout, so a change on either side reaches the other.
 * unbindBidirectional removes that link, and copyFrom takes the other layout's values once without
 * linking them.
 */
package com.galvovex.cloudplatform.client.common.control;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;

/**
 * 侧边栏的大小和折叠状态
 */
public class SideBarLayout {
	
	private BooleanProperty leftSideBarFolded = new SimpleBooleanProperty(false);

	private BooleanProperty rightSideBarFolded = new SimpleBooleanProperty(false);

	private DoubleProperty leftSideBarWidth = new SimpleDoubleProperty(300);

	private DoubleProperty rightSideBarWidth = new SimpleDoubleProperty(300);

	public void setLeftSideBarWidth(double width) {
		leftSideBarWidth.set(width);
	}

	public double getLeftSideBarWidth() {
		return leftSideBarWidth.get();
	}

	public DoubleProperty leftSideBarWidthProperty() {
		return leftSideBarWidth;
	}

	public void setRightSideBarWidth(double width) {
		rightSideBarWidth.set(width);
	}

	public double getRightSideBarWidth() {
		return rightSideBarWidth.get();
	}

	public DoubleProperty rightSideBarWidthProperty() {
		return rightSideBarWidth;
	}

	public boolean isLeftSideBarFolded() {
		return leftSideBarFolded.get();
	}

	public void setLeftSideBarFolded(boolean folded) {
		leftSideBarFolded.set(folded);
	}

	public BooleanProperty leftSideBarFoldedProperty() {
		return leftSideBarFolded;
	}

	public boolean isRightSideBarFolded() {
		return rightSideBarFolded.get();
	}

	public void setRightSideBarFolded(boolean folded) {
		rightSideBarFolded.set(folded);
	}

	public BooleanProperty rightSideBarFoldedProperty() {
		return rightSideBarFolded;
	}
	
	/**
	 * Must be given the same instance that was passed to bindBidirectional. Unbinding from a
	 * different layout leaves the original links in place.
	 */
	public void unbindBidirectional(SideBarLayout other) {
		leftSideBarWidthProperty().unbindBidirectional(other.leftSideBarWidthProperty());
		rightSideBarWidthProperty().unbindBidirectional(other.rightSideBarWidthProperty());
		leftSideBarFoldedProperty().unbindBidirectional(other.leftSideBarFoldedProperty());
		rightSideBarFoldedProperty().unbindBidirectional(other.rightSideBarFoldedProperty());
	}
	
	/**
	 * JavaFX bindBidirectional first sets each property to the other's value, so this layout takes
	 * on the other's sizes and fold states. For example, if the other layout's left width is 250
	 * and this one's is 300, both read 250 afterwards.
	 */
	public void bindBidirectional(SideBarLayout other) {
		leftSideBarWidthProperty().bindBidirectional(other.leftSideBarWidthProperty());
		rightSideBarWidthProperty().bindBidirectional(other.rightSideBarWidthProperty());
		leftSideBarFoldedProperty().bindBidirectional(other.leftSideBarFoldedProperty());
		rightSideBarFoldedProperty().bindBidirectional(other.rightSideBarFoldedProperty());
	}
	
	/**
	 * A one-time snapshot: unlike bindBidirectional, later changes to either layout are not passed
	 * on to the other.
	 */
	public void copyFrom(SideBarLayout other) {
		setLeftSideBarWidth(other.getLeftSideBarWidth());
		setRightSideBarWidth(other.getRightSideBarWidth());
		setLeftSideBarFolded(other.isLeftSideBarFolded());
		setRightSideBarFolded(other.isRightSideBarFolded());
	}

}

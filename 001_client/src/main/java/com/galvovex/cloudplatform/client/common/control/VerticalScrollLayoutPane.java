/*
 * Abstract pane that scrolls its content vertically with its own scroll bar, whose value 0–100 is
 * the percentage of the scrollable range. Each layout pass works out the visible band from the
 * bar's position, the pane's height and prefHeight(width), which subclasses supply as the full
 * content height. It then clips to the pane and hands that band to layoutContents so the subclass
 * can place its children. Wheel events and scrollRectToVisible move the bar, and moving the bar
 * triggers a new layout.
 */
package com.galvovex.cloudplatform.client.common.control;

import javafx.application.Platform;
import javafx.geometry.Orientation;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.ScrollBar;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;

public abstract class VerticalScrollLayoutPane extends Pane{
	protected ScrollBar scrollBar=new ScrollBar();
	protected Rectangle clipRect=new Rectangle();
	private double scrollIncrement=50.0;
	
	public VerticalScrollLayoutPane(){
		scrollBar.setOrientation(Orientation.VERTICAL);
		// Unmanaged, so the pane's own layout does not resize the bar and the bar does not count
		// toward the pane's preferred size.
		scrollBar.setManaged(false);
		scrollBar.valueProperty().addListener(o->{
			requestLayout();
		});
		
		// The clip matches the pane's size and hides content laid out outside the visible band.
		setClip(clipRect);
		
		addEventHandler(ScrollEvent.SCROLL, e->onScroll(e));
	}
	
	protected void onScroll(ScrollEvent event) {
		// Only scrolls when the content is taller than the pane, i.e. when the visible amount is
		// below the full 100.
		if (scrollBar.getVisibleAmount() < scrollBar.getMax()) {
			double w = getWidth();
			double h = getHeight();
			double vh = prefHeight(w);
			
			double scrollBarPos = Math.min(1, scrollBar.getValue() / 100.0);
			
			double viewportMinY = Math.max(0, scrollBarPos * (vh - h));
			
			// Each wheel event moves a fixed step regardless of its magnitude; wheel up (positive
			// delta) moves the view up. With h=200, vh=600 and the bar at 50, the band is 200–400,
			// so one step down asks for 250–450.
			double deltaY = Math.signum(-event.getDeltaY()) * scrollIncrement;
			Rectangle2D newVisibleRect = new Rectangle2D(0, viewportMinY + deltaY, w, h);
			scrollRectToVisible(newVisibleRect);
		}
	}

	/**
	 * 设置鼠标滚轮的滚动量
	 * @param scrollIncrement
	 */
	protected void setScrollIncrement(double scrollIncrement) {
		this.scrollIncrement = scrollIncrement;
	}

	protected void layoutChildren(){
		super.layoutChildren();
		if(scrollBar.getParent()!=this){
			// The first layout pass makes the scroll bar the pane's only child, replacing any
			// children added before then.
			getChildren().setAll(scrollBar);
		}
		
		double w=getWidth();
		double h=getHeight();
		double vh=prefHeight(w);

		double scrollBarPos=Math.min(1, scrollBar.getValue() / 100.0);
		// Bar value 50 with h=200 and vh=600 gives viewportMinY=0.5*400=200 and viewportMaxY=400;
		// when vh is at most h, the band starts at 0.
		double viewportMinY=Math.max(0, scrollBarPos*(vh-h));
		double viewportMaxY=viewportMinY+h;
		
		clipRect.setWidth(w);
		clipRect.setHeight(h);
		
		double scrollBarWidth=scrollBar.prefWidth(-1);
		scrollBar.resizeRelocate(w-scrollBarWidth, 0, scrollBarWidth, h);
		// The thumb size is the visible share of the content, e.g. 200/600 gives 33.3.
		scrollBar.setVisibleAmount(h/vh*100);
		scrollBar.setVisible(vh>h);
		
		// The last argument is the width the bar takes up, so subclasses can keep content out from
		// under it.
		layoutContents(w, h, viewportMinY, viewportMaxY, vh>h ? scrollBarWidth : 0); //滚动条显示时所占的宽度，否则为0
	}
	
	protected void scrollRectToVisible(Rectangle2D rect){
		double w=getWidth();
		double h=getHeight();
		double vh=prefHeight(w);
		
		double scrollBarPos=Math.min(1, scrollBar.getValue() / 100.0);
		double viewportMinY=Math.max(0, scrollBarPos*(vh-h));
		double viewportMaxY=viewportMinY+h;
		
		// A rectangle above the band aligns the band's top with it, and one below aligns the
		// band's bottom with it; one already fully inside leaves the bar alone. E.g. with the band
		// at 200–400, 250–450 gives minY 250 and a bar value of 250/400*100=62.5.
		if (rect.getMinY() < viewportMinY) {
				viewportMinY = rect.getMinY();
		} else if (rect.getMaxY() > viewportMaxY) {
			viewportMinY = rect.getMaxY() - h;
		} else {
			return;
		}
		
		double p=viewportMinY/(vh-h)*100;
		scrollBar.setValue(Math.max(0, Math.min(100, p)));
		
		// Another layout pass is scheduled after the current event handling finishes.
		Platform.runLater(()->{
			requestLayout();
		});
	}
	
	protected abstract void layoutContents(double w, double h, double viewportMinY, double viewportMaxY, double scrollBarWidth);
}

/*
 * Keeps annotations of unrecognized kinds so they can be written back unchanged. setParamsString
 * stores the text as given and getParamsString returns it, while updateFromJson also records the
 * raw JSON type number. Nothing is drawn, and update returns true for every event.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.mrp.web.jsonEntity.client.PageAnnotationJson;

import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Group;

/**
 * 未知类型批注，暂存既有AnnotationType中没有的类型的批注。
 */
public class UnknownAnnotation extends PageAnnotation {
	/**
	 * Stays 0 until updateFromJson has run; read through getRealAnnotationType.
	 */
	private int realAnnotationType;
	private String paramsStr;

	@Override
	public AnnotationType getType() {
		return AnnotationType.UNKNOWN;
	}

	@Override
	protected void layoutInPageBox(PageBox pageBox, Group group, double offsetX, double offsetY) {
		// do nothing
	}

	@Override
	public String getParamsString() {
		return this.paramsStr;
	}

	@Override
	public void updateStyle() {
		super.updateStyle();
	}

	@Override
	public void setParamsString(String params) {
		this.paramsStr = params;
	}

	@Override
	public void updateFromJson(PageAnnotationJson jsonData) {
		super.updateFromJson(jsonData);
		this.realAnnotationType = jsonData.getType();
	}

	@Override
	public boolean update(Point2D startPoint, Point2D currentPoint, EventType<?> eventType, int clickIndex,
			boolean controlDown) {
		return true;
	}

	public int getRealAnnotationType() {
		return realAnnotationType;
	}
}

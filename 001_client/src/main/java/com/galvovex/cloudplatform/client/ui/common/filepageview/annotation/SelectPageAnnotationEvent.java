/*
 * Carries which annotation was picked and why: a plain selection, or a context-menu request with
 * the node and point at which to open the menu.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import javafx.geometry.Point2D;
import javafx.scene.Node;

/**
 * 选择页面中的一个批注的事件
 *
 */
public class SelectPageAnnotationEvent {

	/**
	 * Values for action; only the second constructor fixes it, while the first accepts any int.
	 */
	public static final int ACTION_SELECT = 1;
	public static final int ACTION_CONTEXT_MENU = 2;

	private final PageAnnotation pageAnnotation;
	private final int action;
	private final Node popupMenuNode;
	private final Point2D popupMenuPoint;

	public PageAnnotation getPageAnnotation() {
		return pageAnnotation;
	}

	public int getAction() {
		return action;
	}

	public Node getPopupMenuNode() {
		return popupMenuNode;
	}

	public Point2D getPopupMenuPoint() {
		return popupMenuPoint;
	}

	/**
	 * The popup getters return null for events built here, whatever action is given.
	 */
	public SelectPageAnnotationEvent(PageAnnotation pageAnnotation, int action) {
		this.pageAnnotation = pageAnnotation;
		this.action = action;
		this.popupMenuNode = null;
		this.popupMenuPoint = null;
	}

	/**
	 * Action is always ACTION_CONTEXT_MENU for this constructor.
	 */
	public SelectPageAnnotationEvent(PageAnnotation pageAnnotation, Node popupMenuNode, Point2D popupMenuPoint) {
		this.pageAnnotation = pageAnnotation;
		this.action = ACTION_CONTEXT_MENU;
		this.popupMenuNode = popupMenuNode;
		this.popupMenuPoint = popupMenuPoint;
	}

}

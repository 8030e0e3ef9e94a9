/*
 * Pane for header buttons that lays them out left to right at full height, with fixed spacing, and
 * scales every width and gap by one factor when the row overflows.
 */
package com.galvovex.cloudplatform.client.ui.common.main.header;

import java.util.List;

import javafx.collections.ListChangeListener;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.layout.Pane;

/**
 * Lays out its visible children in a single horizontal row, shrinking them
 * proportionally when they do not fit the available width.
 */
public class TitleButtonBox extends Pane {

	double spacing;

	public TitleButtonBox() {
		this(10D);
	}

	public TitleButtonBox(double spacing) {
		this.spacing = spacing;
		// Binding managed to visible lets hidden children, and the box itself, take no layout
		// space.
		managedProperty().bind(visibleProperty());
		getChildren().addListener((ListChangeListener<Node>) c -> {
			while (c.next()) {
				if (c.wasAdded()) {
					List<? extends Node> added = c.getAddedSubList();
					if (added != null) {
						for (Node n : added) {
							n.managedProperty().bind(n.visibleProperty());
						}
					}
				}
			}
		});
	}

	@Override
	protected double computeMinWidth(double height) {
		// A minimum width of 1 lets the parent shrink the box freely; layoutChildren scales the
		// buttons to fit.
		return 1;
	}

	@Override
	protected void layoutChildren() {
		Insets padding = getPadding();
		double width = getWidth() - padding.getLeft() - padding.getRight();
		double height = getHeight() - padding.getTop() - padding.getBottom();

		// For example, three 120-wide buttons with spacing 10 need 380; at width 285 the factor is
		// 0.75, giving 90-wide buttons and 7.5 gaps.
		final double childrenWidth = calcChildrenWidth(height);
		double zoomFactor = 1D;

		// scale widths and spacing down when the children overflow
		if (childrenWidth > width)
			zoomFactor = width / childrenWidth;

		double x = padding.getLeft();
		double y = padding.getTop();

		for (Node child : getChildren()) {
			if (child.isManaged()) {
				double cw = titleButtonWidth(height, child) * zoomFactor;
				child.resizeRelocate(x, y, cw, height);
				x += cw + spacing * zoomFactor;
			}
		}
	}

	/**
	 * The preferred width is clamped between the child's min and max widths.
	 */
	private double titleButtonWidth(double height, Node child) {
		return Math.min(child.maxWidth(height),
				Math.max(child.minWidth(height), child.prefWidth(height)));
	}
	
	private double calcChildrenWidth(double height) {
		double w = 0;
		for (Node child : getChildren()) {
			if (child.isManaged()) {
				w += titleButtonWidth(height, child);
				w += spacing;
			}
		}
		// One spacing is added per child, so the trailing gap after the last child is removed; an
		// empty box stays at 0.
		if (w > 0)
			w -= spacing;

		return w;
	}
}

/*
 * Holds one path point with optional incoming and outgoing handle points.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

class Segment {
	Point point;
	Point handleIn;
	Point handleOut;

	private Segment() {
	}

	Segment(Point point) {
		this.point = point;
	}

	Segment(Point p1, Point p2) {
		this.point = p1;
		this.handleIn = p2;
	}

	void setHandleOut(Point p) {
		handleOut = p;
	}

	/**
	 * Moves only the point; the copy shares the same handle objects, unmoved.
	 */
	public Segment offset(double dx, double dy) {
		Segment newSeg = new Segment();
		newSeg.point = (point == null ? null : point.offset(dx, dy));
		newSeg.handleIn = handleIn;
		newSeg.handleOut = handleOut;

		return newSeg;
	}
}

package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

/**
 * An immutable 2D point or vector; every operation returns a new point.
 */
class Point {
	final double x;
	final double y;

	Point(double x, double y) {
		this.x = x;
		this.y = y;
	}

	Point add(Point p) {
		return new Point(x + p.x, y + p.y);
	}

	Point subtract(Point p) {
		return new Point(x - p.x, y - p.y);
	}

	Point multiply(double factor) {
		return new Point(x * factor, y * factor);
	}

	/**
	 * Same direction scaled to the given length; a zero vector stays zero.
	 */
	Point normalize(double length) {
		double current = Math.sqrt(x * x + y * y);
		// A zero-length vector has no direction, and scaling by 0 avoids dividing by zero. For
		// example, (3,4).normalize(10) gives (6,8).
		double scale = current != 0 ? length / current : 0;
		return new Point(x * scale, y * scale);
	}

	Point negate() {
		return new Point(-x, -y);
	}

	double dot(Point p) {
		return x * p.x + y * p.y;
	}

	double getDistance(Point p) {
		double dx = p.x - x;
		double dy = p.y - y;
		return Math.sqrt(dx * dx + dy * dy);
	}

	Point offset(double dx, double dy) {
		return new Point(x + dx, y + dy);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof Point)) {
			return false;
		}
		Point p = (Point) obj;
		// This is an exact comparison. 0.0 equals -0.0, while a NaN coordinate makes a point equal
		// only to itself.
		return x == p.x && y == p.y;
	}

	@Override
	public int hashCode() {
		// 0.0 and -0.0 are equal above, so both hash alike.
		return 31 * (x == 0 ? 0 : Double.hashCode(x)) + (y == 0 ? 0 : Double.hashCode(y));
	}
}

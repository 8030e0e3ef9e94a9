/*
 * Fits a run of points with a chain of cubic curves. The constructor drops consecutive duplicates.
 * fit starts the segment list at the first point, and fitCubic tries one curve per range,
 * splitting at the worst-fitting point until a piece fits or shrinks to two points. addCurve
 * appends each accepted curve with handles stored as offsets from their anchors, and the tolerance
 * is compared against squared distances.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;

/**
 * Fits a sequence of points with cubic Bezier segments.
 */
public class PathFitter {
	private final Point[] points;

	public PathFitter(List<Point2D> path) {
		List<Point> points = new ArrayList<Point>();
		Point prev = null;
		for (Point2D p : path) {
			Point pt = new Point(p.getX(), p.getY());
			// Only adjacent repeats are dropped, so neighbouring stored points always differ.
			if (prev != null && prev.equals(pt)) {
				continue;
			}
			prev = pt;
			points.add(pt);
		}
		this.points = points.toArray(new Point[points.size()]);
	}

	List<Segment> fit(double error) {
		int length = points.length;
		List<Segment> segments = null;
		// Gives null for no points and a single segment for one point.
		if (length > 0) {
			segments = new ArrayList<Segment>();
			segments.add(new Segment(points[0]));
			if (length > 1) {
				// End tangents point inward: from the first point toward the second, and from the
				// last toward the one before it.
				fitCubic(segments, error, 0, length - 1, points[1].subtract(points[0]),
						points[length - 2].subtract(points[length - 1]));
			}
		}
		return segments;
	}

	private void fitCubic(List<Segment> segments, double error, int first, int last, Point tan1, Point tan2) {
		// Two points: handles along the tangents, each a third of the chord long.
		if (last - first == 1) {
			Point pt1 = points[first];
			Point pt2 = points[last];
			double dist = pt1.getDistance(pt2) / 3;
			addCurve(segments, new Point[] { pt1, pt1.add(tan1.normalize(dist)),
					pt2.add(tan2.normalize(dist)), pt2 });
			return;
		}
		double[] uPrime = chordLengthParameterize(first, last);
		// A retry happens only while the squared error keeps falling; when error > 1 the first bar
		// is error², e.g. 6.25 for 2.5.
		double maxError = Math.max(error, error * error);
		int split = 0;
		boolean parametersInOrder = true;
		for (int i = 0; i <= 4; i++) {
			Point[] curve = generateBezier(first, last, uPrime, tan1, tan2);
			MaxError max = findMaxError(first, last, curve, uPrime);
			// Accepts when the squared error is below error, so error 4 allows points within 2
			// units, and the parameters stayed increasing.
			if (max.error < error && parametersInOrder) {
				addCurve(segments, curve);
				return;
			}
			split = max.index;
			if (max.error >= maxError) {
				break;
			}
			parametersInOrder = reparameterize(first, last, uPrime, curve);
			maxError = max.error;
		}
		// After five tries or stalled progress, split at the worst point using a tangent from its
		// neighbours, negated for the second half.
		Point tanCenter = points[split - 1].subtract(points[split + 1]);
		fitCubic(segments, error, first, split, tan1, tanCenter);
		fitCubic(segments, error, split, last, tanCenter.negate(), tan2);
	}

	private double[] chordLengthParameterize(int first, int last) {
		// Cumulative chord lengths scaled to 0..1; gaps of 3 and 1 give 0, 0.75, 1.
		int len = last - first + 1;
		double[] u = new double[len];
		for (int i = first + 1; i <= last; i++) {
			u[i - first] = u[i - first - 1] + points[i].getDistance(points[i - 1]);
		}
		int m = last - first;
		for (int i = 1; i <= m; i++) {
			u[i] /= u[m];
		}
		return u;
	}

	private double findRoot(Point[] curve, Point point, double u) {
		// One Newton step on the squared distance between curve(u) and point, using first- and
		// second-derivative control points; u is kept when the denominator is near zero.
		Point[] curve1 = new Point[3];
		Point[] curve2 = new Point[2];
		for (int i = 0; i <= 2; i++) {
			curve1[i] = curve[i + 1].subtract(curve[i]).multiply(3.0);
		}
		for (int i = 0; i <= 1; i++) {
			curve2[i] = curve1[i + 1].subtract(curve1[i]).multiply(2.0);
		}
		Point pt = evaluate(3, curve, u);
		Point pt1 = evaluate(2, curve1, u);
		Point pt2 = evaluate(1, curve2, u);
		Point diff = pt.subtract(point);
		double df = pt1.dot(pt1) + diff.dot(pt2);
		return isZero(df) ? u : u - diff.dot(pt1) / df;
	}

	private boolean isZero(double val) {
		double epsilon = 1e-12;
		return val >= -epsilon && val <= epsilon;
	}

	private boolean reparameterize(int first, int last, double[] u, Point[] curve) {
		for (int i = first; i <= last; i++) {
			u[i - first] = findRoot(curve, points[i], u[i - first]);
		}
		int l = u.length;
		// Returns false when the new parameters are not strictly increasing.
		for (int i = 1; i < l; i++) {
			if (u[i] <= u[i - 1]) {
				return false;
			}
		}
		return true;
	}

	private void addCurve(List<Segment> segments, Point[] curve) {
		Segment prev = segments.get(segments.size() - 1);
		prev.setHandleOut(curve[1].subtract(curve[0]));
		segments.add(new Segment(curve[3], curve[2].subtract(curve[3])));
	}

	private Point evaluate(int degree, Point[] curve, double t) {
		// De Casteljau evaluation on a copy, so the caller's control points stay untouched.
		Point[] tmp = new Point[curve.length];
		for (int i = 0; i < curve.length; i++) {
			tmp[i] = curve[i];
		}
		for (int i = 1; i <= degree; i++) {
			for (int j = 0; j <= degree - i; j++) {
				tmp[j] = tmp[j].multiply(1.0 - t).add(tmp[j + 1].multiply(t));
			}
		}
		return tmp[0];
	}

	private MaxError findMaxError(int first, int last, Point[] curve, double[] u) {

		int index = (int) Math.floor((last - first + 1.0) / 2.0);
		double maxDist = 0.0;
		// Checks only interior points by squared distance; >= keeps the last of equal maxima.
		for (int i = first + 1; i < last; i++) {
			Point P = evaluate(3, curve, u[i - first]);

			Point v = P.subtract(points[i]);
			double dist = v.x * v.x + v.y * v.y;
			if (dist >= maxDist) {
				maxDist = dist;
				index = i;
			}
		}

		MaxError maxError = new MaxError();
		maxError.error = maxDist;
		maxError.index = index;

		return maxError;
	}

	private Point[] generateBezier(int first, int last, double[] uPrime, Point tan1, Point tan2) {
		double epsilon = 1e-12;
		Point pt1 = points[first];
		Point pt2 = points[last];
		double[][] C = { new double[2], new double[2] };
		double[] X = new double[2];
		int l = last - first + 1;
		// Least-squares sums for the handle lengths alpha1 and alpha2 along fixed tangent
		// directions, weighted by the Bernstein terms b0..b3.
		for (int i = 0; i < l; i++) {
			double u = uPrime[i];
			double t = 1.0 - u;
			double b = 3.0 * u * t;
			double b0 = t * t * t;
			double b1 = b * t;
			double b2 = b * u;
			double b3 = u * u * u;
			Point a1 = tan1.normalize(b1);
			Point a2 = tan2.normalize(b2);
			Point tmp = points[first + i].subtract(pt1.multiply(b0 + b1)).subtract(pt2.multiply(b2 + b3));
			C[0][0] += a1.dot(a1);
			C[0][1] += a1.dot(a2);
			C[1][0] = C[0][1];
			C[1][1] += a2.dot(a2);
			X[0] += a1.dot(tmp);
			X[1] += a2.dot(tmp);
		}

		double detC0C1 = C[0][0] * C[1][1] - C[1][0] * C[0][1];
		double alpha1;
		double alpha2;
		// Cramer's rule on the 2×2 system; when it is near singular, one shared length comes from
		// whichever row sum is non-zero.
		if (Math.abs(detC0C1) > epsilon) {
			double detC0X = C[0][0] * X[1] - C[1][0] * X[0];
			double detXC1 = X[0] * C[1][1] - X[1] * C[0][1];

			alpha1 = detXC1 / detC0C1;
			alpha2 = detC0X / detC0C1;
		} else {
			double c0 = C[0][0] + C[0][1];
			double c1 = C[1][0] + C[1][1];
			alpha1 = alpha2 = Math.abs(c0) > epsilon ? X[0] / c0
					: Math.abs(c1) > epsilon ? X[1] / c1 : 0.0;
		}

		double segLength = pt2.getDistance(pt1);
		double eps = epsilon * segLength;
		Point handle1 = null;
		Point handle2 = null;
		// Tiny or negative lengths, or handles whose chord projections differ by more than the
		// squared chord length, fall back to a third of the chord.
		if (alpha1 < eps || alpha2 < eps) {
			alpha1 = alpha2 = segLength / 3.0;
		} else {
			Point line = pt2.subtract(pt1);
			handle1 = tan1.normalize(alpha1);
			handle2 = tan2.normalize(alpha2);
			if (handle1.dot(line) - handle2.dot(line) > segLength * segLength) {
				alpha1 = alpha2 = segLength / 3.0;
				handle1 = handle2 = null;
			}
		}
		return new Point[] { pt1, pt1.add(handle1 != null ? handle1 : tan1.normalize(alpha1)),
				pt2.add(handle2 != null ? handle2 : tan2.normalize(alpha2)), pt2 };
	}
}

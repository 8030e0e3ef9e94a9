/*
 * Converts a JavaFX shape into SVG path data. shapeToSvgString picks a writer by the shape's
 * concrete type, and each writer appends commands through command, which formats every number
 * through formatNumber. Relative path elements are resolved against a tracked current point.
 * Rounded rectangles and ellipses are drawn as cubic quarter arcs scaled by KAPPA.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report;

import java.math.BigDecimal;
import java.util.List;

import javafx.scene.shape.ArcTo;
import javafx.scene.shape.Circle;
import javafx.scene.shape.ClosePath;
import javafx.scene.shape.CubicCurveTo;
import javafx.scene.shape.Ellipse;
import javafx.scene.shape.HLineTo;
import javafx.scene.shape.Line;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.Polygon;
import javafx.scene.shape.Polyline;
import javafx.scene.shape.QuadCurveTo;
import javafx.scene.shape.Rectangle;
import javafx.scene.shape.SVGPath;
import javafx.scene.shape.Shape;
import javafx.scene.shape.VLineTo;

/**
 * Writes the geometry of a JavaFX shape as SVG path data, in the shape's own coordinates (its
 * node transforms are not applied).
 */
public class ShapeConverter {
    /** Control-point distance of a cubic Bezier quarter ellipse, per unit radius. */
    private static final double KAPPA = 0.5522847498307936;

    private ShapeConverter() {
    }

    /**
     * Only absolute M, L, C, Z (and A for an ArcTo) commands are written, with plain decimal
     * numbers, because the PDF report's path reader understands no more than that.
     */
    public static String shapeToSvgString(Shape shape) {
        StringBuilder sb = new StringBuilder();
        if (shape instanceof Path) {
            appendPath(sb, ((Path) shape).getElements());
        } else if (shape instanceof Rectangle) {
            Rectangle r = (Rectangle) shape;
            // JavaFX arc width and height are corner diameters, so halving them gives the corner
            // radii.
            appendRectangle(sb, r.getX(), r.getY(), r.getWidth(), r.getHeight(), r.getArcWidth() / 2, r.getArcHeight() / 2);
        } else if (shape instanceof Ellipse) {
            Ellipse e = (Ellipse) shape;
            appendEllipse(sb, e.getCenterX(), e.getCenterY(), e.getRadiusX(), e.getRadiusY());
        } else if (shape instanceof Circle) {
            Circle c = (Circle) shape;
            appendEllipse(sb, c.getCenterX(), c.getCenterY(), c.getRadius(), c.getRadius());
        } else if (shape instanceof Line) {
            Line l = (Line) shape;
            command(sb, 'M', l.getStartX(), l.getStartY());
            command(sb, 'L', l.getEndX(), l.getEndY());
        } else if (shape instanceof Polygon) {
            appendPoints(sb, ((Polygon) shape).getPoints(), true);
        } else if (shape instanceof Polyline) {
            appendPoints(sb, ((Polyline) shape).getPoints(), false);
        } else if (shape instanceof SVGPath) {
            // Returned as stored, so it keeps whatever commands it holds and skips the number
            // formatting that the other shapes get.
            return ((SVGPath) shape).getContent();
        } else {
            throw new IllegalArgumentException("Unsupported shape: " + shape.getClass().getName());
        }
        return sb.toString();
    }

    private static void appendPath(StringBuilder sb, List<PathElement> elements) {
        // Relative elements are resolved against the current point, so everything is written
        // absolute.
        double curX = 0, curY = 0;
        double startX = 0, startY = 0;
        for (PathElement element : elements) {
            // Absolute elements take their coordinates as given, while relative ones add the
            // current point; for example, after M10,10 a relative LineTo(5,0) writes L15,10.
            double baseX = element.isAbsolute() ? 0 : curX;
            double baseY = element.isAbsolute() ? 0 : curY;
            if (element instanceof MoveTo) {
                MoveTo m = (MoveTo) element;
                curX = startX = baseX + m.getX();
                curY = startY = baseY + m.getY();
                command(sb, 'M', curX, curY);
            } else if (element instanceof LineTo) {
                LineTo l = (LineTo) element;
                curX = baseX + l.getX();
                curY = baseY + l.getY();
                command(sb, 'L', curX, curY);
            } else if (element instanceof HLineTo) {
                // HLineTo moves only x and VLineTo moves only y; both are written as L, with the
                // unchanged coordinate taken from the current point.
                curX = baseX + ((HLineTo) element).getX();
                command(sb, 'L', curX, curY);
            } else if (element instanceof VLineTo) {
                curY = baseY + ((VLineTo) element).getY();
                command(sb, 'L', curX, curY);
            } else if (element instanceof CubicCurveTo) {
                CubicCurveTo c = (CubicCurveTo) element;
                double x = baseX + c.getX(), y = baseY + c.getY();
                // Both control points of a relative cubic use the same base as its end point,
                // which is the point before the curve.
                command(sb, 'C', baseX + c.getControlX1(), baseY + c.getControlY1(),
                        baseX + c.getControlX2(), baseY + c.getControlY2(), x, y);
                curX = x;
                curY = y;
            } else if (element instanceof QuadCurveTo) {
                // Raised to the equivalent cubic: each control point lies 2/3 of the way from its
                // end point to the quadratic control point.
                QuadCurveTo q = (QuadCurveTo) element;
                double qx = baseX + q.getControlX(), qy = baseY + q.getControlY();
                double x = baseX + q.getX(), y = baseY + q.getY();
                // For start (0,0), control (3,3) and end (6,0), this writes C2,2,4,2,6,0.
                command(sb, 'C', curX + 2.0 / 3.0 * (qx - curX), curY + 2.0 / 3.0 * (qy - curY),
                        x + 2.0 / 3.0 * (qx - x), y + 2.0 / 3.0 * (qy - y), x, y);
                curX = x;
                curY = y;
            } else if (element instanceof ArcTo) {
                ArcTo a = (ArcTo) element;
                curX = baseX + a.getX();
                curY = baseY + a.getY();
                // Only the end point is resolved; the radii and rotation are written unchanged,
                // and the two flags are written as 1 or 0.
                command(sb, 'A', a.getRadiusX(), a.getRadiusY(), a.getXAxisRotation(),
                        a.isLargeArcFlag() ? 1 : 0, a.isSweepFlag() ? 1 : 0, curX, curY);
            } else if (element instanceof ClosePath) {
                command(sb, 'Z');
                // After Z the current point is the subpath start, so a following relative element
                // is based there.
                curX = startX;
                curY = startY;
            }
        }
    }

    private static void appendRectangle(StringBuilder sb, double x, double y, double w, double h, double rx, double ry) {
        // Radii are clamped to between 0 and half the side; for example, width 10 with arc width
        // 30 gives rx 15, which is cut to 5.
        rx = Math.min(Math.max(rx, 0), w / 2);
        ry = Math.min(Math.max(ry, 0), h / 2);
        // With either radius zero the corners are square, so only the four corners are written.
        if (rx == 0 || ry == 0) {
            command(sb, 'M', x, y);
            command(sb, 'L', x + w, y);
            command(sb, 'L', x + w, y + h);
            command(sb, 'L', x, y + h);
            command(sb, 'Z');
            return;
        }
        double kx = rx * KAPPA, ky = ry * KAPPA;
        double right = x + w, bottom = y + h;
        // Starts just past the top-left corner and runs along the top, right side, bottom and left
        // side, with each corner drawn as a cubic.
        command(sb, 'M', x + rx, y);
        command(sb, 'L', right - rx, y);
        // Top-right corner: from (right - rx, y) to (right, y + ry), with controls pulled toward
        // the corner by kx and ky.
        command(sb, 'C', right - rx + kx, y, right, y + ry - ky, right, y + ry);
        command(sb, 'L', right, bottom - ry);
        command(sb, 'C', right, bottom - ry + ky, right - rx + kx, bottom, right - rx, bottom);
        command(sb, 'L', x + rx, bottom);
        command(sb, 'C', x + rx - kx, bottom, x, bottom - ry + ky, x, bottom - ry);
        command(sb, 'L', x, y + ry);
        command(sb, 'C', x, y + ry - ky, x + rx - kx, y, x + rx, y);
        command(sb, 'Z');
    }

    private static void appendEllipse(StringBuilder sb, double cx, double cy, double rx, double ry) {
        // Four quarter arcs, clockwise from the rightmost point.
        double kx = rx * KAPPA, ky = ry * KAPPA;
        command(sb, 'M', cx + rx, cy);
        // With centre (0,0) and radius 10, this quarter is C10,5.523,5.523,10,0,10, running from
        // the rightmost point to the bottom point.
        command(sb, 'C', cx + rx, cy + ky, cx + kx, cy + ry, cx, cy + ry);
        command(sb, 'C', cx - kx, cy + ry, cx - rx, cy + ky, cx - rx, cy);
        command(sb, 'C', cx - rx, cy - ky, cx - kx, cy - ry, cx, cy - ry);
        command(sb, 'C', cx + kx, cy - ry, cx + rx, cy - ky, cx + rx, cy);
        command(sb, 'Z');
    }

    private static void appendPoints(StringBuilder sb, List<Double> points, boolean close) {
        // Points are read as x,y pairs and an odd trailing value is ignored; for example,
        // [0,0,10,0,10] gives M0,0 L10,0.
        for (int i = 0; i + 1 < points.size(); i += 2) {
            command(sb, i == 0 ? 'M' : 'L', points.get(i), points.get(i + 1));
        }
        // Z is added only once a point has been written, so an empty list yields an empty string.
        if (close && points.size() >= 2) {
            command(sb, 'Z');
        }
    }

    private static void command(StringBuilder sb, char cmd, double... values) {
        // A space separates commands and commas separate a command's values, as in M1,2 L3,4; Z
        // has no values.
        if (sb.length() > 0) {
            sb.append(' ');
        }
        sb.append(cmd);
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(formatNumber(values[i]));
        }
    }

    /**
     * Rounds to 3 decimals and never uses exponent notation, e.g. 12.0 gives "12" and 0.00012
     * gives "0".
     */
    private static String formatNumber(double value) {
        // For example, 1.23456 gives 1.235; Math.round yields 0 for NaN, which then prints as 0.
        double rounded = Math.round(value * 1000.0) / 1000.0;
        if (rounded == 0) {
            return "0";
        }
        // The 1e15 bound keeps the long cast exact for whole values; larger ones take the
        // BigDecimal path.
        if (rounded == Math.rint(rounded) && Math.abs(rounded) < 1e15) {
            return Long.toString((long) rounded);
        }
        // toPlainString avoids exponent form: 2.0E15 becomes 2000000000000000 once the trailing
        // zero is stripped.
        return BigDecimal.valueOf(rounded).stripTrailingZeros().toPlainString();
    }
}

/*
 * Holds one annotation as it will appear in a report: its sequence number, the rectangle in which
 * that number is drawn, and the shapes drawn for it. The getters turn the wrapped annotation's
 * fields into display strings, and give "" when correction, comment, author or create time is
 * null. setSnLabelPosition must run before any of the sn rectangle getters, because snRect stays
 * null until it does.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.report;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report.SvgPathInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javafx.geometry.BoundingBox;
import javafx.geometry.Bounds;

public class AnnotationReportAnnotationInfo {

    /**
     * One formatter shared by every instance, printing create times as year-month-day hour:minute.
     */
    private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private int sn;
    private PageAnnotation  annotation;
    /**
     * Set only by setSnLabelPosition, and widened there to at least 20 units.
     */
    private Bounds snRect; // 序号的矩形，x,y,width,height
    private double textOffsetX; // 序号文字在矩形中居中时的x偏移
    private List<SvgPathInfo> shapes = new ArrayList<>(); // 用于绘制标注形状

    public AnnotationReportAnnotationInfo(int sn, PageAnnotation annotation) {
        this.sn = sn;
        this.annotation = annotation;
    }

    /**
     * A rectangle narrower than 20 is widened to 20 around the same centre, so even a short number
     * gets a box of usable size. For example, minX 100 and width 12 give centre 106, so the new
     * box is minX 96 with width 20. A text width of 8 then gives textOffsetX (20 - 8) / 2 = 6.
     */
    public void setSnLabelPosition(Bounds snRect, Bounds snTextBounds) {
        if (snRect.getWidth() < 20) {
            snRect = new BoundingBox(
                    snRect.getMinX()+ snRect.getWidth()/2 - 10,
                    snRect.getMinY(), 20,
                    snRect.getHeight());
        }
        this.snRect = snRect;
        this.textOffsetX = (snRect.getWidth() - snTextBounds.getWidth()) / 2;
    }

    public int getId() {
        return annotation.getId();
    }

    /**
     * The left edge of the text that centres the number in its box. With the example above it is
     * 96 + 6 = 102.
     */
    public double getSnX() {
        return snRect.getMinX() + textOffsetX;
    }

    public double getSnRectX() {
        return snRect.getMinX();
    }

    public double getSnRectY() {
        return snRect.getMinY();
    }

    public double getSnWidth() {
        return snRect.getWidth();
    }

    public double getSnHeight() {
        return snRect.getHeight();
    }

    public int getSn() {
        return sn;
    }

    public int getPageNo() {
        return annotation.getPageNo();
    }

    public String getType() {
        return annotation.getType().getDisplayName();
    }

    public String getCorrection() {
        return Objects.toString(annotation.getCorrection(), "");
    }

    public String getComment() {
        return Objects.toString(annotation.getComment(), "");
    }

    public String getAuthorName() {
        return Objects.toString(annotation.getAuthorName(), "");
    }

    public String getCreateTime() {
        return annotation.getCreateTime() == null? "" : TIME_FORMAT.format(annotation.getCreateTime());
    }

    public boolean isCancelled() {
        return annotation.isCancelled();
    }

    public List<SvgPathInfo> getShapes() {
        return shapes;
    }

    public void addShape(SvgPathInfo shape) {
        this.shapes.add(shape);
    }
}

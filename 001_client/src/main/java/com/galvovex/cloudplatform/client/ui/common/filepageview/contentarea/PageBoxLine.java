/*
 * Draws a horizontal or vertical line across a PageBox at a position given in content points. The
 * line is centred in a background strip 2 * padding + 1 pixels thick. layoutInPageBox converts the
 * position to pixels, sizes the strip to the page box and adds the line to it on first use.
 * compareTo sorts horizontal lines before vertical ones, then by ascending position.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.util.Unit;
import com.galvovex.cloudplatform.client.common.util.UnitValue;

import javafx.scene.Group;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

class PageBoxLine extends Group implements Comparable<PageBoxLine> {
    protected boolean hor;
    protected double position;
    /**
     * With 3, the strip is 7 pixels thick and the line sits 3 pixels in from its edge.
     */
    private int padding = 3;

    private Rectangle backgroundRect = new Rectangle();
    private Line line = new Line();

    public PageBoxLine(boolean hor, double position) {
        this.hor = hor;
        this.position = position;
        getStyleClass().add("pagebox_line");

        backgroundRect.getStyleClass().add("background");
        line.getStyleClass().add("line");

        // Unmanaged nodes are not resized or moved by parent layout, so only layoutInPageBox
        // places them.
        backgroundRect.setManaged(false);
        line.setManaged(false);
        setManaged(false);

        getChildren().add(backgroundRect);
        getChildren().add(line);
    }

    public double getPosition() {
        return position;
    }

    public boolean isHor() {
        return hor;
    }

    protected void setPosition(double position) {
        this.position = position;
    }

    @Override
    public String toString() {
        // The direction label is followed by the position converted from points to the system
        // unit.
        return (hor? "横向 " : "纵向 ") + new UnitValue(position, Unit.PT).toSysUnitValue().toString();
    }

    @Override
    public int compareTo(PageBoxLine o) {
        // Boolean.compare(o.hor, hor) is negative when this line is horizontal and the other is
        // not, so horizontal lines come first.
        if (o.hor != hor) {
            return Boolean.compare(o.hor, hor);
        } else {
            return Double.compare(position, o.position);
        }
    }

    public void layoutInPageBox(PageBox pageBox) {
        // Rounding and adding 0.5 puts the 1-pixel line on a pixel centre. For example, 120.3
        // becomes 120.5 and the group starts at 117.5, so the line at offset 3 lands on 120.5.
        double posInPixel = Math.round(pageBox.convertPosition(position, !hor,
                PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL)) + 0.5;

        if (hor) {
            double pageBoxWidth = pageBox.getWidth();
            backgroundRect.setX(0);
            backgroundRect.setY(0);
            backgroundRect.setWidth(pageBoxWidth);
            backgroundRect.setHeight(padding*2+1);

            line.setStartX(0);
            line.setEndX(pageBoxWidth);
            line.setStartY(padding);
            line.setEndY(padding);

            setLayoutX(0);
            setLayoutY(posInPixel - padding);

        } else {
            double pageBoxHeight = pageBox.getHeight();
            backgroundRect.setX(0);
            backgroundRect.setY(0);
            backgroundRect.setWidth(padding*2+1);
            backgroundRect.setHeight(pageBoxHeight);

            line.setStartY(0);
            line.setEndY(pageBoxHeight);
            line.setStartX(padding);
            line.setEndX(padding);

            setLayoutX(posInPixel - padding);
            setLayoutY(0);
        }
        // The first layout adds the line to the page box. Later calls bring it to the front so it
        // stays above the other children.
        if (getParent() != pageBox) {
            pageBox.getChildren().add(this);
        } else {
            toFront();
        }
    }
}

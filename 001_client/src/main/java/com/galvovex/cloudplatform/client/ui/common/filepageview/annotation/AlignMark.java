/*
 * Draws an alignment annotation as two parallel lines along opposite edges of its rectangle:
 * horizontal lines for a wide rectangle, vertical ones otherwise. The serial-number label is
 * centred on the first line. Paths are created on the first layout, and their elements are
 * replaced on each later one. After that, the thick path is rebuilt from the thin one.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

/**
 * 对齐标记
 * 
 *
 */
public class AlignMark extends RectangularAnnotation
{
    private Path path;
    private Path thickPath;
    
    @Override
    public AnnotationType getType()
    {
        return AnnotationType.ALIGN;
    }
    
    @Override
    protected void layoutInPageBox(PageBox pageBox, Group group, double xOffset, double yOffset)
    {
        if (path == null)
        {
            path = initPath(group);
            thickPath = initThickPath(group);
            updateStyle();
        }
             
        double x1 = snapToPixel(pageBox.convertPosition(getX() + xOffset, true,
                PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double y1 = snapToPixel(pageBox.convertPosition(getY() + yOffset, false,
                PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double x2 = snapToPixel(pageBox.convertPosition(getX() + xOffset + getWidth(), true,
                PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double y2 = snapToPixel(pageBox.convertPosition(getY() + yOffset + getHeight(), false,
                PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        
        snLabel.autosize();
        double snLabelWid = snLabel.getWidth();
        double snLabelHei = snLabel.getHeight();
        
        // Orientation comes from the size in content space, and a square falls to the vertical
        // branch; for example, a rectangle 80 wide by 10 tall gets top and bottom lines.
        if (getWidth() > getHeight())
        {
            // setAll replaces the previous elements, so repeated layouts do not accumulate lines.
            path.getElements().setAll(new MoveTo(x1, y1), new LineTo(x2, y1),
                    new MoveTo(x1, y2), new LineTo(x2, y2));
            
            // The label is centred horizontally on the top line and rounded to whole pixels.
            snLabel.setLayoutX(Math.round(x1 + (x2 - x1) / 2 - snLabelWid / 2));
            snLabel.setLayoutY(Math.round(y1 - snLabelHei / 2));   
        }
        else
        {
            path.getElements().setAll(new MoveTo(x1, y1), new LineTo(x1, y2),
                    new MoveTo(x2, y1), new LineTo(x2, y2));
       
            // The label is centred on the midpoint of the left line.
            snLabel.setLayoutX(Math.round(x1 - snLabelWid / 2));
            snLabel.setLayoutY(Math.round(y1 + (y2 - y1) / 2 - snLabelHei / 2));             
        }
        
        updateThickPath(thickPath, path, pageBox.getZoomScale());
        
        // This comes after the path update so that the label sits above the lines.
        snLabel.toFront();
        
        layoutAdjustHandles(pageBox, xOffset, yOffset);
    }
    
    @Override
    public void updateStyle()
    {
        super.updateStyle();
        updateStrokeAndColor(path);
    }

    @Override
    protected Point2D getReplyDisplayPosition()
    {
        // The reply position is 3 content units below the bottom-left corner.
        return new Point2D(getX(), getY() + getHeight() + 3);
    }
}

/*
 * Draws a paragraph-shift annotation on a page as a rounded bracket around its rectangle plus a
 * curved arrow, and places its serial-number label. The drawing paths are created on the first
 * layout call and rebuilt on every later one from the rectangle converted to page-box pixels. The
 * value of getType picks the variant: PARAGRAPH_SHIFT_UP opens the bracket to the right with the
 * arrow on the left edge, and any other type mirrors it.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import javafx.geometry.Point2D;
import javafx.scene.Group;
import javafx.scene.shape.ArcTo;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

/**
 * 段落移动标记
 * 
 *
 */
public abstract class AbstractParagraphShiftMark extends RectangularAnnotation
{
    /**
     * Thin outline holding both the bracket and the arrow; it stays null until the first layout,
     * which is how layoutInPageBox knows to create it.
     */
    private Path path = null;
    private Path thickPath = null;
    
    public AbstractParagraphShiftMark()
    {
    }
    
    @Override
    protected void layoutInPageBox(PageBox pageBox, Group group, double xOffset, double yOffset)
    {
        // updateStyle runs only after both paths exist, so the stroke and colour are applied to a
        // real path.
        if (path == null)
        {
            path = initPath(group);
            thickPath = initThickPath(group);
            updateStyle();
        }
        
        // When allValid rejects the bounds, nothing is redrawn and the previous path elements stay
        // as they were.
        if (allValid(x, y, width, height))
        {         
            double x1 = snapToPixel(pageBox.convertPosition(x + xOffset, true,
                    PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double y1 = snapToPixel(pageBox.convertPosition(y + yOffset, false,
                    PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double x2 = snapToPixel(pageBox.convertPosition(x + xOffset + width, true,
                    PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            double y2 = snapToPixel(pageBox.convertPosition(y + yOffset + height, false,
                    PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
            
            // The corner radius is capped by the shorter side: a 100 by 40 pixel box gives min(40,
            // 16) = 16.
            double r = Math.min((x2 - x1) / 2.5, (y2 - y1) / 2.5);
            double s = pageBox.getZoomScale();
            // Arrow size follows the zoom: at scale 1.5 the arc radius is 15 pixels and the head
            // length is 7.5.
            double arrowRadius = 10 * s, arrowLength = 5 * s;
            
            snLabel.autosize();
            snLabel.toFront();
            double snLabelWid = snLabel.getWidth();
            double snLabelHei = snLabel.getHeight();
            
            // Both branches append to the element list, so it is cleared first; without this,
            // shapes would pile up on every layout.
            path.getElements().clear();
            
            if (getType() == AnnotationType.PARAGRAPH_SHIFT_UP)
            {
                // The corners run top-right, top-left, bottom-left, bottom-right, so the bracket
                // is open on the right side.
                drawPolygonWithRoundedCorners(path, r,
                        new Point2D(x2, y1), new Point2D(x1, y1), new Point2D(x1, y2), new Point2D(x2, y2)); 
                            
                // The arc starts at the midpoint of the left edge and ends one arc radius to the
                // left of it and above it, where the arrowhead is drawn.
                double arrowX = x1 - arrowRadius;
                double arrowY = y1 + (y2 - y1) / 2 - arrowRadius;
                path.getElements().addAll(new MoveTo(x1, y1 + (y2 - y1) / 2),
                        new ArcTo(arrowRadius, arrowRadius, 90, arrowX, arrowY, false, true),
                        new MoveTo(arrowX - arrowLength * 0.2, arrowY + arrowLength),
                        new LineTo(arrowX - arrowLength * 0.05, arrowY),
                        new LineTo(arrowX + arrowLength * 0.6, arrowY + arrowLength * 0.7)); 
                                
                snLabel.setLayoutX(x1 - snLabelWid * 0.6);
                snLabel.setLayoutY(y1 - snLabelHei * 0.6);
            }
            else
            {
                drawPolygonWithRoundedCorners(path, r,
                        new Point2D(x1, y2), new Point2D(x2, y2), new Point2D(x2, y1), new Point2D(x1, y1)); 
                
                double arrowX = x2 + arrowRadius;
                double arrowY = y1 + (y2 - y1) / 2 + arrowRadius;
                path.getElements().addAll(new MoveTo(x2, y1 + (y2 - y1) / 2),
                        new ArcTo(arrowRadius, arrowRadius, 90, arrowX, arrowY, false, true),
                        new MoveTo(arrowX - arrowLength * 0.6, arrowY - arrowLength * 0.7),
                        new LineTo(arrowX + arrowLength * 0.05, arrowY),
                        new LineTo(arrowX + arrowLength * 0.2, arrowY - arrowLength)); 
                
                snLabel.setLayoutX(x2 - snLabelWid * 0.4);
                snLabel.setLayoutY(y1 - snLabelHei * 0.6);
            }
            
            // This must run after the thin path is complete, because the thick path is derived
            // from it.
            updateThickPath(thickPath, path, pageBox.getZoomScale());
            
            layoutAdjustHandles(pageBox, xOffset, yOffset);
        }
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
        // The reply position is below the bottom-left corner, 5 units under the rectangle, in
        // content coordinates.
        return new Point2D(x, y + height + 5);
    }
}

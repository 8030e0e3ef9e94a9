/*
 * Draws a direction-correction mark at the annotation's x, y. It is a fixed SVG curve scaled by
 * the page zoom, plus a thick three-segment polyline, a serial-number label and a "Move" handle,
 * all placed relative to the same start point. The first layout creates the nodes, and later
 * layouts only move them. The zoom is stored in the curve's properties so that updateStyle, which
 * can run on its own, keeps the stroke width constant on screen.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.AdjustHandle;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;
import javafx.scene.shape.PathElement;
import javafx.scene.shape.SVGPath;
import javafx.scene.transform.Transform;

/**
 * 方向修正
 */
public class DirectionCorrectionMark extends SimpleAnnotationBase {
    private static final String CURVE = "m 0,0 c 0,0 -0.04003413,-2.14919528 6.71910221,-5.33441798 C 17.124973,-10.274028 34.045875,-14.676895 42.70919,-16.047827 c 4.149865,-0.656697 7.040531,0.714187 7.106835,4.23057 0.056,2.9695691 -1.9927,3.8869365 -3.748718,4.4996024 -0.999391,0.3486823 -2.544075,-0.1604613 -3.070281,-0.7452602 -0.526206,-0.5847983 -0.837768,-2.3788642 -0.287836,-3.3004302 0.636642,-1.066867 2.398656,-1.703446 3.454063,0.212933";
    /**
     * Created through initThickPath on the first layout and repositioned on every layout after
     * that; it is null before then.
     */
    protected Path thickPath = null;

    @Override
    public AnnotationType getType() {
        return AnnotationType.DIRECTION_CORRECTION;
    }

    @Override
    protected void layoutInPageBox(PageBox pageBox, Group group, double offsetX, double offsetY) {
        // 在第一次调用时创建所有界面对象
        if(path == null) {
            path = new SVGPath();
            path.setManaged(false);
            group.getChildren().add(path);

            thickPath = initThickPath(group);

            // No "scale" property exists yet at this point, so updateStyle falls back to 1.0. The
            // stroke width is corrected below once the zoom is known.
            updateStyle();
        }

        double scale = pageBox.getZoomScale();

        // 标记曲线的起点
        double posX = snapToPixel(pageBox.convertPosition(x + offsetX, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));
        double posY = snapToPixel(pageBox.convertPosition(y + offsetY, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL));

        path.setContent(CURVE);

        path.setLayoutX(posX);
        path.setLayoutY(posY);

        // The curve data is in unzoomed units and is scaled about the node's local origin, which
        // the layout position places at posX, posY.
        path.getTransforms().setAll(Transform.scale(scale, scale));
        path.getProperties().put("scale", scale);
        // Dividing by the scale cancels the transform: a line width of 2 at zoom 1.5 gives 1.33,
        // which is drawn as 2 screen pixels.
        path.setStrokeWidth(getLineWidth() / scale);

        // 更新粗段引线的位置
        thickPath.getElements().setAll(
                new MoveTo(posX, posY),
                new LineTo(posX + 17.6 * scale, posY - 9.6 * scale),
                new LineTo(posX + 45.1 * scale, posY - 16.3 * scale),
                new LineTo(posX + 46.7 * scale, posY - 7.2 * scale));
        thickPath.setStrokeWidth(30.0 * scale);

        // 标号
        snLabel.autosize();
        // The label is centred 25 pt right of and 12 pt above the start point, measured in content
        // units before conversion to pixels.
        double snLabelX = Math.round(pageBox.convertPosition(x + offsetX + 25, true, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL) - snLabel.getWidth() / 2);
        double snLabelY = Math.round(pageBox.convertPosition(y + offsetY - 12, false, PageBox.ConvertType.CONTENT_PT_TO_PAGEBOX_PIXEL) - snLabel.getHeight() / 2);
        snLabel.setLayoutX(snLabelX);
        snLabel.setLayoutY(snLabelY);
        snLabel.toFront();

        // 调整按钮
        AdjustHandle adjustHandle = getAdjustHandleByName("Move");
        if(adjustHandle != null) {
            setAdjustHandlePosition(adjustHandle, Pos.BOTTOM_CENTER, posX + 25 * scale, posY - 10 * scale);
        }
    }

    @Override
    public void updateStyle() {
        super.updateStyle();

        updateStrokeAndColor(path);

        if(path != null) {
            double scale = (double)path.getProperties().getOrDefault("scale", 1.0);
            // 保持笔划线宽在屏幕上不变，即不随pageBox缩放而变化
            path.setStrokeWidth(getLineWidth() / scale);
        }
    }
}

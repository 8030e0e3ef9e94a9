/*
 * An immutable pair of the document opacity and the diff mark colour, both fixed when the object
 * is built and only read afterwards.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import javafx.scene.paint.Color;

/**
 * 和对比界面UI 属性有关的内容
 */
public class ContrastUIOptions {

    private final double opacity;
    private final Color diffColor;

    public ContrastUIOptions(double opacity, Color diffColor) {
        this.opacity = opacity;
        this.diffColor = diffColor;
    }

    /**
     * 获取文档显示的透明度。
     *
     * @return 文档透明度
     */
    public double getOpacity() {
        return opacity;
    }

    /**
     * 获取差异标记的颜色。
     *
     * @return 差异颜色。
     */
    public Color getDiffColor() {
        return diffColor;
    }

}

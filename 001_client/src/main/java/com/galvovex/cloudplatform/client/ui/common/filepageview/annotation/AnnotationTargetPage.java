/*
 * Chooses which page gets an annotation: top, bottom or by mouse position.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

public enum AnnotationTargetPage {
    TOP_PAGE, //顶部
    BOTTOM_PAGE, //底部
    BASED_ON_MOUSE_POSITION, //根据鼠标所处位置判断
}

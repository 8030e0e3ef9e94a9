/*
 * Keeps one descendant of the content, marked with the sticky_node style class, pinned to the top
 * of the viewport once it scrolls past. It does this by shifting the node's translateY whenever
 * vvalue changes or the pane lays out.
 */
package com.galvovex.cloudplatform.client.common.control;

import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.ScrollPane;

public class StickySupportScrollPane extends ScrollPane {

    /** sticky node 只有当向下滚动时，sticky才由 static 转 fixed */
    private int stickyNodeOffset = 0;


    public StickySupportScrollPane() {
        this.vvalueProperty().addListener(o-> updateStickyNodeTranslate());
        // Without this reset, a replaced content would keep its last shift.
        contentProperty().addListener((observable, oldVal, newVal) -> {
            if (oldVal != null) {
                // 内容被替换时，将旧 content 上 sticky node 的 translateY 复位
                Node stickyNode = ((Node) oldVal).lookup(".sticky_node");
                if (stickyNode != null) {
                    stickyNode.setTranslateY(0d);
                }
            }
        });
    }

    @Override
    protected void layoutChildren() {
        // Runs after super so the positions it measures reflect the new layout.
        super.layoutChildren();
        updateStickyNodeTranslate();
    }

    public int getStickyNodeOffset() {
        return stickyNodeOffset;
    }

    public void setStickyNodeOffset(int stickyNodeOffset) {
        this.stickyNodeOffset = stickyNodeOffset;
    }

    private void updateStickyNodeTranslate() {
        // 需要滚动条作用的内容可能会附带 标题块，对标题块设定 .sticky_node classname，可以实现固顶效果
        Node content = getContent();
        if (content != null) {
            Node stickyNode = content.lookup(".sticky_node");
            if (stickyNode != null) {
                // The shift is cleared before measuring, so the comparison uses the node's
                // unshifted place. Example: viewport top at scene y 100 and node at y 60 give a
                // shift of 40 plus the offset.
                stickyNode.setTranslateY(0d);
                Point2D scrollPanePos = this.localToScene(0, 0);
                Point2D stickyNodePos = stickyNode.localToScene(0, 0);
                if (stickyNodePos.getY() < scrollPanePos.getY()) {
                    // sticky node 已滚出顶部，平移回 ScrollPane 顶部
                    stickyNode.setTranslateY(scrollPanePos.getY() - stickyNodePos.getY() + stickyNodeOffset);
                }
            }
        }
    }
}

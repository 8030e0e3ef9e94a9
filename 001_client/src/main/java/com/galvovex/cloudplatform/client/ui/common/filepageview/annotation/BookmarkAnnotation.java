/*
 * Holds a bookmark whose only data is its title, carried as the params string. It draws nothing in
 * the page box and reports completion on its first input event.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;

import javafx.event.EventType;
import javafx.geometry.Point2D;
import javafx.scene.Group;

public class BookmarkAnnotation extends PageAnnotation {
    private String title;

    @Override
    public AnnotationType getType() {
        return AnnotationType.BOOK_MARK;
    }

    @Override
    protected void layoutInPageBox(PageBox pageBox, Group group, double offsetX, double offsetY) {

    }

    @Override
    public String getParamsString() {
        return title;
    }

    @Override
    public void setParamsString(String params) {
        title = params;
    }

    @Override
    public void updateStyle() {
        super.updateStyle();
    }

    /**
     * Returns true for any event, while the gap marks return true only on mouse release.
     */
    @Override
    public boolean update(Point2D startPoint, Point2D currentPoint, EventType<?> eventType, int clickIndex, boolean controlDown) {
        return true;
    }

    /**
     * With no drawn shape to anchor to, replies are placed at the origin.
     */
    @Override
    protected Point2D getReplyDisplayPosition() {
        return new Point2D(0, 0);
    }
}

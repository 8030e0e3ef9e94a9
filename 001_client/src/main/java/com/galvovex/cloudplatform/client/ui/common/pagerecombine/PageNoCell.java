/*
 * Table cell that shows a page as "第 N 页". Empty rows and null items get blank text, so a reused
 * cell never keeps an earlier page's label.
 */
package com.galvovex.cloudplatform.client.ui.common.pagerecombine;

import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import javafx.scene.control.TableCell;

class PageNoCell<S> extends TableCell<S, ResourceFilePage> {

    @Override
    protected void updateItem(ResourceFilePage item, boolean empty) {
        super.updateItem(item, empty);
        if (!empty && item != null)
            setText("第 " + item.getPageNo() + " 页");
        else
            setText("");
    }
}

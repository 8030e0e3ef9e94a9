/*
 * Wraps a ResourceFilePage with an observable selection flag that starts out false.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare;

import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * 页面信息，包含是否选中该页面的状态。
 */
class Page {
    private ResourceFilePage page;
    private BooleanProperty selectedProp = new SimpleBooleanProperty(false);
    public Page(ResourceFilePage page) {
        this.page = page;
    }
    public ResourceFilePage getPage() { return page; }
    public BooleanProperty selectedProperty() { return selectedProp; }
    public boolean isSelected() { return selectedProp.get(); }
    public void setSelected(boolean val) { selectedProp.set(val); }
}

/*
 * Holds one row of a page modification. The original page sits on the left, and a chosen file and
 * page sit on the right, tagged with a ModifyType that starts as NONE. Each field is a JavaFX
 * property that table columns and cells can bind to, and the plain getters and setters read and
 * write through those same properties. The right file is typed Object, matching the Object
 * returned by the selectors' getSelectedFile.
 */
package com.galvovex.cloudplatform.client.ui.common.pagerecombine;

import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

class ModifyPagePair {

    private SimpleObjectProperty<ModifyType> modifyType = new SimpleObjectProperty<>(ModifyType.NONE);
    private SimpleObjectProperty<ResourceFilePage> leftPage = new SimpleObjectProperty<>();
    private SimpleObjectProperty<Object> rightFile = new SimpleObjectProperty<>();
    private SimpleObjectProperty<ResourceFilePage> rightPage = new SimpleObjectProperty<>();

    public ModifyPagePair(ResourceFilePage leftPage) {
        this.leftPage.set(leftPage);
    }

    public ObjectProperty<ResourceFilePage> leftPageProperty() {
        return leftPage;
    }

    public ObjectProperty<Object> rightFileProperty() {
        return rightFile;
    }

    public ObjectProperty<ResourceFilePage> rightPageProperty() {
        return rightPage;
    }

    public ResourceFilePage getLeftPage() {
        return leftPage.get();
    }

    public void setLeftPage(ResourceFilePage leftPage) {
        this.leftPage.set(leftPage);
    }

    public ResourceFilePage getRightPage() {
        return rightPage.get();
    }

    public void setRightPage(ResourceFilePage rightPage) {
        this.rightPage.set(rightPage);
    }

    public Object getRightFile() {
        return rightFile.get();
    }

    public void setRightFile(Object rightFile) {
        this.rightFile.set(rightFile);
    }

    public ModifyType getModifyType() {
        return modifyType.get();
    }

    public void setModifyType(ModifyType modifyType) {
        this.modifyType.set(modifyType);
    }

    public SimpleObjectProperty<ModifyType> modifyTypeProperty() {
        return modifyType;
    }
}

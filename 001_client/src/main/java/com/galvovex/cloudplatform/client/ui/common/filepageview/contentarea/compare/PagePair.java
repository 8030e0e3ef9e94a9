/*
 * Holds one row of a page comparison: the left and right pages, their compare result and the
 * values derived from it, all as JavaFX properties that can be bound. Replacing a page with a
 * different object clears the result. Setting or clearing the result resets the diff counts and
 * the missing-fix flag, so a row never shows counts from an earlier pairing.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare;

import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

public class PagePair {
    private final ObjectProperty<ResourceFilePage> leftPageProp = new SimpleObjectProperty<>();
    private final ObjectProperty<ResourceFilePage> rightPageProp = new SimpleObjectProperty<>();
    private final ObjectProperty<CompareResult> compareResultProp = new SimpleObjectProperty<>();
    /**
     * Diff counts start at -1, the same value used when a result is cleared or has no page on that
     * side.
     */
    private final ObjectProperty<Number> leftPageDiffCountProp = new SimpleObjectProperty<>(-1);
    private final ObjectProperty<Number> rightPageDiffCountProp = new SimpleObjectProperty<>(-1);
    private final BooleanProperty missingFixProp = new SimpleBooleanProperty(false);
    /**
     * Starts false and changes only through setCustomizedParams.
     */
    private final BooleanProperty customizedParamsProp = new SimpleBooleanProperty();

    public PagePair(ResourceFilePage leftPage, ResourceFilePage rightPage, CompareResult result) {
        this.leftPageProp.set(leftPage);
        this.rightPageProp.set(rightPage);
        this.compareResultProp.set(result);
    }

    /**
     * Pages are compared by identity. Assigning the same object does nothing, while any other
     * object, including null, drops the current result so the thumbnail pass compares the pair
     * again.
     */
    void setPage(boolean left, ResourceFilePage page) {
        ObjectProperty<ResourceFilePage> pageProp = left ? this.leftPageProp : this.rightPageProp;
        if (pageProp.get() != page) {
            pageProp.set(page);
            setCompareResult(null);
        }
    }

    public ResourceFilePage getPage(boolean left) {
        return left ? getLeftPage() : getRightPage();
    }

    void setLeftPage(ResourceFilePage page) {
        if (leftPageProp.get() != page) {
            leftPageProp.set(page);
            setCompareResult(null);
        }
    }

    void setRightPage(ResourceFilePage page) {
        if (rightPageProp.get() != page) {
            rightPageProp.set(page);
            setCompareResult(null);
        }
    }

    /**
     * Returns null rather than a number when that side has no page.
     */
    public Integer getLeftPageNo() {
        ResourceFilePage leftPage = getLeftPage();
        return leftPage == null ? null : leftPage.getPageNo();
    }

    public Integer getRightPageNo() {
        ResourceFilePage rightPage = getRightPage();
        return rightPage == null ? null : rightPage.getPageNo();
    }

    public ResourceFilePage getLeftPage() {
        return this.leftPageProp.get();
    }

    public ResourceFilePage getRightPage() {
        return this.rightPageProp.get();
    }

    ReadOnlyObjectProperty<ResourceFilePage> leftPageProperty() {
        return this.leftPageProp;
    }

    ReadOnlyObjectProperty<ResourceFilePage> rightPageProperty() {
        return this.rightPageProp;
    }

    CompareResult getCompareResult() {
        return this.compareResultProp.get();
    }

    ReadOnlyObjectProperty<CompareResult> compareResultProp() {
        return this.compareResultProp;
    }

    /**
     * Counts come from the result, or -1 when it is null. The missing-fix flag is reset to false
     * on every call, so a caller that needs it set must set it after this call.
     */
    void setCompareResult(CompareResult result) {
        this.compareResultProp.set(result);
        this.leftPageDiffCountProp.set(result == null ? Integer.valueOf(-1) : result.getLeftPageDiffCount());
        this.rightPageDiffCountProp.set(result == null ? Integer.valueOf(-1) : result.getRightPageDiffCount());
        this.missingFixProp.set(false);
    }

    ObjectProperty<Number> leftPageDiffCountPropProperty() {
        return this.leftPageDiffCountProp;
    }

    ObjectProperty<Number> rightPageDiffCountPropProperty() {
        return this.rightPageDiffCountProp;
    }

    ReadOnlyBooleanProperty missingFixProperty() {
        return this.missingFixProp;
    }

    boolean isMissingFix() {
        return this.missingFixProp.get();
    }

    void setMissingFix(boolean fixed) {
        this.missingFixProp.set(fixed);
    }

    ReadOnlyBooleanProperty customizedParamsProperty() {
        return this.customizedParamsProp;
    }

    boolean isCustomizedParams() {
        return this.customizedParamsProp.get();
    }

    void setCustomizedParams(boolean customized) {
        this.customizedParamsProp.set(customized);
    }

}

/*
 * Renders one side of a PagePair as a "第 N 页" page label. The side is chosen by the left flag. Any
 * positive integer difference count appears in a red trailing label. Text is bound to the pair's
 * properties. The "diff" and "missing_fix" style classes follow the comparison result and the
 * missing-fix flag through listeners, which are moved from the old pair to the new one on each
 * updateItem.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare;

import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyObjectProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.paint.Color;

public class PageCell extends TableCell<PagePair, PagePair> {

    private final Label diffCountLabel = new Label();
    /**
     * When true, the cell reads the left page and left count; when false, it reads the right-hand
     * ones.
     */
    private final boolean left;

    private final ChangeListener<? super CompareResult> compareResultChangeListener =
            (observable, oldValue, newValue) -> onCompareResultChange(observable, oldValue, newValue);

    private final ChangeListener<? super Boolean> missingFixChangeListener =
        (observable, oldValue, newValue) -> onMissingFixChange(observable, oldValue, newValue);

    public PageCell(boolean left) {
        this.left = left;
        // The count label is the graphic, placed to the right of the text.
        setContentDisplay(ContentDisplay.RIGHT);
        setGraphic(diffCountLabel);
        diffCountLabel.setTextFill(Color.RED);
        // The label stays unmanaged while its text is empty, so an empty count takes up no layout
        // space.
        diffCountLabel.managedProperty().bind(diffCountLabel.textProperty().isEmpty().not());
    }

    private StringBinding getPageNoBinding(ReadOnlyObjectProperty<ResourceFilePage> pageProperty) {
        return Bindings.createStringBinding(
                () -> {
                    ResourceFilePage page = pageProperty.get();
                    // A null page gives empty text.
                    return page == null ? "" : "第 " + page.getPageNo() + " 页";
                },
                pageProperty);
    }

    private StringBinding getDiffCountBinding(ReadOnlyObjectProperty<Number> diffCountProp) {
        return Bindings.createStringBinding(() -> {
                Number diffCount = diffCountProp.get();
                // Only an Integer above zero is shown, for example 3 as " (3)". Fractional
                // Numbers, null, zero and negative values show nothing.
                if (diffCount instanceof Integer) {
                    return diffCount.intValue() <= 0 ? "" : " (" + diffCount + ")";
                }
                return "";
            },
            diffCountProp
        );
    }

    @Override
    protected void updateItem(PagePair pagePair, boolean empty) {
        // The listeners are detached while getItem() still returns the previous pair, before
        // super.updateItem replaces it.
        PagePair oldPagePair = getItem();
        if (oldPagePair != null) {
            oldPagePair.compareResultProp().removeListener(this.compareResultChangeListener);
            oldPagePair.missingFixProperty().removeListener(this.missingFixChangeListener);
        }
        super.updateItem(pagePair, empty);
        if (empty) {
            // The bindings are released on empty cells so that they no longer track a pair the
            // cell has stopped showing.
            textProperty().unbind();
            setText("");
            diffCountLabel.textProperty().unbind();
            diffCountLabel.setText("");
        } else {
            // 更新差异个数
            diffCountLabel.textProperty().bind(getDiffCountBinding(
                    left ? pagePair.leftPageDiffCountPropProperty() : pagePair.rightPageDiffCountPropProperty()
                ));

            // 更新页码
            textProperty().bind(getPageNoBinding(
                    left ? pagePair.leftPageProperty() : pagePair.rightPageProperty()
                ));

            // 更新差异样式
            ReadOnlyObjectProperty<CompareResult> compareResultProp = pagePair.compareResultProp();
            compareResultProp.addListener(this.compareResultChangeListener);
            // The current result is applied immediately, because the listener reacts only to later
            // changes.
            onCompareResultChange(compareResultProp, null, compareResultProp.get());

            // 更新是否遗漏修复的状态
            ReadOnlyBooleanProperty missingFixProp = pagePair.missingFixProperty();
            missingFixProp.addListener(this.missingFixChangeListener);
            onMissingFixChange(missingFixProp, false, missingFixProp.getValue());
        }
    }

    private void onMissingFixChange(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
        if (newValue) {
            FXUtil.addStyleClassSafe("missing_fix", this);
        } else {
            FXUtil.removeStyleClassSafe("missing_fix", this);
        }
    }

    private void onCompareResultChange(ObservableValue<? extends CompareResult> observable, CompareResult oldValue, CompareResult newValue) {
        // Only DIFFERENT marks the cell as "diff". A null result and every other code clear it.
        if (newValue != null && newValue.getValue() == CompareResult.DIFFERENT) {
            FXUtil.addStyleClassSafe("diff", this);
        } else {
            FXUtil.removeStyleClassSafe("diff", this);
        }
    }
}

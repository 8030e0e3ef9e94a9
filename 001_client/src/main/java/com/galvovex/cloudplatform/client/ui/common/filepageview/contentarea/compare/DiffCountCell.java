/*
 * Shows the right-hand page's difference value for a PagePair and keeps it live through listeners
 * on that pair's properties. The value appears either as a plain count or as a percentage. The
 * cell adds or removes the "diff" and "missing_fix" style classes to follow the pair's difference
 * count and missing-fix flag. Listeners move with the item: they are removed from the old pair
 * before super.updateItem and added to the new one afterwards.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare;

import com.galvovex.cloudplatform.client.common.util.FXUtil;

import java.text.DecimalFormat;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableCell;

/**
 * 差异个数列，显示两个版本的页面差异个数。
 */
class DiffCountCell extends TableCell<PagePair, PagePair> {

    /**
     * This pattern gives at most one decimal place, for example 25.6 or 50.
     */
    private static final DecimalFormat NUMBER_FORMAT = new DecimalFormat("0.#");

    private final ChangeListener<? super Boolean> missingFixChangeListener =
            (observable, oldValue, newValue) -> onMissingFixChange(observable, oldValue, newValue);

    private final ChangeListener<? super Number> diffCountChangeListener =
            (observable, oldValue, newValue) -> onDiffCountChange(observable, oldValue, newValue);

    @Override
    protected void updateItem(PagePair pagePair, boolean empty) {
        // getItem() still returns the previous pair here, which is why the listeners are removed
        // before super.updateItem. Otherwise changes in an old row would keep repainting this
        // reused cell.
        PagePair oldPagePair = getItem();
        if (oldPagePair != null) {
            oldPagePair.missingFixProperty().removeListener(this.missingFixChangeListener);
            oldPagePair.rightPageDiffCountPropProperty().removeListener(this.diffCountChangeListener);
        }
        super.updateItem(pagePair, empty);
        if (empty) {
            textProperty().unbind();
            setText("");
        } else {
            // 更新差异个数
            ObjectProperty<Number> diffCountProp = pagePair.rightPageDiffCountPropProperty();
            diffCountProp.addListener(this.diffCountChangeListener);
            // The listener only fires on later changes, so the current value is applied by hand.
            onDiffCountChange(diffCountProp, null, diffCountProp.getValue());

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

    private void onDiffCountChange(ObservableValue<? extends Number> observableValue,
                                   Number oldDiffCount,
                                   Number newDiffCount) {
        String diffCountText;
        // A null, zero or negative value gives empty text.
        if (newDiffCount == null || newDiffCount.doubleValue() <= 0) {
            diffCountText = "";
        } else {
            // An Integer is treated as a count of differences. Any other Number is treated as a
            // fraction between 0 and 1.
            if (newDiffCount instanceof Integer) {
                // 有差异，且是按个数显示
                diffCountText = newDiffCount.toString();
            } else {
                // 有差异，且是按比例显示
                if (newDiffCount.doubleValue() < 0.001) {
                    // Example: 0.0005 shows "< 0.1%", 0.256 shows "25.6%", and 0.5 shows "50%".
                    diffCountText = "< 0.1%";
                } else {
                    diffCountText = NUMBER_FORMAT.format(newDiffCount.doubleValue() * 100) + "%";
                }
            }
        }
        setText(diffCountText);

        // Only null or exactly zero removes the "diff" class. Any other value, including a
        // negative one, adds it.
        if (newDiffCount == null || newDiffCount.doubleValue() == 0) {
            FXUtil.removeStyleClassSafe("diff", this);
        } else {
            FXUtil.addStyleClassSafe("diff", this);
        }
    }
}

/*
 * Offers a choice between submitting only the converted versions of converted files or submitting
 * all files, with all files selected by default.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import javafx.geometry.Insets;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.VBox;

public class Font2PathSubmitOptionBox extends VBox {
    private final RadioButton font2pathFileRadioButton = new RadioButton("已转曲的仅提交转曲后文件");
    private final RadioButton allFileRadioButton = new RadioButton("转曲文件和未转曲文件全部提交");

    public Font2PathSubmitOptionBox() {
        super(10);
        setPadding(new Insets(10.0));
        // Sharing one group makes the two buttons exclusive.
        ToggleGroup toggleGroup = new ToggleGroup();
        font2pathFileRadioButton.setToggleGroup(toggleGroup);
        allFileRadioButton.setToggleGroup(toggleGroup);
        allFileRadioButton.setSelected(true);

        getChildren().add(font2pathFileRadioButton);
        getChildren().add(allFileRadioButton);
    }

    /**
     * True only for the converted-only choice; false means the default all-files choice.
     */
    public boolean isFont2PathOptionSelected() {
        return font2pathFileRadioButton.isSelected();
    }
}

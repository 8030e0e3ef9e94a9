/*
 * Provides a text field with a search icon on the left and a clear button on the right. Both are
 * unmanaged children positioned by hand in layoutChildren, with padding reserving room for them.
 * The text is cleared by the button or by Escape.
 */
package com.galvovex.cloudplatform.client.common.control;

import javafx.scene.Cursor;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class SearchBox extends TextField {

    private SVGIcon icon = new SVGIcon();
    private SVGIconButton clearButton = new SVGIconButton();

    public SearchBox() {
        super();

        // Unmanaged, so the TextField's own layout ignores them and layoutChildren places them.
        icon.setManaged(false);
        clearButton.setManaged(false);

        icon.setIconName("icon_search");
        icon.setOpacity(0.6);

        clearButton.setIconName("icon_cross");
        // The clear button shows only while there is text.
        clearButton.visibleProperty().bind(textProperty().isNotEmpty());
        clearButton.setOnAction(event -> {
            setText("");
            requestFocus();
        });
        clearButton.setCursor(Cursor.DEFAULT);
        // Escape is consumed only when it actually clears text, so on an empty field it still
        // reaches handlers further up.
        addEventHandler(KeyEvent.KEY_PRESSED, event -> {
            if(event.getCode() == KeyCode.ESCAPE){
                if(!"".equals(getText())){
                    setText("");
                    event.consume();
                }
            }
        });

        getChildren().add(clearButton);
        getChildren().add(icon);
        // The 28px left and 26px right padding keep typed text clear of the 14px icon and the 12px
        // button.
        setStyle("-fx-padding: 6px 26px 6px 28px");
    }

    @Override
    protected void layoutChildren() {
        super.layoutChildren();

        // Centres the icon vertically with an equal left inset: a height of 30 puts it at (8, 8);
        // the clear button sits at y 9, 22px from the right edge.
        double d = (getHeight() - 14) / 2;
        icon.setLayoutX(d);
        icon.setLayoutY(d);
        icon.resize(14, 14);

        d = (getHeight() - 12) / 2;
        clearButton.setLayoutX(getWidth() - 22);
        clearButton.setLayoutY(d);
        clearButton.resize(12, 12);
    }
}

/*
 * Draws a paging bar: first/previous/next/last arrow buttons, a window of numbered toggle buttons
 * around the current page, a page-info button and a go-to-page field. Every user action goes
 * through handle, which moves the zero-based currentPage, fires a PageChangedEvent and then
 * rebuilds the children through updatePageButtons. The public setters also rebuild but fire no
 * event. Property bindings made once in the constructor keep the arrow buttons' disabled state and
 * the info text in step with currentPage and totalPageCount, so those never need manual
 * refreshing.
 */
package com.galvovex.cloudplatform.client.common.control;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.IntegerProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;

public class Pager extends HBox implements EventHandler<ActionEvent> {

    /**
     * When true, disables every navigation control; it is ORed into the arrow buttons' bindings
     * and bound directly onto each numbered button.
     */
    private BooleanProperty disableButtons = new SimpleBooleanProperty(false);

    /**
     * Makes the numbered buttons mutually exclusive; it is emptied on every rebuild because the
     * old buttons are discarded.
     */
    private ToggleGroup toggleGroup = new ToggleGroup();

    private Button firstPageButton;
    private Button nextPageButton;
    private Button prevPageButton;
    private Button lastPageButton;
    private Button infoButton;
    private Label gotoPageLabel1;
    private Label gotoPageLabel2;
    private TextField gotoPageTextField;
    private Button gotoPageButton;

    private IntegerProperty totalPageCount = new SimpleIntegerProperty(0);

    /**
     * Zero-based; every displayed page number adds 1 to it.
     */
    private IntegerProperty currentPage = new SimpleIntegerProperty(0);

    /**
     * 最多显示的按钮个数,包括数字序号按钮，不包括第一页、上一页、下一页、最后页
     */
    private int visiblePageCount = 7;
    
    /**
     * When true, the first/last buttons and the go-to controls are hidden and the info text is
     * shortened.
     */
    private boolean simplifiedStyle = false;

    public Pager() {
    	this(false);
    }
    
    public Pager(boolean simplifiedStyle) {
        this.simplifiedStyle = simplifiedStyle;

        // The stylesheet is resolved from the classpath, so the resource must exist or
        // toExternalForm is called on null.
        getStylesheets().add(getClass().getResource("/css/control/Pager.css").toExternalForm());
        getStyleClass().addAll("button_group", "pager");

        firstPageButton = new Button("");
        lastPageButton = new Button("");
        prevPageButton = new Button("");
        nextPageButton = new Button("");
        infoButton = new Button("");

        if (simplifiedStyle) {
        	// Example: currentPage 0 and totalPageCount 5 give "1 / 5".
        	infoButton.textProperty().bind(Bindings.concat(currentPage.add(1), " / ", totalPageCount));
        } else {
        	infoButton.textProperty().bind(Bindings.concat("第", currentPage.add(1), "页 / 共", totalPageCount, "页"));
        }

        firstPageButton.getStyleClass().add("first_page_btn");
        lastPageButton.getStyleClass().add("last_page_btn");
        prevPageButton.getStyleClass().add("prev_page_btn");
        nextPageButton.getStyleClass().add("next_page_btn");

        gotoPageButton = new Button("确定");
        gotoPageLabel1 = new Label("到第");
        gotoPageTextField = new TextField();
        gotoPageTextField.setPrefColumnCount(2);
        gotoPageLabel2 = new Label("页");
        // The select-all is deferred to a later pulse so it runs after the focus change has been
        // fully processed.
        gotoPageTextField.focusedProperty().addListener(observable -> {
            if (gotoPageTextField.isFocused()) {
                Platform.runLater(() -> gotoPageTextField.selectAll());
            }
        });

        // This initial layout is replaced straight away by updatePageButtons at the end of the
        // constructor.
        getChildren().add(firstPageButton);
        getChildren().add(prevPageButton);
        getChildren().add(nextPageButton);
        getChildren().add(lastPageButton);
        getChildren().add(infoButton);
        getChildren().add(gotoPageLabel1);
        getChildren().add(gotoPageTextField);
        getChildren().add(gotoPageLabel2);
        getChildren().add(gotoPageButton);

        firstPageButton.setOnAction(this);
        lastPageButton.setOnAction(this);
        prevPageButton.setOnAction(this);
        nextPageButton.setOnAction(this);
        gotoPageButton.setOnAction(this);

        // Next/last use totalPageCount - 1 as the upper bound; with 0 pages that bound is -1, so
        // page 0 disables all four arrows.
        firstPageButton.disableProperty().bind(disableButtons.or(currentPage.lessThanOrEqualTo(0)));
        lastPageButton.disableProperty().bind(disableButtons.or(currentPage.greaterThanOrEqualTo(totalPageCount.subtract(1))));
        prevPageButton.disableProperty().bind(disableButtons.or(currentPage.lessThanOrEqualTo(0)));
        nextPageButton.disableProperty().bind(disableButtons.or(currentPage.greaterThanOrEqualTo(totalPageCount.subtract(1))));
        infoButton.disableProperty().bind(disableButtons);
        gotoPageButton.disableProperty().bind(disableButtons);

        // Builds the numbered buttons and applies the simplified-style visibility.
        updatePageButtons();
    }

    public BooleanProperty disableButtonsProperty() {
        return disableButtons;
    }

    /**
     * Rebuilds the whole child list from scratch; callers invoke it after any change to page,
     * count, window size or style.
     */
    protected void updatePageButtons() {
        //先解除绑定
        getChildren().stream().filter(button -> button != firstPageButton &&
                button != lastPageButton &&
                button != prevPageButton &&
                button != nextPageButton &&
                button != gotoPageButton &&
                button != infoButton)
                .forEach(button -> button.disableProperty().unbind());

        // The fixed controls keep their bindings and are re-added below in a fixed order.
        getChildren().clear();
        toggleGroup.getToggles().clear();
        
        // With no window or no pages, only the four arrows are shown; the info button and go-to
        // controls are left out.
        if (visiblePageCount == 0 || totalPageCount.get() <= 0) {
        	getChildren().add(firstPageButton);
            getChildren().add(prevPageButton);
            getChildren().add(nextPageButton);
            getChildren().add(lastPageButton);
            
            return;
        }
        
        // Centres a window of visiblePageCount pages on the current page. Example with 7 visible
        // and 20 pages: current 10 gives pages 7..13; current 1 gives -2..4, shifted to 0..6;
        // current 18 gives 15..21, pulled back to 13..19; with only 3 pages the window is 0..2.
        int n = visiblePageCount / 2;
        int firstVisiblePage = currentPage.get() - n;
        int lastVisiblePage = currentPage.get() + n;

        if (firstVisiblePage < 0) {
            firstVisiblePage = 0;
            lastVisiblePage = firstVisiblePage + visiblePageCount - 1;
        }
        if (lastVisiblePage >= totalPageCount.get()) {
            lastVisiblePage = totalPageCount.get() - 1;
            firstVisiblePage = lastVisiblePage - visiblePageCount + 1;
            if (firstVisiblePage < 0)
                firstVisiblePage = 0;
        }

        getChildren().add(firstPageButton);
        getChildren().add(prevPageButton);
        for (int i = firstVisiblePage; i <= lastVisiblePage; i++) {
            String pageNo = String.valueOf(i + 1);
            // The label is the 1-based number; handle parses this text back to find the page.
            ToggleButton btn = new ToggleButton(pageNo);
            btn.setToggleGroup(toggleGroup);
            // A numbered button has no first/last limit of its own, so only the shared flag
            // disables it.
            btn.disableProperty().bind(disableButtons);
            getChildren().add(btn);

            btn.setOnAction(this);

            if (i == currentPage.get())
                btn.setSelected(true);
        }
        getChildren().add(nextPageButton);
        getChildren().add(lastPageButton);

        getChildren().add(infoButton);
        getChildren().add(gotoPageLabel1);
        getChildren().add(gotoPageTextField);
        getChildren().add(gotoPageLabel2);
        getChildren().add(gotoPageButton);

        // Pre-fills the 1-based next page, capped at the last page: current 4 with 5 pages gives
        // min(6, 5) = 5.
        gotoPageTextField.setText(String.valueOf(Math.min(currentPage.get() + 2, totalPageCount.get())));
        
        // Setting managed as well as visible to false means hidden controls take no space in the
        // HBox.
        firstPageButton.setVisible(!simplifiedStyle);
        firstPageButton.setManaged(!simplifiedStyle);
        lastPageButton.setVisible(!simplifiedStyle);
        lastPageButton.setManaged(!simplifiedStyle);
        gotoPageLabel1.setVisible(!simplifiedStyle);
        gotoPageLabel1.setManaged(!simplifiedStyle);
        gotoPageLabel2.setVisible(!simplifiedStyle);
        gotoPageLabel2.setManaged(!simplifiedStyle);
        gotoPageTextField.setVisible(!simplifiedStyle);
        gotoPageTextField.setManaged(!simplifiedStyle);
        gotoPageButton.setVisible(!simplifiedStyle);
        gotoPageButton.setManaged(!simplifiedStyle);
    }

    public int getCurrentPage() {
        return currentPage.get();
    }

    /**
     * Programmatic change: rebuilds the buttons but fires no PageChangedEvent.
     */
    public void setCurrentPage(int page) {
        currentPage.set(page);
        updatePageButtons();
    }

    public int getTotalPageCount() {
        return totalPageCount.get();
    }

    public int getVisiblePageCount() {
        return visiblePageCount;
    }

    public IntegerProperty totalPageCount() {
        return totalPageCount;
    }

    /**
     * Rebuilds so the numbered window reflects the new count; currentPage is left as it is.
     */
    public void setTotalPageCount(int totalPageCount) {
        this.totalPageCount.set(totalPageCount);
        updatePageButtons();
    }

    public void setVisiblePageCount(int visiblePageCount) {
        this.visiblePageCount = visiblePageCount;
        updatePageButtons();
    }

    @Override
    public void handle(ActionEvent e) {
        // Every registered source is a Button or ToggleButton, so the cast holds.
        ButtonBase source = (ButtonBase) e.getSource();
        // Each arrow branch checks its bound first, so no event fires when the page would not
        // change.
        if (source == firstPageButton) {
            if (currentPage.get() > 0) {
                currentPage.set(0);
                firePageChangeEvent();
            }
        } else if (source == lastPageButton) {
            if (currentPage.get() < totalPageCount.get() - 1) {
                currentPage.set(totalPageCount.get() - 1);
                firePageChangeEvent();
            }
        } else if (source == prevPageButton) {
            if (currentPage.get() > 0) {
                currentPage.set(currentPage.get() - 1);
                firePageChangeEvent();
            }
        } else if (source == nextPageButton) {
            if (currentPage.get() < totalPageCount.get() - 1) {
                currentPage.set(currentPage.get() + 1);
                firePageChangeEvent();
            }
        } else if (source == gotoPageButton) {
            try {
                // The text is a 1-based page number, clamped to 1..total and then stored
                // zero-based. Example: "99" with 5 pages becomes 5, then page index 4. This branch
                // fires even if the page is unchanged.
                int gotoPage = Integer.parseInt(gotoPageTextField.getText());
                if (gotoPage < 1) {
                    gotoPage = 1;
                } else if (gotoPage > totalPageCount.get()) {
                    gotoPage = totalPageCount.get();
                }
                currentPage.set(gotoPage - 1);
                firePageChangeEvent();
            } catch (NumberFormatException e1) {
                // Non-numeric input restores the default suggestion and fires nothing.
                gotoPageTextField.setText(String.valueOf(Math.min(currentPage.get() + 2, totalPageCount.get())));
            }
        } else {
            // Any other source is a numbered toggle; its label minus 1 is the target index, and
            // clicking the already-current page does nothing.
            int n = Integer.parseInt(source.getText()) - 1;
            if (n != currentPage.get()) {
                currentPage.set(n);
                firePageChangeEvent();
            }

        }
    }


    /**
     * Defines a function to be called when the current page changes.
     *
     * @return the onPageChanged property
     * @defaultValue null
     */
    public final ObjectProperty<EventHandler<PageChangedEvent>> onPageChangedProperty() {
        return onPageChanged;
    }

    /**
     * Assigns an action event handler for events of type {@link PageChangedEvent}.
     *
     * @param value the action event handler
     */
    public final void setOnPageChanged(EventHandler<PageChangedEvent> value) {
        onPageChangedProperty().set(value);
    }

    /**
     * Retrieves the event handler which receives the {@link PageChangedEvent}.
     *
     * @return the event handler for {@link PageChangedEvent}
     */
    public final EventHandler<PageChangedEvent> getOnPageChanged() {
        return onPageChangedProperty().get();
    }

    /**
     * On each assignment, installs the handler as this node's handler for PAGE_CHANGE, so
     * fireEvent delivers to it; assigning a new one replaces the old.
     */
    private ObjectProperty<EventHandler<PageChangedEvent>> onPageChanged =
            new SimpleObjectProperty<EventHandler<PageChangedEvent>>() {
                @Override protected void invalidated() {
                    setEventHandler(PageChangedEvent.PAGE_CHANGE, get());
                }
            };

    private void firePageChangeEvent() {
        // The event fires before the rebuild, so a handler reading getCurrentPage already sees the
        // new page.
        fireEvent(new PageChangedEvent(this));
        updatePageButtons();
    }

    /**
     * Fired when the page number changes
     * @see #getOnPageChanged()
     * @see #setOnPageChanged(EventHandler)
     */
    public static class PageChangedEvent extends Event {
        /**
         * Event type fired when the user changes the current page.
         */
        public static final EventType<PageChangedEvent> PAGE_CHANGE = new EventType<>(Event.ANY, "PAGE_CHANGE");

        /**
         * New page changed event.
         * @param source the event source
         */
        public PageChangedEvent(Pager source) {
            super(source, null, PAGE_CHANGE);
        }
    }

	public boolean isSimplifiedStyle() {
		return simplifiedStyle;
	}

	public void setSimplifiedStyle(boolean simplifiedStyle) {
		// Calling bind again replaces the previous text binding; the rebuild that follows applies
		// the new visibility.
		this.simplifiedStyle = simplifiedStyle;
		if (simplifiedStyle) {
        	infoButton.textProperty().bind(Bindings.concat(currentPage.add(1), " / ", totalPageCount));
        } else {
        	infoButton.textProperty().bind(Bindings.concat("第", currentPage.add(1), "页 / 共", totalPageCount, "页"));
        }
		updatePageButtons();
	}
	
	
}

/*
 * Lays out a scroll pane with a horizontal ruler along its top, a vertical ruler along its left
 * side, and two border lines at the corner where the rulers meet. The ruler flag and unit are read
 * from the setting preferences when the pane is built, and again when a SystemSettingChangedEvent
 * arrives with a change code of 0. setScrollPane hands the same scroll pane to both rulers.
 * layoutChildren sizes every piece from the insets and the ruler sizes, and it hides the rulers
 * while no scroll pane is set.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListener;
import com.galvovex.cloudplatform.client.common.util.Unit;
import com.galvovex.cloudplatform.client.ui.common.setting.SystemSettingChangedEvent;
import com.galvovex.mrp.web.jsonEntity.ClientAccountJson;

import java.io.File;
import java.net.MalformedURLException;
import java.util.Collections;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.beans.DefaultProperty;
import javafx.geometry.Insets;
import javafx.scene.Scene;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Line;
import javafx.stage.Stage;

/**
 * In FXML, a child element written directly inside this pane is assigned to the scrollPane
 * property.
 */
@DefaultProperty("scrollPane")
public class PageBoxRulerPane extends Pane implements EventListener<SystemSettingChangedEvent> {

    private ScrollPane scrollPane;
    private Line cornerBorderLine1 = new Line();
    private Line cornerBorderLine2 = new Line();
    private PageBoxRuler horRuler = new PageBoxRuler(true);
    private PageBoxRuler verRuler = new PageBoxRuler(false);
    /**
     * Mirrors the ShowRuler preference, which defaults to true when the key is absent;
     * layoutChildren reads it on every pass.
     */
    private boolean showRuler = true;

    public PageBoxRulerPane() {
        getStylesheets().add(getClass().getResource("/css/filepageview/PageBoxRulerPane.css").toExternalForm());
        getStyleClass().add("pagebox_ruler_pane");

        getChildren().addAll(horRuler, verRuler, cornerBorderLine1, cornerBorderLine2);

        cornerBorderLine1.getStyleClass().add("corner_border_line");
        cornerBorderLine2.getStyleClass().add("corner_border_line");

        // These lines are unmanaged, so the parent's layout never moves or resizes them and they
        // don't count toward its preferred size; layoutChildren sets their endpoints by hand.
        cornerBorderLine1.setManaged(false);
        cornerBorderLine2.setManaged(false);

        EventBus.getInstance().addEventListener(SystemSettingChangedEvent.class, this, null);

        // Loads the current settings once up front, so the first layout already uses the stored
        // flag and unit.
        updateRulerSettings();
    }

    private void updateRulerSettings()
    {
        Preferences settingNode = PreferenceManager.settingNode();
        showRuler = settingNode.getBoolean("ShowRuler", true);
        Unit rulerUnit = Unit.getSystemUnit();
        horRuler.setUnit(rulerUnit);
        verRuler.setUnit(rulerUnit);
        // showRuler only takes effect in layoutChildren, so a new layout pass is needed after it
        // changes.
        requestLayout();
    }

    @Override
    public void onEvent(SystemSettingChangedEvent event) {
        // Only change code 0 triggers a reload; any other code is ignored.
        if (event.getChanged() == 0){
            updateRulerSettings();
        }
    }

    public ScrollPane getScrollPane() {
        return scrollPane;
    }

    public void setScrollPane(ScrollPane scrollPane) {
        // The previous scroll pane is detached first, so switching panes never leaves two of them
        // in the children list.
        if (this.scrollPane != null)
            getChildren().remove(this.scrollPane);

        this.scrollPane = scrollPane;

        if (scrollPane != null) {
            scrollPane.setHbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
            scrollPane.setVbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);
            getChildren().add(this.scrollPane);
        }

        // This runs even when the argument is null, so the rulers are cleared along with the pane.
        horRuler.setScrollPane(scrollPane);
        verRuler.setScrollPane(scrollPane);
    }

    @Override
    protected void layoutChildren() {
        double width = getWidth();
        double height = getHeight();

        if (scrollPane != null) {

            Insets padding = getInsets();
            double left = padding.getLeft();
            double top = padding.getTop();
            double right = padding.getRight();
            double bottom = padding.getBottom();

            double horRulerSize = horRuler.getRulerSize();
            double verRulerSize = verRuler.getRulerSize();

            if (!showRuler)
            {
                // 隐藏标尺时不占空间(size=0).
                horRulerSize = 0;
                verRulerSize = 0;
            }

            // The scroll pane gets whatever space the rulers and insets leave. Example with zero
            // insets, an 800 by 600 pane and both ruler sizes at 20: the scroll pane lands at (20,
            // 20) sized 780 by 580, the horizontal ruler at (20, 0) sized 780 by 20, and the
            // vertical ruler at (0, 20) sized 20 by 580.
            scrollPane.resizeRelocate(left + verRulerSize, top + horRulerSize, width - verRulerSize - left - right, height - horRulerSize - top - bottom);
            horRuler.resizeRelocate(left + verRulerSize, top, width - verRulerSize - left - right, horRulerSize);
            verRuler.resizeRelocate(left, top + horRulerSize, verRulerSize, height - horRulerSize - top - bottom);

            cornerBorderLine1.setStartX(left);
            cornerBorderLine1.setStartY(top + horRulerSize - 0.5);
            cornerBorderLine1.setEndX(left + verRulerSize);
            cornerBorderLine1.setEndY(top + horRulerSize - 0.5);

            cornerBorderLine2.setStartX(left + horRulerSize - 0.5);
            cornerBorderLine2.setStartY(top);
            cornerBorderLine2.setEndX(left + horRulerSize - 0.5);
            cornerBorderLine2.setEndY(top + horRulerSize);

            horRuler.setVisible(showRuler);
            verRuler.setVisible(showRuler);

            cornerBorderLine1.setVisible(showRuler);
            cornerBorderLine2.setVisible(showRuler);
        } else
        {
            // With no scroll pane, nothing is resized; the rulers and corner lines are only
            // hidden.
            horRuler.setVisible(false);
            verRuler.setVisible(false);
            cornerBorderLine1.setVisible(false);
            cornerBorderLine2.setVisible(false);
        }
    }
    
    /**
     * Demo launcher that stores login info and shows one page image in a pannable scroll pane
     * wrapped by this ruler pane, with a toggle that turns a measuring tool on and off for that
     * page box.
     */
    public static class App extends Application {

        public static void main(String[] args) {
            launch(App.class, args);
        }

        @Override
        public void start(Stage primaryStage) throws Exception {
            ClientAccountJson account = new ClientAccountJson();
            account.setId(10000);
            account.setEnabled(true);
            account.setUserName("Test");            
            GlobalVars.setLoginInfo("http://localhost:8080/PodCloud", account);

            BorderPane root = new BorderPane();
            root.setPadding(new Insets(20));

            PageBoxMeasureTool pbmt = new PageBoxMeasureTool();

            PageBox pageBox = new PageBox();
            ScrollPane sp = new ScrollPane(pageBox);
            sp.setFitToWidth(true);
            sp.setFitToHeight(true);
            sp.setPannable(true);

            ToggleButton toggleMeasureButton = new ToggleButton("测量");
            toggleMeasureButton.setOnAction(evt -> {
                if (toggleMeasureButton.isSelected()) {
                    pbmt.activate(Collections.singletonList(pageBox));
                }
                else
                    pbmt.deActivate();
            });
            try {
                Image pageImage = new Image(new File("/home/user1/temp/33/1.png").toURI().toURL().toString());
                pageBox.setTopPageImage(new PageBox.PageImage(pageImage, 555.6, 754.0));
            } catch (MalformedURLException e1) {
                e1.printStackTrace();
            }

            PageBoxRulerPane rulerPane = new PageBoxRulerPane();
            rulerPane.setScrollPane(sp);

            root.setCenter(rulerPane);

            root.setBottom(toggleMeasureButton);
            BorderPane.setMargin(toggleMeasureButton, new Insets(10));

            // Closing the window ends the whole JVM.
            primaryStage.setOnHidden(evt -> System.exit(0));
            primaryStage.setScene(new Scene(root));
            primaryStage.setWidth(800);
            primaryStage.setHeight(600);
            primaryStage.show();
        }
    }
}

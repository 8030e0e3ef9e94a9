/*
 * Fills two FlowPanes with one CheckBox per download type and one per component, all checked at
 * first, and pairs each pane with a "check all" box. Toggling a check-all box sets every box in
 * its pane to the same state. Toggling a single box recomputes whether all boxes are checked and
 * updates the check-all box. It also sets each box's user data to its matching JSON entry when
 * checked, or to null when unchecked. setComponents and setDownTypes use the injected panes, so
 * they must run after FXML injection.
 */
package com.galvovex.cloudplatform.client.ui.common.resinfo;

import com.galvovex.mrp.web.jsonEntity.client.DownTypeAndComJson;
import com.galvovex.mrp.web.jsonEntity.client.RoleComponentJson;
import com.galvovex.mrp.web.jsonEntity.client.RoleDownTypeJson;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.layout.FlowPane;

public class AuthorityComponentController {
    @FXML
    CheckBox downTypeCheckAll;
    @FXML
    FlowPane downTypePane;
    @FXML
    CheckBox componentCheckAll;
    @FXML
    FlowPane componentPane;
    /**
     * Per instance, so each controller keeps its own lists of types and components.
     */
    private DownTypeAndComJson downTypeAndComJson = new DownTypeAndComJson();
    /**
     * Set while a single box's listener syncs a check-all box, so the check-all listener does not
     * copy that state back onto every box; one flag serves both panes.
     */
    private boolean skipEvent;


    @FXML
    void initialize(){
        downTypeCheckAll.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (skipEvent) return;
                final ObservableList<Node> downTypeChildren = downTypePane.getChildren();
                updateCheckBoxStatus(newValue, downTypeChildren);
            }
        });

        componentCheckAll.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                if (skipEvent) return;
                final ObservableList<Node> items = componentPane.getChildren();
                updateCheckBoxStatus(newValue, items);
            }
        });
    }

    /**
     * Casts every child to CheckBox, so the pane must hold only check boxes. Each setSelected that
     * changes a box fires that box's own listener, which resyncs its user data and the check-all
     * box.
     */
    private void updateCheckBoxStatus(boolean newValue, ObservableList<Node> items) {
        for (Node node : items) {
            if (newValue){
                ((CheckBox)node).setSelected(true);
            }else{
                ((CheckBox)node).setSelected(false);
            }
        }
    }

    public void setComponents(List<RoleComponentJson> roleComponentJsons) {
        List<RoleComponentJson> roleComponentJsons1 = new ArrayList<>();
        for (RoleComponentJson roleComponentJson : roleComponentJsons) {
            CheckBox checkBox = new CheckBox(roleComponentJson.getComName());
            checkBox.setSelected(true);
            checkBox.setUserData(roleComponentJson);
            componentPane.getChildren().add(checkBox);
            roleComponentJsons1.add(roleComponentJson);
            // Every change to this box rechecks the whole pane and refreshes the user data of all
            // its boxes.
            checkBox.selectedProperty().addListener(o -> {
                updateComponentSelectAllState();
            });
        }
        downTypeAndComJson.setRoleComponentJsons(roleComponentJsons1);
        // Fires the check-all listener only if the box was unchecked; since every item is already
        // checked, the result is the same.
        componentCheckAll.setSelected(true);
    }

    private void updateComponentSelectAllState() {
        // allMatch on an empty pane is true. For example, with three boxes, unchecking one makes
        // this false and clears the check-all box, while skipEvent keeps the other two checked.
        boolean allSelected = componentPane.getChildren().stream().map(n -> (CheckBox) n).allMatch(CheckBox::isSelected);
        skipEvent = true;
        updatecomponentData(componentPane.getChildren());
        componentCheckAll.setSelected(allSelected);
        skipEvent = false;
    }

    /**
     * Matches boxes to entries by display text, so with duplicate names a box ends up with the
     * last matching entry; a checked box gets its entry as user data and an unchecked one gets
     * null.
     */
    private void updateDownTypeData(ObservableList<Node> items) {
        for (Node node : items) {
          for (RoleDownTypeJson roleDownTypeJson : downTypeAndComJson.getDownTypeJsons()) {
               if ( ((CheckBox)node).isSelected() ){
                   if (roleDownTypeJson.getName().equals(((CheckBox)node).getText())){
                       ((CheckBox)node).setUserData(roleDownTypeJson);
                   }
               }else{
                   if (roleDownTypeJson.getName().equals(((CheckBox)node).getText())){
                       ((CheckBox)node).setUserData(null);
                   }
               }
           }
        }
    }

    /**
     * Works like updateDownTypeData, but matches on the component name.
     */
    private void updatecomponentData(ObservableList<Node> items) {
        for (Node node : items) {
            for (RoleComponentJson roleDownTypeJson : downTypeAndComJson.getRoleComponentJsons()) {
                if ( ((CheckBox)node).isSelected() ){
                    if (roleDownTypeJson.getComName().equals(((CheckBox)node).getText())){
                        ((CheckBox)node).setUserData(roleDownTypeJson);
                    }
                }else{
                    if (roleDownTypeJson.getComName().equals(((CheckBox)node).getText())){
                        ((CheckBox)node).setUserData(null);
                    }
                }
            }
        }
    }

    public void setDownTypes(List<RoleDownTypeJson> roleDownTypeJsons) {
        List<RoleDownTypeJson> roleDownTypeJsons1 = new ArrayList<>();
        for (RoleDownTypeJson roleDownTypeJson : roleDownTypeJsons) {
            CheckBox checkBox = new CheckBox(roleDownTypeJson.getName());
            checkBox.setSelected(true);
            checkBox.setUserData(roleDownTypeJson);
            roleDownTypeJsons1.add(roleDownTypeJson);
            downTypePane.getChildren().add(checkBox);
            checkBox.selectedProperty().addListener(o ->{
                updateDownTypeSelectAllState();
            });
        }
        downTypeAndComJson.setDownTypeJsons(roleDownTypeJsons1);
        downTypeCheckAll.setSelected(true);
    }

    private void updateDownTypeSelectAllState() {
        boolean allSelected = downTypePane.getChildren().stream().map(node -> (CheckBox) node).allMatch(CheckBox::isSelected);
        skipEvent = true;
        updateDownTypeData(downTypePane.getChildren());
        downTypeCheckAll.setSelected(allSelected);
        skipEvent = false;
    }
}

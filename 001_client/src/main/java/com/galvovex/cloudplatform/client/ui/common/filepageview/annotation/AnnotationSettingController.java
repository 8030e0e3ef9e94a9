/*
 * Builds and runs the online annotation settings dialog. The static entry point loads the FXML
 * view, wraps it in a dialog and calls save when OK is pressed. initialize fills three groups of
 * panes from AnnotationType, giving each eligible type a common-type check box, a shortcut row and
 * a skip-dialog check box, and each control carries its type as user data. onShortCutChange keeps
 * shortcuts unique across rows while the dialog is open. save reads the controls back through CSS
 * type lookups on the three root boxes, writes them to preferences and then fires a change event.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.annotation;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.KeyboardShortCutButton;
import com.galvovex.cloudplatform.client.common.dialog.DialogBuilder;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.Util;

import java.util.List;
import java.util.Set;
import java.util.StringJoiner;
import java.util.prefs.Preferences;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.stage.Window;

public class AnnotationSettingController {
    /**
     * Injected from AnnotationSetting.fxml. save searches only the three root boxes, so a pane's
     * controls are saved only if the pane sits inside its root box.
     */
    @FXML
    VBox annotationTypeRootBox;
    @FXML
    FlowPane annotationTypeListPane1;
    @FXML
    FlowPane annotationTypeListPane2;
    @FXML
    VBox shortCutRootBox;
    @FXML
    FlowPane shortCutListBox1;
    @FXML
    FlowPane shortCutListBox2;
    @FXML
    VBox skipDialogRootBox;
    @FXML
    FlowPane skipDialogListPane1;
    @FXML
    FlowPane skipDialogListPane2;

    /**
     * The controller comes from the load result, so initialize has already filled the panes before
     * the dialog is shown. Preferences change only through save, and here only the OK handler
     * calls it.
     */
    public static void showAnnotationSettingDialog(Window owner) {
        FXMLHelper.LoadResult loadResult = FXMLHelper.loadFXML(AnnotationSettingController.class, "/fxml/filepageview/annotation/AnnotationSetting.fxml");
        AnnotationSettingController controller = (AnnotationSettingController) loadResult.getController();

        DialogBuilder.create().title("在线批注设置").content(loadResult.getNode())
                .okButton(DialogBuilder.HideOption.HIDE_DIALOG_BEFORE_EVENT_HANDLER_NO_VALIDATE, event -> controller.save()) //先关闭对话框，再进行保存操作
                .cancelButton()
                .build().showInWindow(owner);
    }

    @FXML
    void initialize() {
        ObservableList<String> shortCuts = FXCollections.observableArrayList();
        shortCuts.add("无");
        for (int i = 0; i < 10; i++) {
            shortCuts.add("Ctrl+" + i);
        }

        // Selection comes from the stored common-type list, or from each type's default flag when
        // nothing is stored.
        List<String> commonTypes = AnnotationType.getCommonAnnotationTypeNames();
        // Iterates in enum declaration order, not value order, so TRIANGLE (8) appears before LINE
        // (1) in the first pane.
        for (AnnotationType type : AnnotationType.values()) {
            //未知、回复、作废及书签标记不要出现在设置里
            if (type == AnnotationType.UNKNOWN || type == AnnotationType.REPLY || type == AnnotationType.CANCEL || type == AnnotationType.UNDO_CANCEL ||
                    type == AnnotationType.BOOK_MARK) continue;

            // The icon path is derived from the type's class name, so StickyNote gives
            // stickyNote.png. The same style is reused on the check box, the label and the
            // skip-dialog box.
            String icon = "-fx-graphic:url('/images/filepageview/annotation/" + type.getIconFileName() + "')";

            CheckBox checkBox = new CheckBox(type.getDisplayName());
            // User data links the control back to its type, and save casts it back, so it must
            // stay an AnnotationType.
            checkBox.setUserData(type);
            checkBox.setStyle(icon);
            checkBox.setMinWidth(150);
            checkBox.setSelected(commonTypes.contains(type.name()));
            // Values up to 100 (the shapes, 0 to 8) go to the first pane and the rest, such as
            // CORRECTION at 101, go to the second. The shortcut rows and skip-dialog boxes below
            // use the same split.
            if (type.getValue() <= 100)
                annotationTypeListPane1.getChildren().add(checkBox);
            else
                annotationTypeListPane2.getChildren().add(checkBox);

            //快捷键按钮
            Label nameLabel = new Label(type.getDisplayName());
            nameLabel.setStyle(icon);
            nameLabel.setMinWidth(120);
            nameLabel.setMaxWidth(1000);
            nameLabel.setMaxHeight(100);
            nameLabel.setAlignment(Pos.CENTER_RIGHT);
            KeyboardShortCutButton shortCutButton = new KeyboardShortCutButton();
            shortCutButton.setMinWidth(160);
            shortCutButton.setUserData(type);
            shortCutButton.setOnShortCutChange(this::onShortCutChange);
            // Shows the stored shortcut, which is an empty string when none was saved.
            shortCutButton.setShortCut(type.getShortCut());

            HBox shortCutRow = new HBox(10, nameLabel, shortCutButton);
            shortCutRow.setAlignment(Pos.TOP_LEFT);
            if (type.getValue() <= 100)
                shortCutListBox1.getChildren().add(shortCutRow);
            else
                shortCutListBox2.getChildren().add(shortCutRow);

            //是否跳过输入对话框
            CheckBox skipDialogCheckBox = new CheckBox(type.getDisplayName());
            skipDialogCheckBox.setUserData(type);
            skipDialogCheckBox.setStyle(icon);
            skipDialogCheckBox.setMinWidth(150);
            // Starts from the stored flag, which is false when nothing is stored.
            skipDialogCheckBox.setSelected(type.isSkipInputDialog());
            if (type.getValue() <= 100)
                skipDialogListPane1.getChildren().add(skipDialogCheckBox);
            else
                skipDialogListPane2.getChildren().add(skipDialogCheckBox);
        }
    }

    /**
     * Empty or "无" values never conflict, so any number of rows may share them.
     */
    private void onShortCutChange(KeyboardShortCutButton button, String newShortCut) {
        if (Util.isNullOrEmpty(newShortCut) || newShortCut.equals("无")) return;

        //同一个快捷键只能对应一个批注类型，所以要从其他快捷键中清除掉(将快捷键设置为“无”)
        Set<Node> nodes = shortCutRootBox.lookupAll("KeyboardShortCutButton");
        for (Node node : nodes) {
            if (node == button) continue; //不用检查自己

            KeyboardShortCutButton cb = (KeyboardShortCutButton)node;
            // For example, choosing Ctrl+3 on one row resets any other row showing Ctrl+3 to "无".
            // The change stays in the buttons until save writes it.
            if (cb.getShortCut().equals(newShortCut)) {
                cb.setShortCut("无");
            }
        }
    }

    /**
     * Writes the three setting groups and then notifies listeners. The event comes last so
     * handlers read values that are already stored.
     */
    public void save() {
        //常用批注的首选项
        StringJoiner sj = new StringJoiner(",");
        // Stores the selected types as a comma-separated list of enum names, such as
        // ELLIPSE,RECTANGLE, which is the format getCommonAnnotationTypeNames splits.
        annotationTypeRootBox
                .lookupAll("CheckBox").stream().map(n -> (CheckBox)n)
                .filter(CheckBox::isSelected)
                .map(c -> (AnnotationType)c.getUserData())
                .map(Enum::name)
                .forEach(sj::add);
        Preferences pageAnnotationPref = PreferenceManager.settingNode().node("pageAnnotation");
        pageAnnotationPref.put("commonTypes", sj.toString());

        //快捷键设置
        shortCutRootBox.lookupAll("KeyboardShortCutButton").stream().map(n -> (KeyboardShortCutButton)n)
                .forEach(c -> {
                    AnnotationType type = (AnnotationType)c.getUserData();
                    type.setShortCut(c.getShortCut());
                });

        //是否跳过输入对话框
        skipDialogRootBox.lookupAll("CheckBox").stream().map(n -> (CheckBox)n)
                .forEach(checkBox -> {
                    AnnotationType type = (AnnotationType)checkBox.getUserData();
                    type.setSkipInputDialog(checkBox.isSelected());
                });

        //发布设置更改的事件
        EventBus.getInstance().fireEvent(new AnnotationSettingChangeEvent());
    }
}

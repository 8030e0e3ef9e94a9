/*
 * Drives the annotation sidebar toolbox: the tool buttons and overflow menu, the display-option
 * check items, the annotation list, and the context-menu actions on a listed annotation. Display
 * options are stored in Preferences under keys prefixed with the toolbox id and broadcast on the
 * EventBus, so every toolbox with the same id stays in sync. Annotation changes flow back through
 * PageAnnotationEvent, whose type 0 rebuilds the list, type 1 removes one cell and type 2
 * refreshes one cell. The toolbox and its list can be detached into a floating utility window,
 * which is reopened and restored from saved geometry. Editing, cancelling, replying and deleting
 * each deactivate the active drawing tool first, then persist through PageAnnotationTool or
 * ReviseService.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.PopupButton;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerRegistration;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.event.PageStateChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationInputController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationSettingChangeEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.AnnotationType;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.CancelAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.PageAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ReplyAnnotationBase;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ReplyToAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.SelectPageAnnotationEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.UndoCancelAnnotation;
import com.galvovex.cloudplatform.client.ui.common.filepageview.annotation.ui.PageAnnotationCell;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationCache;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationDisplaySettingEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageAnnotationEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.PageBox;
import com.galvovex.cloudplatform.client.ui.common.page.PageAnnotationSupport;
import com.galvovex.cloudplatform.client.ui.common.page.PageAnnotationTool;
import com.galvovex.cloudplatform.client.ui.common.revise.ReviseService;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.proof.FilePageStateJson;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.prefs.Preferences;

import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.Label;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class PageAnnotationToolBoxController extends PageAnnotationToolBoxControllerBase {
    /**
     * Display-option toggles, each persisted under the toolbox id plus its own key and restored by
     * setToolBoxId.
     */
    @FXML
    CheckMenuItem showSnCheckBox, showRepliesCheckBox, showCommentsCheckBox, showAnnotationCheckBox, showCancelledCheckBox;
    @FXML
    PopupButton annotationSettingButton;
    @FXML
    MenuButton otherAnnotationMenuButton;
    /**
     * Hold the tool toggle buttons; both are hidden and unmanaged together whenever adding or
     * editing is not allowed.
     */
    @FXML
    FlowPane annotationToolsPane1,annotationToolsPane2;

    /**
     * Created lazily on first use by getAnnotationSettingPopup.
     */
    private AnnotationSettingPopup annotationSettingPopup;

    /**
     * Only these page schema names show the drawing tools; the list can be replaced through
     * setShowAnnotationToolsSchemaNames.
     */
    private List<String> showAnnotationToolsSchemaNames = Arrays.asList("OnePageView", "TwoPageView", "JointPageView");
    /**
     * Third condition for showing the tools, on top of permission and schema; see
     * updateAnnotationToolState.
     */
    private boolean canCurrentVersionAddOrEditAnnotations = true;

    /**
     * Every EventBus registration made in initialize, kept so dispose can remove them all.
     */
    private final List<EventListenerRegistration> eventRegList = new ArrayList<>();
    /**
     * Pages whose annotations fill the list; null yields an empty list.
     */
    private List<FilePageJson> currentPages;

    public boolean canCurrentVersionAddOrEditAnnotations() {
        return canCurrentVersionAddOrEditAnnotations;
    }

    /**
     * Re-evaluates tool visibility at once, using the schema currently shown, so the change takes
     * effect immediately.
     */
    public void setCanCurrentVersionAddOrEditAnnotations(boolean canCurrentVersionAddOrEditAnnotations) {
        this.canCurrentVersionAddOrEditAnnotations = canCurrentVersionAddOrEditAnnotations;
        updateAnnotationToolState(pageAnnotationSupport.getCurrentSchemaName());
    }

    /**
     * Takes effect at the next schema change or display-setting event, because it does not call
     * updateAnnotationToolState itself.
     */
    public void setShowAnnotationToolsSchemaNames(List<String> schemaNames) {
        this.showAnnotationToolsSchemaNames = schemaNames;
    }

    @Override
    public void setToolBoxId(AnnotationToolBoxId toolboxId) {
        // Each key below is the id's string form plus a fixed suffix, so each toolbox id keeps its
        // own options; defaults show annotations, numbers, replies and comments, and hide
        // cancelled ones.
        super.setToolBoxId(toolboxId);

        Preferences pref = PreferenceManager.settingNode();
        showAnnotationCheckBox.setSelected(pref.getBoolean(toolboxId + "showPageAnnotation", true));
        showCancelledCheckBox.setSelected(pref.getBoolean(toolboxId + "showCancelledAnnotation", false));
        showSnCheckBox.setSelected(pref.getBoolean(toolboxId + "showPageAnnotationSn", true));
        showRepliesCheckBox.setSelected(pref.getBoolean(toolboxId + "showPageAnnotationReplies", true));
        showCommentsCheckBox.setSelected(pref.getBoolean(toolboxId + "showPageAnnotationComments", true));
    }

    @FXML
    void initialize() {
        // Loads the DEFAULT id's saved options; a caller can switch ids later, which reloads the
        // check items for that id.
        setToolBoxId(AnnotationToolBoxId.DEFAULT);

        // Each tool toggle button carries its AnnotationType as user data and gets a twin MenuItem
        // in the overflow menu; updateCommonAnnotationTypes then decides which of the two is
        // visible.
        Set<Node> annotationToggleButtons = rootPane.lookupAll(".annotation_toggle_button");
        for (Node btn : annotationToggleButtons) {
            ToggleButton toggleButton = (ToggleButton) btn;
            AnnotationType type = (AnnotationType) toggleButton.getUserData();
            // The tooltip must exist here because updateAnnotationShortCuts only edits its text.
            toggleButton.setTooltip(new Tooltip(type.getDisplayName()));
            toggleButton.setStyle("-fx-graphic:url('/images/filepageview/annotation/" + type.getIconFileName() + "')");
            toggleButton.setOnAction(this::onToggleAnnotationTool);

            MenuItem menuItem = new MenuItem();
            menuItem.setText(type.getDisplayName());
            menuItem.setUserData(type);
            menuItem.setOnAction(this::onToggleAnnotationTool);
            menuItem.setStyle("-fx-graphic:url('/images/filepageview/annotation/" + type.getIconFileName() + "')");
            otherAnnotationMenuButton.getItems().add(menuItem);
        }
        // Hides the non-common types on the buttons and shows them in the menu, and the reverse
        // for common types.
        updateCommonAnnotationTypes();

        // Shortcut labels are refreshed each time the pane is attached to a scene, and again on
        // every settings change.
        rootPane.sceneProperty().addListener((InvalidationListener) observable -> {
            if (rootPane.getScene() != null) {
                updateAnnotationShortCuts();
            }
        });
        // All four listeners pass this controller as their owner, and their registrations are kept
        // for dispose.
        eventRegList.addAll(Arrays.asList(
                EventBus.getInstance().addEventListener(SelectPageAnnotationEvent.class, this::onPageAnnotationPressed, this),
                EventBus.getInstance().addEventListener(AnnotationSettingChangeEvent.class, this::onAnnotationSettingChange, this),
                EventBus.getInstance().addEventListener(PageAnnotationEvent.class, this::onPageAnnotationEvent, this),
                EventBus.getInstance().addEventListener(PageAnnotationDisplaySettingEvent.class, this::onPageAnnotationDisplaySettingEvent, this)
        ));

        // When the docked pane lands in a window and the floating window was left open for this
        // id, it is reopened on the next pulse; when the pane already sits in the floating window
        // itself, the reopen is skipped.
        FXUtil.nodeAddToWindowEvent(rootPane, () -> {
            Preferences pref = PreferenceManager.settingNode();
            if (pref.node("pageAnnotation").getBoolean(toolBoxId + "floatWindowEnabled", false)) {
                Window window = rootPane.getScene() == null ? null : rootPane.getScene().getWindow();
                // 此处如果是弹出窗就不处理该事件
                if (window != null && !(toolBoxId + "AnnotationPopupWindow").equals(window.getUserData()) && window.isShowing()) {
                    Platform.runLater(this::onAnnotationPopup);
                }
            }
        });

        // Lets code that holds only the context menu reach this controller.
        contextMenu.getProperties().put("PageAnnotationToolBoxController", this);

        // The popup content is built only when the button first asks for it.
        annotationSettingButton.setPopupContentSupplier(this::getAnnotationSettingPopup);
    }

    private Node getAnnotationSettingPopup() {
        if (annotationSettingPopup == null) {
            annotationSettingPopup = new AnnotationSettingPopup();
        }
        return annotationSettingPopup;
    }

    @Override
    protected void dispose() {
        // Detaches this controller from the EventBus; without it the listeners would keep firing
        // for a discarded toolbox.
        eventRegList.forEach(EventListenerRegistration::removeEventListener);
    }

    private void onPageAnnotationDisplaySettingEvent(PageAnnotationDisplaySettingEvent e) {
        // Only events for this toolbox id apply; other toolboxes keep their own options.
        if (toolBoxId.equals(e.getAnnotationToolBoxId())) {
            showAnnotationCheckBox.setSelected(e.isShowAnnotation());
            showCancelledCheckBox.setSelected(e.isShowCancelledAnnotation());
            showSnCheckBox.setSelected(e.isShowSn());
            showRepliesCheckBox.setSelected(e.isShowReplies());
            showCommentsCheckBox.setSelected(e.isShowComments());
            // Re-evaluates the tool panes and the floating window with the schema currently shown.
            updateAnnotationToolState(pageAnnotationSupport.getCurrentSchemaName());
        }
    }

    @Override
    public void setPageAnnotationSupport(PageAnnotationSupport pageAnnotationSupport) {
        super.setPageAnnotationSupport(pageAnnotationSupport);
        // Tool visibility follows every schema switch, because the new schema name is passed
        // straight to updateAnnotationToolState.
        this.pageAnnotationSupport.addSchemaChangeListener(this::updateAnnotationToolState);

        this.pageAnnotationSupport.addAnnotationToolTypeChangeListener(newType -> {
            Set<Node> annotationToggleButtons = rootPane.lookupAll(".annotation_toggle_button");
            // Selects only the button whose type equals the newly active tool and deselects the
            // rest, so a null type clears the selection.
            annotationToggleButtons.forEach(n -> ((ToggleButton) n).setSelected(n.getUserData() == newType));
        });
    }

    private void updateAnnotationToolState(String schemaName) {
        // Example: with permission, schema "TwoPageView" and the version flag false, annoVisible
        // is true but canAddOrEdit is false, so the tool panes hide while the floating window
        // stays shown.
        boolean annoVisible = pageAnnotationSupport.hasAnnotationAddOrEditPermission() && showAnnotationToolsSchemaNames.contains(schemaName);
        boolean canAddOrEdit = annoVisible && canCurrentVersionAddOrEditAnnotations;
        // The settings button depends on permission alone, not on schema or version.
        annotationSettingButton.setVisible(pageAnnotationSupport.hasAnnotationAddOrEditPermission());
        annotationToolsPane1.setVisible(canAddOrEdit);
        // Managed is cleared along with visible so the hidden panes take no layout space.
        annotationToolsPane1.setManaged(canAddOrEdit);
        annotationToolsPane2.setVisible(canAddOrEdit);
        annotationToolsPane2.setManaged(canAddOrEdit);
        Scene scene = annotationListBox.getScene();
        Stage stage = scene == null ? null : (Stage) scene.getWindow();
        // Only the floating window created by onAnnotationPopup is shown or hidden here; hiding it
        // this way sends no close request, so the floating flag stays set and the content stays in
        // the window.
        if (stage != null && (toolBoxId + "AnnotationPopupWindow").equals(stage.getUserData())) {
            if (!annoVisible && stage.isShowing()) {
                stage.hide();
            } else if (annoVisible && !stage.isShowing()) {
                stage.show();
            }
        }
    }

    public void onToggleAnnotationTool(ActionEvent actionEvent) {
        AnnotationType annotationType;
        // Toggle buttons are Nodes, while overflow MenuItems are not, so each source needs its own
        // cast to read the AnnotationType user data.
        if (actionEvent.getSource() instanceof Node) {
            annotationType = (AnnotationType) ((Node) actionEvent.getSource()).getUserData();
        } else  {
            annotationType = (AnnotationType) ((MenuItem) actionEvent.getSource()).getUserData();
        }

        pageAnnotationSupport.toggleAnnotationTool(toolBoxId, annotationType);
    }

    @FXML
    void onExportAnnotationReport() {
        pageAnnotationSupport.exportPageAnnotationReport(toolBoxId);
    }

    @FXML
    void onAnnotationSetting() {
        // After the popup toggles, its settings are refreshed against the button.
        annotationSettingButton.togglePopup(() -> {
            annotationSettingPopup.updateSettings(annotationSettingButton);
        });
    }

    @FXML
    void onToggleShowAnnotation() {
        Preferences pref = PreferenceManager.settingNode();
        // Each toggle handler stores only its own option, then broadcasts all five current options
        // so toolboxes with the same id copy the whole state.
        pref.putBoolean(toolBoxId + "showPageAnnotation", showAnnotationCheckBox.isSelected());

        EventBus.getInstance().fireEvent(new PageAnnotationDisplaySettingEvent(
                toolBoxId,
                showAnnotationCheckBox.isSelected(),
                showSnCheckBox.isSelected(),
                showCancelledCheckBox.isSelected(),
                showRepliesCheckBox.isSelected(),
                showCommentsCheckBox.isSelected()
        ));
    }

    @FXML
    void onToggleShowCancelledAnnotation() {
        Preferences pref = PreferenceManager.settingNode();
        // Stores the cancelled-annotation option, then broadcasts the full option set.
        pref.putBoolean(toolBoxId + "showCancelledAnnotation", showCancelledCheckBox.isSelected());

        EventBus.getInstance().fireEvent(new PageAnnotationDisplaySettingEvent(
                toolBoxId,
                showAnnotationCheckBox.isSelected(),
                showSnCheckBox.isSelected(),
                showCancelledCheckBox.isSelected(),
                showRepliesCheckBox.isSelected(),
                showCommentsCheckBox.isSelected()
        ));
    }

    @FXML
    void onToggleSn() {
        Preferences pref = PreferenceManager.settingNode();
        // Stores the sequence-number option, then broadcasts the full option set.
        pref.putBoolean(toolBoxId + "showPageAnnotationSn", showSnCheckBox.isSelected());

        EventBus.getInstance().fireEvent(new PageAnnotationDisplaySettingEvent(
                toolBoxId,
                showAnnotationCheckBox.isSelected(),
                showSnCheckBox.isSelected(),
                showCancelledCheckBox.isSelected(),
                showRepliesCheckBox.isSelected(),
                showCommentsCheckBox.isSelected()
        ));
    }

    @FXML
    void onToggleReplies() {
        Preferences pref = PreferenceManager.settingNode();
        // Stores the replies option, then broadcasts the full option set.
        pref.putBoolean(toolBoxId + "showPageAnnotationReplies", showRepliesCheckBox.isSelected());
        
        EventBus.getInstance().fireEvent(new PageAnnotationDisplaySettingEvent(
                toolBoxId,
                showAnnotationCheckBox.isSelected(),
                showSnCheckBox.isSelected(),
                showCancelledCheckBox.isSelected(),
                showRepliesCheckBox.isSelected(),
                showCommentsCheckBox.isSelected()
        ));
    }

    @FXML
    void onToggleComments() {
        Preferences pref = PreferenceManager.settingNode();
        // Stores the comments option, then broadcasts the full option set.
        pref.putBoolean(toolBoxId + "showPageAnnotationComments", showCommentsCheckBox.isSelected());
        
        EventBus.getInstance().fireEvent(new PageAnnotationDisplaySettingEvent(
                toolBoxId,
                showAnnotationCheckBox.isSelected(),
                showSnCheckBox.isSelected(),
                showCancelledCheckBox.isSelected(),
                showRepliesCheckBox.isSelected(),
                showCommentsCheckBox.isSelected()
        ));
    }

    @FXML
    void onAnnotationPopup() {
        // Geometry and the floating flag live in the "pageAnnotation" child node, unlike the
        // display options, which sit in the root settings node.
        Preferences pref = PreferenceManager.settingNode().node("pageAnnotation");
        // -1000 marks "never saved"; for example, on first use x and y stay -1000, so the window
        // keeps its default position but still takes the 350 by 500 default size.
        double x = pref.getDouble(toolBoxId + "floatWindowX", -1000);
        double y = pref.getDouble(toolBoxId + "floatWindowY", -1000);
        double w = pref.getDouble(toolBoxId + "floatWindowW", 350);
        double h = pref.getDouble(toolBoxId + "floatWindowH", 500);

        // Set before anything else so the window reopens after later attach events; a close
        // request clears it again.
        pref.putBoolean(toolBoxId + "floatWindowEnabled", true);

        Window currentWindow = rootPane.getScene() == null ? null : rootPane.getScene().getWindow();
        // When the toolbox already lives in its floating window, that window is only raised.
        if (currentWindow instanceof Stage && (toolBoxId + "AnnotationPopupWindow").equals(currentWindow.getUserData())) {
            ((Stage) currentWindow).toFront();
            return;
        }
        // Remembered so the pane can return to its docked parent once the window is closed.
        VBox oldParent = (VBox) rootPane.getParent();
        BorderPane floatWinRoot = new BorderPane();
        floatWinRoot.getStyleClass().addAll("annotation_float_window", "attribute_box");
        Stage stage = new Stage();
        // This user-data tag is how the rest of the controller recognises its own floating window.
        stage.setUserData(toolBoxId + "AnnotationPopupWindow");
        stage.initStyle(StageStyle.UTILITY);
        stage.initModality(Modality.NONE);
        // Owned by the current window, so it stays tied to that window, but it is non-modal and
        // does not block it.
        stage.initOwner(rootPane.getScene().getWindow());
        stage.setTitle("批注");
        stage.setScene(new Scene(floatWinRoot));
        stage.setResizable(true);
        if (x != -1000 && y != -1000) {
            // 仅在保存过位置时恢复窗口位置
            stage.setX(x);
            stage.setY(y);
        }
        stage.setWidth(w);
        stage.setHeight(h);
        FXUtil.addGlobalStyleSheet(stage);
        // The floating scene does not inherit the docked scene's sheets, so the global, sidebar
        // and annotation styles are added explicitly.
        stage.getScene().getStylesheets().addAll(
            Objects.requireNonNull(getClass().getResource("/css/filepageview/SideBar.css")).toExternalForm(),
            Objects.requireNonNull(getClass().getResource("/css/filepageview/annotation/PageAnnotation.css")).toExternalForm()
        );

        Node stickyNode = rootPane.lookup(".sticky_node");
        if (stickyNode != null) {
            // Clears any vertical offset so the sticky header sits at the top of the floating
            // window.
            stickyNode.setTranslateY(0);
        }
        // Moving rootPane and the list into this window removes them from their docked parents.
        floatWinRoot.setTop(rootPane);
        floatWinRoot.setCenter(new ScrollPane(annotationListBox));
        // Geometry is saved on every hide; the content is docked back only when the floating flag
        // is off, which happens only after a close request.
        stage.setOnHidden(event -> {
            pref.putDouble(toolBoxId + "floatWindowX", stage.getX());
            pref.putDouble(toolBoxId + "floatWindowY", stage.getY());
            pref.putDouble(toolBoxId + "floatWindowW", stage.getWidth());
            pref.putDouble(toolBoxId + "floatWindowH", stage.getHeight());
            if (!pref.getBoolean(toolBoxId + "floatWindowEnabled", false)) {
                oldParent.getChildren().addAll(rootPane);
                rootPane.getChildren().add(annotationListBox);
                // Puts the list back into row 1 of the docked grid and lets it grow horizontally.
                GridPane.setRowIndex(annotationListBox, 1);
                GridPane.setHgrow(annotationListBox, Priority.ALWAYS);

                // Sent behind its siblings so it does not cover the header content of the docked
                // pane.
                annotationListBox.toBack();
            }
        });
        stage.setOnCloseRequest(event -> pref.putBoolean(toolBoxId + "floatWindowEnabled", false));
        stage.show();
    }

    private void onAnnotationSettingChange(AnnotationSettingChangeEvent event) {
        // Settings can change which types are common and their shortcuts, so both views are
        // rebuilt.
        updateCommonAnnotationTypes();
        updateAnnotationShortCuts();
    }

    private void updateCommonAnnotationTypes() {
        List<String> commonAnnotationTypes = AnnotationType.getCommonAnnotationTypeNames();
        // Stays true only if every toggle button's type is common, in which case the overflow menu
        // is hidden entirely.
        boolean allCommon = true;
        Set<Node> annotationToggleButtons = rootPane.lookupAll(".annotation_toggle_button");
        for (Node btn : annotationToggleButtons) {
            ToggleButton toggleButton = (ToggleButton) btn;
            AnnotationType type = (AnnotationType) toggleButton.getUserData();
            boolean isCommonType = commonAnnotationTypes.contains(type.name());
            toggleButton.setVisible(isCommonType);
            toggleButton.setManaged(isCommonType);

            if (!isCommonType) {
                allCommon = false;
            }
        }

        FXUtil.setNodeVisibleAndManaged(!allCommon, otherAnnotationMenuButton);
        for (MenuItem item : otherAnnotationMenuButton.getItems()) {
            AnnotationType type = (AnnotationType) item.getUserData();
            boolean isCommonType = commonAnnotationTypes.contains(type.name());
            // Each menu item shows only when its type is not common, mirroring the button for the
            // same type.
            item.setVisible(!isCommonType);
        }
    }

    private void updateAnnotationShortCuts() {
        {
            Set<Node> annotationToggleButtons = rootPane.lookupAll(".annotation_toggle_button");
            for (Node btn : annotationToggleButtons) {
                ToggleButton toggleButton = (ToggleButton) btn;
                AnnotationType type = (AnnotationType) toggleButton.getUserData();
                String shortCut = type.getShortCut();
                if (!Util.isNullOrEmpty(shortCut)) {
                    // The shortcut follows the display name after four spaces in the tooltip.
                    toggleButton.getTooltip().setText(type.getDisplayName() + "    " + shortCut);
                } else {
                    toggleButton.getTooltip().setText(type.getDisplayName());
                }
            }
        }
        {
            for (MenuItem menuItem : otherAnnotationMenuButton.getItems()) {
                AnnotationType type = (AnnotationType) menuItem.getUserData();
                String shortCut = type.getShortCut();
                if (!Util.isNullOrEmpty(shortCut)) {
                    // Pads the name with full-width spaces up to eight characters so shortcuts
                    // line up; for example, a three-character name keeps five of the eight spaces
                    // before its shortcut.
                    menuItem.setText(type.getDisplayName() + "\u3000\u3000\u3000\u3000\u3000\u3000\u3000\u3000".substring(type.getDisplayName().length()) + shortCut);
                } else {
                    menuItem.setText(type.getDisplayName());
                }
            }
        }
    }
    
    @Override
    protected void editImpl() {
        // Stops any active drawing tool before the dialog, as every context-menu action that
        // edits, cancels, deletes or replies does.
        pageAnnotationSupport.deActivateTools();
        // The context menu's user data holds the cell it was opened on.
        PageAnnotationCell cell = (PageAnnotationCell) contextMenu.getUserData();
        PageAnnotation annotation = cell.getPageAnnotation();
        // Captured before editing so a failed save or a cancelled dialog can restore the
        // annotation's earlier state.
        Runnable cancelAction = annotation.getCancelAction(false);
        AnnotationInputController.showAnnotationEditDialog(
                false,
                annotationListBox.getScene().getWindow(),
                annotation,
                () -> {
                    // The true flag is passed here for an edit of an existing annotation, while
                    // new cancel and reply records pass false.
                    boolean editSuccess = PageAnnotationTool.createOrUpdatePageAnnotation(annotation, true);
                    if (!editSuccess) {
                        cancelAction.run();
                        annotation.updateStyle();
                        if (annotation.getPageBox() != null) {
                            // 强制更新批注外观
                            annotation.getPageBox().requestLayout();
                        }
                        FXUtil.showAlert(Alert.AlertType.ERROR, annotationListBox.getScene().getWindow(), "编辑页面批注失败!");
                    }
                    // Fired whether or not the save worked, so the list cell refreshes to match
                    // the annotation, edited or restored.
                    EventBus.getInstance().fireEvent(new PageAnnotationEvent(2, annotation));
                },
                () -> {
                    cancelAction.run();
                    annotation.updateStyle();
                    if (annotation.getPageBox() != null) {
                        // 强制更新批注外观
                        annotation.getPageBox().requestLayout();
                    }
                });
    }

    @FXML
    void onToggleAnnotationCancelled() {
        pageAnnotationSupport.deActivateTools();

        PageAnnotation targetAnnotation = confirmDeleteOrCancel(false);
        if (targetAnnotation != null) {
            // Cancelling and undoing are both saved as a new reply-type record pointing at the
            // target; the target's current state picks which kind.
            ReplyAnnotationBase cancelOrUndo = targetAnnotation.isCancelled() ? new UndoCancelAnnotation() : new CancelAnnotation();
            cancelOrUndo.setReplyTo(targetAnnotation.getId());
            cancelOrUndo.setCancelled(false);
            cancelOrUndo.setFileProofRecordId(targetAnnotation.getFileProofRecordId());
            cancelOrUndo.setPageNo(targetAnnotation.getPageNo());

            Preferences pref = PreferenceManager.settingNode();
            // The marker record takes the user's default line width, colour with opacity, and
            // font, with red at full opacity as the fallback colour.
            int lineWidth = pref.getInt("AnnotationDefaultLineWidth", 1);
            String color = pref.get("AnnotationDefaultColor", "#ff0000");
            double opacity = pref.getDouble("AnnotationDefaultColorOpacity", 1.0);
            String font = pref.get("AnnotationDefaultFont", PageAnnotation.DEFAULT_FONT);
            cancelOrUndo.setColor(Color.web(color, opacity));
            cancelOrUndo.setLineWidth(lineWidth);
            cancelOrUndo.setFont(font);

            boolean result = PageAnnotationTool.createOrUpdatePageAnnotation(cancelOrUndo, false);
            if (result) {
                // The local flag is flipped only after the save succeeds, then the cell is
                // refreshed through a type 2 event.
                targetAnnotation.setCancelled(!targetAnnotation.isCancelled());
                EventBus.getInstance().fireEvent(new PageAnnotationEvent(2, targetAnnotation));
            } else {
                // On failure the flag is unchanged, so the message names the action that was
                // attempted.
                String action = targetAnnotation.isCancelled() ? "撤销作废" : "作废";
                FXUtil.showAlert(Alert.AlertType.ERROR, rootPane.getScene().getWindow(), action + "失败!");
            }
        }
    }

    @Override
    protected void deleteImpl() {
        pageAnnotationSupport.deActivateTools();

        // Null means the user declined, and nothing is sent.
        PageAnnotation targetAnnotation = confirmDeleteOrCancel(true);
        if (targetAnnotation != null) {
            ReviseService reviseSvc = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
            ClientResponse<Boolean> ret = reviseSvc.deleteAnnotation(targetAnnotation.getId());
            // Code 0 counts as success; the annotation leaves the page and then the list, through
            // a type 1 event.
            if (ret != null && ret.getCode() == 0) {
                PageBox pageBox = targetAnnotation.getPageBox();
                if (pageBox != null) {
                    pageBox.removePageAnnotation(targetAnnotation);
                }
                EventBus.getInstance().fireEvent(new PageAnnotationEvent(1, targetAnnotation));
                // 服务端返回true时将页面标记为"未校对"
                if (ret.getData()) {
                    EventBus.getInstance().fireEvent(new PageStateChangedEvent(new PageStateChangedEvent.Record(
                            targetAnnotation.getFileProofRecordId(),
                            targetAnnotation.getPageNo(),
                            FilePageStateJson.UNPROOFREADING.getValue(),
                            GlobalVars.USER_NAME_PROPERTY.get()
                    )));
                }
            } else  if (ret != null && !Util.isNullOrEmpty(ret.getMessage())) {
                FXUtil.showAlert(Alert.AlertType.ERROR, annotationListBox.getScene().getWindow(), ret.getMessage());
            }
        }
    }

    @FXML
    void onReply() {
        pageAnnotationSupport.deActivateTools();

        PageAnnotationCell cell = (PageAnnotationCell) contextMenu.getUserData();
        PageAnnotation parentAnnotation = cell.getPageAnnotation();

        // A new reply linked to the selected annotation on the same proof record and page, styled
        // with the same preference defaults as cancel records.
        ReplyToAnnotation replyAnnotation = new ReplyToAnnotation();
        replyAnnotation.setReplyTo(parentAnnotation.getId());
        replyAnnotation.setCancelled(false);
        replyAnnotation.setFileProofRecordId(parentAnnotation.getFileProofRecordId());
        replyAnnotation.setPageNo(parentAnnotation.getPageNo());

        Preferences pref = PreferenceManager.settingNode();
        int lineWidth = pref.getInt("AnnotationDefaultLineWidth", 1);
        String color = pref.get("AnnotationDefaultColor", "#ff0000");
        double opacity = pref.getDouble("AnnotationDefaultColorOpacity", 1.0);
        String font = pref.get("AnnotationDefaultFont", PageAnnotation.DEFAULT_FONT);
        replyAnnotation.setColor(Color.web(color, opacity));
        replyAnnotation.setLineWidth(lineWidth);
        replyAnnotation.setFont(font);

        Window window = rootPane.getScene().getWindow();
        AnnotationInputController.showAnnotationEditDialog(
                false,
                window,
                replyAnnotation,
                () -> {
                    // On success no list event is fired here, and cancelling the dialog does
                    // nothing.
                    boolean addSuccess = PageAnnotationTool.createOrUpdatePageAnnotation(replyAnnotation, false);
                    if (!addSuccess) {
                        FXUtil.showAlert(Alert.AlertType.ERROR, window, "回复失败!");
                    }
                },
                () -> {});
    }

    private PageAnnotation confirmDeleteOrCancel(boolean delete) {
        PageAnnotationCell targetCell = (PageAnnotationCell) contextMenu.getUserData();
        PageAnnotation targetAnnotation = targetCell.getPageAnnotation();

        // A separate preview cell for the dialog, so the listed cell is never moved into it.
        PageAnnotationCell cell = new PageAnnotationCell(targetAnnotation);
        cell.setStyle("-fx-border-width: 1px;-fx-max-width:400px;");

        String operationName;
        // The verb in the prompt follows the action: deleting, cancelling an active annotation, or
        // undoing a cancelled one; a delete also gets the "to_delete" style.
        if (delete) {
            operationName = "删除";
            cell.getStyleClass().add("to_delete");
        } else if (!targetAnnotation.isCancelled()) {
            operationName = "作废";
        } else {
            operationName = "撤销作废";
        }

        VBox content = new VBox(10, new Label("确定要" + operationName + "此批注吗?"), cell);
        content.getStylesheets().add("/css/filepageview/annotation/AnnotationListCell.css");
        boolean confirmed = FXUtil.showConfirm(annotationListBox.getScene().getWindow(), "", content);
        // Returns the target only when confirmed, otherwise null, which callers treat as "do
        // nothing".
        return confirmed ? targetAnnotation : null;
    }

    @FXML
    void onRedrawAnnotation() {
        PageAnnotationCell cell = (PageAnnotationCell) contextMenu.getUserData();
        PageAnnotation annotationToRedraw = cell.getPageAnnotation();
        pageAnnotationSupport.redrawAnnotation(toolBoxId, annotationToRedraw);
        // Fires a type 2 event so the cell refreshes after redraw starts.
        EventBus.getInstance().fireEvent(new PageAnnotationEvent(2, annotationToRedraw));
    }
    @FXML
    void onAdjustAnnotation() {
        PageAnnotationCell cell = (PageAnnotationCell) contextMenu.getUserData();
        PageAnnotation annotationToAdjust = cell.getPageAnnotation();
        // Blinking is stopped before the shape is handed to the adjusting tool.
        annotationToAdjust.stopBlink();
        pageAnnotationSupport.adjustAnnotation(toolBoxId, annotationToAdjust);
    }

    @FXML
    void onCopyCorrection() {
        PageAnnotationCell cell = (PageAnnotationCell) contextMenu.getUserData();
        PageAnnotation annotation = cell.getPageAnnotation();

        Map<DataFormat, Object> content = new HashMap<>();
        // Copies only the correction text as plain text to the system clipboard.
        content.put(DataFormat.PLAIN_TEXT, annotation.getCorrection());
        Clipboard.getSystemClipboard().setContent(content);
    }

    public void setCurrentPages(List<FilePageJson> currentPages) {
        this.currentPages = currentPages;
        // Every new page set rebuilds the whole list.
        updateAnnotations();
    }

    private void updateAnnotations() {
        // The active tool is cleared because the pages it was working on may no longer be listed.
        pageAnnotationSupport.deActivateTools();
        List<PageAnnotation> annotations = new ArrayList<>();
        if (currentPages != null) {
            PageAnnotationCache pageAnnotationCache = pageAnnotationSupport.getPageAnnotationCache();
            // Annotations are gathered in page order, taking each page's order from the cache.
            for (FilePageJson page : currentPages) {
                annotations.addAll(pageAnnotationCache.getPageAnnotations(page));
            }
        }

        // Cleared before refilling so no cell from the previous pages remains.
        annotationListBox.getChildren().clear();
        for (PageAnnotation annotation : annotations) {
            addPageAnnotationToList(annotation);
        }
    }

    private void onPageAnnotationEvent(PageAnnotationEvent e) {
        // Type 0 rebuilds the list from the cache for the current pages.
        if (e.getType() == 0) {
            updateAnnotations();
        } else if (e.getType() == 1) {
            PageAnnotationCell cell = findPageAnnotationCell(e.getPageAnnotation().getId());
            if (cell != null) {
                // A reply cell is nested inside its parent annotation's cell, so the parent must
                // drop the reply too before the cell is detached.
                if (cell.getPageAnnotation() instanceof ReplyAnnotationBase) {
                    PageAnnotationCell parentCell = FXUtil.getAncestorOfClass(PageAnnotationCell.class, cell);
                    if (parentCell != null) {
                        parentCell.removeReply((ReplyAnnotationBase) cell.getPageAnnotation(), cell);
                    }
                }
                Parent parentNode = cell.getParent();
                if (parentNode != null) {
                    ((VBox)parentNode).getChildren().remove(cell);
                }
            }
        } else if (e.getType() == 2) {
            // Type 2 refreshes the matching cell in place; an id not in the list is ignored.
            PageAnnotationCell cell = findPageAnnotationCell(e.getPageAnnotation().getId());
            if (cell != null) {
                cell.update();
            }
        }
    }
}

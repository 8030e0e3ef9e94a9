/*
 * Builds the toolbar for a pixel-contrast page comparison. It turns the alignment, offset,
 * threshold, opacity, difference-colour and apply-to controls into flagged change notifications
 * for a PageCompareTarget, and converts between those controls and PixelCompareParams. The target
 * must be set through setPageCompareTarget before the controls are used, because the listeners and
 * visibility updates call it. The skipEvent flag lets the programmatic loaders change several
 * controls while sending one combined notification, or none. A Timeline can also animate the
 * opacity slider and then restore the value it had before.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.control.UnitValueField;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Unit;
import com.galvovex.cloudplatform.client.common.util.UnitValue;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.CompareRectSelectController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PageCompareTarget;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageAlignment;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PixelCompareParams;

import java.util.function.Supplier;
import java.util.prefs.Preferences;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.StringBinding;
import javafx.event.Event;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class PixelContrastControlBarController {
    @FXML
    private VBox rootPane;
    @FXML
    private Label opacityLabel;
    @FXML
    private TextField thresholdValueTextField;
    @FXML
    private Slider thresholdSlider;
    @FXML
    private Slider opacitySlider;
    @FXML
    private Tooltip opacitySliderTooltip;
    @FXML
    private AlignmentChoiceController alignChoiceController;
    @FXML
    private UnitValueField xOffsetField;
    @FXML
    private UnitValueField yOffsetField;
    @FXML
    private CheckBox diffCheckBox;
    @FXML
    private ChoiceBox<Color> diffColorChoiceBox;
    @FXML
    private SplitMenuButton autoOpacityButton;
    @FXML
    private Slider autoOpacityDurationSlider;
    @FXML
    private Slider autoOpacitySpeedSlider;
    @FXML
    private Label autoOpacitySpeedLabel;
    @FXML
    private Label autoOpacityDurationLabel;
    @FXML
    private Button selectCompareRectButton;
    @FXML
    private Label applyToLabel;
    @FXML
    private RadioButton applyToCurrentPageRadioButton;
    @FXML
    private RadioButton applyToAllPagesRadioButton;
    @FXML
    private Button autoAlignButton;

    /**
     * Opacity saved when auto-opacity starts, so that both the finish handler and stopAutoOpacity
     * can put the slider back to it.
     */
    private double oldOpacity = 0.5;
    /**
     * Non-null only while auto-opacity is playing; onAutoOpacity uses it to tell a start press
     * from a stop press.
     */
    private Timeline autoOpacityTimeline;
    /**
     * While true, onContrastOptionsChange drops notifications, so batch updates do not report each
     * field one by one.
     */
    private boolean skipEvent = false;
    private PageCompareTarget pageCompareTarget;

    /**
     * The compare-rectangle button is shown only for ProofFileController targets, which is the
     * type onSelectCompareRect casts to.
     */
    public void setPageCompareTarget(PageCompareTarget pageCompareTarget) {
        this.pageCompareTarget = pageCompareTarget;
        FXUtil.setNodeVisibleAndManaged(pageCompareTarget instanceof ProofFileController, selectCompareRectButton);
    }

    @FXML
    protected void initialize() {
        // Gives slider ticks labels only at 1.5, 1 and 0; 1.5 stands apart from the 0..1
        // percentage range, and the text field shows it as blank.
        thresholdSlider.setLabelFormatter(FXUtil.createStringConverter(n -> {
            if (n.doubleValue() == 1.5) {
                return "逐点";
            } else if (n.doubleValue() == 1) {
                return "高";
            } else if (n.doubleValue() == 0) {
                return "低";
            } else {
                return "";
            }
        }));

        alignChoiceController.setValue(PageAlignment.CENTER);
        xOffsetField.setValue(new UnitValue(0, Unit.getSystemUnit()));
        yOffsetField.setValue(new UnitValue(0, Unit.getSystemUnit()));
        xOffsetField.setMinValue(null); // 微调时可能会存在负数
        yOffsetField.setMinValue(null);

        diffColorChoiceBox.getItems().setAll(Color.RED, Color.GREEN, Color.BLUE);
        diffColorChoiceBox.setValue(Color.RED);

        diffCheckBox.selectedProperty().addListener(o -> updateControlsVisibility());

        opacitySliderTooltip.textProperty().bind(Bindings.createStringBinding(
                () -> ((int) (opacitySlider.getValue() * 100)) + "%", opacitySlider.valueProperty()));
        autoOpacitySpeedLabel.textProperty().bind(Bindings.createStringBinding(
                () -> ((int) autoOpacitySpeedSlider.getValue()) + "%", autoOpacitySpeedSlider.valueProperty()));
        autoOpacityDurationLabel.textProperty().bind(Bindings.createStringBinding(
                () -> ((int) autoOpacityDurationSlider.getValue()) + "秒", autoOpacityDurationSlider.valueProperty()));
        diffColorChoiceBox.setConverter(FXUtil.createStringConverter(obj -> {
            if (obj == Color.RED) {
                return "红色";
            } else if (obj == Color.GREEN) {
                return "绿色";
            } else {
                return "蓝色";
            }
        }));

        // Speed and duration start from stored preferences (defaults 100 and 5), and each slider
        // change hands a store of the new value to Util.requestDelayExecute with 1000.
        Preferences settingNode = PreferenceManager.settingNode();
        autoOpacitySpeedSlider.setValue(settingNode.getDouble("PageCompareAutoOpacitySpeed", 100));
        autoOpacityDurationSlider.setValue(settingNode.getDouble("PageCompareAutoOpacityDuration", 5));
        autoOpacitySpeedSlider.valueProperty().addListener(o -> {
            Util.requestDelayExecute(null, 1000, false, () -> {
                settingNode.putDouble("PageCompareAutoOpacitySpeed", autoOpacitySpeedSlider.getValue());
            });
        });
        autoOpacityDurationSlider.valueProperty().addListener(o -> {
            Util.requestDelayExecute(null, 1000, false, () -> {
                settingNode.putDouble("PageCompareAutoOpacityDuration", autoOpacityDurationSlider.getValue());
            });
        });

        // changed-field bit flags: 1 align, 2 x offset, 4 y offset, 8 threshold,
        // 16 opacity, 32 diff, 128 diff color, 256 apply-to
        alignChoiceController.valueProperty().addListener(o -> {
            onContrastOptionsChange(1);
        });
        xOffsetField.valueProperty().addListener(o -> {
            onContrastOptionsChange(2);
        });
        yOffsetField.valueProperty().addListener(o -> {
            onContrastOptionsChange(4);
        });
        opacitySlider.valueProperty().addListener(o -> {
            onContrastOptionsChange(16);
        });
        // Values from 0 to 1, or exactly 1.5, are reported with flag 8. Any other value above 1 is
        // snapped later: 1.2 becomes 1 and 1.3 becomes 1.5. The snap runs through runLater so the
        // slider is not set again inside its own change notification.
        thresholdSlider.valueProperty().addListener((obs, oldVal, newVal) -> {
            double newValue = newVal.doubleValue();
            if (!(newValue > 1 && newValue != 1.5)) {
                onContrastOptionsChange(8);
            } else {
                Platform.runLater(() -> {
                    if (newValue < 1.25) {
                        thresholdSlider.setValue(1);
                    } else {
                        thresholdSlider.setValue(1.5);
                    }
                });
            }
        });
        diffCheckBox.selectedProperty().addListener(o -> {
            onContrastOptionsChange(32);
        });
        diffColorChoiceBox.valueProperty().addListener(o -> {
            onContrastOptionsChange(128);
        });
        // Only the current-page button is watched; in a toggle group switching either way changes
        // its selected state, and the flag sent says whether all pages are chosen.
        applyToCurrentPageRadioButton.selectedProperty().addListener(o -> {
            onContrastOptionsChange(256);
        });

        initThresholdValueTextField();
    }

    /**
     * Makes the threshold text field show the slider as a whole percentage while unfocused, and
     * accept typed values while focused.
     */
    private void initThresholdValueTextField() {
        StringBinding thresholdValueBinding = Bindings.createStringBinding(() -> {
            double threshold = thresholdSlider.getValue();
            if (threshold < 0 || threshold > 1) {
                return "";
            } else {
                // Rounds half up, so 0.456 gives 45.6 + 0.5 = 46.1, which shows as 46%.
                return ((int) (threshold * 100 + 0.5)) + "%";
            }
        }, thresholdSlider.valueProperty());

        // Parses optional "%" input and clamps it to 0..100, so "73%" sets the slider to 0.73 and
        // "150" sets it to 1.0; unparsable text leaves the slider unchanged.
        Runnable parseInputThreshold = () -> {
            String input = thresholdValueTextField.getText().trim();
            if (input.endsWith("%")) {
                input = input.substring(0, input.length() - 1);
            }
            try {
                double inputVal = Double.parseDouble(input);
                inputVal = Math.min(100, Math.max(0, inputVal));
                thresholdSlider.setValue(inputVal / 100);
            } catch (NumberFormatException e) {
                // 忽略
            }
        };

        // The text is unbound on focus so the user can type, then parsed and bound again on focus
        // loss, which also replaces rejected input with the slider's value.
        thresholdValueTextField.textProperty().bind(thresholdValueBinding);
        thresholdValueTextField.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (newVal) {
                thresholdValueTextField.textProperty().unbind();
                Platform.runLater(thresholdValueTextField::selectAll);
            } else {
                parseInputThreshold.run();
                thresholdValueTextField.textProperty().bind(thresholdValueBinding);
            }
        });
        // Enter parses the text and moves focus to the slider, and that focus loss runs the parse
        // and rebind a second time.
        thresholdValueTextField.setOnAction(e -> {
            parseInputThreshold.run();
            thresholdSlider.requestFocus();
        });
    }

    /**
     * Needs pageCompareTarget to be set, because the diff checkbox listener calls this method as
     * well.
     */
    void updateControlsVisibility() {
        ContrastMode contrastMode = pageCompareTarget.getContrastMode();
        boolean overlayMode = contrastMode.isOverlayMode();
        FXUtil.setNodeVisibleAndManaged(overlayMode, opacityLabel, opacitySlider, autoOpacityButton);
        FXUtil.setNodeVisibleAndManaged(diffCheckBox.isSelected(), diffColorChoiceBox);
    }

    /**
     * changeFields is a bit mask of the flags listed in initialize; the target also learns whether
     * all pages are chosen.
     */
    private void onContrastOptionsChange(int changeFields) {
        if (!skipEvent) {
            pageCompareTarget.onContrastParamsChange(changeFields, applyToAllPagesRadioButton.isSelected());
        }
    }

    /**
     * Updates alignment and both offsets without notifying the target; offsets arrive in points
     * and are shown in the system unit.
     */
    public void setPageAlignmentParams(PageAlignmentParams pageAlignmentParams) {
        skipEvent = true;
        alignChoiceController.setValue(pageAlignmentParams.getPageAlignment());
        xOffsetField.setValue(new UnitValue(pageAlignmentParams.getPageXOffset(), Unit.PT).toSysUnitValue());
        yOffsetField.setValue(new UnitValue(pageAlignmentParams.getPageYOffset(), Unit.PT).toSysUnitValue());
        skipEvent = false;
    }

    /**
     * An unchecked diff box is reported as a transparent colour rather than as the chosen one.
     */
    public ContrastUIOptions getContrastUIOptions() {
        Color diffColor = diffCheckBox.isSelected() ? diffColorChoiceBox.getValue() : Color.TRANSPARENT;
        return new ContrastUIOptions(opacitySlider.getValue(), diffColor);
    }

    /**
     * Clicking the auto-align button runs the supplied calculator. A null result changes nothing;
     * otherwise the three fields are set silently and reported once with 7 = 1 + 2 + 4.
     */
    public void setAutoAlignPageCallback(Supplier<PageAlignmentParams> pageAlignCalculator) {
        autoAlignButton.setOnAction(event -> {
            PageAlignmentParams newPageAlignmentParams = pageAlignCalculator.get();
            if (newPageAlignmentParams != null) {
                skipEvent = true;
                alignChoiceController.setValue(newPageAlignmentParams.getPageAlignment());
                xOffsetField.setValue(new UnitValue(newPageAlignmentParams.getPageXOffset(), Unit.PT).toSysUnitValue());
                yOffsetField.setValue(new UnitValue(newPageAlignmentParams.getPageYOffset(), Unit.PT).toSysUnitValue());
                skipEvent = false;
                // align | x offset | y offset
                onContrastOptionsChange(7);
            }
        });
    }

    public void contrastModeChanged() {
        updateControlsVisibility();
    }

    /**
     * Resets alignment, offsets and diff settings silently and then reports once with 135 = 1 + 2
     * + 4 + 128; threshold, opacity and apply-to keep their values.
     */
    @FXML
    void onReset() {
        stopAutoOpacity();
        skipEvent = true;
        alignChoiceController.setValue(PageAlignment.CENTER);
        xOffsetField.setValue(new UnitValue(0, Unit.getSystemUnit()));
        yOffsetField.setValue(new UnitValue(0, Unit.getSystemUnit()));
        diffCheckBox.setSelected(true);
        diffColorChoiceBox.setValue(Color.RED);
        skipEvent = false;
        // align | x offset | y offset | diff color
        onContrastOptionsChange(135);
    }

    /**
     * Scrolling up (positive deltaY) lowers opacity by 0.2 and scrolling down raises it, clamped
     * to 0..1; for example 0.5 becomes 0.3.
     */
    @FXML
    void onOpacityScroll(ScrollEvent e) {
        double newOpacity = Math.min(1, Math.max(0, opacitySlider.getValue() - 0.2 * Math.signum(e.getDeltaY())));
        opacitySlider.setValue(newOpacity);
    }

    /**
     * Same 0.2 step as opacity, but the clamp to 1 means scrolling never reaches 1.5, and
     * scrolling down from 1.5 gives 1.
     */
    @FXML
    void onThresholdScroll(ScrollEvent e) {
        double newThreshold = Math.min(1, Math.max(0, thresholdSlider.getValue() - 0.2 * Math.signum(e.getDeltaY())));
        thresholdSlider.setValue(newThreshold);
    }

    /**
     * A press while an animation is running stops it. Otherwise one loop lasts 100/speed seconds
     * and the cycle count is duration/loop rounded, at least 1: with speed 50 and duration 5, a
     * loop is 2 s and 2.5 + 0.5 gives 2 cycles.
     */
    @FXML
    void onAutoOpacity() {
        if (autoOpacityTimeline != null) {
            stopAutoOpacity();
            return;
        }
        stopAutoOpacity();
        double oneLoopTime = 1.0 / (autoOpacitySpeedSlider.getValue() / 100.0);
        int cycleCount = Math.max(1, (int) ((autoOpacityDurationSlider.getValue() / oneLoopTime) + 0.5));
        oldOpacity = opacitySlider.getValue();
        FXUtil.addStyleClassSafe("playing", autoOpacityButton);
        // Each loop moves opacity 0 to 1 to 0. The loop is symmetric, so auto-reverse plays the
        // same shape, and every animated value fires the opacity listener with flag 16.
        autoOpacityTimeline = new Timeline(
                new KeyFrame(Duration.ZERO,
                        new KeyValue(opacitySlider.valueProperty(), 0)),
                new KeyFrame(Duration.seconds(oneLoopTime / 2),
                        new KeyValue(opacitySlider.valueProperty(), 1)),
                new KeyFrame(Duration.seconds(oneLoopTime),
                        new KeyValue(opacitySlider.valueProperty(), 0)));
        autoOpacityTimeline.setAutoReverse(true);
        autoOpacityTimeline.setCycleCount(cycleCount);
        autoOpacityTimeline.play();
        // Runs only when all cycles end by themselves; clearing the field lets the next press
        // start a new animation.
        autoOpacityTimeline.setOnFinished(e -> {
            autoOpacityTimeline = null;
            opacitySlider.setValue(oldOpacity);
            FXUtil.removeStyleClassSafe("playing", autoOpacityButton);
        });
    }

    /**
     * Timeline.stop does not run the onFinished handler, so this repeats its restore of opacity
     * and button style.
     */
    public void stopAutoOpacity() {
        if (autoOpacityTimeline != null) {
            autoOpacityTimeline.stop();
            autoOpacityTimeline = null;
            opacitySlider.setValue(oldOpacity);
            FXUtil.removeStyleClassSafe("playing", autoOpacityButton);
        }
    }

    /**
     * Loads saved params silently. The stored threshold is the inverse of the slider, so 0.27 puts
     * the slider at 0.73, and offsets are converted from points to the system unit.
     */
    public void loadCompareParams(PixelCompareParams params, boolean applyToAllPage) {
        skipEvent = true;
        thresholdSlider.setValue(1 - params.getThreshold());
        alignChoiceController.setValue(params.getPageAlignment());
        xOffsetField.setValue(new UnitValue(params.getPageXOffset(), Unit.PT).toSysUnitValue());
        yOffsetField.setValue(new UnitValue(params.getPageYOffset(), Unit.PT).toSysUnitValue());
        if (applyToAllPage) {
            applyToAllPagesRadioButton.getToggleGroup().selectToggle(applyToAllPagesRadioButton);
        } else {
            applyToAllPagesRadioButton.getToggleGroup().selectToggle(applyToCurrentPageRadioButton);
        }
        skipEvent = false;
    }

    /**
     * Null offset fields count as 0 pt. The threshold is 1 minus the slider, so slider 1 gives 0
     * and the 1.5 tick gives -0.5.
     */
    public PixelCompareParams getCurrentPixelCompareParams() {
        UnitValue xOffsetUnit = xOffsetField.getValue();
        double xOffset = xOffsetUnit == null ? 0 : xOffsetUnit.toPtValue();
        UnitValue yOffsetUnit = yOffsetField.getValue();
        double yOffset = yOffsetUnit == null ? 0 : yOffsetUnit.toPtValue();
        PixelCompareParams compareParams = new PixelCompareParams();
        compareParams.setPageAlignment(alignChoiceController.valueProperty().get());
        compareParams.setPageXOffset(xOffset);
        compareParams.setPageYOffset(yOffset);
        compareParams.setThreshold((float) (1 - thresholdSlider.getValue()));
        return compareParams;
    }

    /**
     * Only visibility changes, so the hidden controls still take up their layout space.
     */
    public void hideApplyToOptions() {
        applyToLabel.setVisible(false);
        applyToCurrentPageRadioButton.setVisible(false);
        applyToAllPagesRadioButton.setVisible(false);
    }

    /**
     * Moves the y offset by 1 when a key event has Ctrl held and by 0.1 otherwise, in the field's
     * current unit; the field must already hold a value.
     */
    public void addVerticalUnitValue(Event e) {
        double unit = (e instanceof KeyEvent) && ((KeyEvent) e).isControlDown() ? 1 : 0.1;
        UnitValue oldUnitValue = yOffsetField.getValue();
        yOffsetField.setValue(new UnitValue(oldUnitValue.getValue() + unit, oldUnitValue.getUnit()));
    }

    /**
     * Same step rule as addVerticalUnitValue, in the opposite direction.
     */
    public void subtractVerticalUnitValue(Event e) {
        double unit = (e instanceof KeyEvent) && ((KeyEvent) e).isControlDown() ? 1 : 0.1;
        UnitValue oldUnitValue = yOffsetField.getValue();
        yOffsetField.setValue(new UnitValue(oldUnitValue.getValue() - unit, oldUnitValue.getUnit()));
    }

    /**
     * Same step rule on the x offset; each change fires flag 2.
     */
    public void subtractHorizontalUnitValue(Event e) {
        double unit = (e instanceof KeyEvent) && ((KeyEvent) e).isControlDown() ? 1 : 0.1;
        UnitValue oldUnitValue = xOffsetField.getValue();
        xOffsetField.setValue(new UnitValue(oldUnitValue.getValue() - unit, oldUnitValue.getUnit()));
    }

    /**
     * Same step rule as subtractHorizontalUnitValue, in the opposite direction.
     */
    public void addHorizontalUnitValue(Event e) {
        double unit = (e instanceof KeyEvent) && ((KeyEvent) e).isControlDown() ? 1 : 0.1;
        UnitValue oldUnitValue = xOffsetField.getValue();
        xOffsetField.setValue(new UnitValue(oldUnitValue.getValue() + unit, oldUnitValue.getUnit()));
    }

    /**
     * The cast relies on setPageCompareTarget showing this button only for ProofFileController
     * targets.
     */
    @FXML
    void onSelectCompareRect() {
        ProofFileController proofFileController = (ProofFileController) pageCompareTarget;
        CompareRectSelectController.showCompareRectSelectDialog(FXUtil.getWindow(rootPane), proofFileController);
    }

    /**
     * Looks up the pane by id in the scene and adds a style class while the pointer is over the
     * button.
     */
    @FXML
    void onMouseEnterCompareRectButton() {
        Node contrastRootPane = rootPane.getScene().lookup("#contrastRootPane");
        FXUtil.addStyleClassSafe("temporary_show_page_compare_rect_shapes", contrastRootPane);
    }

    /**
     * Removes the style class that onMouseEnterCompareRectButton added.
     */
    @FXML
    void onMouseExitCompareRectButton() {
        Node contrastRootPane = rootPane.getScene().lookup("#contrastRootPane");
        FXUtil.removeStyleClassSafe("temporary_show_page_compare_rect_shapes", contrastRootPane);
    }
}

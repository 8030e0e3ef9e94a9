/*
 * Turns the control bar's opacity, diff-highlight and text-comparison options into change
 * notifications for a PageCompareTarget, and builds the parameters that target reads back. It also
 * owns a tab with a diff text list whose height the user sets by dragging a divider.
 * setPageCompareTarget must run before any listener fires, because the listeners,
 * updateControlsVisibility and getCompareParams use the target without a null check. Text
 * comparison parameters are built lazily into a cache that any option change clears.
 * loadCompareParams fills the check boxes from saved parameters without sending those change
 * notifications.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.cloudplatform.client.common.PreferenceManager;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.CompareRectSelectController;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.DiffTextListResult;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PageCompareResultManager;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare.PageCompareTarget;
import com.galvovex.cloudplatform.client.ui.common.filepageview.prooffile.ProofFileController;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.CompareRects;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PageCompareType;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareParams;
import com.galvovex.mrp.web.jsonEntity.pageCompare.TextCompareParamsSet;

import java.util.List;
import java.util.prefs.Preferences;
import java.util.stream.Collectors;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.InvalidationListener;
import javafx.beans.binding.Bindings;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Side;
import javafx.scene.Cursor;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.SplitMenuButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.util.Duration;

public class TextContrastControlBarController {

	@FXML	BorderPane rootPane;
	@FXML private Label opacityLabel;
	@FXML private Slider opacitySlider;
	@FXML private Tooltip opacitySliderTooltip;
	@FXML private CheckBox diffCheckBox;
	@FXML private SplitMenuButton autoOpacityButton;
	@FXML private Slider autoOpacityDurationSlider;
	@FXML private Slider autoOpacitySpeedSlider;
	@FXML private Label autoOpacitySpeedLabel;
	@FXML private Label autoOpacityDurationLabel;
	@FXML private Button selectCompareRectButton;

	@FXML private CheckBox ignoreSpaceCheckBox;
	@FXML private CheckBox ignoreSbcDbcCaseCheckBox;
	@FXML private CheckBox errorWordCheckCheckBox;
	@FXML private CheckBox imageCheckCheckBox;
	@FXML private CheckBox textSortCheckBox;
	@FXML private CheckBox pageRotateDetectCheckBox;
	@FXML private CheckBox fontDetectCheckBox;
	@FXML private CheckBox ocrCheckBox;

	@FXML private ContextMenu errorWordCheckThresholdContextMenu;
	@FXML private Slider errorWordCheckThresholdSlider;
	@FXML private Label errorWordCheckThresholdLabel;

	@FXML Region dividerBar;
	@FXML private TabPane tabPane;
	@FXML private Tab diffTextListTab;
	@FXML private DiffTextListController diffTextListController;

	/**
	 * Opacity saved when auto-opacity starts; it is written back to the slider when the animation
	 * finishes or is stopped.
	 */
	private double oldOpacity = 0.5;
	/**
	 * Non-null only while an auto-opacity animation runs, so onAutoOpacity uses it as its on/off
	 * state.
	 */
	private Timeline autoOpacityTimeline;

	private PageCompareTarget pageCompareTarget;
	/**
	 * Null means the next getCompareParams call rebuilds the parameters from the current controls;
	 * onCompareParamsChange and clearTextCompareParamsCache reset it.
	 */
	private TextCompareParams textCompareParamsCache = null;
	/**
	 * True while loadCompareParams sets controls, so the shared listener doesn't notify the target
	 * once per check box.
	 */
	private boolean skipEvent = false;

    /**
     * The compare-rect button is shown only for a ProofFileController target, which is what lets
     * onSelectCompareRect cast the target without a check.
     */
    public void setPageCompareTarget(PageCompareTarget pageCompareTarget) {
        this.pageCompareTarget = pageCompareTarget;
		//只显示到"校样文件对比"里
		FXUtil.setNodeVisibleAndManaged(pageCompareTarget instanceof ProofFileController, selectCompareRectButton);
    }

	@FXML
	protected void initialize() {
		// The opacity controls depend on the target's contrast mode and are refreshed here as well
		// as from contrastModeChanged.
		diffCheckBox.selectedProperty().addListener((o) -> updateControlsVisibility());
		// The slider runs from 0 to 1 and is shown as a truncated percent, e.g. 0.459 gives "45%".
		opacitySliderTooltip.textProperty().bind(Bindings.createStringBinding(
				() -> ((int)(opacitySlider.getValue() * 100)) + "%",
				opacitySlider.valueProperty()
		));

		autoOpacitySpeedLabel.textProperty().bind(Bindings.createStringBinding(
				() -> ((int)autoOpacitySpeedSlider.getValue()) + "%",
				autoOpacitySpeedSlider.valueProperty()
		));
		autoOpacityDurationLabel.textProperty().bind(Bindings.createStringBinding(
				() -> ((int)autoOpacityDurationSlider.getValue()) + "秒",
				autoOpacityDurationSlider.valueProperty()
		));

		// Speed defaults to 100 and duration to 5 seconds; the two listeners below write changes
		// back to the same keys through Util.requestDelayExecute with a 1000 delay.
		Preferences settingNode = PreferenceManager.settingNode();
		autoOpacitySpeedSlider.setValue(settingNode.getDouble("PageCompareAutoOpacitySpeed", 100));
		autoOpacityDurationSlider.setValue(settingNode.getDouble("PageCompareAutoOpacityDuration", 5));
		autoOpacitySpeedSlider.valueProperty().addListener((o) -> Util.requestDelayExecute(null, 1000, false, () ->
				settingNode.putDouble("PageCompareAutoOpacitySpeed", autoOpacitySpeedSlider.getValue())
		));
		autoOpacityDurationSlider.valueProperty().addListener((o) -> Util.requestDelayExecute(null, 1000, false, () ->
				settingNode.putDouble("PageCompareAutoOpacityDuration", autoOpacityDurationSlider.getValue())
		));

		//页面区域对比选项变化时的事件
		opacitySlider.valueProperty().addListener((o) -> onContrastUIOptionsChange(16));
		// Opacity changes pass 16 and diff toggles pass 32 as changeFields, while text option
		// changes pass 512, so the target can tell which kind of option changed.
		diffCheckBox.selectedProperty().addListener((o) -> onContrastUIOptionsChange(32));

		//乱码校正
		errorWordCheckThresholdLabel.textProperty().bind(Bindings.createStringBinding(
				() -> ((int)(double) errorWordCheckThresholdSlider.getValue()) + "%",
				errorWordCheckThresholdSlider.valueProperty()
		));
		// The check box label repeats the current sensitivity, so it stays visible after the
		// threshold menu closes.
		errorWordCheckCheckBox.textProperty().bind(Bindings.createStringBinding(
				() -> "乱码校正 (灵敏度: " + ((int)(double) errorWordCheckThresholdSlider.getValue()) + "%)",
				errorWordCheckThresholdSlider.valueProperty()
		));
		// Hovering opens the threshold menu after a 500 delay, unless it is already showing.
		errorWordCheckCheckBox.setOnMouseEntered(event -> {
			if (!errorWordCheckThresholdContextMenu.isShowing()) {
				Util.requestDelayExecute("showErrorWordCheckContextMenu", 500, true, () ->
						errorWordCheckThresholdContextMenu.show(errorWordCheckCheckBox, Side.BOTTOM, 0, 0)
				);
			}
		});

		//文本对比选项变化时的事件
		InvalidationListener l = o -> onCompareParamsChange();
		// Every text option shares one listener, so any of these changes drops the cached
		// parameters and notifies the target.
		ignoreSpaceCheckBox.selectedProperty().addListener(l);
		ignoreSbcDbcCaseCheckBox.selectedProperty().addListener(l);
		errorWordCheckCheckBox.selectedProperty().addListener(l);
		imageCheckCheckBox.selectedProperty().addListener(l);
		textSortCheckBox.selectedProperty().addListener(l);
		pageRotateDetectCheckBox.selectedProperty().addListener(l);
		fontDetectCheckBox.selectedProperty().addListener(l);
		ocrCheckBox.selectedProperty().addListener(l);
		errorWordCheckThresholdSlider.valueProperty().addListener(l);

		//diffTextListTab展开与收起
		tabPane.setPrefHeight(100);
		diffTextListTab.selectedProperty().addListener((o) -> {
			if (diffTextListTab.isSelected()) {
				dividerBar.setVisible(true);
				double diffTextListHeight = PreferenceManager.settingNode().getDouble("diffTextListHeight", 300);
				tabPane.setPrefHeight(diffTextListHeight);
			} else {
				dividerBar.setVisible(false);
				tabPane.setPrefHeight(100);
			}
		});
		diffTextListController.setInSelectedTabProperty(diffTextListTab.selectedProperty());

		dividerBar.setVisible(false);
		dividerBar.setCursor(Cursor.V_RESIZE);
		// One handler instance takes both the press and the drag events, so a drag reads the start
		// values recorded at the press.
		DividerBarEventHandler dividerBarEventHandler = new DividerBarEventHandler();
		dividerBar.addEventHandler(MouseEvent.MOUSE_PRESSED, dividerBarEventHandler);
		dividerBar.addEventHandler(MouseEvent.MOUSE_DRAGGED, dividerBarEventHandler);
	}

	public void dispose() {
		diffTextListController.dispose();
	}

	/**
	 * Only the opacity slider, its label and the auto-opacity button depend on overlay mode; the
	 * other controls stay as they are.
	 */
	void updateControlsVisibility() {
		ContrastMode contrastMode = pageCompareTarget.getContrastMode();
		boolean overlayMode = contrastMode.isOverlayMode();

        FXUtil.setNodeVisibleAndManaged(overlayMode,
				opacityLabel, opacitySlider,
				autoOpacityButton
        );
	}

	//当文本对比选项有变化时调用
	private void onCompareParamsChange() {
		// Set only inside loadCompareParams, so bulk loading triggers neither a cache reset nor a
		// recompare.
		if (skipEvent) return;
		textCompareParamsCache = null;
		pageCompareTarget.onContrastParamsChange(512, true);
	}

	//当页面对比相关的选项变化时调用
	private void onContrastUIOptionsChange(int changeFields) {
		pageCompareTarget.onContrastParamsChange(changeFields, true);
	}

	public ContrastUIOptions getContrastUIOptions() {
		// An unselected diff box yields a transparent color rather than no color, so callers
		// always receive a Color.
		Color diffColor = diffCheckBox.isSelected() ? Color.RED : Color.TRANSPARENT;
		return new ContrastUIOptions(
				opacitySlider.getValue(),
				diffColor
		);
	}

	/**
	 * Returns the same instance until the cache is cleared, so every caller between two changes
	 * shares one object.
	 */
	public TextCompareParams getCompareParams() {
		if (textCompareParamsCache == null) {
			textCompareParamsCache = new TextCompareParams();
			textCompareParamsCache.setIgnoreSpace(ignoreSpaceCheckBox.isSelected());
			textCompareParamsCache.setIgnoreSbcDbcCase(ignoreSbcDbcCaseCheckBox.isSelected());
			textCompareParamsCache.setImageCheck(imageCheckCheckBox.isSelected());
			textCompareParamsCache.setTextSort(textSortCheckBox.isSelected());
			textCompareParamsCache.setPageRotateDetect(pageRotateDetectCheckBox.isSelected());
			textCompareParamsCache.setFontDetect(fontDetectCheckBox.isSelected());
			textCompareParamsCache.setOcr(ocrCheckBox.isSelected());
			textCompareParamsCache.setErrorWordCheck(errorWordCheckCheckBox.isSelected());
			// The slider's 0–100 percent becomes a fraction, e.g. 75 gives 0.75; loadCompareParams
			// multiplies by 100 to go back.
			textCompareParamsCache.setErrorWordCheckThreshold(errorWordCheckThresholdSlider.getValue() / 100d);

			// Page ranges are set only in text mode, taken from the page numbers of the target's
			// left and right pages.
			if (pageCompareTarget.getContrastMode().isTextMode()) {
				List<ResourceFilePage> leftPages = pageCompareTarget.getLeftPages();
				List<ResourceFilePage> rightPages = pageCompareTarget.getRightPages();
				textCompareParamsCache.setSrcPageRangeByPageNoList(leftPages.stream().map(ResourceFilePage::getPageNo).collect(Collectors.toList()));
				textCompareParamsCache.setSubPageRangeByPageNoList(rightPages.stream().map(ResourceFilePage::getPageNo).collect(Collectors.toList()));
			}
		}
		return textCompareParamsCache;
	}

	public void contrastModeChanged() {
		updateControlsVisibility();
	}

	@FXML
	void onOpacityScroll(ScrollEvent e) {
		// Scrolling with positive deltaY lowers the opacity by 0.2 and negative deltaY raises it,
		// clamped to 0–1; e.g. 0.9 scrolled with negative delta gives 1.1, clamped to 1.
		double newOpacity = Math.min(1, Math.max(0, opacitySlider.getValue() - Math.signum(e.getDeltaY()) * 0.2));
		opacitySlider.setValue(newOpacity);
	}

	@FXML
	void onAutoOpacity() {
		// A click while an animation runs stops it and restores the opacity instead of starting a
		// new one.
		if (autoOpacityTimeline != null) {
			stopAutoOpacity();
			return;
		}

		stopAutoOpacity();
		// Speed is a percent of one sweep per second: 100 gives a 1 s loop and 50 a 2 s loop.
		// Cycles are duration divided by loop, rounded, with at least 1; e.g. 5 s at 50 gives 2.5
		// + 0.5, so 3 cycles.
		double oneLoopTime = 1d / (autoOpacitySpeedSlider.getValue() / 100d);
		int cycleCount = Math.max(1, (int) (autoOpacityDurationSlider.getValue() / oneLoopTime + 0.5));
		// Read before the timeline starts moving the slider, so the user's own value is what gets
		// restored.
		oldOpacity = opacitySlider.getValue();
		FXUtil.addStyleClassSafe("playing", autoOpacityButton);
		// Each cycle ramps opacity 0→1→0. The frames are symmetric, so auto-reverse cycles trace
		// the same curve.
		autoOpacityTimeline = new Timeline(
				new KeyFrame(Duration.ZERO, new KeyValue(opacitySlider.valueProperty(), 0)),
				new KeyFrame(Duration.seconds(oneLoopTime / 2), new KeyValue(opacitySlider.valueProperty(), 1)),
				new KeyFrame(Duration.seconds(oneLoopTime), new KeyValue(opacitySlider.valueProperty(), 0))
		);
		autoOpacityTimeline.setAutoReverse(true);
		autoOpacityTimeline.setCycleCount(cycleCount);
		autoOpacityTimeline.play();
		// Natural completion does the same cleanup as stopAutoOpacity, so the button loses its
		// "playing" class either way.
		autoOpacityTimeline.setOnFinished((e) -> {
			autoOpacityTimeline = null;
			opacitySlider.setValue(oldOpacity); //还原
			FXUtil.removeStyleClassSafe("playing", autoOpacityButton);
		});
	}

	/**
	 * Does nothing when no animation runs, so callers can invoke it unconditionally.
	 */
	public void stopAutoOpacity() {
		if (autoOpacityTimeline != null) {
			autoOpacityTimeline.stop();
			autoOpacityTimeline = null;
			opacitySlider.setValue(oldOpacity);
			FXUtil.removeStyleClassSafe("playing", autoOpacityButton);
		}
	}

	@FXML
	void onErrorWordCheckChange() {
		// The threshold menu is tied to the check box: selecting it opens the menu, and clearing
		// it hides the menu.
		if (errorWordCheckCheckBox.isSelected()) {
			if (!errorWordCheckThresholdContextMenu.isShowing()) {
				errorWordCheckThresholdContextMenu.show(errorWordCheckCheckBox, Side.BOTTOM, 0, 0);
			}
		} else {
			errorWordCheckThresholdContextMenu.hide();
		}
	}

	@FXML
	void onSelectCompareRect() {
		// Reached only through the button that setPageCompareTarget shows for ProofFileController
		// targets.
		ProofFileController proofFileController = (ProofFileController) pageCompareTarget;
		CompareRectSelectController.showCompareRectSelectDialog(FXUtil.getWindow(rootPane), proofFileController);
	}

	@FXML
	void onMouseEnterCompareRectButton() {
		// The style class is added to the scene node with id contrastRootPane only while the
		// pointer is over the button; the exit handler below removes it.
		Node contrastRootPane = rootPane.getScene().lookup("#contrastRootPane");
		FXUtil.addStyleClassSafe("temporary_show_page_compare_rect_shapes", contrastRootPane);
	}
	@FXML
	void onMouseExitCompareRectButton() {
		Node contrastRootPane = rootPane.getScene().lookup("#contrastRootPane");
		FXUtil.removeStyleClassSafe("temporary_show_page_compare_rect_shapes", contrastRootPane);
	}

	/**
	 * Leaves textCompareParamsCache as it was; clearTextCompareParamsCache drops it so the next
	 * getCompareParams reads the loaded values.
	 */
	public void loadCompareParams(TextCompareParams textCompareParams) {
		skipEvent = true;
		ignoreSpaceCheckBox.setSelected(textCompareParams.isIgnoreSpace());
		ignoreSbcDbcCaseCheckBox.setSelected(textCompareParams.isIgnoreSbcDbcCase());
		errorWordCheckCheckBox.setSelected(textCompareParams.isErrorWordCheck());
		imageCheckCheckBox.setSelected(textCompareParams.isImageCheck());
		textSortCheckBox.setSelected(textCompareParams.isTextSort());
		pageRotateDetectCheckBox.setSelected(textCompareParams.isPageRotateDetect());
		fontDetectCheckBox.setSelected(textCompareParams.isFontDetect());
		ocrCheckBox.setSelected(textCompareParams.isOcr());
		// The stored fraction is turned back into the slider's percent, e.g. 0.6 gives 60.
		errorWordCheckThresholdSlider.setValue(textCompareParams.getErrorWordCheckThreshold() * 100);
		skipEvent = false;
	}

	public void clearTextCompareParamsCache() {
		this.textCompareParamsCache = null;
	}

	public void loadDiffTextList(CompareRects leftCompareRects, CompareRects rightCompareRects,
								 List<ResourceFilePage> oldFilePages, List<ResourceFilePage> newFilePages,
								 PageCompareType pageCompareType, String oldProofVersion, String newProofVersion,
								 int oldFilePageCount, int newFilePageCount, int oldFileId, int newFileId, int newPageNo) {
		// The hash covers the current options and both compare-rect sets, so the result fetched
		// belongs to exactly this combination.
		TextCompareParams textCompareParams = getCompareParams();

		TextCompareParamsSet wrapper = new TextCompareParamsSet();
		wrapper.setParams(textCompareParams);
		wrapper.setOldCompareRects(leftCompareRects);
		wrapper.setNewCompareRects(rightCompareRects);
		String textCompareParamHash = wrapper.calcParamHash();

		DiffTextListResult diffTextListResult = PageCompareResultManager.getInstance()
				.downloadPageDiffListResult(pageCompareType, oldFileId, newFileId, newPageNo, textCompareParamHash);
		// The page lists, versions and counts are handed on with the result so the list can map
		// each difference back to its pages.
		diffTextListController.setDiffTextListContents(new DiffTextListContents(oldFilePages, newFilePages,
				oldProofVersion, newProofVersion, oldFilePageCount, newFilePageCount, diffTextListResult));
	}

	public void updateShowHiResPageImage() {
		diffTextListController.updateContentsView();
	}

	public void setDiffTextBoxLocateCallback(DiffBoxLocateCallback callback) {
		diffTextListController.setDiffTextBoxLocateCallback(callback);
	}

	public void selectFirstDiffItem() {
		diffTextListController.selectFirstDiffItem();
	}

	public void selectLastDiffItem() {
		diffTextListController.selectLastDiffItem();
	}

	/**
	 * Resizes the diff list by dragging the divider and stores each new height as
	 * diffTextListHeight, which the tab listener reads when it expands.
	 */
	class DividerBarEventHandler implements EventHandler<MouseEvent> {
		private double startY;
		private double startPrefHeight;

		@Override
		public void handle(MouseEvent event) {
			if (event.getEventType() == MouseEvent.MOUSE_PRESSED) {
				startY = event.getScreenY();
				startPrefHeight = tabPane.getPrefHeight();
			} else if (event.getEventType() == MouseEvent.MOUSE_DRAGGED) {
				// Dragging up (negative deltaY) grows the pane, clamped between 200 and 70% of the
				// scene height; e.g. start 300, drag up 50 gives 350, but a 400-high scene caps it
				// at 280.
				double deltaY = event.getScreenY() - startY;
				double sceneHeight = tabPane.getScene().getHeight();
				double newPrefHeight = Math.min(sceneHeight * 0.7, Math.max(200, startPrefHeight - deltaY));
				tabPane.setPrefHeight(newPrefHeight);
				// Written on every drag event, so the last position survives collapsing and
				// reopening the tab.
				PreferenceManager.settingNode().putDouble("diffTextListHeight", newPrefHeight);
			}
		}
	}
}

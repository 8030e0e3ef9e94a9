/*
 * Drives the main window header. It wires the navigation toggle buttons, the task-list button and
 * the window buttons, and keeps them in step with events on the shared EventBus. At login it shows
 * only the buttons that the client type and the user's permissions allow, picks a start page and
 * fires one UINavigationEvent. After that, user clicks fire UINavigationEvent with reload set, and
 * any UINavigationEvent from elsewhere reselects the matching button. The skipUINavEvent flag
 * keeps the controller's own selections from firing a second navigation.
 */
package com.galvovex.cloudplatform.client.ui.common.main.header;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.Permission;
import com.galvovex.cloudplatform.client.common.control.WindowButtonsController;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.event.EventListenerOwnerDefaultImpl;
import com.galvovex.cloudplatform.client.common.eventhandler.WindowDragHandler;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.login.LoginEvent;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.cloudplatform.client.ui.common.main.userinfo.UserInfoService;
import com.galvovex.cloudplatform.client.ui.common.tasklist.TaskCountChangeEvent;
import com.galvovex.cloudplatform.client.ui.common.tasklist.TaskProgressChangeEvent;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;

public class HeaderController extends EventListenerOwnerDefaultImpl {
	@FXML
	private Region logoRegion;

	@FXML
	private Label taskCountLabel;

	@FXML
	private AnchorPane header;

	@FXML
	private TitleButtonBox navBar;

	@FXML
	private WindowButtonsController windowButtonsController;

	/**
	 * Every toggle in this group is cast to TitleButton by the listeners below, so only
	 * TitleButtons may join it.
	 */
	@FXML
	private ToggleGroup navToggleGroup;

	@FXML
	private ToggleButton typesetDistributionToggleButton;

	@FXML
	private ToggleButton resourceProofToggleButton;

	@FXML
	private ToggleButton typesetDesignToggleButton;

	@FXML
	private ToggleButton printCheckButton;

	@FXML
	private ToggleButton printDistributionToggleButton;

	@FXML
	private ToggleButton materialManageToggleButton;

	@FXML
	private ToggleButton fileDownloadToggleButton;

	@FXML
	private ToggleButton processMonitorToggleButton;

	@FXML
	private ToggleButton dockingInformationProcessButton;

	@FXML
	private ToggleButton podDockingInformationProcessButton;

	@FXML
	private ToggleButton dockingManageButton;

	@FXML
	private ToggleButton typeTaskToggleGroup;

	@FXML
	private ToggleButton prePrintSheetListToggleGroup;

	@FXML
	private ToggleButton printSheetListToggleGroup;

	@FXML
	private ToggleButton fileCheckToggleButton;

	@FXML
	private ToggleButton sendBackFilesToggleButton;

	/**
	 * Shown and selected only while a UINavigationEvent carries a temporary header title; hidden
	 * by any navigation without one.
	 */
	@FXML
	private TitleButton temporaryTitleButton;

	@FXML
	private ToggleButton taskListButton;

	/**
	 * Set while the controller changes the toggle selection itself; the navToggleGroup listener
	 * returns at once while it is true, so those changes fire no navigation event.
	 */
	private boolean skipUINavEvent = false;
	/**
	 * Set while a ToggleTaskListEvent updates taskListButton; onTaskListButtonClicked fires
	 * nothing while it is true.
	 */
	private boolean skipTaskListBtnEvt = false;

	@FXML
	void initialize() {
		UserInfoService userInfoService = ServiceFactory.defaultInstance().getServiceImpl(UserInfoService.class);
		// The style class is "logo_" plus the lowercased client name, so CSS can give each client
		// type its own logo.
		logoRegion.getStyleClass().add("logo_" + GlobalVars.CLIENT_TYPE.getClientName().toLowerCase());

		windowButtonsController.setMenuButtonVisible(true);
		// On Mac only the menu button stays visible.
		if (Util.isMac()) {
			windowButtonsController.setMinimizeButtonVisible(false);
			windowButtonsController.setMaximizeButtonVisible(false);
			windowButtonsController.setCloseButtonVisible(false);
		}

		new WindowDragHandler().installOnNode(header, true);

		// UI navition toggle event
		navToggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			// Ignores selection changes made by this controller under the flag.
			if (skipUINavEvent)
				return;

			// Clicking the selected toggle clears the group's selection. The old toggle is
			// reselected under the flag, so one page always stays selected and the reselect fires
			// no event.
			if (newValue == null && oldValue != null) {
				skipUINavEvent = true;
				((Toggle) oldValue).setSelected(true);
				skipUINavEvent = false;
			} else if (newValue != null) {
				// A user's choice navigates with reload set to true.
				UIMode uiMode = ((TitleButton) newValue).getUiMode();
				EventBus.getInstance().fireEvent(new UINavigationEvent(uiMode, null, true));
			}
		});

		EventBus.getInstance().addEventListener(LoginEvent.class, event -> {
			// The selections below must not reach the toggle listener: the start page is navigated
			// once, by the event fired at the end.
			skipUINavEvent = true;
			// Buttons whose clientTypes do not include this client are hidden first; the
			// permission checks below can only change visibility further for the buttons they
			// name.
			for (Toggle toggle : navToggleGroup.getToggles()) {
				TitleButton titleButton = (TitleButton) toggle;
				if (!titleButton.showInClientType(GlobalVars.CLIENT_TYPE))
					titleButton.setVisible(false);
			}

			if (GlobalVars.isPublisherOrJournalClient()) {
				typesetDistributionToggleButton.setVisible(GlobalVars.hasPermission(Permission.出版_排版分发));
				resourceProofToggleButton.setVisible(GlobalVars.hasPermission(Permission.出版_资源审校));
				typesetDesignToggleButton.setVisible(GlobalVars.hasPermission(Permission.出版_排版设计));

				fileCheckToggleButton.setVisible(GlobalVars.hasPermission(Permission.出版_资源审查));
				fileDownloadToggleButton.setVisible(GlobalVars.hasPermission(Permission.出版_文件下载));
				processMonitorToggleButton.setVisible(GlobalVars.hasPermission(Permission.出版_生产进度));
				dockingInformationProcessButton.setVisible(GlobalVars.hasPermission(Permission.出版_对接信息处理));
				podDockingInformationProcessButton.setVisible(GlobalVars.hasPermission(Permission.出版_POD对接信息处理));
				dockingManageButton.setVisible(GlobalVars.hasPermission(Permission.出版_对接管理));
				printCheckButton.setVisible(GlobalVars.hasPermission(Permission.出版_印前审查));
				materialManageToggleButton.setVisible(GlobalVars.hasPermission(Permission.出版_材料管理));
				printDistributionToggleButton.setVisible(GlobalVars.hasPermission(Permission.出版_印刷分发));
				// This button also needs a journal client, not just the permission.
				sendBackFilesToggleButton.setVisible(GlobalVars.isJournalClient() && GlobalVars.hasPermission(Permission.期刊_退稿中心));

				// Values outside 1..8 fall back to 1. Each id selects one button, but only if the
				// user has that button's permission. For example, id 3 without that permission
				// fails every numbered branch and goes on to the permission-only branches below.
				int homePageId = GlobalVars.getHomePageId();
				if (homePageId < 1 || homePageId > 8)
					homePageId = 1;

				if (GlobalVars.hasPermission(Permission.出版_排版分发) && homePageId == 1) {
					typesetDistributionToggleButton.setSelected(true);
					// toBack moves the home button to the start of its parent's children; in a
					// TitleButtonBox that lays it out leftmost.
					typesetDistributionToggleButton.toBack();

				} else if (GlobalVars.hasPermission(Permission.出版_排版设计) && homePageId == 2) {
					typesetDesignToggleButton.setSelected(true);
					typesetDesignToggleButton.toBack();

				} else if (GlobalVars.hasPermission(Permission.出版_资源审查) && homePageId == 3) {
					fileCheckToggleButton.setSelected(true);
					fileCheckToggleButton.toBack();

				} else if (GlobalVars.hasPermission(Permission.出版_资源审校) && homePageId == 4) {
					resourceProofToggleButton.setSelected(true);
					resourceProofToggleButton.toBack();

				} else if (GlobalVars.hasPermission(Permission.出版_印刷分发) && homePageId == 5) {
					printDistributionToggleButton.setSelected(true);
					printDistributionToggleButton.toBack();

				} else if (GlobalVars.hasPermission(Permission.出版_材料管理) && homePageId == 6) {
					materialManageToggleButton.setSelected(true);
					materialManageToggleButton.toBack();

				} else if (GlobalVars.hasPermission(Permission.出版_文件下载) && homePageId == 7) {
					fileDownloadToggleButton.setSelected(true);
					fileDownloadToggleButton.toBack();

				} else if (GlobalVars.hasPermission(Permission.出版_生产进度) && homePageId == 8) {
					processMonitorToggleButton.setSelected(true);
					processMonitorToggleButton.toBack();

				} else if (GlobalVars.hasPermission(Permission.出版_印前审查)) {
					printCheckButton.setSelected(true);

				} else if (GlobalVars.hasPermission(Permission.出版_对接信息处理)) {
					dockingInformationProcessButton.setSelected(true);

				} else if (GlobalVars.hasPermission(Permission.出版_POD对接信息处理)) {
					podDockingInformationProcessButton.setSelected(true);

				} else if (GlobalVars.hasPermission(Permission.出版_对接管理)) {
					dockingManageButton.setSelected(true);

				}

			} else if (GlobalVars.isTypeSettingClient()) {
				// The typesetting client has a single navigation button, shown and selected only
				// with its permission.
				if (GlobalVars.hasPermission(Permission.排版_排版任务)) {
					typeTaskToggleGroup.setSelected(true);
					typeTaskToggleGroup.setVisible(true);
				} else {
					typeTaskToggleGroup.setVisible(false);
				}
			} else if (GlobalVars.isPrinterClient()) {
				// The pre-print list needs both its permission and the ADVANCE_DISTRIBUTE config
				// set to "1"; when both lists are allowed, the pre-print list is selected.
				boolean open = userInfoService.getApplicationConfig("ADVANCE_DISTRIBUTE").getData().equals("1");
				printSheetListToggleGroup.setVisible(GlobalVars.hasPermission(Permission.印厂_印制单));
				prePrintSheetListToggleGroup
						.setVisible(GlobalVars.hasPermission(Permission.印厂_预印单) && open);
				if (GlobalVars.hasPermission(Permission.印厂_预印单) && open) {
					prePrintSheetListToggleGroup.setSelected(true);
				} else if (GlobalVars.hasPermission(Permission.印厂_印制单)) {
					printSheetListToggleGroup.setSelected(true);
				}

			}
			// If no branch chose a page, the first visible button in group order is selected.
			if (navToggleGroup.getSelectedToggle() == null) {
				for (Toggle toggle : navToggleGroup.getToggles()) {
					TitleButton titleButton = (TitleButton) toggle;
					if (titleButton.isVisible()) {
						titleButton.setSelected(true);
						break;
					}
				}
			}
			// The task-list button shows if the user holds any one of these upload, download or
			// file permissions.
			taskListButton.setVisible(GlobalVars.hasAnyPermission(
					Permission.排版_上传制作文件,
					Permission.排版_下载素材,
					Permission.排版_文件管理,
					Permission.下载_终稿文件库,
					Permission.下载_印刷附件库,
					Permission.下载_印厂附件库,
					Permission.出版_资源审校_上传,
					Permission.出版_资源审查_上传,
					Permission.出版_排版分发_上传素材文件,
					Permission.出版_排版分发_下载,
					Permission.出版_文件下载,
					Permission.出版_排版设计,
					Permission.出版_排版设计_上传,
					Permission.出版_排版设计_上传排版附件
			));
			// Cleared before the event is fired, so that later user clicks reach the toggle
			// listener again.
			skipUINavEvent = false;
			TitleButton cur = (TitleButton) navToggleGroup.getSelectedToggle();
			// The start page navigates once, with reload false. If no button is visible, nothing
			// is selected and no navigation fires.
			if (cur != null)
				EventBus.getInstance().fireEvent(new UINavigationEvent(cur.getUiMode()));
		}, this);

		EventBus.getInstance().addEventListener(UINavigationEvent.class, event -> {
			// Keeps the header in step with navigation requested from anywhere, including events
			// this controller fires itself.
			UIMode mode = event.getUIMode();
			String tempHeaderTitle = event.getTempHeaderTitle();

			ObservableList<Toggle> toggles = navToggleGroup.getToggles();
			for (Toggle toggle : toggles) {
				TitleButton titleButton = (TitleButton) toggle;
				// The matching button is made visible even if login hid it, then selected under
				// the flag so no second navigation fires.
				if (titleButton.getUiMode() == mode) {
					skipUINavEvent = true;
					titleButton.setVisible(true);
					titleButton.setSelected(true);
					skipUINavEvent = false;
				}
			}

			// A non-null temporary title replaces the selection with the temporary button; null
			// hides it.
			if (tempHeaderTitle != null) {
				skipUINavEvent = true;
				temporaryTitleButton.setText(tempHeaderTitle);
				temporaryTitleButton.setVisible(true);
				temporaryTitleButton.setSelected(true);
				skipUINavEvent = false;
			} else {
				temporaryTitleButton.setVisible(false);
			}
		}, this);

		EventBus.getInstance().addEventListener(ToggleTaskListEvent.class, event -> {
			// onTaskListButtonClicked fires nothing while this flag is set.
			skipTaskListBtnEvt = true;
			taskListButton.setSelected(event.isShow());
			// While the task list is shown, the nav bar carries the "fade" style class.
			if (event.isShow())
				FXUtil.addStyleClassSafe("fade", navBar);
			else
				FXUtil.removeStyleClassSafe("fade", navBar);
			skipTaskListBtnEvt = false;
		}, this);

		EventBus.getInstance().addEventListener(TaskCountChangeEvent.class, event -> {
			// The count badge is hidden at zero or below.
			taskCountLabel.setText(String.valueOf(event.getTaskCount()));
			taskCountLabel.setVisible(event.getTaskCount() > 0);
		}, this);

		EventBus.getInstance().addEventListener(TaskProgressChangeEvent.class, event -> {
			// Progress is a fraction. For example, 0.375 gives 37, and the grey layer covers the
			// stripes from 37% to the right edge, leaving a striped bar over the first 37%. At
			// 0.004 the percent truncates to 0 and the style is cleared.
			if (event.getProgress() > 0 && (int) (event.getProgress() * 100) > 0) {
				int percent = (int) (event.getProgress() * 100);
				taskListButton.setStyle("-fx-background-color: linear-gradient(from 0 10px to 10px 0, repeat, #f3565d 0%, #f3565d 50%, #f46f75 51%, #f46f75 100%), linear-gradient(to right, transparent 0%, transparent "
						+ percent + "%, #f5f5f5 " + percent + "%, #f5f5f5 100%);"
						+ "-fx-text-fill: black;");
			} else {
				taskListButton.setStyle("");
			}
		}, this);

		// The badge sits left of its layout position by the button width less half its own width;
		// for example, button 80 and label 20 give −70.
		taskCountLabel.translateXProperty().bind(
				taskListButton.widthProperty().multiply(-1).add(
						taskCountLabel.widthProperty().multiply(0.5)
				)
		);
		// The same offset applies upward, using the heights.
		taskCountLabel.translateYProperty().bind(
				taskListButton.heightProperty().multiply(-1).add(
						taskCountLabel.heightProperty().multiply(0.5)
				)
		);
	}

	@FXML
	void onTaskListButtonClicked(ActionEvent event) {
		// Fires the button's new state; the ToggleTaskListEvent listener above also receives it
		// and updates the nav bar fade.
		if (!skipTaskListBtnEvt)
			EventBus.getInstance().fireEvent(new ToggleTaskListEvent(taskListButton.isSelected()));
	}
}

/*
 * Builds and refreshes one row of a file list: a first line holding a toggle button with the file
 * name, icon buttons and action hyperlinks, and a second line with the file's remark. The
 * constructor creates every control once. Status links and a status label are created only for the
 * journal client and are left null otherwise. updateFile is run at the end of construction and can
 * be run again to refresh the same node. Each run hides every action, then shows again only those
 * allowed by the file's status, the controller's UI mode and flags, and the user's permissions,
 * binding each action to a controller method called with that file.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.common.GlobalVars;
import com.galvovex.cloudplatform.client.common.Permission;
import com.galvovex.cloudplatform.client.common.PermissionCheckTool;
import com.galvovex.cloudplatform.client.common.control.SVGIconButton;
import com.galvovex.cloudplatform.client.common.control.SectionNode;
import com.galvovex.cloudplatform.client.common.event.EventBus;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.cloudplatform.client.ui.common.event.ProofFileStatusChangedEvent;
import com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare.report.ProofFileReportUtil;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.client.ProofFileReportJson;
import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;
import com.galvovex.mrp.web.jsonEntity.enumpackage.FileProofState;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.util.Collections;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ButtonBase;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.stage.Window;

//每个文件一行
class FileNode extends VBox implements SectionNode {
	private final HBox firstLineBox = new HBox(5);
	private final ToggleButton toggleButton = new ToggleButton();
	private final SVGIconButton moveUpButton;// 上移
	private final SVGIconButton moveDownButton;// 下移
	private final SVGIconButton deleteFileButton;// 删除文件
	private final SVGIconButton reCreatePdfPreview;// 重新生成预览图
	private final Hyperlink remarkLink;// 添加备注
	private final Hyperlink lookRemarkLink;// 查看备注
	private final Label remarkLabel;// 备注
	private final Hyperlink downloadLink;// 下载
	private final Hyperlink font2PathLink;// 转曲
	private final Hyperlink fileAuthorizationLink;// 授权
	private final Hyperlink fileAuthorizationHistoryLink;// 授权历史
	private final Hyperlink annotationReportLink;// 批注修改报告
	/**
	 * Null unless the journal client is running; only journal-only code paths touch it and the
	 * status links below.
	 */
	private final Label fileStateLabel;
	private final Hyperlink submitFileLink;// 提交审校
	private final Hyperlink sendBackFileLink;// 退稿
	private final Hyperlink cancelFileLink;// 作废
	private final Hyperlink feedbackFileLink;// 反馈修改
	private final Hyperlink issueFileLink;// 文件签发
	private final Hyperlink revokeFileLink;// 撤签
	private final Hyperlink restoreFileLink;// 还原
	private final Hyperlink setFileProcessedLink;// 标记为已处理

	/**
	 * Supplies the UI mode, current version, component state, report cache, filter text and flags
	 * that decide which actions show, and carries out every action.
	 */
	private final ReviseOverviewController controller;

	public FileNode(ReviseOverviewController controller, FileProofRecordJson file) {
		super(5);
		this.controller = controller;

		toggleButton.setMnemonicParsing(false);
		toggleButton.getStyleClass().add("file_toggle_button");// 在CSS
		moveUpButton = new SVGIconButton();
		moveUpButton.setIconName("icon_uparrow");
		moveUpButton.setTooltip(new Tooltip("上移"));
		moveDownButton = new SVGIconButton();
		moveDownButton.setIconName("icon_downarrow");
		moveDownButton.setTooltip(new Tooltip("下移"));
		deleteFileButton = new SVGIconButton();
		deleteFileButton.setIconName("icon_delete");
		deleteFileButton.setTooltip(new Tooltip("删除文件"));
		reCreatePdfPreview = new SVGIconButton();
		reCreatePdfPreview.setIconName("icon_refresh");
		reCreatePdfPreview.setTooltip(new Tooltip("重新生成预览图"));
		remarkLink = new Hyperlink();
		lookRemarkLink = new Hyperlink("查看备注");
		downloadLink = new Hyperlink("下载");

		firstLineBox.setAlignment(Pos.CENTER_LEFT);
		firstLineBox.setFillHeight(false);
		firstLineBox.getStyleClass().add("file_node_first_line");
		font2PathLink = new Hyperlink("转曲");
		fileAuthorizationLink = new Hyperlink("授权");
		fileAuthorizationHistoryLink = new Hyperlink("授权历史");
		annotationReportLink = new Hyperlink("批注修改报告");

		// Child order sets left-to-right order on the line; all of these start visible until
		// updateFile hides them.
		firstLineBox.getChildren().addAll(toggleButton, moveUpButton, moveDownButton, deleteFileButton,
				reCreatePdfPreview, font2PathLink, remarkLink, lookRemarkLink, downloadLink, fileAuthorizationLink,
				fileAuthorizationHistoryLink, annotationReportLink);

		if (GlobalVars.isJournalClient()) {
			fileStateLabel = new Label();
			submitFileLink = new Hyperlink("提交审校");
			sendBackFileLink = new Hyperlink("退稿");
			cancelFileLink = new Hyperlink("作废");
			feedbackFileLink = new Hyperlink("反馈修改");
			revokeFileLink = new Hyperlink("撤签");
			issueFileLink = new Hyperlink("文件签发");
			restoreFileLink = new Hyperlink("还原");
			setFileProcessedLink = new Hyperlink("标记为已处理");

			// The growing region pushes fileStateLabel to the right edge. It is not a ButtonBase,
			// so updateFile's hide loop never hides it or the label.
			Region fillSpaceRegion = new Region();
			HBox.setHgrow(fillSpaceRegion, Priority.ALWAYS);
			firstLineBox.getChildren().addAll(submitFileLink, sendBackFileLink, cancelFileLink, feedbackFileLink,
					revokeFileLink, issueFileLink, restoreFileLink, setFileProcessedLink, fillSpaceRegion,
					fileStateLabel);
		} else {
			fileStateLabel = null;
			submitFileLink = null;
			sendBackFileLink = null;
			cancelFileLink = null;
			feedbackFileLink = null;
			revokeFileLink = null;
			issueFileLink = null;
			restoreFileLink = null;
			setFileProcessedLink = null;
		}

		remarkLabel = new Label();
		remarkLabel.getStyleClass().add("remark");

		getChildren().addAll(firstLineBox, remarkLabel);
		setFillWidth(true);

		// Runs last, after every final field is assigned, because it walks firstLineBox and needs
		// all controls in place.
		updateFile(file);

	}

	/**
	 * Showing a control also makes it managed, so it takes layout space again. A null text keeps
	 * the current label, and a null action leaves the handler that updateFile has just cleared.
	 */
	private void enableAction(ButtonBase control, String text, EventHandler<ActionEvent> action) {
		control.setVisible(true);
		control.setManaged(true);
		if (text != null) {
			control.setText(text);
		}
		if (action != null) {
			control.setOnAction(action);
		}
	}

	private void enableAction(ButtonBase control, EventHandler<ActionEvent> action) {
		enableAction(control, null, action);
	}

	/**
	 * Captures ownerWindow once; the download, conversion and authorization handlers below use it
	 * as the dialog owner.
	 */
	void updateFile(FileProofRecordJson file) {
		Window ownerWindow = FXUtil.getWindow(controller.reviseOverviewRoot);

		// 修改文件名
		toggleButton.setText(file.getBookfsName());

		FileProofState fileStatus = FileProofState.valueOf(file.getFileStatus());
		if (fileStatus == FileProofState.CANCEL) {
			// A cancelled file gets a strike-through on its name; any other status removes that
			// style, so a refreshed node does not keep it.
			FXUtil.addStyleClassSafe("strike_through", toggleButton);
		} else {
			FXUtil.removeStyleClassSafe("strike_through", toggleButton);
		}

		// 禁用所有操作
		for (Node node : firstLineBox.getChildren()) {
			if (node instanceof ButtonBase && node != toggleButton) {
				node.setVisible(false);
				node.setManaged(false);
				((ButtonBase) node).setOnAction(null);
			}
		}

		// 显示备注
		remarkLabel
				.setText((file.getRemarks() != null && !file.getRemarks().equals("")) ? "备注: " + file.getRemarks() : "");
		// With no remark the label is hidden and unmanaged, so the node collapses to one line.
		FXUtil.setNodeVisibleAndManaged(!remarkLabel.getText().equals(""), remarkLabel);

		boolean fileEditActionsEnabled = controller.isFileEditActionsEnabled();
		if (fileEditActionsEnabled) {
			// Reordering is offered only while the file-name filter text is null or empty.
			if (Util.isNullOrEmpty(controller.fileNameFilterTextField.getText())) {
				enableAction(moveUpButton, event -> controller.moveFileUp(file));
				enableAction(moveDownButton, event -> controller.moveFileDown(file));
			}

			// Outside the journal client, delete and preview regeneration follow the edit flag
			// alone; in the journal client the file must also be UNCOMMITTED.
			if (!GlobalVars.isJournalClient() || fileStatus == FileProofState.UNCOMMITTED) {
				enableAction(deleteFileButton, event -> controller.deleteFile(file));
				enableAction(reCreatePdfPreview, event -> controller.reCreatePdfPreview(file));
			}
		}

		// 期刊客户端只有未提交的文件可以转曲
		if (PermissionCheckTool.hasFont2pathPermission(controller.getUIMode()) && !file.isFont2pathFlag()
				&& fileEditActionsEnabled && (!GlobalVars.isJournalClient() || fileStatus == FileProofState.UNCOMMITTED)) {
			// Shown only if the user has conversion permission for the UI mode, the file's
			// font2path flag is false, edit actions are on, and the journal UNCOMMITTED rule
			// passes.
			enableAction(font2PathLink, event -> controller.font2PathFiles(ownerWindow, Collections.singletonList(file)));
		}

		// 添加备注
		// 打开备注
		if (isRemarkEditActionsEnabled(file)) {
			// The text switches between editing and adding a remark depending on whether one
			// exists; the handler reads the link's text at click time and passes it to the
			// controller.
			enableAction(remarkLink,
					file.getRemarks() != null && !"".equals(file.getRemarks()) ? "修改备注" : "添加备注",
					event -> controller.remarkLinkAction(file, remarkLink.getText()));
		}

		// isRemarkViewActionsEnabled requires edit to be off, so at most one of the two remark
		// links appears.
		if (isRemarkViewActionsEnabled(file)) {
			enableAction(lookRemarkLink, event -> controller.lookRemarkLinkAction(file, lookRemarkLink.getText()));
		}

		// Outside the journal client any status qualifies; in the journal client only PROOFREADED
		// or PROCESSING files.
		if (controller.hasFileAuthorizationPermission() && (!GlobalVars.isJournalClient()
				|| fileStatus == FileProofState.PROOFREADED || fileStatus == FileProofState.PROCESSING)) {
			enableAction(fileAuthorizationLink, event -> controller.fileAuthorizations(ownerWindow, Collections.singletonList(file)));
		}

		if (controller.fileAuthHistoryIsVisible(file.getBookfsId())) {
			enableAction(fileAuthorizationHistoryLink, event -> controller.fileAuthorizationHistory(file));
		}

		if (GlobalVars.hasPermission(Permission.排版_下载) && controller.isFileDownloadsEnabled()) {
			// 下载
			enableAction(downloadLink, event -> controller.doDownloadFiles(ownerWindow, Collections.singletonList(file)));
		}

		// The report is looked up by file id and the current UI mode; no report means no report
		// link.
		ProofFileReportJson reportToOpen = controller.reportCache.getProofFileReportByUIMode(file.getId(),
				controller.getUIMode());
		if (reportToOpen != null) {
			ProofVersionJson currentVersion = controller.getCurrentVersion();
			// With no current version the report menu gets an empty version name.
			String proofVersionName = currentVersion == null ? "" : currentVersion.getVersionNo();
			Runnable reportOpenCallback;
			// Only for a RETURNED file in journal typeset mode is a callback handed to the report
			// menu. It asks the service to mark this file processed and fires a PROCESSED status
			// event only when the response is non-null with code 0.
			if (GlobalVars.isJournalClient() && controller.getUIMode() == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET
					&& fileStatus == FileProofState.RETURNED) {
				reportOpenCallback = () -> {
					ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
					ClientResponse<Integer> resp = reviseService
							.processedPeriodicalVersion(Collections.singletonList(file.getId()));
					if (resp != null && resp.getCode() == 0) {
						EventBus.getInstance().fireEvent(new ProofFileStatusChangedEvent(file.getId(), FileProofState.PROCESSED));
					}
				};
			} else {
				reportOpenCallback = null;
			}
			enableAction(annotationReportLink, event -> ProofFileReportUtil.showReportContextMenu(
					annotationReportLink, proofVersionName, file.getBookfsName(), reportToOpen, file, reportOpenCallback));
		}

		if(GlobalVars.isJournalClient()) {
			UIMode uiMode = controller.getUIMode();
			int componentState = controller.getComponentState();
			// False when the component is ISSUED, PRINT_PROOF or DELETE; revise-mode status
			// actions need it true.
			boolean componentNotIssued = componentState != ComponentState.ISSUED.getValue()
					&& componentState != ComponentState.PRINT_PROOF.getValue()
					&& componentState != ComponentState.DELETE.getValue();
			boolean reviseMode = uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_REVISE
					|| uiMode == UIMode.REVISE_OVERVIEW_FILE_CHECK || uiMode == UIMode.REVISE_OVERVIEW_PRINT_CHECK;
			boolean typesetMode = uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET;

			// The status label is refreshed for every journal file, whatever actions follow.
			updateFileStatusDisplay(fileStatus, uiMode);

			// 各状态下可用的操作
			if (fileStatus == FileProofState.UNCOMMITTED) {
				if (typesetMode) {
					// 未提交文件 - 显示：编校模式-提交审校
					enableAction(submitFileLink, event -> controller.submitProofFile(file));
				}
			} else if (fileStatus == FileProofState.ISSUED) {
				if (reviseMode && componentNotIssued) {
					// 已签发 - 显示：反馈模式-撤签按钮，需要“出版_文件签发_文件撤签”权限
					if (GlobalVars.hasPermission(Permission.出版_文件签发_文件撤签)) {
						enableAction(revokeFileLink, event -> controller.revokeProofFile(file));
					}
				}
			} else if (fileStatus == FileProofState.RETURNED) {
				if (typesetMode) {
					// 退回状态 - 显示：编校模式-标记为已处理
					enableAction(setFileProcessedLink, event -> controller.setProofFileProcessed(file));
				}
			} else if (fileStatus == FileProofState.SENDBACK || fileStatus == FileProofState.CANCEL) {
				// 已作废/退稿状态 - 显示：期刊客户端，反馈模式-还原按钮
				if (reviseMode && componentNotIssued) {
					enableAction(restoreFileLink, event -> controller.restoreProofFile(file));
				}
			} else if (fileStatus == FileProofState.PROOFREADED || fileStatus == FileProofState.PROCESSING) {
				// 状态为：待处理、处理中 - 反馈模式按钮
				// 退稿，有“期刊_资源审校_退稿”权限；作废，有“期刊_资源审校_作废”权限
				// 反馈修改，始终显示
				// 文件签发，有“出版_文件签发_文件撤签”权限
				if (reviseMode && componentNotIssued) {
					if (GlobalVars.hasPermission(Permission.期刊_资源审校_退稿)) {
						enableAction(sendBackFileLink, event -> controller.sendBackProofFile(file));
					}
					if (GlobalVars.hasPermission(Permission.期刊_资源审校_作废)) {
						enableAction(cancelFileLink, event -> controller.cancelProofFile(file));
					}

					enableAction(feedbackFileLink, event -> controller.feedbackProofFile(file));
					if (GlobalVars.hasPermission(Permission.出版_文件签发_文件撤签)) {
						// Issuing uses the same permission check as revoking above.
						enableAction(issueFileLink, event -> controller.issueProofFile(file));
					}
				}
			}
		}
	}

	/**
	 * Called only from the journal branch, since fileStateLabel is null otherwise. A null or ALL
	 * status clears the text. In publisher typeset mode PROOFREADED and PROCESSING both read "校对中"
	 * in black. Otherwise the enum's text shows: red for PROOFREADED, green for PROCESSING, purple
	 * for RETURNED, black for the rest. Returns its argument unchanged, and updateFile ignores it.
	 */
	private FileProofState updateFileStatusDisplay(FileProofState fileStatus, UIMode uiMode) {
		String fileStatusText = "";
		Paint fileStatusColor = Color.BLACK;
		if (fileStatus != null && fileStatus != FileProofState.ALL) {
			// 期刊客户端编校模式下，待处理和处理中都显示为校对中
			if (uiMode == UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET
					&& (fileStatus == FileProofState.PROOFREADED || fileStatus == FileProofState.PROCESSING)) {
				fileStatusText = "校对中";
				fileStatusColor = Color.BLACK;
			} else {
				fileStatusText = fileStatus.toString();
				if (fileStatus == FileProofState.PROOFREADED) {
					fileStatusColor = Color.RED;
				} else if (fileStatus == FileProofState.PROCESSING) {
					fileStatusColor = Color.GREEN;
				} else if (fileStatus == FileProofState.RETURNED) {
					fileStatusColor = Color.PURPLE;
				}
			}
		}

		fileStateLabel.setTextFill(fileStatusColor);
		fileStateLabel.setText(fileStatusText);

		return fileStatus;
	}

	@Override
	public ToggleButton getToggleButton() {
		return toggleButton;
	}

	private boolean isRemarkViewActionsEnabled(FileProofRecordJson file) {
		return controller.getUIMode() != UIMode.REVISE_OVERVIEW_TYPESETTING_FILE_COMPARE
				&& !isRemarkEditActionsEnabled(file);
	}

	/**
	 * 判断文件列表的单个文件操作栏中，备注相关的按钮是否可编辑。
	 *
	 * @param file
	 *            文件对象
	 * @return 是否可编辑备注
	 */
	protected boolean isRemarkEditActionsEnabled(FileProofRecordJson file) {
		// The checks run in order: no current version, then a non-typeset UI mode, each return
		// false before status is looked at.
		ProofVersionJson version = controller.getCurrentVersion();
		if (version == null) {
			return false;
		}

		if (controller.getUIMode() != UIMode.REVISE_OVERVIEW_TYPESETTING_TYPESET
				&& controller.getUIMode() != UIMode.REVISE_OVERVIEW_PUBLISHER_TYPESET) {
			return false;
		}

		// In the journal client only the file's own status counts: it must equal UNCOMMITTED's
		// value.
		if (GlobalVars.isJournalClient()) {
			return file.getFileStatus() == FileProofState.UNCOMMITTED.getValue();
		}

		// Otherwise edits are blocked while the version's status is ISSUED, PROOFREADING,
		// TYPESET_MANAGER_PROOF, ALREADYREFUSE or PRINT_PROOF.
		int status = version.getStatus();
		return status != ComponentState.ISSUED.getValue() && status != ComponentState.PROOFREADING.getValue()
				&& status != ComponentState.TYPESET_MANAGER_PROOF.getValue()
				&& status != ComponentState.ALREADYREFUSE.getValue() && status != ComponentState.PRINT_PROOF.getValue();
	}
}

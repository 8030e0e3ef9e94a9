/*
 * Runs a modal dialog for choosing which proof files to send back for revision. Each file row
 * shows its page counts by proof state. showFeedbackDialog loads the FXML, fills the controller
 * and, for the newest proof version when the server's version-assign setting is "1", shows the
 * next-version options. fileSelectionState holds one BooleanProperty per file, shared by the row
 * checkboxes, the header checkbox and the final selection. The dialog returns the chosen files
 * with an optional next version number, or null when cancelled.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.cloudplatform.client.common.control.CheckBoxTableCell;
import com.galvovex.cloudplatform.client.common.util.FXMLHelper;
import com.galvovex.cloudplatform.client.common.util.FXUtil;
import com.galvovex.cloudplatform.client.common.util.Util;
import com.galvovex.cloudplatform.client.service.ServiceFactory;
import com.galvovex.mrp.web.jsonEntity.client.ClientResponse;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;
import com.galvovex.mrp.web.jsonEntity.proof.ProofVersionJson;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.property.ReadOnlyStringWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Modality;
import javafx.stage.Window;
import javafx.util.Pair;

public class ProofFilesFeedbackConfirmBoxController {
	@FXML
	TableView<FileProofRecordJson> fileTableView;
	@FXML
	TableColumn<FileProofRecordJson, Boolean> selectColumn;
	@FXML
	CheckBox allCheckBox;
	@FXML
	TableColumn<FileProofRecordJson, String> fileNameColumn;
	@FXML
	TableColumn<FileProofRecordJson, String> componentNameColumn;
	@FXML
	TableColumn<FileProofRecordJson, String> proofVersionNoColumn;
	@FXML
	TableColumn<FileProofRecordJson, String> fileUploadTimeColumn;
	@FXML
	TableColumn<FileProofRecordJson, Integer> pageCountColumn;
	@FXML
	TableColumn<FileProofRecordJson, Integer> passedPageCountColumn;
	@FXML
	TableColumn<FileProofRecordJson, Integer> refusedPageCountColumn;
	@FXML
	TableColumn<FileProofRecordJson, Integer> unProofedPageCountColumn;
	@FXML
	Node nextVersionOptions;
	@FXML
	NextProofVersionOptionsController nextVersionOptionsController;

	/**
	 * Keyed by the file objects themselves. Entries exist only for files passed to setFiles, which
	 * must run before any lookup.
	 */
	private final Map<FileProofRecordJson, BooleanProperty> fileSelectionState = new HashMap<>();
	/**
	 * Set while updateHeaderCheckBox changes allCheckBox, so onAllCheckBoxAction ignores changes
	 * made by code.
	 */
	private boolean skipEvent = false;
	private String componentName;
	private String proofVersionNo;

	@FXML
	void initialize() {
		fileTableView.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		// Each cell's value is the shared property itself, not a copy, so a checkbox click and a
		// header toggle change the same state.
		selectColumn.setCellValueFactory(param -> fileSelectionState.get(param.getValue()));
		// The cell writes clicks back through setFileSelected and then calls updateHeaderCheckBox
		// to keep the header in step.
		selectColumn.setCellFactory(col -> new CheckBoxTableCell<FileProofRecordJson>(this::setFileSelected, this::updateHeaderCheckBox));
		fileNameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getBookfsName()));
		// Component name and version number are the same for every row. They are read from fields
		// that showFeedbackDialog sets before the dialog is shown.
		componentNameColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(componentName));
		proofVersionNoColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(proofVersionNo));
		// A missing create time gives an empty cell.
		fileUploadTimeColumn.setCellValueFactory(param -> new ReadOnlyStringWrapper(param.getValue().getCreateTime() == null ? null : Util.DEFAULT_DATE_TIME_FORMAT.get().format(param.getValue().getCreateTime().getTime())));
		pageCountColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(param.getValue().getPages().size()));
		// page states: 1 = not proofed, 2 = passed, 3 = refused
		passedPageCountColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(calcPageCountByState(param.getValue(), 2)));
		refusedPageCountColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(calcPageCountByState(param.getValue(), 3)));
		unProofedPageCountColumn.setCellValueFactory(param -> new ReadOnlyObjectWrapper<>(calcPageCountByState(param.getValue(), 1)));
		nextVersionOptionsController.setFileInheritOptionsVisible(false);
	}

	private int calcPageCountByState(FileProofRecordJson file, int pageState) {
		// Example: page states [2, 2, 3, 1] give 2 passed, 1 refused and 1 not proofed.
		return (int) file.getPages().stream().filter(page -> page.getPageState() == pageState).count();
	}

	private boolean isFileSelected(FileProofRecordJson file) {
		return fileSelectionState.get(file).get();
	}

	private void setFileSelected(FileProofRecordJson file, boolean sel) {
		fileSelectionState.get(file).set(sel);
	}

	private void updateHeaderCheckBox() {
		skipEvent = true;
		// The header is checked only when every row is selected. An empty table also leaves it
		// checked, because anyMatch is false.
		boolean hasNonSelectedFile = fileTableView.getItems().stream().anyMatch(file -> !isFileSelected(file));
		allCheckBox.setSelected(!hasNonSelectedFile);
		skipEvent = false;
	}

	private void toggleFilesSelection() {
		// If any file is unselected, every file is selected; otherwise every file is cleared. For
		// example, 2 of 3 selected becomes all 3 selected.
		boolean hasNonSelectedFile = fileTableView.getItems().stream().anyMatch(file -> !isFileSelected(file));

		for (FileProofRecordJson file : fileTableView.getItems()) {
			setFileSelected(file, hasNonSelectedFile);
		}
	}

	@FXML
	void onAllCheckBoxAction() {
		if (!skipEvent) {
			toggleFilesSelection();
			// Re-syncs the header from the real row state instead of trusting the checkbox's own
			// toggle.
			updateHeaderCheckBox();
		}
	}

	private void setFiles(List<FileProofRecordJson> files) {
		for (FileProofRecordJson file : files) {
			// Every file starts unselected.
			fileSelectionState.put(file, new SimpleBooleanProperty(false));
		}

		fileTableView.getItems().setAll(files);
	}

	private boolean checkFileSelection() {
		if (fileTableView.getItems().stream().noneMatch(this::isFileSelected)) {
			FXUtil.showAlert(AlertType.ERROR, FXUtil.getWindow(fileTableView), "请选择要反馈修改的文件!");
			return false;
		}

		return true;
	}

	/**
	 * Returns the selected files in table order.
	 */
	private List<FileProofRecordJson> getSelectedFiles() {
		return (List<FileProofRecordJson>) fileTableView.getItems().stream().filter(file -> fileSelectionState.get(file).get()).collect(Collectors.toList());
	}

	public static Pair<List<FileProofRecordJson>, String> showFeedbackDialog(Window ownerWindow, String componentName, String proofVersionNo, List<ProofVersionJson> proofVersions, List<FileProofRecordJson> files) {
		FXMLHelper.LoadResult loadResult = FXMLHelper.loadFXML(SubmitProofFiles.class, "/fxml/revise/ProofFilesFeedbackConfirmBox.fxml");
		ProofFilesFeedbackConfirmBoxController controller = (ProofFilesFeedbackConfirmBoxController) loadResult.getController();
		controller.setFiles(files);
		controller.proofVersionNo = proofVersionNo;
		controller.componentName = componentName;
		boolean assignNextVersion = false;

		// Next-version options apply only when the chosen version equals the first entry of
		// proofVersions, so that list must not be empty.
		if (proofVersionNo.equals(proofVersions.get(0).getVersionNo())) {
			ReviseService reviseService = ServiceFactory.defaultInstance().getServiceImpl(ReviseService.class);
			ClientResponse<String> respConfig = reviseService.getVersionAssignConfig();
			// The setting counts as on only for code 0 and data exactly "1".
			assignNextVersion = respConfig.getCode() == 0 && respConfig.getData().equals("1");
		}

		if (assignNextVersion) {
			controller.nextVersionOptionsController.setProofVersions(proofVersions);
		}

		FXUtil.setNodeVisibleAndManaged(assignNextVersion, controller.nextVersionOptions);

		// With a single file, it is preselected and the checkbox column is removed, so OK passes
		// validation without any click.
		if (files.size() == 1) {
			for (FileProofRecordJson file : files) {
				controller.fileSelectionState.get(file).set(true);
			}

			controller.fileTableView.getColumns().remove(controller.selectColumn);
		}

		Dialog<ButtonType> dialog = new Dialog<>();
		dialog.setTitle("反馈修改");
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.initOwner(ownerWindow);
		dialog.setResizable(true);
		dialog.getDialogPane().setContent(loadResult.getNode());
		dialog.getDialogPane().getButtonTypes().setAll(ButtonType.OK, ButtonType.CANCEL);
		// Consuming the OK action event keeps the dialog open while no file is selected.
		FXUtil.addButtonTypeActionEventFilter(dialog.getDialogPane(), ButtonType.OK, e -> {
			ActionEvent event = (ActionEvent) e;

			if (!controller.checkFileSelection()) {
				event.consume();
			}
		});
		Optional<ButtonType> ret = dialog.showAndWait();

		// Cancel, or closing the window, returns null instead of a pair.
		if (ret.isPresent() && ret.get() == ButtonType.OK) {
			List<FileProofRecordJson> selFiles = controller.getSelectedFiles();
			String nextVersionNo = assignNextVersion ? controller.nextVersionOptionsController.getNextVersionNo() : null;
			return new Pair<>(selFiles, nextVersionNo);
		}

		return null;
	}
}

/*
 * Opens the upload file and folder dialogs and hands back what the user picked, or null when the
 * dialog is cancelled or nothing is chosen. Every dialog comes from FileChooserManager under the
 * key "UploadFileChooser". Each successful pick records the picked file's parent folder, or the
 * chosen folder, as the initial directory for that key, so these methods share one remembered
 * location. File pickers also store the extension filter the user ended on under
 * "UploadExtensionFilter", the key that the filter lookups read. Handling of the picked files is
 * left to the calling pane.
 */
package com.galvovex.cloudplatform.client.common.control;

import com.galvovex.cloudplatform.client.common.util.FileChooserManager;

import java.io.File;
import java.util.List;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;
import javafx.stage.Window;

public class SelectLocalFiles {

	// 所有UploadExtensionFilter共享的
	private static final FileChooser.ExtensionFilter extensionFilter = FileChooserManager.getInstance().getInitialExtensionFilter(
			"UploadExtensionFilter", FileChooserManager.PICTURE_EF, FileChooserManager.TYPOGRAPHY_EF,
			FileChooserManager.PICTURE_EF, FileChooserManager.OFFICE_EF, FileChooserManager.TEXT_EF,
			FileChooserManager.ALL_EF);

	/**
	 * Multi-select dialog for proof files. PROOF_EF is passed to getFileChooser and also set as
	 * the selected filter, so the proof filter is preselected on every call.
	 */
	public static List<File> openSelectProofFilesWindow(Window window) {

		FileChooser fileChooser = FileChooserManager.getInstance().getFileChooser("UploadFileChooser",
				FileChooserManager.PROOF_EF, FileChooserManager.PROOF_EF);
		fileChooser.setTitle("上传校审文件");
		fileChooser.setSelectedExtensionFilter(FileChooserManager.PROOF_EF);
  		
		List<File> selectedFiles = fileChooser.showOpenMultipleDialog(window);
		// A cancelled dialog returns null, and an empty list is treated the same way, so callers
		// get null in both cases and never an empty list. The first file's parent becomes the next
		// initial directory.
		if (selectedFiles != null && !selectedFiles.isEmpty()) {
			// 实际处理责由具体的Pane负责
			// 更新当前SaveDir
			FileChooserManager.getInstance().setInitialDirectory("UploadFileChooser",
					selectedFiles.get(0).getParentFile());
			// The filter the user ended on is saved under the shared upload-filter key, so the
			// single-file pickers will look it up on their next call.
			FileChooserManager.getInstance().setInitialExtensionFilter("UploadExtensionFilter",
					fileChooser.getSelectedExtensionFilter());
			return selectedFiles;
		}
		return null;
	}

	/**
	 * Folder variant. The chosen folder itself is stored as the next initial directory, since
	 * there is no file whose parent could be taken.
	 */
	public static File openSelectProofFoldersWindow(Window window) {

		DirectoryChooser dirChooser = FileChooserManager.getInstance().getDirChooser("UploadFileChooser");
		dirChooser.setTitle("上传校审文件");
		File selectedFolder = dirChooser.showDialog(window);
		if (selectedFolder != null) {
			// 实际处理责由具体的Pane负责
			// 更新当前SaveDir
			FileChooserManager.getInstance().setInitialDirectory("UploadFileChooser", selectedFolder);
			return selectedFolder;
		}
		return null;
	}

	public static List<File> openSelectFilesWindow(Window window) {

		// extensionFilter was resolved once, when the class was initialised. A filter stored later
		// under "UploadExtensionFilter" therefore does not change what this method preselects,
		// whereas openSelectSingleFileWindow looks the filter up again on each call.
		FileChooser fileChooser = FileChooserManager.getInstance().getFileChooser("UploadFileChooser",
				extensionFilter, FileChooserManager.TYPOGRAPHY_EF, FileChooserManager.PICTURE_EF,
				FileChooserManager.OFFICE_EF, FileChooserManager.TEXT_EF, FileChooserManager.ALL_EF);
		fileChooser.setTitle("上传文件");
		fileChooser.setSelectedExtensionFilter(extensionFilter);

		List<File> selectedFiles = fileChooser.showOpenMultipleDialog(window);
		if (selectedFiles != null && !selectedFiles.isEmpty()) {
			// 实际处理责由具体的Pane负责
			// 更新当前SaveDir
			FileChooserManager.getInstance().setInitialDirectory("UploadFileChooser",
					selectedFiles.get(0).getParentFile());
			FileChooserManager.getInstance().setInitialExtensionFilter("UploadExtensionFilter",
					fileChooser.getSelectedExtensionFilter());
			return selectedFiles;
		}
		return null;
	}

	/**
	 * Unlike openSelectFilesWindow, this resolves the filter anew on every call and passes it only
	 * to getFileChooser, without calling setSelectedExtensionFilter. It allows a single file only.
	 */
	public static File openSelectSingleFileWindow(Window window) {

		FileChooser.ExtensionFilter proofextensionFilter = FileChooserManager.getInstance().getInitialExtensionFilter(
				"UploadExtensionFilter", FileChooserManager.TYPOGRAPHY_EF, FileChooserManager.TYPOGRAPHY_EF,
				FileChooserManager.PICTURE_EF, FileChooserManager.OFFICE_EF, FileChooserManager.TEXT_EF,
				FileChooserManager.ALL_EF);

		FileChooser fileChooser = FileChooserManager.getInstance().getFileChooser("UploadFileChooser",
				proofextensionFilter, FileChooserManager.TYPOGRAPHY_EF, FileChooserManager.PICTURE_EF,
				FileChooserManager.OFFICE_EF, FileChooserManager.TEXT_EF, FileChooserManager.ALL_EF);
		fileChooser.setTitle("上传文件");
		File selectedFile = fileChooser.showOpenDialog(window);
		if (selectedFile != null) {
			// 实际处理责由具体的Pane负责
			// 更新当前SaveDir
			FileChooserManager.getInstance().setInitialDirectory("UploadFileChooser", selectedFile.getParentFile());
			FileChooserManager.getInstance().setInitialExtensionFilter("UploadExtensionFilter",
					fileChooser.getSelectedExtensionFilter());
			return selectedFile;
		}
		return null;
	}

	/**
	 * The flag chooses the dialog. true opens a single-file chooser set up like
	 * openSelectSingleFileWindow, and false opens a folder chooser. Both use the
	 * "UploadFileChooser" directory and fall through to null when cancelled.
	 */
	public static File openReplaceSelectFileWindow(Window window, boolean file) {

		if (file) {
			FileChooser.ExtensionFilter proofextensionFilter = FileChooserManager.getInstance().getInitialExtensionFilter(
					"UploadExtensionFilter", FileChooserManager.TYPOGRAPHY_EF, FileChooserManager.TYPOGRAPHY_EF,
					FileChooserManager.PICTURE_EF, FileChooserManager.OFFICE_EF, FileChooserManager.TEXT_EF,
					FileChooserManager.ALL_EF);

			FileChooser fileChooser = FileChooserManager.getInstance().getFileChooser("UploadFileChooser",
					proofextensionFilter, FileChooserManager.TYPOGRAPHY_EF, FileChooserManager.PICTURE_EF,
					FileChooserManager.OFFICE_EF, FileChooserManager.TEXT_EF, FileChooserManager.ALL_EF);
			fileChooser.setTitle("选择包含新页面的文件");
			File selectedFile = fileChooser.showOpenDialog(window);
			if (selectedFile != null) {
				// 实际处理责由具体的Pane负责
				// 更新当前SaveDir
				FileChooserManager.getInstance().setInitialDirectory("UploadFileChooser", selectedFile.getParentFile());
				FileChooserManager.getInstance().setInitialExtensionFilter("UploadExtensionFilter",
						fileChooser.getSelectedExtensionFilter());
				return selectedFile;
			}
		} else {
			// The folder branch stores no extension filter, since a directory dialog has none.
			DirectoryChooser dirChooser = FileChooserManager.getInstance().getDirChooser("UploadFileChooser");
			dirChooser.setTitle("选择包含新页面的目录");
			File selectedFolder = dirChooser.showDialog(window);
			if (selectedFolder != null) {
				// 实际处理责由具体的Pane负责
				// 更新当前SaveDir
				FileChooserManager.getInstance().setInitialDirectory("UploadFileChooser", selectedFolder);
				return selectedFolder;
			}
		}
		return null;
	}

}

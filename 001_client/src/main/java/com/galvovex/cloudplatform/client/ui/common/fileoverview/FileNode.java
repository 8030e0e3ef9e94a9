/*
 * A list entry for a proof file: a toggle button with the file name and, under it, an indented
 * remark label. The constructor sets only the name, so the remark text is filled in by updateFile.
 * After that, the label is shown and takes layout space only when the file has remarks.
 */
package com.galvovex.cloudplatform.client.ui.common.fileoverview;

import com.galvovex.cloudplatform.client.common.control.SectionNode;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.VBox;

/**
 * 列表中的电子文件，包含显示文件名称的按钮和一个备注标签；
 * 备注标签仅在存在备注时显示。
 */
class FileNode extends VBox implements SectionNode
{
	private final ToggleButton toggleButton = new ToggleButton();
	private final Label remarkLabel;

	public FileNode(FileProofRecordJson file)
	{
		super(5);
		getChildren().add(toggleButton);
		toggleButton.setMnemonicParsing(false);
		setAlignment(Pos.CENTER_LEFT);
		setFillWidth(false);
		toggleButton.setText(file.getBookfsName());
		remarkLabel = new Label();
		remarkLabel.setStyle("-fx-padding: 0 0 0 22px");
		remarkLabel.setWrapText(true);
		remarkLabel.setMaxWidth(800);
		getChildren().addAll(remarkLabel);
	}

	@Override
	public ToggleButton getToggleButton()
	{
		return toggleButton;
	}
	
	public void updateFile(FileProofRecordJson file)
	{
		toggleButton.setText(file.getBookfsName());
		if (remarkLabel != null)
		{
			// A null or empty remark gives empty text, which then hides the label below.
			if (file.getRemarks() == null || file.getRemarks().equals(""))
				remarkLabel.setText("");
			else
				remarkLabel.setText("备注: " + file.getRemarks());
			
			// Managed follows visible, so a hidden label leaves no gap or spacing in the VBox.
			remarkLabel.setVisible(!remarkLabel.getText().equals(""));
			remarkLabel.setManaged(remarkLabel.isVisible());
		}
	}
}

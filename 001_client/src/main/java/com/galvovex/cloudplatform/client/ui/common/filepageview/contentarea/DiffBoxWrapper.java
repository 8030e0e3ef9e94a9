/*
 * Pairs a new-file diff text box with its old-file counterpart, taken from getTplBox, along with
 * an index, both files' page counts and proof version strings. Only getters are offered, so values
 * are fixed after construction. The constructor also changes the type of the old-file box, which
 * is the same object the new box returns from getTplBox.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.mrp.web.jsonEntity.pageCompare.PdfCompareDiffTextBox;

public class DiffBoxWrapper {

    public int getIndex() {
        return index;
    }

    private int index;
    private int oldFileTotalPageCount;

    private int newFileTotalPageCount;

    private String oldFileProofVersion;

    private String newFileProofVersion;

    private PdfCompareDiffTextBox oldFileDiffTextBox;

    private PdfCompareDiffTextBox newFileDiffTextBox;

    public DiffBoxWrapper(int index, int oldFileTotalPageCount, int newFileTotalPageCount, String oldFileProofVersion, String newFileProofVersion, PdfCompareDiffTextBox newFileDiffTextBox) {
        this.index = index;
        this.oldFileTotalPageCount = oldFileTotalPageCount;
        this.newFileTotalPageCount = newFileTotalPageCount;
        this.oldFileProofVersion = oldFileProofVersion;
        this.newFileProofVersion = newFileProofVersion;
        this.newFileDiffTextBox = newFileDiffTextBox;
        // The old box is shared with the new box, not copied, so setting its type below is seen
        // through either reference; newFileDiffTextBox must be non-null.
        this.oldFileDiffTextBox = newFileDiffTextBox.getTplBox();
        //更正旧文件差异框的类型
        if (this.newFileDiffTextBox.getType() == -1) {
            this.oldFileDiffTextBox.setType(1);
        } else if (this.newFileDiffTextBox.getType() == 1) {
            this.oldFileDiffTextBox.setType(-1);
        } else if (this.newFileDiffTextBox.getType() == 2) {
            this.oldFileDiffTextBox.setType(2);
        } else if (this.newFileDiffTextBox.getType() == 3) {
            this.oldFileDiffTextBox.setType(3);
        }
    }

    public int getOldFileTotalPageCount() {
        return oldFileTotalPageCount;
    }

    public int getNewFileTotalPageCount() {
        return newFileTotalPageCount;
    }

    public String getOldFileProofVersion() {
        return oldFileProofVersion;
    }

    public String getNewFileProofVersion() {
        return newFileProofVersion;
    }

    public PdfCompareDiffTextBox getOldFileDiffTextBox() {
        return oldFileDiffTextBox;
    }

    public PdfCompareDiffTextBox getNewFileDiffTextBox() {
        return newFileDiffTextBox;
    }
}

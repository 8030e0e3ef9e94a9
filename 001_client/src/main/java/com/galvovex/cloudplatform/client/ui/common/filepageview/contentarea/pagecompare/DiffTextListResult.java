/*
 * Holds a dpi value together with a list of PDF comparison diff text boxes, set and read through
 * plain accessors with no checks.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.pagecompare;

import com.galvovex.mrp.web.jsonEntity.pageCompare.PdfCompareDiffTextBox;

import java.util.List;

public class DiffTextListResult {
    private int dpi;
    private List<PdfCompareDiffTextBox> boxes;

    public int getDpi() {
        return dpi;
    }

    public void setDpi(int dpi) {
        this.dpi = dpi;
    }

    public List<PdfCompareDiffTextBox> getBoxes() {
        return boxes;
    }

    public void setBoxes(List<PdfCompareDiffTextBox> boxes) {
        this.boxes = boxes;
    }
}

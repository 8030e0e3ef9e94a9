/*
 * Callbacks that let a click on a text-comparison diff box drive the page view: locating a box on
 * a page, asking whether a page is showing, turning off split-view sync and moving between page
 * pairs.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.pageCompare.PdfCompareDefectBox;

/**
 * 文字比对差异框单击过程中与界面的接口
 */
public interface DiffBoxLocateCallback {

    void locateDiffBox(ResourceFilePage page, PdfCompareDefectBox defectBox, int overflow,
                       boolean flag, PdfCompareDefectBox oldDefectBox, PdfCompareDefectBox newDefectBox);

    boolean isPageShowing(boolean oldVersionFile, ResourceFilePage file);

    void disableSplitPageViewSync();

    void selectNextPagePair();

    void selectPrevPagePair();
}

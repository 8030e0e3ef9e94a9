/*
 * Turns a page's trim box into guide lines on a page box, clearing any old lines first. The file's
 * crop and trim boxes are used when both exist, with positions measured from the crop box's
 * lower-left corner. If either box is missing, a FilePageJson page falls back to its own box
 * bounds.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.mrp.web.jsonEntity.Box;
import com.galvovex.mrp.web.jsonEntity.client.FilePageJson;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;
import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

public class PageBoxTool {

    /**
     * @param file Maybe null.
     */
    public static void updateTrimBox(PageBox pageBox, 
            boolean showTrimBox,
            FileProofRecordJson file,
            ResourceFilePage page) {
        // Clearing happens before the flag check, so a call with showTrimBox false removes every
        // line.
        pageBox.removeAllContentAreaLines();
        if (showTrimBox) {
            double pageHeightInPt = page.getPageHeightInPt();

            if (file != null) {                
                Box cropBox = file.getCropBox(page.getPageNo());
                Box trimBox = file.getTrimBox(page.getPageNo());
                // Example: with page height 800, crop lly 0, and trim lly 10 and ury 790, the
                // horizontal lines land at 790 and 10.
                if (cropBox != null && trimBox != null) {
                    // 裁切线坐标：
                    // ycoordinate：上边最小，下边最大
                    // y.Coordinate = pageHeightInPt - (trimBox - cropBox)
                    pageBox.addContentAreaLine(true, pageHeightInPt - (trimBox.getLly() - cropBox.getLly()));
                    // ycoordinate：上边最小，下边最大
                    pageBox.addContentAreaLine(true, pageHeightInPt - (trimBox.getUry() - cropBox.getLly()));

                    pageBox.addContentAreaLine(false, trimBox.getLlx() - cropBox.getLlx());
                    pageBox.addContentAreaLine(false, trimBox.getUrx() - cropBox.getLlx());
                    // Returning here keeps the fallback from adding a second set of lines.
                    return;
                }
            }
            // Any other page type without usable file boxes ends up with no lines.
            if (page instanceof FilePageJson) {
                FilePageJson p = (FilePageJson) page;
                // ycoordinate：上边最小，下边最大
                pageBox.addContentAreaLine(true, pageHeightInPt - p.getLly());
                // ycoordinate：上边最小，下边最大
                pageBox.addContentAreaLine(true, pageHeightInPt - p.getUry());

                pageBox.addContentAreaLine(false, p.getLlx());
                pageBox.addContentAreaLine(false, p.getUrx());
            }
        }
    }
}

/*
 * Thumbnail cell for items that pair a ModifyType with a page; a DELETE key draws a red cross over
 * the thumbnail, and a null pair leaves the cell blank.
 */
package com.galvovex.cloudplatform.client.ui.common.pagerecombine;

import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import javafx.util.Pair;

class PageThumbnailCellWithDeleteLine<S> extends PageThumbnailCellBase<S, Pair<ModifyType, ResourceFilePage>>
{
    @Override
    protected ModifyType getModifyType(Pair<ModifyType, ResourceFilePage> item)
    {
        return item == null ? null : item.getKey();
    }

    @Override
    protected ResourceFilePage getPage(Pair<ModifyType, ResourceFilePage> item)
    {
        return item == null ? null : item.getValue();
    }
}

/*
 * Thumbnail cell whose item is the page itself; its modify type is always null, so the red delete
 * cross is never shown.
 */
package com.galvovex.cloudplatform.client.ui.common.pagerecombine;

import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

class PageThumbnailCell<S> extends PageThumbnailCellBase<S, ResourceFilePage>
{
    @Override
    protected ModifyType getModifyType(ResourceFilePage item)
    {
        return null;
    }

    @Override
    protected ResourceFilePage getPage(ResourceFilePage item)
    {
        return item;
    }
}

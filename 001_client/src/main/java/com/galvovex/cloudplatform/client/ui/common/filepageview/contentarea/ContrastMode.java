/*
 * Six compare modes, each pairing a source (material, pixel or text) with a layout (split or
 * overlay). Each constant answers true to one source test and one layout test. getPageCompareType
 * maps the source part to PageCompareType.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea;

import com.galvovex.mrp.web.jsonEntity.pageCompare.PageCompareType;

public enum ContrastMode {
    MATERIAL_SPLIT, MATERIAL_OVERLAY, PIXEL_SPLIT, PIXEL_OVERLAY, TEXT_SPLIT, TEXT_OVERLAY;

    public boolean isMaterialMode() {
        return this == MATERIAL_OVERLAY || this == MATERIAL_SPLIT;
    }

    public boolean isTextMode() {
        return this == TEXT_OVERLAY || this == TEXT_SPLIT;
    }

    public boolean isPixelMode() {
        return this == PIXEL_OVERLAY || this == PIXEL_SPLIT;
    }

    public boolean isOverlayMode() {
        return this == TEXT_OVERLAY || this == PIXEL_OVERLAY || this == MATERIAL_OVERLAY;
    }

    public boolean isSplitMode() {
        return this == TEXT_SPLIT || this == PIXEL_SPLIT || this == MATERIAL_SPLIT;
    }

    /**
     * Material modes fall through to MATERIAL, as neither the text nor the pixel test matches
     * them.
     */
    public PageCompareType getPageCompareType() {
        if (isTextMode()) {
            return PageCompareType.TEXT;
        } else if (isPixelMode()) {
            return PageCompareType.PIXEL;
        } else {
            return PageCompareType.MATERIAL;
        }
    }
}

/*
 * Holds the outcome of comparing two page images: an integer outcome code, up to two thumbnails,
 * and a difference count for each side. Instances are immutable. The static icons are loaded once,
 * when the class is initialised, from classpath resources.
 */
package com.galvovex.cloudplatform.client.ui.common.filepageview.contentarea.compare;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.scene.image.Image;

/**
 * 比较两个页面图像的结果。
 */
class CompareResult {
    /**
     * These are outcome codes stored in value. Callers compare getValue() against these constants,
     * as PageCell does with DIFFERENT.
     */
    static final int RIGHT_ONLY = 1;
    static final int LEFT_ONLY = 2;
    static final int SAME = 3;
    static final int DIFFERENT = 4;
    static final int ALL_NULL = 5;

    static final Image SAME_ICON = new Image(CompareResult.class.getResourceAsStream("/images/filepageview/compare/same.png"));

    static final Image ERROR_ICON = new Image(CompareResult.class.getResourceAsStream("/images/filepageview/compare/compare_error.png"));

    private final int value;
    private final Image thumbnail1;
    private final Image thumbnail2;
    private final Number leftPageDiffCount;
    private final Number rightPageDiffCount;

    /**
     * This is the single-thumbnail form, and it leaves thumbnail2 null.
     */
    CompareResult(int value, Image thumbnail1, Number leftPageDiffCount, Number rightPageDiffCount) {
        this.value = value;
        this.thumbnail1 = thumbnail1;
        this.thumbnail2 = null;
        this.leftPageDiffCount = leftPageDiffCount;
        this.rightPageDiffCount = rightPageDiffCount;
    }

    CompareResult(int value, Image thumbnail1, Image thumbnail2, Number leftPageDiffCount, Number rightPageDiffCount) {
        this.value = value;
        this.thumbnail1 = thumbnail1;
        this.thumbnail2 = thumbnail2;
        this.leftPageDiffCount = leftPageDiffCount;
        this.rightPageDiffCount = rightPageDiffCount;
    }

    public int getValue() {
        return value;
    }
    /**
     * Returns null when there are no thumbnails. Otherwise it returns a one-element list of
     * whichever thumbnail is set, or both thumbnails with thumbnail1 first.
     */
    public List<Image> getThumbnails() {
        if (thumbnail1 == null && thumbnail2 == null) {
            return null;
        } else if (thumbnail1 == null || thumbnail2 == null) {
            return thumbnail1 != null ? Collections.singletonList(thumbnail1) : Collections.singletonList(thumbnail2);
        } else {
            return Arrays.asList(thumbnail1, thumbnail2);
        }
    }
    public Number getLeftPageDiffCount() { return leftPageDiffCount; }
    public Number getRightPageDiffCount() { return rightPageDiffCount; }
}

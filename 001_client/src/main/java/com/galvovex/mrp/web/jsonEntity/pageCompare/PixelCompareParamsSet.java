/*
 * Resolves pixel-compare settings for a page pair through a three-level fallback: the pair's own
 * entry, then the common "0_0" entry, then a fresh default object. It also holds the compare
 * rectangles of both files, which may be null.
 */
package com.galvovex.mrp.web.jsonEntity.pageCompare;

import java.util.Collections;
import java.util.Map;

/**
 * 两个文件之间的像素比对参数集合：以"旧版页码_新版页码"为键的各页面对参数，"0_0" 为所有页通用参数，
 * 以及两个文件的比对区域。
 */
public class PixelCompareParamsSet {
    private static final String COMMON_PARAMS_KEY = "0_0";

    private final Map<String, PixelCompareParams> paramsMap;
    private final CompareRects oldCompareRects;
    private final CompareRects newCompareRects;

    /**
     * 所有页面对都使用 commonParams，无比对区域。
     */
    public PixelCompareParamsSet(PixelCompareParams commonParams) {
        // Collections.singletonMap is immutable, so this set can never gain per-pair entries.
        this(Collections.singletonMap(COMMON_PARAMS_KEY, commonParams), null, null);
    }

    public PixelCompareParamsSet(Map<String, PixelCompareParams> paramsMap, CompareRects oldCompareRects,
                                 CompareRects newCompareRects) {
        // A null map becomes an empty map, so lookups fall through to defaults instead of failing.
        this.paramsMap = paramsMap == null ? Collections.emptyMap() : paramsMap;
        this.oldCompareRects = oldCompareRects;
        this.newCompareRects = newCompareRects;
    }

    /**
     * @return 该页面对的参数；没有时为通用参数，再没有时为默认参数
     */
    public PixelCompareParams getCompareParams(int oldPageNo, int newPageNo) {
        // The key joins the page numbers with an underscore. For example, old page 3 and new page
        // 4 look up "3_4".
        PixelCompareParams params = paramsMap.get(oldPageNo + "_" + newPageNo);
        if (params == null) {
            params = paramsMap.get(COMMON_PARAMS_KEY);
        }
        if (params == null) {
            // The fresh object is neither stored nor shared. Changes to it are lost, and it takes
            // whatever default threshold is current.
            params = new PixelCompareParams();
        }
        return params;
    }

    /**
     * 是否有该页面对专有的参数（通用参数不算）。
     */
    public boolean hasCompareParams(int oldPageNo, int newPageNo) {
        String key = oldPageNo + "_" + newPageNo;
        // Old page 0 with new page 0 builds the common key, so it is excluded and returns false
        // even when "0_0" is present.
        return !COMMON_PARAMS_KEY.equals(key) && paramsMap.containsKey(key);
    }

    public CompareRects getOldCompareRects() {
        return oldCompareRects;
    }

    public CompareRects getNewCompareRects() {
        return newCompareRects;
    }
}

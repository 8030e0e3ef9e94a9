/*
 * Stores per-page compare rectangles in a TreeMap keyed by page number or by a negative group key.
 * Lookup falls back from the single page to odd/even and then to all pages. expand flattens these
 * fallbacks into explicit single-page entries for a given list of pages.
 */
package com.galvovex.mrp.web.jsonEntity.pageCompare;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.galvovex.mrp.web.jsonEntity.client.ResourceFilePage;

import java.util.List;
import java.util.TreeMap;

/**
 * 一个文件各页的比对区域，每个区域为 {x, y, width, height}（pt，相对页左上角）。
 * 键：页码（>0）为单页区域，-1 为奇数页，-2 为偶数页，0 为所有页；查找时依次使用单页、奇偶页、
 * 所有页的设置，都没有时表示全页比对。
 */
public class CompareRects {
    private static final int ALL_PAGES = 0;
    private static final int ODD_PAGES = -1;
    private static final int EVEN_PAGES = -2;

    @JsonProperty("rects")
    private TreeMap<Integer, float[]> rects = new TreeMap<>();

    public void clear() {
        rects.clear();
    }

    /**
     * 删除所有单页区域，保留所有页及奇偶页的区域。
     */
    public void clearExceptAllOddEven() {
        // removeIf on the TreeMap's key set removes the entries from the map itself. Keys 0, -1
        // and -2 are kept.
        rects.keySet().removeIf(key -> key > 0);
    }

    /**
     * @param pageNo 页码，或 0（所有页）、-1（奇数页）、-2（偶数页）；rect 为 null 时删除该设置
     */
    public void setCompareRectOfPage(int pageNo, float[] rect) {
        if (rect == null) {
            rects.remove(pageNo);
        } else {
            rects.put(pageNo, rect);
        }
    }

    /**
     * @return 该页生效的比对区域，没有设置时返回 null（全页）
     */
    public float[] getCompareRectOfPage(int pageNo) {
        float[] rect = rects.get(pageNo);
        // The odd/even step runs only for real pages. A lookup of 0, -1 or -2 goes straight to its
        // own key and then to the all-pages key. For example, with keys {-1, 0}, page 5 misses key
        // 5, and 5 % 2 == 1 selects -1.
        if (rect == null && pageNo > 0) {
            rect = rects.get(pageNo % 2 == 1 ? ODD_PAGES : EVEN_PAGES);
        }
        // Last fallback. With only key 0 set, page 4 misses 4 and -2 and gets the all-pages
        // rectangle.
        if (rect == null) {
            rect = rects.get(ALL_PAGES);
        }
        return rect;
    }

    /**
     * 将奇偶页、所有页的设置展开为给定各页的单页区域，返回只含这些页单页区域的新对象。
     */
    public CompareRects expand(List<? extends ResourceFilePage> pages) {
        CompareRects result = new CompareRects();
        // Pages that resolve to null get no entry, so they stay full-page in the result. The
        // stored arrays are shared, not copied, so changing one array's values affects both
        // objects.
        for (ResourceFilePage page : pages) {
            float[] rect = getCompareRectOfPage(page.getPageNo());
            if (rect != null) {
                result.rects.put(page.getPageNo(), rect);
            }
        }
        return result;
    }
}

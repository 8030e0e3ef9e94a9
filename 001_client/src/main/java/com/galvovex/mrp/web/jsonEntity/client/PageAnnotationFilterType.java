package com.galvovex.mrp.web.jsonEntity.client;

/**
 * Which annotations of a file to fetch: all, all but bookmarks, or bookmarks only.
 */
public enum PageAnnotationFilterType {
    /**
     * NO_BOOK_MARK and ONLY_BOOK_MARK split ALL into two disjoint parts.
     */
    ALL,
    NO_BOOK_MARK,
    ONLY_BOOK_MARK
}

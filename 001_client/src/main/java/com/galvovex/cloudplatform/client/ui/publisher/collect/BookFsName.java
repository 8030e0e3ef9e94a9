/*
 * Sort key for file-system entries: folders sort before files, and entries of the same kind
 * compare by name with Util.numbericAwareStringCompare.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

import com.galvovex.cloudplatform.client.common.util.Util;

class BookFsName implements Comparable<BookFsName> {

    private String name;
    private boolean folder;

    public BookFsName(String name, boolean folder) {
        this.name = name;
        this.folder = folder;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int compareTo(BookFsName o) {
        // Negating Boolean.compare puts folders first, e.g. folder against file gives -1.
        int r = -Boolean.compare(folder, o.folder);
        if (r == 0) {
            return Util.numbericAwareStringCompare(name, o.name);
        }
        return r;
    }
}

/*
 * Immutable value that carries a book id, a type string and a share-download flag for downloading
 * a book resource; the two-argument constructor sets the flag to false.
 */
package com.galvovex.cloudplatform.client.ui.common.resinfo;

public class BookResourceDownloadParam {

    private final int bookId;
    private final String type;
    private final boolean shareDownload;

    public BookResourceDownloadParam(int bookId, String type) {
        this(bookId, type, false);
    }

    public BookResourceDownloadParam(int bookId, String type, boolean shareDownload) {
        this.bookId = bookId;
        this.type = type;
        this.shareDownload = shareDownload;
    }

    public int getBookId() {
        return bookId;
    }

    public String getType() {
        return type;
    }

    public boolean isShareDownload() {
        return shareDownload;
    }
}

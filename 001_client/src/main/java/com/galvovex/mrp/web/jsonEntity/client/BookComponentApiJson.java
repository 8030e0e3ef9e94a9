/*
 * Holds an int id of its own alongside a long bookId, a book name, a name under comName and an int
 * compState. The id widths differ, so storing bookId into an int needs a cast and would drop its
 * high 32 bits.
 */
package com.galvovex.mrp.web.jsonEntity.client;

public class BookComponentApiJson {
    private int id;
    private long bookId;
    private String bookName;
    private String comName;
    private int compState;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getComName() {
        return comName;
    }

    public void setComName(String comName) {
        this.comName = comName;
    }

    public int getCompState() {
        return compState;
    }

    public void setCompState(int compState) {
        this.compState = compState;
    }
}

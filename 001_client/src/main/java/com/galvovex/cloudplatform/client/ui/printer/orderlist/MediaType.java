/*
 * Media types, each with an int code from getInt; ALL is -1, the others run 1 to 5.
 */
package com.galvovex.cloudplatform.client.ui.printer.orderlist;

/**
 * 媒体类型
 */
public enum MediaType {
    ALL(-1),
    BOOK(1),
    MAGAZINE(2),
    TEXTBOOK(3),
    OTHER_RESOURCE(4),
    TEMPLATE(5);

    private int orderType;

    private MediaType(int dispText) {

        this.orderType = dispText;
    }

    public int getInt() {
        return orderType;
    }

}

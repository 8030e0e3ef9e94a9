/*
 * A plain bean for one publisher: the list shows its name in the publisher filter and sends its
 * numeric id to the server.
 */
package com.galvovex.cloudplatform.client.ui.typesetting.typesettinglist;

/**
 * 出版社（列表的出版社筛选项）
 */
public class Publisher {
    private int id;
    private String name;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

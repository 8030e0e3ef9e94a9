/*
 * A mutable holder for an account's int id, its classify id and classify name, with pass-through
 * accessors; unset ints read 0 and the name stays null.
 */
package com.galvovex.mrp.web.jsonEntity;

public class AccountJson {

    private int id;
    private int classifyId;
    private String classifyName;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getClassifyId() {
        return classifyId;
    }

    public void setClassifyId(int classifyId) {
        this.classifyId = classifyId;
    }

    public String getClassifyName() {
        return classifyName;
    }

    public void setClassifyName(String classifyName) {
        this.classifyName = classifyName;
    }
}

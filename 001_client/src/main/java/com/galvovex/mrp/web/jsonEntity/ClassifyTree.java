/*
 * A node of a tree of classifies, holding an id, a name, a nullable parent id and a list of child
 * nodes of the same type. The children list is not kept in step with parentId; each is set on its
 * own.
 */
package com.galvovex.mrp.web.jsonEntity;

import java.util.List;

public class ClassifyTree {

    private int id;
    private String name;
    private Integer parentId;
    private List<ClassifyTree> children;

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

    public Integer getParentId() {
        return parentId;
    }

    public void setParentId(Integer parentId) {
        this.parentId = parentId;
    }

    public List<ClassifyTree> getChildren() {
        return children;
    }

    public void setChildren(List<ClassifyTree> children) {
        this.children = children;
    }
}

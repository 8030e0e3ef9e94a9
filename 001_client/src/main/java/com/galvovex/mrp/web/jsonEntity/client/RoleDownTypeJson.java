/*
 * Bean holding a single name string, null until set.
 */
package com.galvovex.mrp.web.jsonEntity.client;

public class RoleDownTypeJson {
    private String name;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}

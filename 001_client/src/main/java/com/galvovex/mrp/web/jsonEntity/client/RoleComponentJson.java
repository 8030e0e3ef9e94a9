/*
 * Bean holding a single component name string, null until set.
 */
package com.galvovex.mrp.web.jsonEntity.client;

public class RoleComponentJson {
    private String comName;

    public String getComName() {
        return comName;
    }

    public void setComName(String comName) {
        this.comName = comName;
    }
}

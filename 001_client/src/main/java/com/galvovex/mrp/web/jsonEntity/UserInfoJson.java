/*
 * Wraps a single display-name string, which is null until set.
 */
package com.galvovex.mrp.web.jsonEntity;

public class UserInfoJson {

    private String displayName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }
}

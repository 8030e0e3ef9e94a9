/*
 * Wraps a single FTPPathJson, null until set, behind one getter and setter.
 */
package com.galvovex.mrp.web.jsonEntity;

public class FTPAddressJson {

    private FTPPathJson path;

    public FTPPathJson getPath() {
        return path;
    }

    public void setPath(FTPPathJson path) {
        this.path = path;
    }
}

/*
 * Pairs two independent lists, one of RoleDownTypeJson and one of RoleComponentJson. Nothing here
 * requires the lists to have equal length or matching order, and either is null until set.
 */
package com.galvovex.mrp.web.jsonEntity.client;

import java.util.List;

public class DownTypeAndComJson {
    private List<RoleDownTypeJson> downTypeJsons;
    private List<RoleComponentJson> roleComponentJsons;

    public List<RoleDownTypeJson> getDownTypeJsons() {
        return downTypeJsons;
    }

    public void setDownTypeJsons(List<RoleDownTypeJson> downTypeJsons) {
        this.downTypeJsons = downTypeJsons;
    }

    public List<RoleComponentJson> getRoleComponentJsons() {
        return roleComponentJsons;
    }

    public void setRoleComponentJsons(List<RoleComponentJson> roleComponentJsons) {
        this.roleComponentJsons = roleComponentJsons;
    }
}

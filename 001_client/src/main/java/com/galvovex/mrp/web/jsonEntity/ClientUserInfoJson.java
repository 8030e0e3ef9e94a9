/*
 * Profile details for a user: display name, phone, email, an organisation type code, an
 * organisation name and a classify name, held as plain fields with pass-through accessors. Strings
 * stay null until set and orgType reads 0.
 */
package com.galvovex.mrp.web.jsonEntity;

public class ClientUserInfoJson {

    private String displayName;
    private String phone;
    private String email;
    /**
     * A bare int code; its values are not defined here and nothing checks them.
     */
    private int orgType;
    private String orgName;
    private String classifyName;

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public int getOrgType() {
        return orgType;
    }

    public void setOrgType(int orgType) {
        this.orgType = orgType;
    }

    public String getOrgName() {
        return orgName;
    }

    public void setOrgName(String orgName) {
        this.orgName = orgName;
    }

    public String getClassifyName() {
        return classifyName;
    }

    public void setClassifyName(String classifyName) {
        this.classifyName = classifyName;
    }
}

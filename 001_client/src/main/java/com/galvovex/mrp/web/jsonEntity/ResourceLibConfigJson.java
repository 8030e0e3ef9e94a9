/*
 * Holds six String settings with no defaults, checks or derived values, so each key absent from
 * the JSON leaves null and every reader must test for it. resourceLibType is text rather than an
 * enum, so compare it with equals, not ==, since two strings with the same characters need not be
 * the same object.
 */
package com.galvovex.mrp.web.jsonEntity;

public class ResourceLibConfigJson {

    private String resourceLibType;
    private String instorgePath;
    private String instorgeFilePath;
    private String instorgeUser;
    private String instorgePsw;
    private String instorgePro;

    public String getResourceLibType() {
        return resourceLibType;
    }

    public void setResourceLibType(String resourceLibType) {
        this.resourceLibType = resourceLibType;
    }

    public String getInstorgePath() {
        return instorgePath;
    }

    public void setInstorgePath(String instorgePath) {
        this.instorgePath = instorgePath;
    }

    public String getInstorgeFilePath() {
        return instorgeFilePath;
    }

    public void setInstorgeFilePath(String instorgeFilePath) {
        this.instorgeFilePath = instorgeFilePath;
    }

    public String getInstorgeUser() {
        return instorgeUser;
    }

    public void setInstorgeUser(String instorgeUser) {
        this.instorgeUser = instorgeUser;
    }

    public String getInstorgePsw() {
        return instorgePsw;
    }

    public void setInstorgePsw(String instorgePsw) {
        this.instorgePsw = instorgePsw;
    }

    public String getInstorgePro() {
        return instorgePro;
    }

    public void setInstorgePro(String instorgePro) {
        this.instorgePro = instorgePro;
    }
}

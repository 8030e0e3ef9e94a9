/*
 * Holds a list of integer ids under leadDepart, a leader flag and an int classifyId. The list is
 * kept by reference and is null until set.
 */
package com.galvovex.mrp.web.jsonEntity;

import java.util.List;

public class UserRelaJson {

    private List<Integer> leadDepart;
    private boolean isLeader;
    private int classifyId;

    public List<Integer> getLeadDepart() {
        return leadDepart;
    }

    public void setLeadDepart(List<Integer> leadDepart) {
        this.leadDepart = leadDepart;
    }

    /**
     * Because the getter is named getIsLeader, JavaBeans derives the property isLeader. That
     * matches the field name, so property-based and field-based mappers use the same JSON key.
     */
    public boolean getIsLeader() {
        return isLeader;
    }

    public void setIsLeader(boolean isLeader) {
        this.isLeader = isLeader;
    }

    public int getClassifyId() {
        return classifyId;
    }

    public void setClassifyId(int classifyId) {
        this.classifyId = classifyId;
    }
}

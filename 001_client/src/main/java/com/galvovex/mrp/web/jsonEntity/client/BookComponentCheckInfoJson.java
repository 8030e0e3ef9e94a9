/*
 * Holds a user name, a Calendar time, a remark and a canEdit flag. The Calendar is handed out as
 * the same mutable object, so editing it changes this record. canEdit reads as false until set,
 * which means "cannot edit" when the flag is absent.
 */
package com.galvovex.mrp.web.jsonEntity.client;

import java.util.Calendar;

public class BookComponentCheckInfoJson {
    private String checkedUser;
    private Calendar checkedTime;
    private String checkedRemark;
    private boolean canEdit;

    public String getCheckedUser() {
        return checkedUser;
    }

    public void setCheckedUser(String checkedUser) {
        this.checkedUser = checkedUser;
    }

    public Calendar getCheckedTime() {
        return checkedTime;
    }

    public void setCheckedTime(Calendar checkedTime) {
        this.checkedTime = checkedTime;
    }

    public String getCheckedRemark() {
        return checkedRemark;
    }

    public void setCheckedRemark(String checkedRemark) {
        this.checkedRemark = checkedRemark;
    }

    public boolean isCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }
}

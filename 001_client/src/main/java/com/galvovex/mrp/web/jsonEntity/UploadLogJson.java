/*
 * Holds one log entry: an int type, a detail text, a Calendar time and a name under operater. The
 * accessors are getOperater and setOperater, not getOperator as in TypeSetOperateLogJson, so the
 * two classes map to different JSON keys and are not interchangeable.
 */
package com.galvovex.mrp.web.jsonEntity;

import java.util.Calendar;

public class UploadLogJson {

    private int type;
    private String operateDetail;
    private Calendar createTime;
    private String operater;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getOperateDetail() {
        return operateDetail;
    }

    public void setOperateDetail(String operateDetail) {
        this.operateDetail = operateDetail;
    }

    public Calendar getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Calendar createTime) {
        this.createTime = createTime;
    }

    public String getOperater() {
        return operater;
    }

    public void setOperater(String operater) {
        this.operater = operater;
    }
}

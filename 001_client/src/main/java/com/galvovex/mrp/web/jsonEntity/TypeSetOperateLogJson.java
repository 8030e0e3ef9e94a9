/*
 * Holds one log entry: an int type code, a detail text, an operator name and a Calendar creation
 * time. The Calendar is returned as the same mutable object, so changing it through getCreateTime
 * changes this entry's time as well.
 */
package com.galvovex.mrp.web.jsonEntity;

import java.util.Calendar;

public class TypeSetOperateLogJson {

    private int type;
    private String operateDetail;
    private String operator;
    private Calendar createTime;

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

    public String getOperator() {
        return operator;
    }

    public void setOperator(String operator) {
        this.operator = operator;
    }

    public Calendar getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Calendar createTime) {
        this.createTime = createTime;
    }
}

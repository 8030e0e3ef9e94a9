/*
 * Holds one message pushed by the server: an id, a type value matching a ClientMessageType, the
 * message text, a params string and a creation time.
 */
package com.galvovex.mrp.web.jsonEntity.client.message;

import java.util.Date;

public class ClientMessageJson {
    private int id;
    /**
     * Map this value with ClientMessageType.findByTypeValue, which returns null for a value this
     * client lacks; the params layout depends on that type.
     */
    private int type;
    private String message;
    private String params;
    private Date createTime;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getParams() {
        return params;
    }

    public void setParams(String params) {
        this.params = params;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }
}

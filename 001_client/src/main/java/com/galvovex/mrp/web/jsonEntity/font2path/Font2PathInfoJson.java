/*
 * Carries the identifiers and options of one font-to-path job as mutable fields. The object is
 * built either empty, through the no-argument constructor plus setters, or all at once through the
 * seven-argument constructor. There is no validation, so any combination of values is accepted.
 */
package com.galvovex.mrp.web.jsonEntity.font2path;

public class Font2PathInfoJson {

    /**
     * taskId and number are boxed Integers and may be null. The other ids are primitives, which
     * default to 0, and skipEvent defaults to false.
     */
    private Integer taskId;
    private long bookFsId;
    private String actionName;
    private Integer number;
    private int comId;
    private boolean skipEvent;
    private int logId;

    public Font2PathInfoJson() {
    }

    /**
     * Assigns every field in parameter order. Passing null for taskId or number stores null, and
     * no other check is made.
     */
    public Font2PathInfoJson(Integer taskId, long bookFsId, String actionName, Integer number, int comId, boolean skipEvent, int logId) {
        this.taskId = taskId;
        this.bookFsId = bookFsId;
        this.actionName = actionName;
        this.number = number;
        this.comId = comId;
        this.skipEvent = skipEvent;
        this.logId = logId;
    }

    public Integer getTaskId() {
        return taskId;
    }

    public void setTaskId(Integer taskId) {
        this.taskId = taskId;
    }

    public long getBookFsId() {
        return bookFsId;
    }

    public void setBookFsId(long bookFsId) {
        this.bookFsId = bookFsId;
    }

    public String getActionName() {
        return actionName;
    }

    public void setActionName(String actionName) {
        this.actionName = actionName;
    }

    public Integer getNumber() {
        return number;
    }

    public void setNumber(Integer number) {
        this.number = number;
    }

    public int getComId() {
        return comId;
    }

    public void setComId(int comId) {
        this.comId = comId;
    }

    public boolean isSkipEvent() {
        return skipEvent;
    }

    public void setSkipEvent(boolean skipEvent) {
        this.skipEvent = skipEvent;
    }

    public int getLogId() {
        return logId;
    }

    public void setLogId(int logId) {
        this.logId = logId;
    }
}

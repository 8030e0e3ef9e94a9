/*
 * Pairs the display label for a row action with a flag that marks the action disabled. The shared
 * constants name each action, and the table cells show each one as a hyperlink whose text comes
 * from toString.
 */
package com.galvovex.cloudplatform.client.common.control;

public class Operation {
    private String dispText;
    /**
     * False unless the two-argument constructor sets it.
     */
    private boolean disable;

    public Operation(String dispText) {
        this.dispText = dispText;
    }

    public Operation(String dispText, boolean disable) {
        this.dispText = dispText;
        this.disable = disable;
    }

    public boolean isDisable() {
        return disable;
    }

    /**
     * Returns this when already disabled, otherwise a new disabled copy with the same text, so
     * VIEW.disabled() is a different object from VIEW.
     */
    public Operation disabled(){
        return isDisable() ? this : new Operation(dispText, true);
    }

    /**
     * equals is not overridden, so equality is identity: constants with the same text, such as
     * COLLECT and UPLOAD, are still distinct objects.
     */
    public static Operation VIEW = new Operation("查看");
    public static Operation OPENP_ROOFREADING = new Operation("上传文件");
    public static Operation DOWNLOAD_MATERIAL = new Operation("下载素材");
    public static Operation UPLOAD_TYPESETTING_FILE = new Operation("上交制作文件");
    public static Operation CANCEL_UPLOAD_TYPESETTING_FILE = new Operation("制作文件撤回");
    public static Operation CANCEL_UPLOAD_TYPESETTING_ATTACH =  new Operation("退回");
    public static Operation CANCEL_UPLOAD_PRINTSHOP_ATTACH =  new Operation("退回");
    public static Operation UPLOAD_TYPESET_ATTACH_FILE = new Operation("上传排版附件");
    public static Operation UPLOAD_PRINTSHOP_ATTACH_FILE = new Operation("上传印厂附件");
    public static Operation TYPE_SET = new Operation("排版/设计单");
    public static Operation COLLECT = new Operation("上传");
    public static Operation COMMIT = new Operation("提交确认");
    public static Operation COMMIT_REVISION = new Operation("提交修订");
    public static Operation VIEW_LOG = new Operation("查看日志");
    //审稿资源
    public static Operation UPLOAD = new Operation("上传");
    public static Operation UPLOAD_AGAIN = new Operation("重新上传");
    public static Operation DOWNLOAD = new Operation("下载");
    public static Operation DELETE = new Operation("删除");
    public static Operation OPEN = new Operation("打开");
    public static Operation RENAME = new Operation("重命名");
    public static Operation RESOURCE_INFO = new Operation("资源");
    //出版资源
    public static Operation VIEW_PRINT_SHEET = new Operation("付印单");
    //数据库资源
    public static Operation MOREERRORDETAIL = new Operation("详细信息");
    public static Operation DELETE_RECORD = new Operation("删除记录");
    public static Operation REPROCESS = new Operation("重新处理");
    //数据库资源
    public static Operation TASKNO = new Operation("项目设计单号");
    //业务协同
    public static Operation SEND_BACK = new Operation("退回");
    public static Operation VIEW_ATTACHMENT = new Operation("查看");
    public static Operation STATE_FEEDBACK = new Operation("进度反馈");

    public static Operation RECHECK = new Operation("重新校验");


    @Override
    public String toString() {
        // This display text is the hyperlink label in the operation table cells.
        return dispText;
    }
}

package com.galvovex.mrp.web.jsonEntity.client.message;

/**
 * Types of the messages the server pushes to clients (ClientMessageJson.type).
 * <p>
 * Persistent types are shown in the message box; the others only fire a ClientMessageEvent.
 * A clear type is persistent and names the type whose shown messages it removes.
 */
public enum ClientMessageType {
    /** 出版单位文件检查任务, params "bookId,..." */
    PUBLISH_FILE_CHECK_TASK(1, true, null),
    /** 出版单位校样检查任务, params "bookId,..." */
    PUBLISH_PROOF_CHECK_TASK(2, true, null),
    /** 制作单位文件上传任务, params "proofVersionId,...,companyId" */
    TYPESETTING_TASK(3, true, null),
    /** 制作单位文件被拒绝, params "proofVersionId,...,companyId" */
    TYPESETTING_REFUSED(4, true, null),
    /** 制作单位文件被反馈修改, params "proofVersionId,...,companyId" */
    TYPESETTING_FEEDBACK_MODIFY(5, true, null),
    /** 制作单位素材上传成功, params "componentId" */
    TYPESETTING_MATERIAL_UPLOADED(6, true, null),
    /** 制作文件上传已截止, params "componentId" */
    TYPESETTING_FILE_UPLOAD_EXPIRED(7, true, null),
    /** 制作文件上传即将截止, params "componentId" */
    TYPESETTING_FILE_UPLOAD_ABOUT_TO_EXPIRE(8, true, null),
    /** 制作文件上传临近截止, params "componentId" */
    TYPESETTING_FILE_UPLOAD_ABOUT_TO_EXPIRE_NEARLY(9, true, null),
    /** 印厂新任务, params "orderId" */
    PRINT_NEW_TASK(10, true, null),
    /** 出版单位确认印制版本, params "bookId,..." */
    PUBLISH_COMFIRM_VERSION_TASK(11, true, null),
    /** 印制反馈, params "orderId,printOrderType,stateFeedBack" */
    FEED_BACK_PRINT(12, true, null),
    /** 印制进度反馈 */
    FEED_BACK_PROGRESS(13, true, null),
    /** 文件报告已生成, params "proofVersionId,fileProofRecordId" */
    FILE_PROOF_RECORD_REPORT_READY(14, false, null),
    /** 共享挂接进度, params "bookId,..." */
    SHARE_CONNECT_PROGRESS(15, false, null),
    /** 清除制作单位文件上传任务提示, params "companyId" */
    TYPESETTING_TASK_CLEAR(103, true, TYPESETTING_TASK),
    /** 清除制作单位文件被拒绝提示, params "companyId" */
    TYPESETTING_REFUSED_CLEAR(104, true, TYPESETTING_REFUSED),
    /** 清除制作单位文件被反馈修改提示, params "companyId" */
    TYPESETTING_FEEDBACK_MODIFY_CLEAR(105, true, TYPESETTING_FEEDBACK_MODIFY);

    /**
     * Wire value. The clear types shown sit at 100 plus the value they clear, so 103 clears 3. The
     * link itself comes from clearMessageType, not from the number.
     */
    private final int value;
    /**
     * Only FILE_PROOF_RECORD_REPORT_READY and SHARE_CONNECT_PROGRESS are not persistent. They fire
     * an event but never reach the message box.
     */
    private final boolean persist;
    /**
     * Null for every non-clear type. Java forbids forward references between enum constants, so a
     * clear type must be declared after the type it clears.
     */
    private final ClientMessageType clearMessageType;

    ClientMessageType(int value, boolean persist, ClientMessageType clearMessageType) {
        this.value = value;
        this.persist = persist;
        this.clearMessageType = clearMessageType;
    }

    public int getValue() {
        return value;
    }

    public boolean isPersist() {
        return persist;
    }

    /**
     * Value of the type whose messages this type clears, or 0 when it clears none.
     */
    public int getClearMessageType() {
        return clearMessageType == null ? 0 : clearMessageType.getValue();
    }

    /**
     * The type with the given value, or null for a value this client does not know.
     */
    public static ClientMessageType findByTypeValue(int value) {
        // This is a linear scan, and values() copies the array on each call. The first constant
        // with a matching value wins, and all values shown are distinct.
        for (ClientMessageType type : values()) {
            if (type.value == value) {
                return type;
            }
        }
        return null;
    }
}

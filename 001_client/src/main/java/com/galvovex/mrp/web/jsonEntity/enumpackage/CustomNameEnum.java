/*
 * Each constant stores a config key in value and a default label in name; nothing here looks up a
 * custom name.
 */
package com.galvovex.mrp.web.jsonEntity.enumpackage;

/**
 * 可由各系统自定义名称的操作。value 是自定义名称的键，name 是默认名称。
 */
public enum CustomNameEnum {
    CHECK_PASS("checkPassCustomName", "审查通过"),
    CHECK_REFUSE("checkRefuseCustomName", "审查拒绝"),
    SUBMIT("submitCustomName", "提交审校"),
    CONFIRM("confirmCustomName", "签发"),
    FEEDBACK("feedbackCustomName", "反馈修改"),
    SUBMIT_AND_PASS("submitAndPassCustomName", "提交并通过"),
    CHECK_PASS_AND_ISSUE("checkPassAndIssueCustomName", "审查通过并签发");

    private final String value;
    /**
     * getName returns this default label, not the constant's name; Enum.name() still returns
     * CHECK_PASS and the like.
     */
    private final String name;

    CustomNameEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public String getName() {
        return name;
    }
}

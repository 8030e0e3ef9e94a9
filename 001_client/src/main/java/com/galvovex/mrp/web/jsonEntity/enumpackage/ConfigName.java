/*
 * Each constant pairs a publishing config key and default with a journal key and default. The enum
 * only stores them; picking which pair to use is left to callers.
 */
package com.galvovex.mrp.web.jsonEntity.enumpackage;

/**
 * 系统配置项（自定义栏目名称等）。每项有出版与期刊两套配置名和默认值。
 */
public enum ConfigName {
    /**
     * Some entries share the same default in both pairs, while others, such as CUSTOM_BOOK_NAME
     * and CUSTOM_BOOK_ISBN, give journals a different default.
     */
    CUSTOM_TOPIC_NUMBER("selfDefinedTopicNumber", "选题号", "journalSelfDefinedTopicNumber", "选题号"),
    CUSTOM_BOOK_NAME("selfDefinedBookName", "书名", "journalSelfDefinedBookName", "刊名"),
    CUSTOM_COMPONENT("selfDefinedComponent", "分册", "journalSelfDefinedComponent", "期次"),
    CUSTOM_DEPARTMENT("selfDefinedDepartment", "部门", "journalSelfDefinedDepartment", "部门"),
    CUSTOM_BOOK_ISBN("selfDefinedBookISBN", "ISBN", "journalSelfDefinedBookISBN", "ISSN"),
    CUSTOM_HISTORY_BOOK("selfDefinedHistoryBook", "历史图书", "journalSelfDefinedHistoryBook", "历史期刊"),
    /**
     * Both defaults are empty strings, so a caller that falls back to the default gets no text for
     * this rule.
     */
    FOLDER_NAMING_RULE("folderNamingRule", "", "journalFolderNamingRule", ""),
    CUSTOM_BOOK_NUMBER("selfDefinedBookNumber", "书号", "journalSelfDefinedBookNumber", "刊号"),
    CUSTOM_EDITION("selfDefinedEdition", "版次", "journalSelfDefinedEdition", "版次"),
    CUSTOM_DESIGN_PRJ_NUMBER("selfDefinedDesignPrjNumber", "设计项目编号", "journalSelfDefinedDesignPrjNumber", "设计项目编号");

    /**
     * Each journal key is the publishing key with a journal prefix and its first letter in upper
     * case; for example, folderNamingRule becomes journalFolderNamingRule.
     */
    private final String configName;
    private final String defaultValue;
    private final String journalConfigName;
    private final String journalDefaultValue;

    ConfigName(String configName, String defaultValue, String journalConfigName, String journalDefaultValue) {
        this.configName = configName;
        this.defaultValue = defaultValue;
        this.journalConfigName = journalConfigName;
        this.journalDefaultValue = journalDefaultValue;
    }

    public String getConfigName() {
        return configName;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getJournalConfigName() {
        return journalConfigName;
    }

    public String getJournalDefaultValue() {
        return journalDefaultValue;
    }
}

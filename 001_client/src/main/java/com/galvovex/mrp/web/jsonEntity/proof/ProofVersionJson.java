/*
 * Describes one proof version of a component: its name and status, the owning component and book,
 * the name of the version that follows, whether it compares typeset files, and who last modified
 * its feedback, when, and with what remarks. It holds data only, with plain getters and setters.
 */
package com.galvovex.mrp.web.jsonEntity.proof;

import java.util.Calendar;

/**
 * 校次信息。
 */
public class ProofVersionJson {
    /**
     * Boxed, so it can stay null when unset, whereas compId and bookId default to 0.
     */
    private Integer id;
    /** 校次名称，如“一校” */
    private String versionNo;
    /** 校次状态，取值见 ComponentState */
    private int status;
    private int compId;
    private String compName;
    /**
     * A long here, while DistributedPrintingViewJson carries bookId as an Integer; copying a value
     * from here to there needs an explicit narrowing cast.
     */
    private long bookId;
    private String bookName;
    /** 下一校次的名称 */
    private String nextVersionNo;
    /** 是否为排版文件对比校次 */
    private boolean isTypeFileCompare;
    private String feedbackModifyPeople;
    /**
     * Stored and returned as the same Calendar object, so changing a returned value changes this
     * record.
     */
    private Calendar feedbackModifyTime;
    private String feedbackModifyRemarks;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getVersionNo() {
        return versionNo;
    }

    public void setVersionNo(String versionNo) {
        this.versionNo = versionNo;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getCompId() {
        return compId;
    }

    public void setCompId(int compId) {
        this.compId = compId;
    }

    public String getCompName() {
        return compName;
    }

    public void setCompName(String compName) {
        this.compName = compName;
    }

    public long getBookId() {
        return bookId;
    }

    public void setBookId(long bookId) {
        this.bookId = bookId;
    }

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getNextVersionNo() {
        return nextVersionNo;
    }

    public void setNextVersionNo(String nextVersionNo) {
        this.nextVersionNo = nextVersionNo;
    }

    /**
     * Named getIsTypeFileCompare, so the bean property name is isTypeFileCompare, matching the
     * field, rather than typeFileCompare.
     */
    public boolean getIsTypeFileCompare() {
        return isTypeFileCompare;
    }

    public void setIsTypeFileCompare(boolean isTypeFileCompare) {
        this.isTypeFileCompare = isTypeFileCompare;
    }

    public String getFeedbackModifyPeople() {
        return feedbackModifyPeople;
    }

    public void setFeedbackModifyPeople(String feedbackModifyPeople) {
        this.feedbackModifyPeople = feedbackModifyPeople;
    }

    public Calendar getFeedbackModifyTime() {
        return feedbackModifyTime;
    }

    public void setFeedbackModifyTime(Calendar feedbackModifyTime) {
        this.feedbackModifyTime = feedbackModifyTime;
    }

    public String getFeedbackModifyRemarks() {
        return feedbackModifyRemarks;
    }

    public void setFeedbackModifyRemarks(String feedbackModifyRemarks) {
        this.feedbackModifyRemarks = feedbackModifyRemarks;
    }
}

/*
 * A mutable record of one book component: its id and name, the classify it belongs to, several
 * lists of user and classify ids grouped by role, a ComponentState, a saved status number, an
 * issued time and two print flags. Accessors pass values straight through with no checks. Setters
 * keep the very list or Calendar passed in, so later changes by the caller show through the
 * getters.
 */
package com.galvovex.mrp.web.jsonEntity;

import com.galvovex.mrp.web.jsonEntity.enumpackage.ComponentState;

import java.util.Calendar;
import java.util.List;

public class BookComponentJson {

    private int id;
    private String comName;
    /**
     * The classify id and the path string are set separately; nothing here keeps the path in line
     * with the id.
     */
    private int bookClassifyId;
    private String bookClassifyPath;
    /**
     * These id lists stay null until set, and the getters hand back the stored reference. Callers
     * must tell a null list apart from an empty one.
     */
    private List<Integer> editorUsers;
    private List<Integer> proofUsers;
    private List<Integer> issueUsers;
    private List<Integer> typesetUsers;
    /**
     * Typed as ComponentState, while compStatusSave is a bare int; the two are independent fields
     * and nothing here converts between them.
     */
    private ComponentState compState;
    /**
     * User and classify id lists come in pairs (media auth, check, responsible) that are set
     * independently; nothing here merges or cross-checks them.
     */
    private List<Integer> mediaAuthClassify;
    private List<Integer> mediaAuthUser;
    private List<Integer> checkUsers;
    private List<Integer> checkClassify;
    private List<Integer> responsibleUsers;
    private List<Integer> responsibleClassify;
    private int compStatusSave;
    /**
     * Null until set; the Calendar is shared with whoever set it and whoever reads it.
     */
    private Calendar issuedTime;
    /**
     * Primitive, so it reads false when never set.
     */
    private boolean rebackPrintSign;
    /**
     * Boxed, so it can be null as well as true or false. Unboxing a null value into a boolean
     * throws NullPointerException, so callers must check for null first.
     */
    private Boolean finalFilePrint;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getComName() {
        return comName;
    }

    public void setComName(String comName) {
        this.comName = comName;
    }

    public int getBookClassifyId() {
        return bookClassifyId;
    }

    public void setBookClassifyId(int bookClassifyId) {
        this.bookClassifyId = bookClassifyId;
    }

    public String getBookClassifyPath() {
        return bookClassifyPath;
    }

    public void setBookClassifyPath(String bookClassifyPath) {
        this.bookClassifyPath = bookClassifyPath;
    }

    public List<Integer> getEditorUsers() {
        return editorUsers;
    }

    public void setEditorUsers(List<Integer> editorUsers) {
        this.editorUsers = editorUsers;
    }

    public List<Integer> getProofUsers() {
        return proofUsers;
    }

    public void setProofUsers(List<Integer> proofUsers) {
        this.proofUsers = proofUsers;
    }

    public List<Integer> getIssueUsers() {
        return issueUsers;
    }

    public void setIssueUsers(List<Integer> issueUsers) {
        this.issueUsers = issueUsers;
    }

    public List<Integer> getTypesetUsers() {
        return typesetUsers;
    }

    public void setTypesetUsers(List<Integer> typesetUsers) {
        this.typesetUsers = typesetUsers;
    }

    public ComponentState getCompState() {
        return compState;
    }

    public void setCompState(ComponentState compState) {
        this.compState = compState;
    }

    public List<Integer> getMediaAuthClassify() {
        return mediaAuthClassify;
    }

    public void setMediaAuthClassify(List<Integer> mediaAuthClassify) {
        this.mediaAuthClassify = mediaAuthClassify;
    }

    public List<Integer> getMediaAuthUser() {
        return mediaAuthUser;
    }

    public void setMediaAuthUser(List<Integer> mediaAuthUser) {
        this.mediaAuthUser = mediaAuthUser;
    }

    public List<Integer> getCheckUsers() {
        return checkUsers;
    }

    public void setCheckUsers(List<Integer> checkUsers) {
        this.checkUsers = checkUsers;
    }

    public List<Integer> getCheckClassify() {
        return checkClassify;
    }

    public void setCheckClassify(List<Integer> checkClassify) {
        this.checkClassify = checkClassify;
    }

    public List<Integer> getResponsibleUsers() {
        return responsibleUsers;
    }

    public void setResponsibleUsers(List<Integer> responsibleUsers) {
        this.responsibleUsers = responsibleUsers;
    }

    public List<Integer> getResponsibleClassify() {
        return responsibleClassify;
    }

    public void setResponsibleClassify(List<Integer> responsibleClassify) {
        this.responsibleClassify = responsibleClassify;
    }

    public int getCompStatusSave() {
        return compStatusSave;
    }

    public void setCompStatusSave(int compStatusSave) {
        this.compStatusSave = compStatusSave;
    }

    public Calendar getIssuedTime() {
        return issuedTime;
    }

    public void setIssuedTime(Calendar issuedTime) {
        this.issuedTime = issuedTime;
    }

    public boolean isRebackPrintSign() {
        return rebackPrintSign;
    }

    public void setRebackPrintSign(boolean rebackPrintSign) {
        this.rebackPrintSign = rebackPrintSign;
    }

    public Boolean getFinalFilePrint() {
        return finalFilePrint;
    }

    public void setFinalFilePrint(Boolean finalFilePrint) {
        this.finalFilePrint = finalFilePrint;
    }
}

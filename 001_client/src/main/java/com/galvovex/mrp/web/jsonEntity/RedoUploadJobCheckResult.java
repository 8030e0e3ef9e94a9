/*
 * Bundles three names (book, component, proof version) with a proof version's int id and int
 * status and a list of integer file entries. All six fields are independent and pass through their
 * accessors unchanged; the ints read as 0 until set.
 */
package com.galvovex.mrp.web.jsonEntity;

import java.util.List;

public class RedoUploadJobCheckResult {

    private String bookName;
    private String componentName;
    private String proofVersionName;
    private int proofVersionStatus;
    private List<Integer> filesToUpload;
    private int proofVersionId;

    public String getBookName() {
        return bookName;
    }

    public void setBookName(String bookName) {
        this.bookName = bookName;
    }

    public String getComponentName() {
        return componentName;
    }

    public void setComponentName(String componentName) {
        this.componentName = componentName;
    }

    public String getProofVersionName() {
        return proofVersionName;
    }

    public void setProofVersionName(String proofVersionName) {
        this.proofVersionName = proofVersionName;
    }

    public int getProofVersionStatus() {
        return proofVersionStatus;
    }

    public void setProofVersionStatus(int proofVersionStatus) {
        this.proofVersionStatus = proofVersionStatus;
    }

    /**
     * The list is returned and stored by reference, so a caller that modifies the returned list
     * changes this object's contents. An unset list is null, not empty, so check before iterating.
     */
    public List<Integer> getFilesToUpload() {
        return filesToUpload;
    }

    public void setFilesToUpload(List<Integer> filesToUpload) {
        this.filesToUpload = filesToUpload;
    }

    public int getProofVersionId() {
        return proofVersionId;
    }

    public void setProofVersionId(int proofVersionId) {
        this.proofVersionId = proofVersionId;
    }
}

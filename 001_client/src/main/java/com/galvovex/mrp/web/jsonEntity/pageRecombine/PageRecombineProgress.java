/*
 * Reports a page-recombination job's percentage, messages and produced file. The error message
 * marks failure, and the result file is filled once the job has finished.
 */
package com.galvovex.mrp.web.jsonEntity.pageRecombine;

import com.galvovex.mrp.web.jsonEntity.proof.FileProofRecordJson;

/**
 * 页面重组任务进度；progress 为 0..100，errorMessage 不为 null 表示任务失败，完成后 resultFile 为生成的文件。
 */
public class PageRecombineProgress {
    private int progress;
    private String progressMessage;
    private String errorMessage;
    /**
     * resultFile holds a FileProofRecordJson describing the produced file. It stays null until
     * set.
     */
    private FileProofRecordJson resultFile;

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getProgressMessage() {
        return progressMessage;
    }

    public void setProgressMessage(String progressMessage) {
        this.progressMessage = progressMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public FileProofRecordJson getResultFile() {
        return resultFile;
    }

    public void setResultFile(FileProofRecordJson resultFile) {
        this.resultFile = resultFile;
    }
}

/*
 * Carries the processing state of one uploaded temporary file: a progress number paired with
 * either a failure message or the finished PageRecombineTempFile, with plain accessors.
 */
package com.galvovex.mrp.web.jsonEntity.pageRecombine;

/**
 * 上传的一个临时文件的处理进度：progress 为 0..1，1 表示完成（result 为处理好的文件），负数表示失败
 * （message 为原因）。
 */
public class PageRecombineTempFileProgress {
    /**
     * Only this value tells which of message or result is meaningful; the setters never clear the
     * other field.
     */
    private double progress;
    private String message;
    private PageRecombineTempFile result;

    public double getProgress() {
        return progress;
    }

    public void setProgress(double progress) {
        this.progress = progress;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public PageRecombineTempFile getResult() {
        return result;
    }

    public void setResult(PageRecombineTempFile result) {
        this.result = result;
    }
}

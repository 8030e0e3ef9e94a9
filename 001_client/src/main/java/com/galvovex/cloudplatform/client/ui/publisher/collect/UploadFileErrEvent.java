/*
 * Immutable value that pairs a file name with an error message and exposes both through getters.
 */
package com.galvovex.cloudplatform.client.ui.publisher.collect;

public class UploadFileErrEvent {
    private String fileName;
    private String msg;

    public UploadFileErrEvent(String fileName, String msg) {
        this.fileName = fileName;
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }

    public String getFileName() {
        return fileName;
    }
}

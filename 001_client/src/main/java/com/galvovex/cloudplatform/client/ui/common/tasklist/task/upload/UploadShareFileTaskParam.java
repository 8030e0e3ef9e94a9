/*
 * Carries the book, component and proof version ids plus an auto-sign flag for a share-file upload
 * task. Each is written to a Properties key as a string and read back in loadProperties.
 * Subclasses and same-package code can replace the proof version id through the protected setter.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload;

import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskParam;

import java.util.Properties;

public class UploadShareFileTaskParam extends TaskParam {

    private int componentId;
    private long bookId;
    private int proofVersionId;
    private boolean isAutoSign;

    public UploadShareFileTaskParam() {
    }

    public UploadShareFileTaskParam(long bookId, int componentId, int proofVersionId, boolean isAutoSign) {
        this.bookId = bookId;
        this.componentId = componentId;
        this.proofVersionId = proofVersionId;
        this.isAutoSign = isAutoSign;
    }

    @Override
    public void saveProperties(Properties prop) {
        prop.setProperty("bookId", String.valueOf(bookId));
        prop.setProperty("componentId", String.valueOf(componentId));
        prop.setProperty("proofVersionId", String.valueOf(proofVersionId));
        prop.setProperty("isAutoSign",String.valueOf(isAutoSign));
    }

    @Override
    public void loadProperties(Properties prop) {
        // The numeric keys must be present and numeric, or parsing throws NumberFormatException.
        bookId = Long.parseLong(prop.getProperty("bookId"));
        componentId = Integer.parseInt(prop.getProperty("componentId"));
        proofVersionId = Integer.parseInt(prop.getProperty("proofVersionId"));
        // Boolean.parseBoolean is lenient: a missing key or any text other than "true", ignoring
        // case, gives false instead of an error.
        isAutoSign=Boolean.parseBoolean(prop.getProperty("isAutoSign"));

    }

    public int getComponentId() {
        return componentId;
    }

    public long getBookId() {
        return bookId;
    }

    public int getProofVersionId() {
        return proofVersionId;
    }

    public boolean getIsAutoSign() {
        return isAutoSign;
    }

    protected void setProofVersionId(int proofVersionId) {
        this.proofVersionId = proofVersionId;
    }
}

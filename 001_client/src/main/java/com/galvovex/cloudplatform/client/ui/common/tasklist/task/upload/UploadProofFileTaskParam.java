/*
 * Carries the component id and proof version id of a proof-file upload task, saving both as
 * decimal strings and parsing them back on load. Subclasses and same-package code can replace the
 * version id through the protected setter.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload;

import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskParam;

import java.util.Properties;

public class UploadProofFileTaskParam extends TaskParam {

    private int componentId;
    private int proofVersionId;

    public UploadProofFileTaskParam() {
    }

    public UploadProofFileTaskParam(int componentId, int proofVersionId) {
        this.componentId = componentId;
        this.proofVersionId = proofVersionId;
    }

    @Override
    public void saveProperties(Properties prop) {
        prop.setProperty("componentId", String.valueOf(componentId));
        prop.setProperty("proofVersionId", String.valueOf(proofVersionId));
    }

    @Override
    public void loadProperties(Properties prop) {
        // A missing or non-numeric key throws NumberFormatException.
        componentId = Integer.parseInt(prop.getProperty("componentId"));
        proofVersionId = Integer.parseInt(prop.getProperty("proofVersionId"));
    }

    public int getComponentId() {
        return componentId;
    }

    public int getProofVersionId() {
        return proofVersionId;
    }

    protected void setProofVersionId(int proofVersionId) {
        this.proofVersionId = proofVersionId;
    }
}

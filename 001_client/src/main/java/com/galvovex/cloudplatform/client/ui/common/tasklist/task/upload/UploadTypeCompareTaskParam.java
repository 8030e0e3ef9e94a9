/*
 * Holds the component id and proof version id for a comparison upload task and stores them in a
 * Properties object under the fixed, unsuffixed keys componentId and proofVersionId.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload;

import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskParam;

import java.util.Properties;

/**
 * 描述: 比对上传任务参数
 */
public class UploadTypeCompareTaskParam extends TaskParam {
    private int componentId;
    private int proofVersionId;

    /**
     * Both ids stay 0 until loadProperties fills them.
     */
    public UploadTypeCompareTaskParam() {

    }

    public UploadTypeCompareTaskParam(int componentId, int proofVersionId) {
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
        // Both keys must be present, because Integer.parseInt throws NumberFormatException on a
        // missing value.
        componentId = Integer.parseInt(prop.getProperty("componentId"));
        proofVersionId = Integer.parseInt(prop.getProperty("proofVersionId"));
    }

    public int getComponentId() {
        return componentId;
    }

    public int getProofVersionId() {
        return proofVersionId;
    }
}

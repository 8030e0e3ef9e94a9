/*
 * Task parameter with no fields of its own: saving writes no keys and loading reads none, so the
 * Properties object is left unchanged.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.upload;

import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskParam;

import java.util.Properties;

public class UploadPageRecombineTempFileTaskParam extends TaskParam {

    public UploadPageRecombineTempFileTaskParam() {

    }

    @Override
    public void saveProperties(Properties prop) {

    }

    @Override
    public void loadProperties(Properties prop) {

    }
}

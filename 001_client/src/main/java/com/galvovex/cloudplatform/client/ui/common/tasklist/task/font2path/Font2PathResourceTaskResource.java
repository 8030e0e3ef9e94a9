/*
 * Holds one file's book id and remote task id for a font-to-path task, and saves the book id under
 * an index-suffixed key next to the base resource properties.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task.font2path;

import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskResource;
import com.galvovex.cloudplatform.client.ui.common.tasklist.task.TaskState;

import java.io.File;
import java.util.Properties;

public class Font2PathResourceTaskResource extends TaskResource {
    private long bookFsId;
    private Integer taskId;

    public Integer getTaskId() {
        return taskId;
    }

    public void setTaskId(Integer taskId) {
        this.taskId = taskId;
    }

    /**
     * Starts in FONT_2_PATH_NOT_STARTED and passes 0L and null to the base resource.
     */
    public Font2PathResourceTaskResource(long bookFsId,Integer taskId, File file,String fileDisplayName) {
        super(0L, null, file, fileDisplayName);
        this.bookFsId = bookFsId;
        this.taskId = taskId;
        this.resourceState = TaskState.FONT_2_PATH_NOT_STARTED;
    }

    /**
     * Reads the key that saveProperties writes for the same index, for example bookFsId2 for index
     * 2.
     */
    public Font2PathResourceTaskResource(Properties prop, int index) {
        super(prop, index);
        this.bookFsId = Long.parseLong(prop.getProperty("bookFsId" + index));
    }

    public long getBookFsId() {
        return this.bookFsId;
    }

    @Override
    public void saveProperties(Properties prop, int index) {
        super.saveProperties(prop, index);
        prop.setProperty("bookFsId" + index, String.valueOf(this.bookFsId));
    }

    public void setFile(File file) {
        this.file = file;
    }
}

package com.galvovex.cloudplatform.client.ui.common.tasklist;

import java.io.IOException;

/**
 * 任务暂停异常
 */
public class TaskPausedException extends IOException {

}

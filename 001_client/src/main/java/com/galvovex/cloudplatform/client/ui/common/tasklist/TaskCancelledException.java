package com.galvovex.cloudplatform.client.ui.common.tasklist;

import java.io.IOException;

/**
 * 任务取消异常
 */
public class TaskCancelledException extends IOException {

}

/*
 * Abstract base for task-creation parameters that subclasses persist to and restore from
 * Properties.
 */
package com.galvovex.cloudplatform.client.ui.common.tasklist.task;

import java.util.Properties;

//任务创建时的参数
public abstract class TaskParam {

	// 持久化
	public abstract void saveProperties(Properties prop);

	public abstract void loadProperties(Properties prop);
}

/*
 * Says whether the task list should be shown or hidden.
 */
package com.galvovex.cloudplatform.client.ui.common.main.header;

public class ToggleTaskListEvent {
	private boolean show;

	public ToggleTaskListEvent(boolean show) {
		this.show = show;
	}

	public boolean isShow() {
		return show;
	}
}

/*
 * An event carrying an int code for which system setting changed: ALL (0) or PROXY (1).
 */
package com.galvovex.cloudplatform.client.ui.common.setting;

public class SystemSettingChangedEvent {
	public static final int ALL = 0;
	public static final int PROXY = 1;
	private int changed;
	public SystemSettingChangedEvent(int changed) {
		this.changed = changed;
	}
	public int getChanged() {
		return changed;
	}
	
}

/*
 * Immutable request to switch the main UI to a mode, with an optional parameter, a reload flag and
 * an optional temporary header title. The shorter constructors default reload to false and the
 * title to null. The header shows the title as an extra selected button only when it is non-null.
 */
package com.galvovex.cloudplatform.client.ui.common.main.header;

import com.galvovex.cloudplatform.client.ui.common.main.UIMode;

public class UINavigationEvent {
	private final UIMode uiMode;
	private final Object param;
	private final boolean reload;
	private final String tempHeaderTitle;

	public UINavigationEvent(UIMode uiMode) {
		this(uiMode, null, false);
	}

	public UINavigationEvent(UIMode uiMode, Object param) {
		this(uiMode, param, false);
	}

	public UINavigationEvent(UIMode uiMode, Object param, boolean reload) {
		this(uiMode, param, reload, null);
	}

	public UINavigationEvent(UIMode uiMode, Object param, String tempHeaderTitle) {
		this(uiMode, param, false, tempHeaderTitle);
	}

	public UINavigationEvent(UIMode uiMode, Object param, boolean reload, String tempHeaderTitle) {
		this.uiMode = uiMode;
		this.param = param;
		this.reload = reload;
		this.tempHeaderTitle = tempHeaderTitle;
	}

	public UIMode getUIMode() {
		return uiMode;
	}

	public Object getParam() {
		return param;
	}

	public boolean isReload() {
		return reload;
	}

	public String getTempHeaderTitle() {
		return tempHeaderTitle;
	}
}

/*
 * A navigation toggle button that carries the UIMode it opens and the set of client types it is
 * shown for; the header hides it at login when the current client type is not in the set.
 */
package com.galvovex.cloudplatform.client.ui.common.main.header;

import com.galvovex.cloudplatform.client.common.ClientType;
import com.galvovex.cloudplatform.client.ui.common.main.UIMode;

import java.util.HashSet;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.stream.Collectors;

import javafx.scene.control.ToggleButton;

public class TitleButton extends ToggleButton {

	private UIMode uiMode;
	private final Set<ClientType> clientTypeSet = new HashSet<>();

	public TitleButton() {
		getStyleClass().add("nav_button");
	}

	public UIMode getUiMode() {
		return uiMode;
	}

	public void setUiMode(UIMode uiMode) {
		this.uiMode = uiMode;
	}

	/**
	 * Names are joined in HashSet order, which is not the order they were set in.
	 */
	public String getClientTypes() {
		return clientTypeSet.stream().map(Enum::name).collect(Collectors.joining(","));
	}

	/**
	 * Commas, spaces and semicolons all separate names; each name must match a ClientType constant
	 * exactly, or valueOf throws.
	 */
	public void setClientTypes(String clientTypes) {
		clientTypeSet.clear();
		StringTokenizer st = new StringTokenizer(clientTypes, ", ;");
		while (st.hasMoreTokens()) {
			clientTypeSet.add(ClientType.valueOf(st.nextToken()));
		}
	}

	/**
	 * A button with no client types set is hidden for every client at login.
	 */
	public boolean showInClientType(ClientType clientType) {
		return clientTypeSet.contains(clientType);
	}
}

/*
 * Exposes the toggle button of a section's node; SectionBox returns its own button.
 */
package com.galvovex.cloudplatform.client.common.control;

import javafx.scene.control.ToggleButton;

public interface SectionNode {
	
	public ToggleButton getToggleButton();

}

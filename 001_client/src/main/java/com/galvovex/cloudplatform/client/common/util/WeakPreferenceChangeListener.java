/*
 * Lets a preference listener be garbage-collected while still registered. Each event goes to the
 * wrapped listener if it is still reachable, and is posted to the JavaFX thread when inFxThread is
 * set and the caller is on another thread.
 */
package com.galvovex.cloudplatform.client.common.util;

import java.lang.ref.WeakReference;
import java.util.prefs.PreferenceChangeEvent;
import java.util.prefs.PreferenceChangeListener;

import javafx.application.Platform;

public class WeakPreferenceChangeListener
	extends WeakReference<PreferenceChangeListener>
	implements PreferenceChangeListener {

	private final boolean inFxThread;

	public WeakPreferenceChangeListener(
		PreferenceChangeListener listener,
		boolean inFxThread) {
		super(listener);
		this.inFxThread = inFxThread;
	}

	@Override
	public void preferenceChange(final PreferenceChangeEvent evt) {
		PreferenceChangeListener listener = get();

		if(listener != null) {
			if(inFxThread && !Platform.isFxApplicationThread()) {
				Platform.runLater(() -> {
					listener.preferenceChange(evt);
				});
			} else {
				listener.preferenceChange(evt);
			}
		} else {
			// The target has been collected, so the wrapper unregisters itself from the node that
			// fired the event.
			evt.getNode().removePreferenceChangeListener(this);
		}
	}

}

/*
 * Pairs a set of receiving users with one comma-separated display string for them.
 */
package com.galvovex.cloudplatform.client.ui.common.revise;

import com.galvovex.mrp.web.jsonEntity.UserDetailJson;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

class FileReceivers {
	private final Set<UserDetailJson> users;
	private final String display;

	public FileReceivers(Set<UserDetailJson> users, List<String> usersDisplay) {
		this.display = String.join(", ", usersDisplay);
		// The display comes from usersDisplay alone; nothing checks it against the set, which is
		// copied keeping the input's iteration order.
		this.users = new LinkedHashSet<>(users);
	}

	public String getDisplay() {
		return display;
	}

	public Set<UserDetailJson> getUsers() {
		return users;
	}
}

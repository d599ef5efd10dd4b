/*
 * Gives the update storage as a file URI of the update folder under the install path, resolved
 * again on each call.
 */
package com.fennerix.location;

import com.fennerix.setting.SystemState;

import java.net.URI;

/**
 * The location that holds the update storage: the folder update in the install path.
 */
public class Location {

	public URI getFolder() {
		return SystemState.getInstallPath().resolve("update").toUri();
	}

}

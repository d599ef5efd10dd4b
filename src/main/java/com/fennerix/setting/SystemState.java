/*
 * Reads facts about the installation from system properties on each call.
 */
package com.fennerix.setting;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Facts about the running installation.
 */
public final class SystemState {

	private SystemState() {
	}

	/**
	 * @return the system property fennerix.installPath, else the working directory
	 */
	public static Path getInstallPath() {
		// The path is made absolute, so a relative fennerix.installPath counts from the working
		// directory.
		return Paths.get(System.getProperty("fennerix.installPath", System.getProperty("user.dir"))).toAbsolutePath();
	}

	/**
	 * @return true when run from the Eclipse IDE, which sets the system property eclipse.pde.launch
	 */
	public static boolean isLaunchedByEclipse() {
		// True only when the property's value is true, ignoring case.
		return Boolean.getBoolean("eclipse.pde.launch");
	}

}

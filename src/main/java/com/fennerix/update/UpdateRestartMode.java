package com.fennerix.update;

/**
 * Restart behavior applied once an update has been installed.
 */
public enum UpdateRestartMode {
	
	/** Restart manually */
	manual,
	
	/** Restart directly after install */
	direct,
	
	/** Restart at night after install */
	night;
	
}

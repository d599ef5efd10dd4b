/*
 * Role read from fennerix.backendMode on each call, ignoring case; an unknown name throws
 * IllegalArgumentException.
 */
package com.fennerix.setting;

/**
 * The role this installation runs in.
 */
public enum BackendMode {

	STANDALONE, CLIENT, SERVER, PROXY;

	/**
	 * @return the system property fennerix.backendMode, SERVER when not set
	 */
	public static BackendMode getCurrent() {
		return valueOf(System.getProperty("fennerix.backendMode", SERVER.name()).toUpperCase());
	}

}

/*
 * Checks a candidate version against an upgrade ceiling. The lock is inclusive: with lock 1.2.0,
 * version 1.2.0 may install and 1.2.1 may not, and no lock allows everything.
 */
package com.fennerix.updater;

/**
 * Limit the version that the installation is allowed to upgrade to.
 */
public final class ProductVersionLock {

	private ProductVersionLock() {
	}

	/**
	 * @return null when the version may be installed under the lock, else the reason why not
	 * @throws IllegalArgumentException when the version is not a semantic version
	 */
	public static String canUpdate(String version, SemVersion lock) {
		if (lock == null || new SemVersion(version).compareTo(lock) <= 0) {
			return null;
		}
		return "Version " + version + " is above the version lock " + lock;
	}

}

/*
 * Wraps Runtime.Version to turn the running JVM's version into a three-part SemVersion.
 */
package com.fennerix.updater;

/**
 * The version of a Java runtime.
 */
public final class JavaVersion {

	private final Runtime.Version version;

	private JavaVersion(Runtime.Version version) {
		this.version = version;
	}

	/**
	 * @return the version of the JVM that runs now
	 */
	public static JavaVersion getRuntimeVersion() {
		return new JavaVersion(Runtime.version());
	}

	/**
	 * Example: 17 gives 17.0.0, 17.0.15 gives 17.0.15.
	 */
	public SemVersion toSemVersion() {
		return new SemVersion(version.feature(), version.interim(), version.update());
	}

}

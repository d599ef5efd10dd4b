/*
 * Parses three-part versions and orders them number by number. It is used for product versions,
 * required Java versions and the version lock.
 */
package com.fennerix.updater;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A semantic version: major.minor.patch, ordered by its numbers.
 */
public final class SemVersion implements Comparable<SemVersion> {

	private static final Pattern PATTERN = Pattern.compile("(\\d+)\\.(\\d+)\\.(\\d+)");

	private final int major;
	private final int minor;
	private final int patch;

	/**
	 * @throws IllegalArgumentException when the text is not major.minor.patch
	 */
	public SemVersion(String version) {
		// Surrounding whitespace, such as a line end in the versionLock file, is trimmed. A suffix
		// like 1.2.3-rc1 or a two-part 1.2 does not match, since matches needs the whole text.
		Matcher m = version == null ? null : PATTERN.matcher(version.trim());
		if (m == null || !m.matches()) {
			throw new IllegalArgumentException("Not a semantic version (major.minor.patch): " + version);
		}
		// Each part must fit in an int, or parseInt throws NumberFormatException, which is an
		// IllegalArgumentException as well.
		major = Integer.parseInt(m.group(1));
		minor = Integer.parseInt(m.group(2));
		patch = Integer.parseInt(m.group(3));
	}

	SemVersion(int major, int minor, int patch) {
		this.major = major;
		this.minor = minor;
		this.patch = patch;
	}

	/**
	 * @return the plain major.minor.patch text
	 */
	public String clean() {
		return major + "." + minor + "." + patch;
	}

	@Override
	public int compareTo(SemVersion o) {
		// The comparison is numeric, not textual, so 1.10.0 ranks above 1.9.0.
		int c = Integer.compare(major, o.major);
		if (c == 0) {
			c = Integer.compare(minor, o.minor);
		}
		return c != 0 ? c : Integer.compare(patch, o.patch);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof SemVersion && compareTo((SemVersion) obj) == 0;
	}

	@Override
	public int hashCode() {
		// Combines the same three numbers that equals compares, so equal versions hash alike.
		return (major * 31 + minor) * 31 + patch;
	}

	@Override
	public String toString() {
		return clean();
	}

}

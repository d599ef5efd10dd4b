/*
 * Parses and prints product package file names, and orders builds for the update check. The
 * file-name constructor and toString mirror each other: toString gives name-version-revision-arch
 * without the .zip, which UpdateStorage appends when it builds the path. The track is set only
 * through track(), so a version parsed from a file name has none. The track is not part of
 * toString or of the ordering.
 */
package com.fennerix.updater;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A product build: name, version, revision and architecture, and the track it came from (not
 * part of the file name). Its package file name is name-version-revision-arch.zip, for example
 * Fennerix-1.2.0-1234-linux64.zip.
 */
public final class ProductVersion {

	/**
	 * The greedy name group lets names contain hyphens, and the lazy arch group before the
	 * optional ending means the ending may be left out. For a-b-1.2.0-7-win64.zip, the name is
	 * a-b, the version 1.2.0, the revision 7 and the arch win64.
	 */
	private static final Pattern FILE_NAME = Pattern.compile("(.+)-(\\d+\\.\\d+\\.\\d+)-(\\d+)-([^-]+?)(\\.zip)?");

	private final String name;
	private final String version;
	private final long revision;
	private final String arch;
	private final String track;

	/**
	 * @param fileName a package file name, the ".zip" ending may be left out
	 * @throws IllegalArgumentException when the name is not of that form
	 */
	public ProductVersion(String fileName) {
		Matcher m = FILE_NAME.matcher(fileName);
		if (!m.matches()) {
			throw new IllegalArgumentException("Not a product package name (name-x.y.z-revision-arch.zip): " + fileName);
		}
		this.name = m.group(1);
		this.version = m.group(2);
		// The pattern allows only digits here, so parseLong fails only for a revision too large
		// for a long. It then throws NumberFormatException, which is also an
		// IllegalArgumentException.
		this.revision = Long.parseLong(m.group(3));
		this.arch = m.group(4);
		this.track = null;
	}

	/**
	 * The Long is unboxed when passed to the private constructor, so a null revision throws
	 * NullPointerException.
	 */
	public ProductVersion(String name, String version, Long revision, String arch) {
		this(name, version, revision, arch, null);
	}

	private ProductVersion(String name, String version, long revision, String arch, String track) {
		this.name = name;
		this.version = version;
		this.revision = revision;
		this.arch = arch;
		this.track = track;
	}

	/**
	 * @return the architecture of the running product
	 */
	public static String getCurrentArch() {
		return Architecture.running().name();
	}

	/**
	 * @return a copy on the given track
	 */
	public ProductVersion track(String track) {
		return new ProductVersion(name, version, revision, arch, track);
	}

	public String name() {
		return name;
	}

	public String version() {
		return version;
	}

	public long revision() {
		return revision;
	}

	public String arch() {
		return arch;
	}

	public String track() {
		return track;
	}

	/**
	 * @return the product's folder in the update bucket
	 */
	public String variant() {
		return name;
	}

	/**
	 * Ordered by version, then by revision. Nothing is known to be newer than an unknown version.
	 */
	public boolean isNewerThan(ProductVersion other) {
		if (other == null) {
			return false;
		}
		// The version decides first: 1.2.0-10 is newer than 1.1.9-99, and 1.2.0-11 is newer than
		// 1.2.0-10 by revision. Name, arch and track are not compared, and both version texts must
		// be semantic versions or SemVersion throws.
		int c = new SemVersion(version).compareTo(new SemVersion(other.version));
		return c > 0 || (c == 0 && revision > other.revision);
	}

	@Override
	public String toString() {
		return name + "-" + version + "-" + revision + "-" + arch;
	}

}

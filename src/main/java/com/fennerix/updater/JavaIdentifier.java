/*
 * Identifies a Java runtime by type, architecture and version, and parses that identity from the
 * start of a file or folder name.
 */
package com.fennerix.updater;

/**
 * Names a Java runtime: type, architecture and version, written type_architecture_version, for
 * example jre_linux64_17.0.1.
 */
public record JavaIdentifier(JavaPackageType type, Architecture architecture, SemVersion version) {

	/**
	 * @return the identifier named at the start of the text, or null when it names none
	 */
	static JavaIdentifier parse(String text) {
		// The limit of three keeps any underscores after the second one inside the version part.
		String[] parts = text.split("_", 3);
		if (parts.length == 3) {
			try {
				// Keeps only a leading major.minor.patch, so "17.0.1+12.tar.gz" becomes "17.0.1";
				// text without that form passes as it is. An unknown type or architecture makes
				// valueOf throw, and null is returned.
				String version = parts[2].replaceFirst("^(\\d+\\.\\d+\\.\\d+).*", "$1");
				return new JavaIdentifier(JavaPackageType.valueOf(parts[0]), Architecture.valueOf(parts[1]), new SemVersion(version));
			} catch (IllegalArgumentException e) {
				// not an identifier
			}
		}
		return null;
	}

	@Override
	public String toString() {
		return type + "_" + architecture + "_" + version.clean();
	}

}

/*
 * Archive types, each with the ending its file names carry, such as .tar.gz.
 */
package com.fennerix.updater;

/**
 * Archive formats of Java packages.
 */
public enum ArchiveFormat {

	ZIP(".zip"), TAR_GZIP(".tar.gz");

	private final String fileEnding;

	ArchiveFormat(String fileEnding) {
		this.fileEnding = fileEnding;
	}

	public String fileEnding() {
		return fileEnding;
	}

}

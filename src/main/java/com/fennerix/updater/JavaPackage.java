/*
 * Pairs an archive file in the update storage with the runtime identifier it holds. The archive
 * format follows from the architecture alone.
 */
package com.fennerix.updater;

import java.nio.file.Path;

/**
 * A downloaded Java archive in the update storage.
 */
public final class JavaPackage {

	private final Path file;
	final JavaIdentifier identifier;

	JavaPackage(Path file, JavaIdentifier identifier) {
		this.file = file;
		this.identifier = identifier;
	}

	public Path file() {
		return file;
	}

	public ArchiveFormat format() {
		return getArchiveFormat(identifier.architecture());
	}

	/**
	 * @return ZIP on Windows, else TAR_GZIP
	 */
	public static ArchiveFormat getArchiveFormat(Architecture arch) {
		// Example: win32 gives ZIP; linux64 and other give TAR_GZIP.
		return arch == Architecture.win32 || arch == Architecture.win64 ? ArchiveFormat.ZIP : ArchiveFormat.TAR_GZIP;
	}

	@Override
	public String toString() {
		return file.getFileName().toString();
	}

}

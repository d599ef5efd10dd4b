/*
 * Converts a folder's URI to a Path with Paths.get, which throws when no installed file system
 * provider handles the URI's scheme.
 */
package com.fennerix.vfs.impl.local;

import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Turns location folders into local paths.
 */
public final class LocalResolver {

	private LocalResolver() {
	}

	public static Path reverseResolvePath(URI folder) {
		return Paths.get(folder);
	}

}

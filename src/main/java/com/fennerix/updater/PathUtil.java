/*
 * Static disk helpers. One checks free space before a download is written, and the other deletes
 * recursively, which is how Java installations and leftover unpack folders are removed.
 */
package com.fennerix.updater;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * File helpers for the update storage and product directory.
 */
public final class PathUtil {

	private PathUtil() {
	}

	/**
	 * @param dir the folder to write to; it may not exist yet
	 * @throws NotEnoughSpaceException when its disk has less than the given bytes free
	 */
	public static void checkSpace(Path dir, long bytes) throws NotEnoughSpaceException {
		// A target that does not exist yet has no file store, so the loop climbs to the nearest
		// existing ancestor. For a java folder under an absent updates folder whose own parent
		// exists, that parent's store is asked.
		Path existing = dir.toAbsolutePath();
		while (!Files.exists(existing)) {
			existing = existing.getParent();
		}
		long free;
		try {
			free = Files.getFileStore(existing).getUsableSpace();
		} catch (IOException e) {
			return; // free space unknown: the write itself tells
		}
		if (free < bytes) {
			throw new NotEnoughSpaceException("Not enough space in " + dir + ": " + bytes + " bytes needed, " + free + " free", null);
		}
	}

	/**
	 * Deletes a file, or a folder with all it holds. A missing path is not an error.
	 */
	public static void deleteRecursive(Path path) throws IOException {
		if (!Files.exists(path)) {
			return;
		}
		try (Stream<Path> walk = Files.walk(path)) {
			// Reverse order puts every child before its parent (a/b/c, then a/b, then a), so each
			// folder is already empty when Files.delete reaches it; the try closes the walk
			// stream.
			for (Path p : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(p);
			}
		}
	}

}

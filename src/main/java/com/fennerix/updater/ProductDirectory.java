/*
 * Lists, adds and removes the managed Java installations under the install path's java folder. A
 * new Java is unpacked into a fresh hidden folder from newJavaUnpackDir and then moved to its
 * identifier's name by includeJava, so a folder only gets an identifier name once unpacking is
 * done. removeUnpackDirs sweeps away unpack folders left by a run that stopped before the move.
 * The static list is shared with UpdateStorage for its own folder scans.
 */
package com.fennerix.updater;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * The product's install directory. Managed Java installations live in its folder java, each in a
 * folder named by its identifier (jre_linux64_17.0.1); they are unpacked beside them in folders
 * starting with .unpack_ and renamed into place.
 */
public final class ProductDirectory {

	private static final String UNPACK_PREFIX = ".unpack_";

	private final Path javaDir;

	public ProductDirectory(Path installPath) {
		this.javaDir = installPath.resolve("java");
	}

	public List<JavaInstallation> listJava() throws IOException {
		List<JavaInstallation> list = new ArrayList<>();
		for (Path p : list(javaDir)) {
			JavaIdentifier id = JavaIdentifier.parse(p.getFileName().toString());
			// A folder counts only if its name is exactly its identifier's printed text; plain
			// files and names that parse but print differently are skipped.
			if (id != null && id.toString().equals(p.getFileName().toString()) && Files.isDirectory(p)) {
				list.add(new JavaInstallation(p, id));
			}
		}
		return list;
	}

	/**
	 * @return a fresh folder path to unpack the package into; its parent exists, it does not
	 */
	public Path newJavaUnpackDir(JavaPackage pkg) throws IOException {
		Files.createDirectories(javaDir);
		// The nanoTime suffix keeps folder names apart between calls, so two unpacks of the same
		// package do not share a folder.
		return javaDir.resolve(UNPACK_PREFIX + pkg.identifier + "_" + System.nanoTime());
	}

	/**
	 * Renames the unpacked folder into place.
	 */
	public JavaInstallation includeJava(JavaPackage pkg, Path unpackDir) throws IOException {
		// Files.move without REPLACE_EXISTING throws when the target already exists, so an
		// installed identifier is never overwritten by a second unpack.
		Path dir = Files.move(unpackDir, javaDir.resolve(pkg.identifier.toString()));
		return new JavaInstallation(dir, pkg.identifier);
	}

	/**
	 * @return true when the installation was removed, false when there was none
	 */
	public boolean removeJava(JavaInstallation java) throws IOException {
		if (!Files.exists(java.directory())) {
			return false;
		}
		PathUtil.deleteRecursive(java.directory());
		return true;
	}

	/**
	 * @return the leftover unpack folders removed
	 */
	public List<Path> removeUnpackDirs() {
		List<Path> removed = new ArrayList<>();
		try {
			for (Path p : list(javaDir)) {
				if (p.getFileName().toString().startsWith(UNPACK_PREFIX)) {
					PathUtil.deleteRecursive(p);
					removed.add(p);
				}
			}
		} catch (IOException e) {
			// A failure part way through leaves the folders handled before it already deleted, and
			// it is raised unchecked.
			throw new UncheckedIOException(e);
		}
		return removed;
	}

	static List<Path> list(Path dir) throws IOException {
		List<Path> list = new ArrayList<>();
		// A missing folder, or a path that is a file, yields an empty list instead of an error.
		if (Files.isDirectory(dir)) {
			try (DirectoryStream<Path> ds = Files.newDirectoryStream(dir)) {
				ds.forEach(list::add);
			}
		}
		return list;
	}

}

/*
 * Manages the update folder shared with the updater. It finds, stores and prunes product packages,
 * stores Java packages under java/, and reads or writes the small state files. Downloads go
 * through UpdateOutputStream. It checks free space, writes to a .part sibling, and only on a
 * complete close moves the file to its final name and builds the package object. The lookups
 * accept only regular files under final names, so they never hand out a partial download.
 * packageFile and javaFile derive the names, and the listings skip names that do not fit them.
 */
package com.fennerix.updater;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;

/**
 * The folder that the update service and the updater share. It holds:
 * <ul>
 * <li>product packages, named as {@link ProductVersion} says;</li>
 * <li>java/: Java packages, named type_architecture_version plus the archive ending;</li>
 * <li>try: how often the updater tried to apply the update;</li>
 * <li>versionLock: the version the updater may upgrade to at most;</li>
 * <li>updater.properties: what the updater wrote on its last run.</li>
 * </ul>
 * Downloads are written to a file ending in .part until complete.
 */
public final class UpdateStorage {

	private final Path dir;
	private final Path javaDir;

	public UpdateStorage(Path dir) {
		this.dir = dir;
		this.javaDir = dir.resolve("java");
	}

	/**
	 * @return the newest stored product package, or null
	 */
	public ProductPackage getUpdate() {
		ProductPackage newest = null;
		// All packages are scanned. When two have equal version and revision, the one listed first
		// stays, and directory order is not defined.
		for (ProductPackage p : packages()) {
			if (newest == null || p.version().isNewerThan(newest.version())) {
				newest = p;
			}
		}
		return newest;
	}

	/**
	 * @return the stored package of that version, or null
	 */
	public ProductPackage getPackage(ProductVersion version) {
		Path file = packageFile(version);
		// Only a regular file under the exact final name counts, so a .part sibling is never
		// returned.
		return Files.isRegularFile(file) ? new ProductPackage(file, version) : null;
	}

	public UpdateOutputStream<ProductPackage> store(ProductVersion version, long length) throws IOException {
		// The packager runs only after close has moved the file into place, so getPackage stays
		// null until then.
		return new UpdateOutputStream<>(packageFile(version), length, file -> new ProductPackage(file, version));
	}

	public UpdateOutputStream<JavaPackage> storeJava(JavaIdentifier java, long length) throws IOException {
		return new UpdateOutputStream<>(javaFile(java), length, file -> new JavaPackage(file, java));
	}

	/**
	 * Removes every stored product package but the one to keep; null removes all.
	 */
	public void clean(ProductPackage keep) {
		try {
			for (ProductPackage p : packages()) {
				// Packages are matched by file name, because ProductPackage defines no equals of
				// its own. A keep that is not stored leaves nothing behind.
				if (keep == null || !p.toString().equals(keep.toString())) {
					p.delete();
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void resetTryCounter() {
		try {
			Files.deleteIfExists(dir.resolve("try"));
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @return how often the updater tried to apply the update, 0 when not known
	 */
	public int getTry() {
		try {
			// A missing file and text that is not a number both count as 0 tries.
			return Integer.parseInt(Files.readString(dir.resolve("try")).trim());
		} catch (IOException | NumberFormatException e) {
			return 0;
		}
	}

	/**
	 * @return the properties that the updater wrote on its last run, or null when there are none
	 */
	public Properties getProperties() throws IOException {
		Path file = dir.resolve("updater.properties");
		if (!Files.exists(file)) {
			return null;
		}
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(file)) {
			props.load(in);
		}
		return props;
	}

	public SemVersion getUpdateVersionLock() {
		Path file = dir.resolve("versionLock");
		try {
			// The file text must be a semantic version once trimmed, or IllegalArgumentException
			// escapes; a read failure is raised unchecked.
			return Files.exists(file) ? new SemVersion(Files.readString(file)) : null;
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * @param lock the lock, null removes it
	 */
	public void setUpdateVersionLock(SemVersion lock) {
		Path file = dir.resolve("versionLock");
		try {
			if (lock == null) {
				Files.deleteIfExists(file);
			} else {
				// The storage folder may not exist yet when the first lock is written.
				Files.createDirectories(dir);
				Files.writeString(file, lock.clean());
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public Collection<JavaIdentifier> listJavaPackages() {
		List<JavaIdentifier> list = new ArrayList<>();
		try {
			for (Path p : ProductDirectory.list(javaDir)) {
				JavaIdentifier id = JavaIdentifier.parse(p.getFileName().toString());
				// Keeps only files named exactly as javaFile would name them, so other endings and
				// .part files are dropped.
				if (id != null && javaFile(id).equals(p)) {
					list.add(id);
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return list;
	}

	/**
	 * @return the stored package of that Java, or null
	 */
	public JavaPackage getJavaPackage(JavaIdentifier java) {
		Path file = javaFile(java);
		return Files.isRegularFile(file) ? new JavaPackage(file, java) : null;
	}

	public void removeJava(JavaPackage pkg) throws IOException {
		Files.deleteIfExists(pkg.file());
	}

	private Path packageFile(ProductVersion version) {
		return dir.resolve(version + ".zip");
	}

	private Path javaFile(JavaIdentifier java) {
		// The ending comes from the archive format of the identifier's architecture, so a stored
		// Java is its identifier text plus that format's ending.
		return javaDir.resolve(java + JavaPackage.getArchiveFormat(java.architecture()).fileEnding());
	}

	private List<ProductPackage> packages() {
		List<ProductPackage> list = new ArrayList<>();
		try {
			for (Path p : ProductDirectory.list(dir)) {
				String name = p.getFileName().toString();
				try {
					// A .zip name that is not a package name throws in ProductVersion and is
					// skipped. A .zip.part file does not end in .zip and never gets this far.
					if (name.endsWith(".zip")) {
						list.add(new ProductPackage(p, new ProductVersion(name)));
					}
				} catch (IllegalArgumentException e) {
					// not a product package
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return list;
	}

	/**
	 * Writes a download to its .part file; close completes it under its own name.
	 */
	public static final class UpdateOutputStream<T> {

		private final Path file;
		private final Path part;
		private final long length;
		private final Function<Path, T> packager;
		private final OutputStream out;
		/**
		 * Counts the bytes handed to write, for the length check in close.
		 */
		private long written = 0;
		private T pkg;

		UpdateOutputStream(Path file, long length, Function<Path, T> packager) throws IOException {
			this.file = file;
			// For x.zip the part file is x.zip.part in the same folder, so the final move stays
			// within one folder.
			this.part = file.resolveSibling(file.getFileName() + ".part");
			this.length = length;
			this.packager = packager;
			Files.createDirectories(file.getParent());
			// Only a positive announced length is checked against free space; 0 or an unknown
			// length writes without the check.
			if (length > 0) {
				PathUtil.checkSpace(file.getParent(), length);
			}
			this.out = new BufferedOutputStream(Files.newOutputStream(part));
		}

		public void write(byte[] buffer, int offset, int count) throws IOException {
			out.write(buffer, offset, count);
			written += count;
		}

		/**
		 * Completes the stored file.
		 *
		 * @throws IOException when fewer or more bytes came than announced; the part is removed
		 */
		public void close() throws IOException {
			out.close();
			// A negative length means no size was announced, so any count is accepted; a length of
			// 0 still requires that no bytes came. For example, length 1000 with 500 written
			// deletes the part and throws.
			if (length >= 0 && written != length) {
				Files.deleteIfExists(part);
				throw new IOException("Received " + written + " of " + length + " bytes: " + file.getFileName());
			}
			// REPLACE_EXISTING lets a fresh download overwrite an earlier complete file of the
			// same name.
			Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
			// The package object is made only after the move, so a non-null getPackage means the
			// file is complete under its final name.
			pkg = packager.apply(file);
		}

		/**
		 * @return the stored package, once closed
		 */
		public T getPackage() {
			return pkg;
		}

		/**
		 * Drops the partial file.
		 */
		public void remove() throws IOException {
			// The stream is closed before the part file is deleted, so the handle is released
			// first.
			out.close();
			Files.deleteIfExists(part);
		}

		@Override
		public String toString() {
			return part.toString();
		}

	}

}

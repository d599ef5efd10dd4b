/*
 * Unpacks a downloaded Java package into a new directory under the product directory and registers
 * it as a Java installation. call first validates the archive to learn its unpacked size and check
 * disk space, then streams the package through a counting stream so progress follows compressed
 * bytes consumed. Entry paths are placed under the unpack directory after the leading elements up
 * to the first jdk-named one are dropped, and entries or links that would land outside it are
 * rejected. If unpacking or registration fails, the partly filled directory is deleted.
 */
package com.fennerix.update.impl;

import com.fennerix.backend.job.BackendJob;
import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;
import com.fennerix.updater.JavaInstallation;
import com.fennerix.updater.JavaPackage;
import com.fennerix.updater.NotEnoughSpaceException;
import com.fennerix.updater.PathUtil;
import com.fennerix.updater.ProductDirectory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;

public class UnpackJavaJob extends BackendJob<JavaInstallation> {
	private static final Logger log = LoggerFactory.getLogger(UnpackJavaJob.class);
	
	private final JavaPackage javaPkg;
	private final ProductDirectory prodDir;
	private final Path unpackDir;
	private final boolean posixFileSystem;
	/**
	 * Set from the first entry that toDestPath sees and reused for every later entry.
	 */
	private Integer pathTrim = null; 
	/**
	 * Copy buffer shared by every file this job writes.
	 */
	private final byte[] writeBuff = new byte[16 * 1024];
	
	public UnpackJavaJob(JavaPackage javaPkg, ProductDirectory prodDir) throws IOException {
		super("Unpacking Java " + javaPkg);
		setBackground(true);
		this.javaPkg = javaPkg;
		this.prodDir = prodDir;
		this.unpackDir = prodDir.newJavaUnpackDir(javaPkg);
		// TAR permissions are applied only when the target file system supports the posix
		// attribute view.
		this.posixFileSystem = unpackDir.getFileSystem().supportedFileAttributeViews().contains("posix");
	}
	
	@Override
	public JavaInstallation call() throws Exception {
		// This full pass over the archive makes a corrupt package fail before anything is written.
		PathUtil.checkSpace(unpackDir, PackageUtil.validate(javaPkg));
		
		CountingInputStream in = new CountingInputStream(Files.newInputStream(javaPkg.file()), Files.size(javaPkg.file()));
		
		try {
			if (!Files.isDirectory(unpackDir)) {
				Files.createDirectory(unpackDir);
			}
			
			setInfo("Unpacking " + javaPkg + " size:" + in.size + "B");
			
			long total = writePackageContent(in);
			
			setProgressAndInfo(100, "Wrote " + total + "B to " + unpackDir);
		} catch (IOException e) {
			// Deletes the partial directory before rethrowing, so no half-unpacked Java stays
			// behind.
			try {
				PathUtil.deleteRecursive(unpackDir);
			} catch (IOException e2) {
				log.error("Failed to remove partly unpacked Java: " + unpackDir, e2);
			}
			throw e;
		} finally {
			in.close();
		}

		JavaInstallation java;
		
		try {
			// Per the error message, this renames the unpacked directory into place; if it fails,
			// the directory is removed.
			java = prodDir.includeJava(javaPkg, unpackDir);
		} catch (IOException e) {
			PathUtil.deleteRecursive(unpackDir);
			throw new IOException("Failed to rename unpacked Java directory: " + unpackDir, e);
		}
		
		log.debug("Finished unpacking Java to: " + java.directory());
		
		return java;
	}
	
	private long writePackageContent(CountingInputStream in) throws IOException {
		int lastPercent = 0;
		
		long total = 0;
		
		PosixFilePermissionConverter permConverter = new PosixFilePermissionConverter();
		
		ArchiveInputStream a = PackageUtil.read(in, javaPkg.format());
		ArchiveEntry ae;
		
		while ((ae = a.getNextEntry()) != null) {
			Path dest = toDestPath(ae);
			
			// Null means the jdk directory itself or one of its parents, which have nothing to
			// write.
			if (dest == null) {
				continue;
			} else if (!dest.normalize().startsWith(unpackDir.normalize())) {
				throw new IOException("Entry outside unpack directory: " + ae.getName());
			} else if (ae.isDirectory()) {
				if (!Files.isDirectory(dest)) {
					Files.createDirectory(dest);
				}
			} else if (ae instanceof TarArchiveEntry && ((TarArchiveEntry) ae).isSymbolicLink()) {
				Path target = Paths.get(((TarArchiveEntry) ae).getLinkName());
				// A relative target is resolved against the link's own directory for the check,
				// but the link is created with the target exactly as written.
				if (!dest.getParent().resolve(target).normalize().startsWith(unpackDir.normalize()))
					throw new IOException("Link outside unpack directory: " + ae.getName());
				Files.createSymbolicLink(dest, target);
			} else if (ae instanceof TarArchiveEntry && ((TarArchiveEntry) ae).isLink()) {
				// A hard link names its target by its path in the archive
				Path target = toDestPath(new TarArchiveEntry(((TarArchiveEntry) ae).getLinkName()));
				if (target == null || !target.normalize().startsWith(unpackDir.normalize()))
					throw new IOException("Link outside unpack directory: " + ae.getName());
				Files.createLink(dest, target);
			} else {
				long len = writeFile(a, dest);
				if (len != ae.getSize())
					throw new IOException("Wrote " + len + " of expected " + ae.getSize() + " in: " + dest);
				
				total += len;
				
				if (posixFileSystem && ae instanceof TarArchiveEntry) { 					
					// Applies the permissions stored in the TAR entry to the file just written.
					Files.setPosixFilePermissions(dest, permConverter.convertToPermissionsSet(((TarArchiveEntry)ae).getMode()));
				}
			}
			
			// Example: 30 MB consumed of a 60 MB package gives 50, whatever the unpacked size is.
			int percent = in.percentRead();
			
			if (percent > lastPercent) {
				lastPercent = percent;
				setProgress(percent);
			}
		}
		
		return total;
	}
	
	/**
	 * Copies the current entry until the archive reports its end; write errors go through
	 * NotEnoughSpaceException.parse, and the result of that call is what gets thrown.
	 */
	private long writeFile(ArchiveInputStream a, Path dest) throws IOException {
		long len = 0;
		
		try (OutputStream out = Files.newOutputStream(dest)) {
			int read;
			
			while ((read = a.read(writeBuff)) >= 0) {
				try {
					out.write(writeBuff, 0, read);
					len += read;
				} catch (IOException e) {
					throw NotEnoughSpaceException.parse(e, dest);
				}
			}
		}
		
		return len;
	}
	
	// Strips the leading path elements up to and including the jdk* directory
	private Path toDestPath(ArchiveEntry ae) {
		Path res = Paths.get(ae.getName());
		
		if (pathTrim == null) {
			pathTrim = calcPathTrim(res);
		}
		
		// Example: a first entry ./jdk-a/bin/java sets pathTrim to 2, so ./jdk-a maps to null and
		// ./jdk-a/bin/java maps to bin/java under the unpack directory.
		if (res.getNameCount() <= pathTrim) {
			return null;
		} else {
			return unpackDir.resolve(res.subpath(pathTrim, res.getNameCount()));
		}
	}
	
	private int calcPathTrim(Path path) {
		
		for (int i=0; i<path.getNameCount(); i++) {
			if (path.getName(i).toString().startsWith("jdk")) {
				return i + 1;
			}
		}
		
		// Unpacking stops here if the first entry has no element starting with jdk.
		throw new IllegalArgumentException("Could not find any jdk path element in: " + path);
	}

	/**
	 * Counts the bytes the archive reader takes from the package file, so percentRead can report
	 * progress against the file size.
	 */
	static class CountingInputStream extends InputStream {
		
		final InputStream in;
		final long size;
		long read = 0;

		CountingInputStream(InputStream in, long size) {
			this.in = in;
			this.size = size;
		}
		
		int percentRead() {
			// Example: 25,000 bytes read of 100,000 gives 25.
			return (int)(100 * read / size);
		}

		@Override
		public int read() throws IOException {
			int r = in.read();
			read += 1;
			return r;
		}

		@Override
		public int read(byte[] b) throws IOException {
			return count(in.read(b, 0, b.length));
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			return count(in.read(b, off, len));
		}

		@Override
		public long skip(long n) throws IOException {
			long s = in.skip(n);
			read += s;
			return s;
		}

		@Override
		public int available() throws IOException {
			return in.available();
		}

		@Override
		public void close() throws IOException {
			in.close();
		}
		
		private int count(int r) {
			// End of stream (-1) and zero-length reads leave the count unchanged.
			if (r > 0) {
				read += r;
			}
			return r;
		}
	}
}

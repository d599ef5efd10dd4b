/*
 * Wraps a stored product zip with the checks made before it is applied. validate reads every entry
 * to catch corruption. validateRequiredJava reads product.properties through
 * getRequiredJavaVersion and refuses a package whose Java is older than the boot Java. Each call
 * opens the zip afresh, so no handle is held between calls. toString is the file name, which
 * UpdateStorage.clean compares to tell packages apart.
 */
package com.fennerix.updater;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import java.util.zip.CRC32;
import java.util.zip.CheckedInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * A downloaded product package: a zip that may carry the entry product.properties with the
 * property requiredJavaVersion.
 */
public final class ProductPackage {

	private final Path file;
	private final ProductVersion version;

	ProductPackage(Path file, ProductVersion version) {
		this.file = file;
		this.version = version;
	}

	public ProductVersion version() {
		return version;
	}

	/**
	 * @return the Java version the package needs, null when it names none
	 */
	public SemVersion getRequiredJavaVersion() throws IOException {
		// The ZipFile is closed when the method returns, including the early null return.
		try (ZipFile zip = new ZipFile(file.toFile())) {
			ZipEntry entry = zip.getEntry("product.properties");
			if (entry == null) {
				return null;
			}
			Properties props = new Properties();
			try (InputStream in = zip.getInputStream(entry)) {
				props.load(in);
			}
			String required = props.getProperty("requiredJavaVersion");
			// A blank value counts as absent; any other text must be major.minor.patch, or
			// SemVersion throws IllegalArgumentException.
			return required == null || required.isBlank() ? null : new SemVersion(required);
		}
	}

	/**
	 * Reads every entry and checks its checksum.
	 *
	 * @throws UncheckedIOException when the zip is corrupt
	 */
	public void validate() {
		byte[] buf = new byte[16 * 1024];
		try (ZipFile zip = new ZipFile(file.toFile())) {
			for (ZipEntry entry : Collections.list(zip.entries())) {
				CRC32 crc = new CRC32();
				try (InputStream in = new CheckedInputStream(zip.getInputStream(entry), crc)) {
					// The entry must be read to its end, because CheckedInputStream adds only the
					// bytes actually read to the CRC.
					while (in.read(buf) >= 0) {
						// read all
					}
				}
				// ZipEntry.getCrc gives -1 when the entry records no CRC; such an entry passes as
				// long as it can be read.
				if (entry.getCrc() != -1 && entry.getCrc() != crc.getValue()) {
					throw new ZipException("Checksum mismatch: " + entry.getName());
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException("Corrupt update package: " + this, e);
		}
	}

	/**
	 * @throws IllegalStateException when the package needs a Java older than the boot Java
	 */
	public void validateRequiredJava(JavaInstallation bootJava) {
		SemVersion required;
		try {
			required = getRequiredJavaVersion();
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		// Equal versions pass. For example, a required 11.0.1 against a boot Java of 17.0.2
		// compares below zero and throws, while 17.0.2 or newer passes. A missing requirement or a
		// missing boot Java skips the check.
		if (required != null && bootJava != null && required.compareTo(bootJava.version()) < 0) {
			throw new IllegalStateException("Update requires Java " + required + ", a downgrade from the boot Java " + bootJava.version());
		}
	}

	public void delete() throws IOException {
		Files.deleteIfExists(file);
	}

	@Override
	public String toString() {
		return file.getFileName().toString();
	}

}

/*
 * Reads Java package archives in ZIP or gzip-compressed TAR form with Apache Commons Compress.
 * validate makes one full pass to check each entry against its declared size and to sum the sizes,
 * open and read wrap a file or stream in the matching archive reader, and truncate shortens a file
 * in place.
 */
package com.fennerix.update.impl;

import com.fennerix.updater.ArchiveFormat;
import com.fennerix.updater.JavaPackage;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

public class PackageUtil {

	/**
	 * Returns the total declared size of all entries, which callers can use as the space needed to
	 * unpack. It throws if a file entry's data length differs from its header size, so a truncated
	 * archive is caught. A file entry reporting an unknown size of -1 also fails this check;
	 * directories are not read.
	 */
	public static long validate(JavaPackage jp) throws IOException {
		long size = 0;
		
		try (ArchiveInputStream a = open(jp.file(), jp.format())) {
			ArchiveEntry ae;
			byte buf[] = new byte[16 * 1024];
			
			while ((ae = a.getNextEntry()) != null) {
				if (!ae.isDirectory()) {
					int len = read(a, buf);
					if (len != ae.getSize()) {
						throw new IOException("Entry length " + ae.getSize() + " differ from read " + len + ": " + ae.getName());
					}
				}
				if (ae.getSize() > 0) {
					size += ae.getSize();
				}
			}
		}
		
		return size;
	}
	
	public static ArchiveInputStream read(InputStream in, ArchiveFormat format) throws IOException {
		switch (format) {
		case ZIP: return new ZipArchiveInputStream(in);
		case TAR_GZIP: return new TarArchiveInputStream(new GzipCompressorInputStream(in));
		default: throw new IOException("Unsupported archive format: " + format);
		}
	}
	
	/**
	 * Closes the file if the reader cannot be built, because the caller never gets it; on success
	 * the returned reader owns the stream.
	 */
	public static ArchiveInputStream open(Path file, ArchiveFormat format) throws IOException {
		InputStream in = Files.newInputStream(file);
		try {
			return read(in, format);
		} catch (IOException e) {
			in.close();
			throw e;
		}
	}

	// A negative keepSize removes that many bytes from the end of the file
	public static void truncate(Path file, long keepSize) throws IOException {
		// Example: a 1000-byte file with keepSize -24 is cut to 976 bytes.
		if (keepSize < 0) keepSize = Files.size(file) + keepSize;
		try (FileChannel fc = FileChannel.open(file, StandardOpenOption.WRITE)) {
			fc.truncate(keepSize);
		}
	}
	
	private static int read(ArchiveInputStream in, byte[] buf) throws IOException {
		int tot = 0;
		// The archive stream returns -1 at the end of the current entry, so this counts only that
		// entry's bytes.
		for (int i=0; (i = in.read(buf)) >= 0; tot += i);
		return tot;
	}
}

/*
 * Exercises Java installation end to end. serveJava puts a tar.gz on the test server, and
 * installJava downloads, unpacks and verifies it under the install path's java folder in the
 * background, so the tests poll until a verify result appears. Failures surface as the service's
 * update-blocked reason rather than as an exception, which blockedInstall waits for and returns.
 * The last test calls PackageUtil directly on files in a temporary folder.
 */
package com.fennerix.update.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.setting.SystemState;
import com.fennerix.updater.Architecture;
import com.fennerix.updater.ArchiveFormat;
import com.fennerix.updater.JavaInstallation;
import com.fennerix.updater.JavaInstallation.VerifyResult;
import com.fennerix.updater.JavaIdentifier;
import com.fennerix.updater.JavaPackage;
import com.fennerix.updater.JavaPackageType;
import com.fennerix.updater.SemVersion;
import com.fennerix.updater.UpdateStorage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Installing, listing and uninstalling Java, with the unpacking and verification it rests on.
 */
class JavaTest extends UpdateTestBase {

	/**
	 * A minimal runtime layout in the arrow notation read by tarGz: folders, a runnable bin/java,
	 * a release file, a symbolic link from legal/LICENSE to ../release and a hard link from
	 * bin/javaw to bin/java.
	 */
	private static final String[] JRE = { "jdk-17.0.1+12-jre/", "jdk-17.0.1+12-jre/bin/", "jdk-17.0.1+12-jre/bin/java", "jdk-17.0.1+12-jre/release",
			"jdk-17.0.1+12-jre/legal/", "jdk-17.0.1+12-jre/legal/LICENSE -> ../release", "jdk-17.0.1+12-jre/bin/javaw => jdk-17.0.1+12-jre/bin/java" };

	private JavaInstallation installed(String version) {
		return service.getInstalledJava(new SemVersion(version));
	}

	private JavaInstallation install(String version) throws Exception {
		commands.installJava(version);
		// Installation runs asynchronously, so this waits (up to about 30 seconds in await) until
		// the installation is listed and has a verify result, whatever that result is.
		await("Java " + version + " verified", () -> installed(version) != null && installed(version).getVerifyResult() != null);
		return installed(version);
	}

	/** Installs a Java that fails, and gives why */
	private String blockedInstall(String version, String... paths) throws Exception {
		String before = service.getUpdateBlockedReason();
		serveJava(version, paths);
		commands.installJava(version);
		// Each failed attempt sets a new reason, so a change of reason is how the helper knows the
		// attempt has ended.
		await("blocked", () -> service.getUpdateBlockedReason() != before);
		return service.getUpdateBlockedReason();
	}

	@Test
	void installJavaDownloadsUnpacksAndVerifies() throws Exception {
		serveJava("17.0.1", JRE);
		JavaInstallation java = install("17.0.1");
		assertEquals(VerifyResult.OK, java.getVerifyResult());
		// The folder is named from package type, architecture and version (jre_linux64_17.0.1),
		// not from the jdk-17.0.1+12-jre folder inside the archive.
		assertEquals(SystemState.getInstallPath().resolve("java/jre_linux64_17.0.1"), java.directory());
		assertTrue(Files.exists(java.directory().resolve("release")));
		// links are unpacked as links
		assertTrue(Files.isSymbolicLink(java.directory().resolve("legal/LICENSE")));
		assertEquals(Files.readString(java.directory().resolve("release")), Files.readString(java.directory().resolve("legal/LICENSE")));
		assertTrue(Files.isSameFile(java.directory().resolve("bin/java"), java.directory().resolve("bin/javaw")));
		assertTrue(TestServer.requests.contains("http://dist.updates.example/java/adoptopenjdk/jre_linux64_17.0.1.tar.gz"));
		assertEquals(List.of(java), service.listInstalledJava());
		// the package goes once installed, and an installed version is not fetched again
		await("package removed", () -> service.hasJavaUpdates().isEmpty());
		assertTrue(stdout(() -> {
			try {
				commands.installJava("17.0.1");
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}).contains("Already installed: jre_linux64_17.0.1"));
	}

	@Test
	void failedVerificationRemovesInstallationAndKeepsPackage() throws Exception {
		// Without bin/java the verification fails with EXECUTABLE_MISSING. The unpacked folder is
		// removed, but the downloaded package stays listed as a pending Java update.
		assertTrue(blockedInstall("17.0.2", "jdk-17.0.2/", "jdk-17.0.2/lib/", "jdk-17.0.2/lib/modules").startsWith("javaVerificationFailed: EXECUTABLE_MISSING: bin/java"));
		assertTrue(service.listInstalledJava().isEmpty());
		assertEquals("[jre_linux64_17.0.2]", service.hasJavaUpdates().toString());
	}

	@Test
	void archiveWithoutJdkFolderIsNotUnpacked() throws Exception {
		// The archive's top folder here is java/ rather than a jdk folder, so unpackJavaFailed is
		// reported and no installation folder is created.
		assertTrue(blockedInstall("17.0.3", "java/", "java/bin/", "java/bin/java").startsWith("unpackJavaFailed"));
		assertTrue(service.listInstalledJava().isEmpty());
		assertFalse(Files.exists(SystemState.getInstallPath().resolve("java/jre_linux64_17.0.3")));
	}

	@Test
	void entryOutsideTheUnpackFolderIsRefused() throws Exception {
		// An entry whose ../ climbs out of the unpack folder must fail the install with its own
		// message and create nothing outside. A symbolic link to an absolute path outside must
		// fail with the link message.
		assertTrue(blockedInstall("17.0.4", "jdk-17.0.4/", "jdk-17.0.4/../../evil").contains("Entry outside unpack directory"));
		assertFalse(Files.exists(SystemState.getInstallPath().resolve("evil")));
		assertTrue(blockedInstall("17.0.5", "jdk-17.0.5/", "jdk-17.0.5/lib -> /etc").contains("Link outside unpack directory"));
	}

	@Test
	void uninstallJavaRefusesUnknownAndRunning() throws Exception {
		serveJava("17.0.1", JRE);
		Path dir = install("17.0.1").directory();
		commands.uninstallJava("17.0.1");
		assertFalse(Files.exists(dir));
		// After the uninstall the version is unknown, so a second uninstall throws. The Java the
		// tests run on is refused as running.
		assertThrows(IllegalArgumentException.class, () -> commands.uninstallJava("17.0.1"));
		assertThrows(IllegalArgumentException.class, () -> service.uninstallJava(JavaInstallation.getRunning()));
	}

	@Test
	void packageUtilValidatesOpensAndTruncates(@TempDir Path dir) throws Exception {
		Path zip = Files.write(dir.resolve("a.zip"), zip(Map.of("a.txt", "12345")));
		try (ArchiveInputStream in = PackageUtil.open(zip, ArchiveFormat.ZIP)) {
			assertTrue(in instanceof ZipArchiveInputStream);
			assertEquals("a.txt", in.getNextEntry().getName());
		}
		Path tar = Files.write(Files.createDirectories(dir.resolve("java")).resolve("jre_linux64_17.0.1.tar.gz"), tarGz(JRE));
		// The package is found through UpdateStorage by its identifier, so the archive must sit at
		// java/jre_linux64_17.0.1.tar.gz under the storage folder.
		JavaPackage pkg = new UpdateStorage(dir).getJavaPackage(new JavaIdentifier(JavaPackageType.jre, Architecture.linux64, new SemVersion("17.0.1")));
		// validate returns a count for the intact archive. Once truncate with -20 has shortened
		// the file, validate throws IOException instead.
		assertEquals(2 * 37, PackageUtil.validate(pkg));
		PackageUtil.truncate(tar, -20);
		assertThrows(IOException.class, () -> PackageUtil.validate(pkg));
	}

}

/*
 * Exercises reading and writing the boot Java on both platforms, against managed Java folders
 * created under the install path. The Linux test runs only where the defaults folder is writable
 * and its file is absent, and it always deletes that file afterwards. It checks that JAVA_HOME is
 * appended when missing and replaced in place when present, with other lines kept in order. The
 * Windows test calls BootJavaManagerWin directly, removes the file named by REG_STUB_FILE first,
 * and expects getBootJava to fail before any value is set.
 */
package com.fennerix.update.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.fennerix.setting.SystemState;
import com.fennerix.update.BootJavaManagerException;
import com.fennerix.updater.JavaInstallation;
import com.fennerix.updater.ProductDirectory;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The boot Java: JAVA_HOME in /etc/default on Linux, the Procrun Jvm value through reg on Windows.
 */
class BootJavaTest extends UpdateTestBase {

	/**
	 * Creates java/<name> under the install path with one empty file, such as bin/java, at the
	 * given relative path, and returns the installation folder.
	 */
	private static Path managedJava(String name, String file) throws Exception {
		Path dir = SystemState.getInstallPath().resolve("java").resolve(name);
		Files.createDirectories(dir.resolve(file).getParent());
		Files.createFile(dir.resolve(file));
		return dir;
	}

	@Test
	void bootJavaOnLinuxWritesJavaHomeInEtcDefault() throws Exception {
		Path file = Paths.get("/etc/default/vscopeserver");
		// The test is skipped rather than failed where it may not write this system file or would
		// overwrite an existing one.
		assumeTrue(Files.isWritable(file.getParent()) && !Files.exists(file), "needs a writable /etc/default without " + file);
		try {
			Path java1 = managedJava("jre_linux64_17.0.1", "bin/java");
			Path java2 = managedJava("jre_linux64_17.0.2", "bin/java");
			Files.writeString(file, "OPTS=-Xmx1g\n");
			// A file without a JAVA_HOME line reads as an unmanaged boot Java with a null
			// location.
			assertEquals("Unmanaged: null", commands.bootJava());

			assertEquals(java1.toString(), commands.bootJava("17.0.1"));
			// The written value is the java binary inside the installation, in double quotes,
			// appended after the existing lines.
			assertEquals(List.of("OPTS=-Xmx1g", "JAVA_HOME=\"" + java1 + "/bin/java\""), Files.readAllLines(file));
			// replaced in place
			Files.writeString(file, "JAVA_HOME='/opt/java'\nOPTS=-Xmx1g\n");
			assertEquals("Unmanaged: /opt/java", commands.bootJava());
			assertEquals(java2.toString(), commands.bootJava("17.0.2"));
			assertEquals(List.of("JAVA_HOME=\"" + java2 + "/bin/java\"", "OPTS=-Xmx1g"), Files.readAllLines(file));

			// No managed folder exists for 17.0.9, so setting it is refused.
			assertThrows(IllegalArgumentException.class, () -> commands.bootJava("17.0.9"));
			Files.delete(file);
			// Once the file is gone, reading reports the failure as text instead of throwing.
			assertEquals("Failed to get boot java: " + file + " does not exist", commands.bootJava());
		} finally {
			Files.deleteIfExists(file);
		}
	}

	@Test
	void bootJavaOnWindowsThroughReg() throws Exception {
		Files.deleteIfExists(Paths.get(System.getenv("REG_STUB_FILE")));
		Path dir = managedJava("jre_win64_17.0.1", "bin/server/jvm.dll");
		// listJava finds the jre_win64_17.0.1 folder made above, so installed holds that single
		// installation.
		List<JavaInstallation> installed = new ProductDirectory(SystemState.getInstallPath()).listJava();
		BootJavaManagerWin win = new BootJavaManagerWin();
		assertThrows(BootJavaManagerException.class, () -> win.getBootJava(installed));

		win.setBootJava(installed.get(0));
		assertEquals(installed.get(0), win.getBootJava(installed));
		// On Windows the location is the jvm.dll inside the installation, not the installation
		// folder.
		assertEquals(dir.resolve("bin/server/jvm.dll").toString(), win.getBootJavaLocation());

		win.setBootJava(null);
		// After the boot Java is cleared, the location reads auto.
		assertEquals("auto", win.getBootJavaLocation());
	}

}

/*
 * Unit tests of the updater's version types that need no server. They cover SemVersion,
 * ProductVersion parsed from package file names, ProductVersionLock, the architecture taken from
 * UPDATE_FAKE_VERSION, and UpdateStorage choosing and cleaning packages in a temporary folder.
 */
package com.fennerix.updater;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.setting.ProgramSettings;
import com.fennerix.update.UpdateUtil;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Parsing and ordering of versions and package names, the version lock, and which stored package
 * is the update.
 */
class VersionTest {

	@Test
	void semVersionParsesAndOrdersByNumbers() {
		// Parts compare as numbers, so 1.10.0 is above 1.9.12. A leading space is ignored.
		// Anything but three numeric parts, or null, throws IllegalArgumentException.
		assertTrue(new SemVersion("1.10.0").compareTo(new SemVersion("1.9.12")) > 0);
		assertEquals(new SemVersion(" 17.0.1"), new SemVersion("17.0.1"));
		for (String bad : new String[] { "17", "1.2", "1.2.x", "1.2.3.4", null }) {
			assertThrows(IllegalArgumentException.class, () -> new SemVersion(bad), bad);
		}
	}

	@Test
	void productVersionParsesFileNamesAndOrders() {
		ProductVersion v = new ProductVersion("Fennerix-Pro-1.2.3-45-linux64.gtk.zip");
		// The name may itself contain a hyphen. The version and revision are the numeric parts,
		// and the architecture keeps its .gtk suffix while .zip is dropped.
		assertEquals("Fennerix-Pro 1.2.3 45 linux64.gtk", v.name() + " " + v.version() + " " + v.revision() + " " + v.arch());
		assertEquals("Fennerix-Pro-1.2.3-45-linux64.gtk", v.toString());
		assertThrows(IllegalArgumentException.class, () -> new ProductVersion("Fennerix-1.2-45-linux64.zip"));

		// A package is newer if its version is higher, or if the version is equal and the revision
		// higher; name and architecture play no part. Against null the result is false.
		assertTrue(new ProductVersion("P-1.3.0-1-win64").isNewerThan(v));
		assertTrue(new ProductVersion("P-1.2.3-46-win64").isNewerThan(v));
		assertFalse(new ProductVersion("P-1.2.3-45-win64").isNewerThan(v));
		assertFalse(new ProductVersion("P-1.2.2-99-win64").isNewerThan(v));
		assertFalse(v.isNewerThan(null));
	}

	@Test
	void fakeVersionFakesArchitecture() {
		try {
			ProgramSettings.instance().set(ProgramSettings.UPDATE_FAKE_VERSION, "Fennerix-1.0.0-1-win32.gtk");
			assertEquals(Architecture.win32, UpdateUtil.getCurrentArch());
			ProgramSettings.instance().set(ProgramSettings.UPDATE_FAKE_VERSION, "Fennerix-1.0.0-1-mac");
			// With mac as the suffix, the architecture falls back to the running one.
			assertEquals(Architecture.running(), UpdateUtil.getCurrentArch());
		} finally {
			ProgramSettings.instance().unset(ProgramSettings.UPDATE_FAKE_VERSION);
		}
	}

	@Test
	void versionLockAllowsUpToTheLock() {
		// canUpdate gives null when the update is allowed and a message otherwise. A version equal
		// to the lock is allowed.
		assertNull(ProductVersionLock.canUpdate("1.2.3", new SemVersion("1.2.3")));
		assertEquals("Version 1.2.4 is above the version lock 1.2.3", ProductVersionLock.canUpdate("1.2.4", new SemVersion("1.2.3")));
	}

	@Test
	void storageUpdateIsTheNewestCompletePackage(@TempDir Path dir) throws Exception {
		// The .part file and notes.zip are not counted, and 1.10.0 outranks 1.2.0 numerically.
		// clean removes the older package but keeps the one passed in.
		for (String name : new String[] { "P-1.2.0-5-linux64.zip", "P-1.10.0-2-linux64.zip", "P-2.0.0-1-linux64.zip.part", "notes.zip" }) {
			Files.writeString(dir.resolve(name), "");
		}
		UpdateStorage storage = new UpdateStorage(dir);
		ProductPackage update = storage.getUpdate();
		assertEquals("P-1.10.0-2-linux64", update.version().toString());
		storage.clean(update);
		assertFalse(Files.exists(dir.resolve("P-1.2.0-5-linux64.zip")));
		assertTrue(Files.exists(dir.resolve("P-1.10.0-2-linux64.zip")));
	}

}

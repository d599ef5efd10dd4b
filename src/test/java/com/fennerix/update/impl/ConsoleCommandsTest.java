/*
 * Checks that the console commands change settings or the storage folder and that the service,
 * wired by UpdateTestBase, reads the same state back. Tests that need a pending update first write
 * a product package named UPDATE into storage, which the service reports as version 1.1.0,
 * revision 20.
 */
package com.fennerix.update.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.setting.ProgramSettings;
import com.fennerix.setting.SystemState;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Track, restart mode, status, version lock, pending update and the state report.
 */
class ConsoleCommandsTest extends UpdateTestBase {

	/**
	 * Writes a package that requires Java 17.0.1 under the UPDATE name, so hasUpdate finds version
	 * 1.1.0, revision 20, with that Java requirement.
	 */
	private void storeUpdate() throws Exception {
		Files.write(storage.resolve(UPDATE), productPackage("17.0.1"));
	}

	@Test
	void updateTrackIsKeptInTheSettingsFile() throws Exception {
		// The track is release while the setting is unset, as cleanUp leaves it. The input is
		// lower-cased before it is stored, and an unknown name throws without changing the stored
		// track.
		assertEquals("release", commands.getUpdateTrack());
		assertEquals("develop", commands.updateTrack("Develop"));
		assertTrue(Files.readString(SystemState.getInstallPath().resolve("settings.properties")).contains("update.track=develop"));
		assertThrows(IllegalArgumentException.class, () -> commands.updateTrack("beta"));
		assertEquals("develop", commands.getUpdateTrack());
	}

	@Test
	void updateRestartSetsTheMode() {
		// Same pattern as the track: manual while unset, input lower-cased, and an unknown mode
		// refused with the old one kept.
		assertEquals("manual", commands.getUpdateRestart());
		assertEquals("night", commands.updateRestart("Night"));
		assertThrows(IllegalArgumentException.class, () -> commands.updateRestart("later"));
		assertEquals("night", commands.getUpdateRestart());
	}

	@Test
	void updateStatusReportsVersionsJavaAndPendingUpdate() throws Exception {
		storeUpdate();
		String status = stdout(commands::updateStatus);
		// The expected hasUpdate line joins version 1.1.0, revision 20, the track shown as
		// unknown_track, the restart mode and the required Java from product.properties.
		assertTrue(status.contains("currentVersion: " + CURRENT + " (faked)"), status);
		assertTrue(status.contains("currentJava: " + Runtime.version().feature()), status);
		assertTrue(status.contains("hasUpdate: 1.1.0 20 (unknown_track) manual (requireJava: 17.0.1)"), status);
		assertTrue(status.contains("bootJava: "), status);
	}

	@Test
	void versionLockHidesNewerPendingUpdate() throws Exception {
		storeUpdate();
		// The automatic lock is set first. A manual lock of 1.0.5 overrides it, is written to
		// storage/versionLock and hides the 1.1.0 package because 1.1.0 is above the lock.
		ProgramSettings.instance().set(ProgramSettings.UPDATE_VERSION_LOCK_AUTO, "1.2.0");
		commands.versionLock("1.0.5");
		assertEquals("1.0.5", service.getUpdateVersionLock());
		assertNull(service.hasUpdate());
		assertEquals("1.0.5", Files.readString(storage.resolve("versionLock")));

		// A bad lock is refused and leaves the lock as it was
		assertTrue(stdout(() -> commands.versionLock("1.x")).contains("Invalid version lock"));
		assertEquals("1.0.5", service.getUpdateVersionLock());

		// Without the manual lock, the automatic one applies
		commands.versionLock("null");
		// Once the manual lock is cleared with the string null, the automatic 1.2.0 applies and
		// 1.1.0 becomes visible again.
		assertEquals("1.2.0", service.getUpdateVersionLock());
		assertNotNull(service.hasUpdate());
	}

	@Test
	void invalidLockInSettingsLeavesStorageUnlocked() throws Exception {
		commands.versionLock("1.0.5");
		// A manual lock that does not parse as a version must make updateVersionLock delete the
		// versionLock file written by the earlier call.
		ProgramSettings.instance().set(ProgramSettings.UPDATE_VERSION_LOCK_MANUAL, "one");
		service.updateVersionLock();
		assertFalse(Files.exists(storage.resolve("versionLock")));
	}

	@Test
	void deleteUpdateRemovesPackageAndUnpackFolders() throws Exception {
		storeUpdate();
		// The unpack folder for the required Java is created here so the test can show that
		// deleteUpdate removes it along with the package. A second call finds nothing to delete.
		Path unpack = Files.createDirectories(SystemState.getInstallPath().resolve("java/.unpack_jre_linux64_17.0.1_1"));
		assertEquals("1.1.0", service.hasUpdate().getVersion());
		assertTrue(stdout(commands::deleteUpdate).contains("Deleted downloaded update: 1.1.0 20"));
		assertFalse(Files.exists(storage.resolve(UPDATE)));
		assertFalse(Files.exists(unpack));
		assertNull(service.hasUpdate());
		assertTrue(stdout(commands::deleteUpdate).contains("No downloaded update to delete"));
	}

	@Test
	void stateReportHasUpdateAndUpdaterProperties() throws Exception {
		storeUpdate();
		Files.writeString(storage.resolve("updater.properties"), "result=failed\nexception=java.io.IOException\n");
		// The last update result is read from updater.properties in storage, but its exception
		// line is not exposed as a property.
		assertEquals("update", service.getSourceName());
		Map<String, Object> props = service.getProperties();
		assertEquals("release", props.get("updateTrack"));
		assertEquals("1.1.0", ((com.fennerix.update.UpdateInfo) props.get("availableUpdate")).getVersion());
		assertEquals("failed", props.get("lastUpdateResult"));
		assertFalse(props.containsKey("lastUpdateException"));
	}

}

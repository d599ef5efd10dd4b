/*
 * Tests when the update service asks for a restart. The pending helper stores a product package
 * and sets a restart mode; then checkRestart, a heartbeat or an update command lets the service
 * decide. Any APPLICATION_CMD_RESTART it posts lands in the base class's restarts queue. The
 * restart helper polls that queue and returns the reason text, or null if nothing arrived within
 * the wait, which is how the tests tell a restart from no restart.
 */
package com.fennerix.update.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.fennerix.messaging.Message;
import com.fennerix.messaging.Messaging;
import com.fennerix.messaging.Topic;
import com.fennerix.messaging.Topics;
import com.fennerix.update.UpdateRestartMode;
import com.fennerix.updater.JavaInstallation.VerifyResult;
import com.fennerix.updater.SemVersion;

import java.net.URL;
import java.nio.file.Files;
import java.util.Map;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The restart that applies a pending update: its check, modes and night window, and the messages
 * that start or delay it.
 */
class RestartTest extends UpdateTestBase {

	private void pending(String requiredJava, UpdateRestartMode mode) throws Exception {
		Files.write(storage.resolve(UPDATE), productPackage(requiredJava));
		service.setRestartMode(mode);
	}

	private String restart(long seconds) throws InterruptedException {
		Message m = restarts.poll(seconds, TimeUnit.SECONDS);
		return m == null ? null : (String) m.getProperty(Topics.APPLICATION_CMD_RESTART_REASON);
	}

	private void send(Topic topic) {
		service.handleMessage(new Message(topic, Map.of()));
	}

	@Test
	void checkRestartInstallsRequiredJavaSetsBootJavaThenRestarts() throws Exception {
		System.setProperty("eclipse.pde.launch", "true"); // boot Java is faked
		serveJava("17.0.1", "jdk-17.0.1/", "jdk-17.0.1/bin/", "jdk-17.0.1/bin/java");
		pending("17.0.1", UpdateRestartMode.direct);
		commands.checkRestart();
		commands.checkRestart(); // while the Java is being installed: no second install
		assertEquals("Apply update: direct", restart(30));
		assertEquals(VerifyResult.OK, service.getInstalledJava(new SemVersion("17.0.1")).getVerifyResult());
		// Exactly one download of the archive shows that the second check started no second
		// install.
		assertEquals(1, TestServer.requests.stream().filter(r -> r.endsWith("jre_linux64_17.0.1.tar.gz")).count());
	}

	@Test
	void manualModeLeavesTheRestartToTheUser() throws Exception {
		pending(null, UpdateRestartMode.manual);
		commands.checkRestart();
		assertNull(restart(1));
	}

	@Test
	void nightModeRestartsFrom22To4UnlessTriedThreeTimes() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		try {
			pending(null, UpdateRestartMode.night);
			// Hours 12, 4 and 21 lie outside the window. Hour 4 shows that the window ends before
			// 4 o'clock and 21 that it opens only at 22.
			for (int hour : new int[] { 12, 4, 21 }) {
				TimeZone.setDefault(zoneAt(hour));
				commands.checkRestart();
				assertNull(restart(0), "hour " + hour);
			}
			// Hours 22 and 3 lie inside the window, which wraps over midnight.
			for (int hour : new int[] { 22, 3 }) {
				TimeZone.setDefault(zoneAt(hour));
				commands.checkRestart();
				assertEquals("Apply update: night", restart(0), "hour " + hour);
			}
			// With the hour still 3, a try count of 3 in storage stops the night restart even
			// inside the window.
			Files.writeString(storage.resolve("try"), "3");
			commands.checkRestart();
			assertNull(restart(0));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	/** A time zone in which it is now the given hour */
	private static TimeZone zoneAt(int hour) {
		// Whole hours since the epoch, modulo 24, give the current UTC hour; minutes are not
		// adjusted. For hour 3 at 20 UTC, (3 - 20) % 24 is -17, and adding 24 then taking % 24
		// gives an offset of +7. For hour 22 at 3 UTC the result is 19, which is above 12 and so
		// becomes -5, keeping offsets within -11 to +12.
		int utcHour = (int) (System.currentTimeMillis() / 3600000 % 24);
		int offset = ((hour - utcHour) % 24 + 24) % 24;
		return new SimpleTimeZone((offset > 12 ? offset - 24 : offset) * 3600000, "test");
	}

	@Test
	void heartbeatRunsTheRestartCheck() throws Exception {
		pending(null, UpdateRestartMode.direct);
		// After activate, a posted heartbeat is enough to run the same check as checkRestart.
		service.activate(null);
		Messaging.post(Topics.APPLICATION_EVENT_HEARTBEAT, null, null);
		assertEquals("Apply update: direct", restart(0));
	}

	@Test
	void updateCommandChecksUrlAtMostHourly() throws Exception {
		TestServer.serve("/a/" + UPDATE, "application/zip", productPackage(null));
		TestServer.serve("/b/" + UPDATE, "application/zip", productPackage(null));
		Map<String, Object> command = Map.of(Topics.APPLICATION_CMD_UPDATE_URL, new URL(TestServer.url("/a/" + UPDATE)),
				Topics.APPLICATION_CMD_UPDATE_RESTART_MODE, "direct");
		service.handleMessage(new Message(Topics.APPLICATION_CMD_UPDATE, command));
		assertEquals("Apply update: direct", restart(30));
		assertEquals(1, TestServer.requests.size());

		// The same URL again within the hour asks for no restart, while a different URL is handled
		// at once.
		service.handleMessage(new Message(Topics.APPLICATION_CMD_UPDATE, command));
		assertNull(restart(2));

		service.handleMessage(new Message(Topics.APPLICATION_CMD_UPDATE,
				Map.of(Topics.APPLICATION_CMD_UPDATE_URL, new URL(TestServer.url("/b/" + UPDATE)), Topics.APPLICATION_CMD_UPDATE_RESTART_MODE, "direct")));
		assertEquals("Apply update: direct", restart(30));
	}

	@Test
	void restartWaitsForDiscoveryAndStitcher() throws Exception {
		pending(null, UpdateRestartMode.direct);
		send(Topics.DISCOVERY_EVENT_STARTED);
		commands.checkRestart();
		assertNull(restart(0));
		// The restart is held while discovery or stitcher runs, and updateDelayedRestart names
		// which of them still blocks. The stitcher counts as running until
		// STITCHER_EVENT_ALL_COMPLETE arrives, so it reads true here even though no stitcher event
		// was sent.
		assertEquals("Running discovery:true stitcher:true", service.getProperties().get("updateDelayedRestart"));
		send(Topics.DISCOVERY_EVENT_FINISHED);
		assertEquals("Running discovery:false stitcher:true", service.getProperties().get("updateDelayedRestart"));
		send(Topics.STITCHER_EVENT_ALL_COMPLETE);
		// handed to the job manager as the delayed restart job
		assertFalse(service.getProperties().containsKey("updateDelayedRestart"));
		assertNull(restart(0));
	}

	@Test
	void inProxyModeOnlyDiscoveryDelaysRestart() throws Exception {
		// In PROXY backend mode the stitcher is not waited for, so the end of discovery alone
		// clears the delay.
		System.setProperty("fennerix.backendMode", "PROXY");
		pending(null, UpdateRestartMode.direct);
		send(Topics.DISCOVERY_EVENT_STARTED);
		commands.checkRestart();
		assertNotNull(service.getProperties().get("updateDelayedRestart"));
		send(Topics.DISCOVERY_EVENT_FINISHED);
		assertFalse(service.getProperties().containsKey("updateDelayedRestart"));
	}

}

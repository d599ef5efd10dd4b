/*
 * Each test gets a new service and commands object. join binds the notification, customer, job
 * manager, HTTP and location services before binding the service to the commands. cleanUp runs
 * both before and after each test: it unsets the update settings, clears the two system
 * properties, deletes the installed Java folder and empties the server maps and the restart queue,
 * so state left by a failed test does not leak. Static helpers build zip and tar.gz packages in
 * memory, serve them, poll for asynchronous results and capture console output.
 */
package com.fennerix.update.impl;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.backend.job.BackendJobManager;
import com.fennerix.customer.Customer;
import com.fennerix.http.HttpRequestService;
import com.fennerix.location.Location;
import com.fennerix.messaging.Message;
import com.fennerix.messaging.Messaging;
import com.fennerix.messaging.Topic;
import com.fennerix.messaging.Topics;
import com.fennerix.notification.Notification;
import com.fennerix.notification.NotificationService;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.setting.SystemState;
import com.fennerix.updater.PathUtil;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarConstants;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Joins an UpdateServiceImpl and its console commands as the component descriptors do, with the
 * real job manager, HTTP service and settings; the update bucket is the test server.
 */
abstract class UpdateTestBase {

	/**
	 * Name, version, revision and architecture joined by hyphens. Set as UPDATE_FAKE_VERSION, it
	 * makes the service see version 1.0.0, revision 10, on linux64.
	 */
	static final String CURRENT = "Fennerix-1.0.0-10-linux64";
	/**
	 * The update package's file name, one version and revision above CURRENT.
	 */
	static final String UPDATE = "Fennerix-1.1.0-20-linux64.zip";

	/** The restarts asked for */
	static final BlockingQueue<Message> restarts = new LinkedBlockingQueue<>();

	static {
		// The handler is added once per JVM, so the shared queue collects restarts for every test,
		// and cleanUp must empty it.
		Messaging.addMessageHandler(null, restarts::add, new Topic[] { Topics.APPLICATION_CMD_RESTART });
	}

	@TempDir
	Path storage;
	final List<Notification> notifications = new CopyOnWriteArrayList<>();
	final UpdateServiceImpl service = new UpdateServiceImpl();
	final UpdateConsoleCommands commands = new UpdateConsoleCommands();

	@BeforeEach
	void join() throws IOException {
		cleanUp();
		ProgramSettings.instance().set(ProgramSettings.UPDATE_FAKE_VERSION, CURRENT);
		service.bind(new NotificationService() {
			@Override
			public void notify(Notification notification) {
				notifications.add(notification);
			}
		});
		service.bind(new Customer() {
			@Override
			public String getUpdateUrl() {
				// The update URL points at /bucket on the test server, under which serveUpdate
				// places the track folders.
				return TestServer.url("/bucket");
			}
		});
		service.bind(new BackendJobManager());
		service.bind(new HttpRequestService());
		service.bind(new Location() {
			@Override
			public URI getFolder() {
				// Storage is the per-test temporary folder, so each test starts with no packages,
				// no lock and no try count.
				return storage.toUri();
			}
		});
		commands.bind(service);
	}

	@AfterEach
	void cleanUp() throws IOException {
		for (ProgramSettings.Key<?> key : List.of(ProgramSettings.UPDATE_TRACK, ProgramSettings.UPDATE_RESTART, ProgramSettings.UPDATE_FAKE_VERSION,
				ProgramSettings.UPDATE_VERSION_LOCK_MANUAL, ProgramSettings.UPDATE_VERSION_LOCK_AUTO, ProgramSettings.UPDATE_ALLOW_DOWNGRADE_JAVA)) {
			ProgramSettings.instance().unset(key);
		}
		System.clearProperty("eclipse.pde.launch");
		System.clearProperty("fennerix.backendMode");
		PathUtil.deleteRecursive(SystemState.getInstallPath().resolve("java"));
		TestServer.answers.clear();
		TestServer.requests.clear();
		restarts.clear();
	}

	/** Serves the update package on the track, linked from latest-linux64.zip */
	static void serveUpdate(String track, byte[] pkg) {
		// latest-linux64.zip holds only the package name as text, pointing at the package served
		// on the next line.
		TestServer.serve("/bucket/Fennerix/" + track + "/latest-linux64.zip", "text/plain", UPDATE.getBytes());
		TestServer.serve("/bucket/Fennerix/" + track + "/" + UPDATE, "application/zip", pkg);
	}

	static byte[] zip(Map<String, String> entries) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (Map.Entry<String, String> e : entries.entrySet()) {
				zip.putNextEntry(new ZipEntry(e.getKey()));
				zip.write(e.getValue().getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	/** A product package that requires the Java version, none when null */
	static byte[] productPackage(String requiredJava) throws IOException {
		return zip(requiredJava == null ? Map.of("readme.txt", "Fennerix") : Map.of("product.properties", "requiredJavaVersion=" + requiredJava));
	}

	/**
	 * A tar.gz with the files of the paths, each path ending in / a folder, "a -> b" a symbolic link
	 * and "a => b" a hard link; bin/java files run
	 */
	static byte[] tarGz(String... paths) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(bytes))) {
			for (String path : paths) {
				// Splitting on " -> " or " => " gives two parts for a link, with the target
				// second, and one part otherwise. Folders and links get no content. Every other
				// file gets a small shell script that prints a version line to stderr.
				String[] link = path.split(" [-=]> ");
				byte[] content = path.endsWith("/") || link.length > 1 ? new byte[0] : "#!/bin/sh\necho 'openjdk version' >&2\n".getBytes();
				// A "->" path becomes a symbolic link entry and a "=>" path a hard link entry.
				TarArchiveEntry entry = link.length > 1 ? new TarArchiveEntry(link[0], path.contains(" -> ") ? TarConstants.LF_SYMLINK : TarConstants.LF_LINK) : new TarArchiveEntry(path);
				if (link.length > 1) {
					entry.setLinkName(link[1]);
				}
				entry.setSize(content.length);
				// Octal modes include the file type bits: 040755 for a folder, 0100755 for an
				// executable bin/java, 0100644 for a plain file.
				entry.setMode(path.endsWith("/") ? 040755 : path.endsWith("bin/java") ? 0100755 : 0100644);
				tar.putArchiveEntry(entry);
				tar.write(content);
				tar.closeArchiveEntry();
			}
		}
		return bytes.toByteArray();
	}

	/** A Java runtime archive as the distribution server keeps it */
	static void serveJava(String version, String... paths) throws IOException {
		TestServer.serve("/java/adoptopenjdk/jre_linux64_" + version + ".tar.gz", "application/gzip", tarGz(paths));
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// 300 tries of 100 ms give about 30 seconds. The condition is asserted one last time, so a
		// timeout fails with the given description.
		for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
			Thread.sleep(100);
		}
		assertTrue(condition.getAsBoolean(), what);
	}

	static String stdout(Runnable command) {
		PrintStream out = System.out;
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// System.out is swapped for the whole JVM, so output from other threads during the command
		// is captured too. The original stream is restored even if the command throws.
		System.setOut(new PrintStream(bytes, true));
		try {
			command.run();
		} finally {
			System.setOut(out);
		}
		return bytes.toString();
	}

}

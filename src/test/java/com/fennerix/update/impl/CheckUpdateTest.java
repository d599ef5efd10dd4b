/*
 * Runs update checks against the local test server, which stands in for the update bucket, and
 * asserts what is stored, reported and announced. Most tests serve a package with serveUpdate and
 * then either call a command and wait with await for the background job, or call check, which
 * blocks on the returned future. A check that finds nothing, or refuses what it downloaded, yields
 * null and leaves no package file in storage. The last test drives HttpRequestService directly to
 * show that cancelling its future stops the body from arriving.
 */
package com.fennerix.update.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fennerix.customer.Customer;
import com.fennerix.http.HttpBodyHandler;
import com.fennerix.http.HttpRequest;
import com.fennerix.http.HttpRequestService;
import com.fennerix.http.HttpResponseHeaders;
import com.fennerix.messaging.Topics;
import com.fennerix.setting.ProgramSettings;
import com.fennerix.update.UpdateInfo;
import com.fennerix.update.UpdateRestartMode;
import com.fennerix.updater.ProductVersion;

import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.Test;

/**
 * Update checks on a track and from a URL: the bucket's answers, the download and its validation.
 */
class CheckUpdateTest extends UpdateTestBase {

	private UpdateInfo check(String track) throws Exception {
		// The future yields null when no update is kept; get fails the test after 30 seconds.
		UpdateInfo info = service.checkForUpdate(track, UpdateRestartMode.manual).get(30, TimeUnit.SECONDS);
		Thread.sleep(200); // the job's post run
		return info;
	}

	@Test
	void checkUpdateOnTrackKeepsNewerPackageAndTellsAdmins() throws Exception {
		serveUpdate("develop", productPackage(null));
		commands.checkUpdate("develop");
		await("pending update", () -> service.hasUpdate() != null);
		UpdateInfo info = service.hasUpdate();
		// The expected text holds version 1.1.0, revision 20, the track and the manual restart
		// mode. The empty restarts queue below confirms that no restart was asked for.
		assertEquals("1.1.0 20 develop manual", info.toString());
		assertTrue(Files.exists(storage.resolve(UPDATE)));
		await("notification", () -> notifications.size() == 1);
		// The notice is addressed to the admins group.
		assertTrue(notifications.get(0).toString().contains("group admins"));
		assertTrue(restarts.isEmpty());
	}

	@Test
	void checkUpdateFromUrl() throws Exception {
		TestServer.serve("/nightly/" + UPDATE, "application/zip", productPackage(null));
		commands.checkUpdate(TestServer.url("/nightly/" + UPDATE));
		await("pending update", () -> service.hasUpdate() != null);
		// A check from a URL reports the URL's folder name, nightly here, as its track.
		assertEquals("nightly", service.hasUpdate().getTrack());
	}

	@Test
	void doUpdateAsksForRestartOnceDownloaded() throws Exception {
		serveUpdate("release", productPackage(null));
		commands.doUpdate();
		// doUpdate needs no separate check call: the download alone leads to a restart request
		// with this reason.
		assertEquals("Apply update: direct", restarts.poll(30, TimeUnit.SECONDS).getProperty(Topics.APPLICATION_CMD_RESTART_REASON));
	}

	@Test
	void sameOrOlderVersionIsNoUpdate() throws Exception {
		serveUpdate("release", productPackage(null));
		// Faking the running version as the same 1.1.0-20 makes the served package not newer,
		// since isNewerThan is false for equal version and revision, so nothing is downloaded.
		ProgramSettings.instance().set(ProgramSettings.UPDATE_FAKE_VERSION, "Fennerix-1.1.0-20-linux64");
		assertNull(check("release"));
		assertFalse(Files.exists(storage.resolve(UPDATE)));
	}

	@Test
	void bucketRedirectsToPackage() throws Exception {
		TestServer.serve("/bucket/builds/" + UPDATE, "application/zip", productPackage(null));
		// The latest link answers first with a relative redirect and, below, with an absolute one;
		// both must reach the package.
		TestServer.answers.put("/bucket/Fennerix/release/latest-linux64.zip", exchange -> {
			exchange.getResponseHeaders().set("Location", "/builds/" + UPDATE);
			exchange.sendResponseHeaders(301, -1);
		});
		assertEquals("1.1.0", check("release").getVersion());
		assertTrue(TestServer.requests.contains("/bucket/builds/" + UPDATE));

		// deleteUpdate clears the first result before the same package is checked again through
		// the absolute redirect.
		service.deleteUpdate();
		TestServer.answers.put("/bucket/Fennerix/release/latest-linux64.zip", exchange -> {
			exchange.getResponseHeaders().set("Location", TestServer.url("/bucket/builds/" + UPDATE));
			exchange.sendResponseHeaders(301, -1);
		});
		assertEquals("1.1.0", check("release").getVersion());
	}

	@Test
	void missingOrEmptyLatestLinkIsNoUpdate() throws Exception {
		// At first nothing is served, so the link is missing; then it is served empty. Neither
		// case sets a blocked reason.
		assertNull(check("release"));
		TestServer.serve("/bucket/Fennerix/release/latest-linux64.zip", "text/plain", new byte[0]);
		assertNull(check("release"));
		assertNull(service.getUpdateBlockedReason());
	}

	@Test
	void httpsBucketAndPackageFallBackToHttp() throws Exception {
		service.bind(new Customer() {
			@Override
			public String getUpdateUrl() {
				return "https://dist.updates.example/";
			}
		});
		TestServer.answers.put("/Fennerix/release/latest-linux64.zip", exchange -> {
			exchange.getResponseHeaders().set("Location", "https://dist.updates.example/Fennerix/release/" + UPDATE);
			exchange.sendResponseHeaders(301, -1);
		});
		TestServer.serve("/Fennerix/release/" + UPDATE, "application/zip", productPackage(null));
		assertEquals("1.1.0", check("release").getVersion());
		// Requests for the http form of both the link and the package show that each https address
		// was retried over http.
		assertTrue(TestServer.requests.contains("http://dist.updates.example/Fennerix/release/latest-linux64.zip"));
		assertTrue(TestServer.requests.contains("http://dist.updates.example/Fennerix/release/" + UPDATE));
	}

	@Test
	void bucketAddressThatFindsNothingFallsBackToTheNext() throws Exception {
		// takes https over http, so that each bucket address answers
		HttpRequestService overHttp = new HttpRequestService() {
			@Override
			public Future<HttpResponseHeaders> executeHttpRequest(HttpRequest request, HttpBodyHandler handler) {
				try {
					// The request's private url field is read by reflection, and a new GET is
					// built on its http form with redirects turned off.
					Field url = HttpRequest.class.getDeclaredField("url");
					url.setAccessible(true);
					String http = ((String) url.get(request)).replace("https:", "http:");
					return super.executeHttpRequest(new HttpRequest(UUID.randomUUID(), "GET", http, null, null).followRedirects(false), handler);
				} catch (ReflectiveOperationException e) {
					throw new AssertionError(e);
				}
			}
		};
		// the dist host has no link (404); the proxy's link ends with a line end
		TestServer.serve("/dist/Fennerix/release/latest-linux64.zip", "text/plain", (UPDATE + "\n").getBytes());
		// getLatest returns the package URL under the bucket address whose link answered. The
		// link's trailing line end is not part of the file name in that URL.
		Map.Entry<ProductVersion, URL> latest = new BucketUpdateSource("https://dist.updates.example/", "Fennerix", "linux64", "release").getLatest(overHttp);
		assertEquals("https://status.updates.example/dist/Fennerix/release/" + UPDATE, latest.getValue().toString());
		assertEquals(3, TestServer.requests.size());
	}

	@Test
	void corruptOrShortDownloadIsDropped() throws Exception {
		byte[] pkg = productPackage(null);
		byte[] corrupt = pkg.clone();
		// Changing one byte keeps the length, so the download completes in full and the package is
		// refused as corrupt.
		corrupt[40] ^= 0x55;
		serveUpdate("release", corrupt);
		assertNull(check("release"));
		assertFalse(Files.exists(storage.resolve(UPDATE)));

		// This answer announces the full length but sends only half, so the byte count check on
		// close fails and no update is left pending.
		TestServer.answers.put("/bucket/Fennerix/release/" + UPDATE, exchange -> {
			exchange.sendResponseHeaders(200, pkg.length);
			exchange.getResponseBody().write(Arrays.copyOf(pkg, pkg.length / 2));
		});
		assertNull(check("release"));
		assertNull(service.hasUpdate());
	}

	@Test
	void packageOfUnknownLengthIsDownloaded() throws Exception {
		byte[] pkg = productPackage(null);
		serveUpdate("release", pkg);
		TestServer.answers.put("/bucket/Fennerix/release/" + UPDATE, exchange -> {
			exchange.sendResponseHeaders(200, 0); // chunked, no Content-Length
			exchange.getResponseBody().write(pkg);
		});
		// Without an announced length, the whole body is taken as the package.
		assertEquals("1.1.0", check("release").getVersion());
	}

	@Test
	void packageThatDowngradesJavaIsRefusedUnlessAllowed() throws Exception {
		System.setProperty("eclipse.pde.launch", "true"); // the boot Java is the running one
		// The package names Java 11.0.1, which the test expects to be older than the running Java,
		// so the check refuses it and stores nothing.
		serveUpdate("release", productPackage("11.0.1"));
		assertNull(check("release"));
		assertFalse(Files.exists(storage.resolve(UPDATE)));

		// With Java downgrades allowed, the same package is kept.
		ProgramSettings.instance().set(ProgramSettings.UPDATE_ALLOW_DOWNGRADE_JAVA, true);
		assertEquals("1.1.0", check("release").getVersion());
	}

	@Test
	void updateFromUrlNeedsAUrl() {
		// A null URL throws at the call itself, not through the future.
		assertThrows(IllegalArgumentException.class, () -> service.checkForUpdate((URL) null, null));
	}

	@Test
	void cancelledRequestStopsTheTransfer() throws Exception {
		TestServer.answers.put("/slow", exchange -> {
			// The server announces 100000 bytes and sends them in 1000-byte writes 20 ms apart,
			// about two seconds in all, so the cancel lands mid-transfer.
			exchange.sendResponseHeaders(200, 100 * 1000);
			for (int i = 0; i < 100; i++) {
				exchange.getResponseBody().write(new byte[1000]);
				exchange.getResponseBody().flush();
				sleep(20);
			}
		});
		AtomicLong received = new AtomicLong();
		Future<HttpResponseHeaders> future = new HttpRequestService().executeHttpRequest(HttpRequest.GET(TestServer.url("/slow")).build(),
				headers -> (buffer, length) -> received.addAndGet(length));
		await("transfer started", () -> received.get() > 0);
		future.cancel(true);
		long atCancel = received.get();
		Thread.sleep(500);
		// Up to 16 KiB may still arrive after the cancel; more would mean the transfer kept
		// running.
		assertTrue(received.get() <= atCancel + 16 * 1024, received + " after " + atCancel);
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again so the caller can still see it, instead of throwing
			// from the server's answer.
			Thread.currentThread().interrupt();
		}
	}

}

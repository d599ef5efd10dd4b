/*
 * Sends HttpRequests on daemon worker threads and streams each response body to the writer that an
 * HttpBodyHandler picks. executeHttpRequest wraps transfer in a FutureTask and returns it at once.
 * transfer builds a JDK request and sends it with either the redirect-following or the
 * non-following client. It then gives the status and headers to the handler and copies the body in
 * 16 KiB chunks until the body ends or the future is cancelled. Connection and read errors reach
 * the caller as an HttpRequestException inside the future's ExecutionException.
 */
package com.fennerix.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.ProxySelector;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs HTTP requests in the background with the JDK's HTTP client, through the proxies of the
 * JVM's standard proxy settings (http.proxyHost, https.proxyHost, ...).
 */
public class HttpRequestService {

	private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
		Thread t = new Thread(r, "http-request");
		t.setDaemon(true);
		return t;
	});
	private final HttpClient following = client(HttpClient.Redirect.NORMAL);
	private final HttpClient notFollowing = client(HttpClient.Redirect.NEVER);

	/**
	 * Returns at once. The handler gets the status and headers and gives the writer for the body;
	 * the future completes with the headers once the whole body went to the writer. Cancelling the
	 * future stops the transfer.
	 */
	public Future<HttpResponseHeaders> executeHttpRequest(HttpRequest request, HttpBodyHandler handler) {
		// The task must poll its own future for cancellation, but that future exists only after
		// the lambda is built. The lambda therefore reads it from this reference, which is set
		// before the task can run.
		AtomicReference<Future<?>> self = new AtomicReference<>();
		FutureTask<HttpResponseHeaders> task = new FutureTask<>(() -> transfer(request, handler, self.get()));
		self.set(task);
		executor.execute(task);
		return task;
	}

	private HttpResponseHeaders transfer(HttpRequest request, HttpBodyHandler handler, Future<?> future) throws HttpRequestException, InterruptedException {
		try {
			// URI.create throws IllegalArgumentException on a malformed URL, and the catch below
			// turns that into an HttpRequestException.
			java.net.http.HttpRequest.Builder builder = java.net.http.HttpRequest.newBuilder(URI.create(request.url)).method(request.method,
					request.body == null ? java.net.http.HttpRequest.BodyPublishers.noBody() : java.net.http.HttpRequest.BodyPublishers.ofByteArray(request.body));
			if (request.headers != null) {
				request.headers.forEach(builder::header);
			}
			// With a stream body, send returns once the headers arrive, so the handler decides
			// before any body is read.
			HttpResponse<InputStream> response = (request.followRedirects ? following : notFollowing).send(builder.build(), BodyHandlers.ofInputStream());
			HttpResponseHeaders headers = new HttpResponseHeaders(response);
			try (InputStream in = response.body()) {
				// A null writer skips the loop, and closing the stream then drops the body unread.
				HttpBodyWriter writer = handler.apply(headers);
				// Example: a 40000-byte body reaches the writer in writes of at most 16384 bytes
				// each.
				byte[] buffer = new byte[16 * 1024];
				// Cancellation is checked before each read, so a cancelled transfer stops after at
				// most the chunk already being read.
				for (int n; writer != null && !future.isCancelled() && (n = in.read(buffer)) >= 0;) {
					writer.write(buffer, n);
				}
			}
			return headers;
		} catch (IOException | IllegalArgumentException e) {
			throw new HttpRequestException("Request " + request.id + " failed: " + request.method + " " + request.url + ": " + e, e);
		}
	}

	private static HttpClient client(HttpClient.Redirect redirect) {
		// HTTP/1.1 is forced, and the proxy comes from the JVM's default ProxySelector.
		return HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).followRedirects(redirect).proxy(ProxySelector.getDefault()).build();
	}

}

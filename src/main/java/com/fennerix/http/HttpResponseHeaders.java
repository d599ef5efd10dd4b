/*
 * Snapshot of a response's status code, a built status line and one value per header name, taken
 * from a JDK HttpResponse.
 */
package com.fennerix.http;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.Map;
import java.util.TreeMap;

/**
 * Status and headers of a response; a header's name is matched without regard to case, and its
 * value is its first value.
 */
public final class HttpResponseHeaders {

	private final int statusCode;
	private final String statusLine;
	private final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	HttpResponseHeaders(HttpResponse<?> response) {
		this.statusCode = response.statusCode();
		// The line has version and code but no reason phrase. HTTP_2 gives "HTTP/2 200"; any other
		// version gives "HTTP/1.1 200".
		this.statusLine = (response.version() == HttpClient.Version.HTTP_2 ? "HTTP/2 " : "HTTP/1.1 ") + statusCode;
		// Only the first value of a repeated header is kept. Names that differ only in case share
		// one entry, and the last put wins.
		response.headers().map().forEach((name, values) -> headers.put(name, values.get(0)));
	}

	public int getStatusCode() {
		return statusCode;
	}

	public String getStatusLine() {
		return statusLine;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	/**
	 * @return the Content-Length, null when the server sent none
	 */
	public Long getContentLength() {
		String length = headers.get("Content-Length");
		// A non-numeric value throws NumberFormatException.
		return length == null ? null : Long.valueOf(length.trim());
	}

}

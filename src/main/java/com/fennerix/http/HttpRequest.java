/*
 * Describes a request for HttpRequestService: its method, URL, optional headers and body, and
 * whether redirects are followed. GET builds a bodiless GET with a random id, which the service
 * puts in its failure message.
 */
package com.fennerix.http;

import java.util.Map;
import java.util.UUID;

/**
 * An HTTP request for {@link HttpRequestService}. Redirects are followed unless turned off.
 */
public final class HttpRequest {

	final UUID id;
	final String method;
	final String url;
	/**
	 * A null map adds no headers, and a null body sends none.
	 */
	final Map<String, String> headers;
	final byte[] body;
	/**
	 * Chooses which client the service uses. followRedirects changes it in place and returns this
	 * for chaining.
	 */
	boolean followRedirects = true;

	public HttpRequest(UUID id, String method, String url, Map<String, String> headers, byte[] body) {
		this.id = id;
		this.method = method;
		this.url = url;
		this.headers = headers;
		this.body = body;
	}

	public HttpRequest followRedirects(boolean follow) {
		this.followRedirects = follow;
		return this;
	}

	public static Builder GET(String url) {
		return new Builder(url);
	}

	public static final class Builder {

		private final String url;

		private Builder(String url) {
			this.url = url;
		}

		public HttpRequest build() {
			return new HttpRequest(UUID.randomUUID(), "GET", url, null, null);
		}

	}

}

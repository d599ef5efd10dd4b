/*
 * Carries the I/O or URL error of a failed request, with a message naming its id, method and URL.
 */
package com.fennerix.http;

/**
 * An HTTP request that failed to connect or transfer.
 */
public class HttpRequestException extends Exception {

	private static final long serialVersionUID = 2305727458115631283L;

	public HttpRequestException(String message, Throwable cause) {
		super(message, cause);
	}

}

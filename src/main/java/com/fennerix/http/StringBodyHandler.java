/*
 * Keeps every body chunk in memory whatever the status, and decodes the whole body with the named
 * charset when getString is called.
 */
package com.fennerix.http;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Collects a response body as text.
 */
public class StringBodyHandler implements HttpBodyHandler {

	private final String charset;
	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	public StringBodyHandler(String charset) {
		this.charset = charset;
	}

	@Override
	public HttpBodyWriter apply(HttpResponseHeaders headers) {
		return (buffer, length) -> body.write(buffer, 0, length);
	}

	public String getString() {
		// An unknown charset name fails here, not at construction.
		return new String(body.toByteArray(), Charset.forName(charset));
	}

}

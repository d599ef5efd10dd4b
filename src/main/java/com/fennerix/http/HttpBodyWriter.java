/*
 * Takes body chunks in which only the first length bytes count; HttpRequestService reuses the
 * buffer.
 */
package com.fennerix.http;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * Receives a response body in chunks.
 */
public interface HttpBodyWriter {

	void write(byte[] buffer, int length) throws IOException, CancellationException;

}

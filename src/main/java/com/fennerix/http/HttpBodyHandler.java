package com.fennerix.http;

import java.util.concurrent.CancellationException;

/**
 * Decides, from the status and headers of a response, where its body goes.
 */
public interface HttpBodyHandler {

	/**
	 * @return the writer for the body, or null when the body is not wanted
	 * @throws CancellationException to stop the transfer
	 */
	HttpBodyWriter apply(HttpResponseHeaders headers) throws CancellationException;

}

/*
 * Formats a backend event as one log line, "Event module/event" followed by key=value pairs, and
 * writes it at info or warn level.
 */
package com.fennerix.events;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

/**
 * Records backend events in the log: module/event key=value ...
 */
public final class BackendEvent {

	private static final Logger log = LoggerFactory.getLogger(BackendEvent.class);

	private BackendEvent() {
	}

	public static void info(BackendEventModule module, String event, String... keysAndValues) {
		log.info(text(module, event, keysAndValues));
	}

	public static void warn(BackendEventModule module, String event, String... keysAndValues) {
		log.warn(text(module, event, keysAndValues));
	}

	private static String text(BackendEventModule module, String event, String... keysAndValues) {
		StringBuilder text = new StringBuilder("Event " + module + "/" + event);
		// Pairs are read two at a time, so a lone last key is dropped. Example: (update, "check",
		// "track", "release", "x") gives "Event update/check track=release".
		for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
			text.append(' ').append(keysAndValues[i]).append('=').append(keysAndValues[i + 1]);
		}
		return text.toString();
	}

}

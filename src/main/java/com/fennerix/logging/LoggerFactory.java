/*
 * Makes a new Logger on each call, named after the class's full name.
 */
package com.fennerix.logging;

public final class LoggerFactory {

	private LoggerFactory() {
	}

	public static Logger getLogger(Class<?> type) {
		return new Logger(type.getName());
	}

}

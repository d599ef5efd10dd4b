/*
 * Thin wrapper over java.util.logging that maps debug to FINE, info to INFO, warn to WARNING and
 * error to SEVERE. Parameters builds one debug line from key=value pairs and writes it when log is
 * called.
 */
package com.fennerix.logging;

import java.util.logging.Level;

/**
 * Logs through the JDK's logging; debug is its level FINE, shown when the logging configuration
 * asks for it.
 */
public final class Logger {

	private final java.util.logging.Logger logger;

	Logger(String name) {
		this.logger = java.util.logging.Logger.getLogger(name);
	}

	public void debug(String message) {
		log(Level.FINE, message, null);
	}

	public void info(String message) {
		log(Level.INFO, message, null);
	}

	public void warn(String message) {
		log(Level.WARNING, message, null);
	}

	public void warn(String message, Throwable t) {
		log(Level.WARNING, message, t);
	}

	public void error(String message) {
		log(Level.SEVERE, message, null);
	}

	public void error(String message, Throwable t) {
		log(Level.SEVERE, message, t);
	}

	private void log(Level level, String message, Throwable t) {
		// The logger's name is given as the source; the JDK would name this class
		logger.logp(level, logger.getName(), null, message, t);
	}

	/**
	 * @return a debug message to add key=value parameters to
	 */
	public Parameters debugp(String message) {
		return new Parameters(message);
	}

	public final class Parameters {

		private final StringBuilder text;

		private Parameters(String message) {
			this.text = new StringBuilder(message);
		}

		public Parameters p(String key, Object value) {
			// Example: debugp("Check").p("track", "release").p("n", 3).log() logs "Check
			// track=release n=3". A null value prints as null.
			text.append(' ').append(key).append('=').append(value);
			return this;
		}

		public void log() {
			// trim drops the leading space when the message was empty.
			debug(text.toString().trim());
		}

	}

}

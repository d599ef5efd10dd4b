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
		logger.fine(message);
	}

	public void info(String message) {
		logger.info(message);
	}

	public void warn(String message) {
		logger.warning(message);
	}

	public void warn(String message, Throwable t) {
		logger.log(Level.WARNING, message, t);
	}

	public void error(String message) {
		logger.severe(message);
	}

	public void error(String message, Throwable t) {
		logger.log(Level.SEVERE, message, t);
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
			text.append(' ').append(key).append('=').append(value);
			return this;
		}

		public void log() {
			debug(text.toString().trim());
		}

	}

}

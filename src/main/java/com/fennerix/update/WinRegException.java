/*
 * Checked exception raised when a reg command fails or a registry value reads back wrong.
 */
package com.fennerix.update;

public class WinRegException extends Exception {
	
	private static final long serialVersionUID = 1037278500185498096L;

	public WinRegException(String message, Throwable cause) {
		super(message, cause);
	}

	public WinRegException(String message) {
		super(message);
	}
	
}

/*
 * Checked exception for failures reading or setting the Java used at boot, with optional cause.
 */
package com.fennerix.update;

public class BootJavaManagerException extends Exception {
	
	private static final long serialVersionUID = -7891795115340035758L;

	public BootJavaManagerException(String message, Throwable cause) {
		super(message, cause);
	}

	public BootJavaManagerException(String message) {
		super(message);
	}
	
}

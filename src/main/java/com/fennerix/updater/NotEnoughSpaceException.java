/*
 * Turns an IOException raised by a full disk into a NotEnoughSpaceException that names the path,
 * by matching two known message texts, and is also thrown directly by the space check in PathUtil.
 */
package com.fennerix.updater;

import java.io.IOException;
import java.nio.file.Path;

/**
 * Not enough free disk space to write a file.
 */
public class NotEnoughSpaceException extends IOException {

	private static final long serialVersionUID = 4711295431580012334L;

	NotEnoughSpaceException(String message, Throwable cause) {
		super(message, cause);
	}

	/**
	 * @return the failure as a NotEnoughSpaceException when the disk was full, else the failure itself
	 */
	public static IOException parse(IOException e, Path path) {
		String msg = e.getMessage();
		// Matching is by substring, so a message worded differently or in another language comes
		// back unchanged, and so does a null message.
		if (msg != null && (msg.contains("No space left on device") || msg.contains("not enough space on the disk"))) {
			return new NotEnoughSpaceException("Not enough space to write: " + path, e);
		}
		return e;
	}

}

/*
 * Names the OS family and bit width that packages and runtimes are built for, and works out the
 * running one from system properties.
 */
package com.fennerix.updater;

import java.util.Locale;

/**
 * Operating system and data model that a package or Java runtime is built for.
 */
public enum Architecture {

	win32, win64, linux32, linux64,
	/** Any other operating system */
	other;

	/**
	 * @return the architecture of the running JVM
	 */
	public static Architecture running() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		// A 64 data model, or any os.arch containing 64 (such as amd64 or aarch64), counts as
		// 64-bit.
		boolean is64 = "64".equals(System.getProperty("sun.arch.data.model")) || System.getProperty("os.arch", "").contains("64");
		// Example: "Windows 10" with amd64 gives win64; "Mac OS X" gives other.
		if (os.startsWith("windows")) {
			return is64 ? win64 : win32;
		} else if (os.startsWith("linux")) {
			return is64 ? linux64 : linux32;
		}
		return other;
	}

}

package com.fennerix.update;

/**
 * Named update tracks. The constant names are lower case, so valueOf needs the exact lower-case
 * text.
 */
public enum UpdateTrack {
	
	/**
	 * The update track is not set
	 */
	none,
	/**
	 * The update track is release
	 */
	release,
	/**
	 * The update track is nightly build
	 */
	nightly,
	/**
	 * The update track is a custom track
	 */
	custom,
	/**
	 * The update track is vScope 4 release build
	 */
	vscope4release,
	/**
	 * The update track is vScope 4 develop build
	 */
	vscope4develop,
	/**
	 * The update track is develop build
	 */
	develop;
	
}

/*
 * Immutable value holding one update's version, revision, track, required Java version and restart
 * mode, as built by UpdateUtil.toUpdateInfo.
 */
package com.fennerix.update;

import com.fennerix.updater.SemVersion;

public class UpdateInfo {
	
	private final String version;
	private final long revision;
	private final String track;
	private final SemVersion requiredJavaVersion;
	private final UpdateRestartMode restartMode;

	public UpdateInfo(String version, long revision, String track, SemVersion requiredJavaVersion, UpdateRestartMode restartMode) {
		this.version = version;
		this.revision = revision;
		this.track = track;
		this.requiredJavaVersion = requiredJavaVersion;
		this.restartMode = restartMode;
	}

	public String getVersion() {
		return version;
	}

	public long getRevision() {
		return revision;
	}

	public String getTrack() {
		return track;
	}

	public SemVersion getRequiredJavaVersion() {
		return requiredJavaVersion;
	}
	
	public UpdateRestartMode getRestartMode() {
		return restartMode;
	}

	@Override
	public String toString() {
		// Track and restart mode may be null: a null track prints as (unknown_track) and a null
		// mode is left out, so version 2.1, revision 42, no track and mode night give "2.1 42
		// (unknown_track) night".
		String result = version + " " + revision;
		if (track != null) {
			result += " " + track;
		} else {
			result += " (unknown_track)";
		}
		if (restartMode != null) {
			result += " " + restartMode;
		}
		return result;
	}

}

package com.fennerix.update;

import com.fennerix.updater.JavaIdentifier;
import com.fennerix.updater.JavaInstallation;
import com.fennerix.updater.SemVersion;

import java.net.URL;
import java.util.Collection;
import java.util.concurrent.Future;

/**
 * Both checkForUpdate variants return a Future, so the UpdateInfo, or null when nothing is found,
 * is only available once it completes. hasUpdate reports an update that is already pending, and
 * deleteUpdate discards it. The track is a free string, and the Java version handling works with
 * SemVersion.
 */
public interface UpdateService {
	
	/**
	 * @return The preferred update track
	 */
	public String getUpdateTrack();
	
	/**
	 * Set the preferred update track
	 */
	public void setUpdateTrack(String track);
	
	/**
	 * @return The preferred restart behavior
	 */
	public UpdateRestartMode getRestartMode();
	
	/** 
	 * Set the restart behavior for the next update check
	 */
	public void setRestartMode(UpdateRestartMode mode);
	
	/**
	 * Returns the UpdateInfo of the next pending update, or null if there is none.
	 * 
	 * @return the update info
	 */
	public UpdateInfo hasUpdate();
	
	public Collection<JavaIdentifier> hasJavaUpdates();
	
	/**
	 * Checks for an update and returns the next update entry.
	 * Or null if no update found.
	 * 
	 * @param mode The restart behavior to use if there is an update found
	 */
	public Future<UpdateInfo> checkForUpdate(String version, UpdateRestartMode mode);
	
	/** 
	 * Checks for an update from the given zip.
	 * 
	 * @param mode The restart behavior to use if there is an update found
	 */
	public Future<UpdateInfo> checkForUpdate(URL zip, UpdateRestartMode mode);
	
	/**
	 * Delete any pending update
	 */
	public UpdateInfo deleteUpdate();
	
	/**
	 * @return a list of java installations currently on the system
	 */
	public Collection<JavaInstallation> listInstalledJava();
	
	/**
	 * Installs java for the given version
	 * @param forJavaVersion the java version to install
	 */
	public void installJava(SemVersion forJavaVersion);
	
	/**
	 * updates the version lock
	 */
	public void updateVersionLock();
	
	/**
	 * method returns the update version lock
	 */
	public String getUpdateVersionLock();
	
}

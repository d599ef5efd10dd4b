package com.fennerix.update;

import com.fennerix.update.impl.BootJavaManagerLinux;
import com.fennerix.update.impl.BootJavaManagerWin;
import com.fennerix.updater.Architecture;
import com.fennerix.updater.JavaInstallation;

import java.util.Collection;

/**
 * to set the boot java version
 */
public abstract class BootJavaManager {
	
	/**
	 * Picks the implementation from the running architecture. Any architecture other than the
	 * Windows and Linux ones throws here rather than returning null, so callers must handle the
	 * exception on other platforms.
	 */
	public static BootJavaManager getBootJavaManager() throws BootJavaManagerException {
		return switch (Architecture.running()) {
			case win32, win64 -> new BootJavaManagerWin();
			case linux32, linux64 -> new BootJavaManagerLinux();
			default -> throw new BootJavaManagerException("Unsupported architecture: " + Architecture.running());
		};
	}
	
	/**
	 * @return the java used or null 
	 * @throws BootJavaManagerException 
	 */
	abstract public JavaInstallation getBootJava(Collection<JavaInstallation> installedJava) throws BootJavaManagerException;
	
	/**
	 * @return the location of the java used or null 
	 */
	abstract public String getBootJavaLocation();
	
	/**
	 * Sets the java to boot with
	 * @throws BootJavaManagerException 
	 */
	abstract public void setBootJava(JavaInstallation boot) throws BootJavaManagerException;

}

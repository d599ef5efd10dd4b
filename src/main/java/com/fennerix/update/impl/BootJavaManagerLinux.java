/*
 * Reads and writes the JAVA_HOME line of a per-mode file under /etc/default, whose name the
 * constructor picks from the current backend mode. getBootJava and getBootJavaLocation read the
 * file through getDefaultFileContents and take the value with getJavaHomeSetting. setBootJava
 * checks that the installation has bin/java, rewrites the file with that path and then reads it
 * back to confirm. The file must already exist, or every read and write fails with
 * BootJavaManagerException.
 */
package com.fennerix.update.impl;

import com.fennerix.setting.BackendMode;
import com.fennerix.update.BootJavaManager;
import com.fennerix.update.BootJavaManagerException;
import com.fennerix.updater.JavaInstallation;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class BootJavaManagerLinux extends BootJavaManager {
	
	private final String defaultFileLocation;
	
	/**
	 * Modes not listed fall back to the server file name.
	 */
	public BootJavaManagerLinux() {
		String fileName = "";
		switch (BackendMode.getCurrent()) {
		case STANDALONE:
			fileName = "vscopestandalone";
			break;
		case CLIENT:
			fileName = "vscopeclient";
			break;
		case SERVER:
			fileName = "vscopeserver";
			break;
		case PROXY:
			fileName = "vscopeproxy";
			break;
		default:
			fileName = "vscopeserver";
			break;
		}
		
		defaultFileLocation = "/etc/default/" + fileName;
	}

	@Override
	public JavaInstallation getBootJava(Collection<JavaInstallation> installedJava) throws BootJavaManagerException {
		// A file with no JAVA_HOME line gives null, while a missing or unreadable file throws.
		// Otherwise the first installation whose directory is a prefix of the stored path is
		// returned; because setBootJava stores bin/java, a value like /opt/jdk/bin/java still
		// matches an installation in /opt/jdk.
		String javaHomeSetting = getJavaHomeSetting(getDefaultFileContents());
		if (javaHomeSetting == null) {
			return null;
		}
		try {
			Path bootJavaPath = Paths.get(javaHomeSetting);
			for (JavaInstallation javaInstallation : installedJava) {
				if (bootJavaPath.startsWith(javaInstallation.directory())) {
					// found a match
					return javaInstallation;
				}
			}
		} catch (InvalidPathException e) {
			throw new BootJavaManagerException("Failed to get java path", e);
		}
		return null;
	}

	@Override
	public String getBootJavaLocation() {
		// Any read failure becomes null, so callers cannot tell a missing file from a missing
		// JAVA_HOME line.
		try {
			return getJavaHomeSetting(getDefaultFileContents());
		} catch (BootJavaManagerException e) {
			return null;
		}
	}
	
	/**
	 * Existence and readability are checked first so the exception names the exact cause; the
	 * whole file is then read as UTF-8 lines.
	 */
	private List<String> getDefaultFileContents() throws BootJavaManagerException {
		Path defaultPath = Paths.get(defaultFileLocation);
		if (!Files.exists(defaultPath)) {
			throw new BootJavaManagerException(defaultFileLocation + " does not exist");
		}
		if (!Files.isReadable(defaultPath)) {
			throw new BootJavaManagerException(defaultFileLocation + " is not readable");
		}
		try {
			return Files.readAllLines(defaultPath, StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new BootJavaManagerException("Failed to read contents", e);
		}
	}
	
	private String getJavaHomeSetting(List<String> fileContents) {
		if (fileContents == null) {
			return null;
		}
		for(String line: fileContents) {
			// The key is matched case-insensitively and must start the line; only the first such
			// line counts, and its value is unquoted, so java_home='/opt/jdk' gives /opt/jdk.
			if (line.toUpperCase().startsWith("JAVA_HOME=")) {
				return trimSetting(line.substring("JAVA_HOME=".length(), line.length()));
			}
		}
		return null;
	}

	@Override
	public void setBootJava(JavaInstallation boot) throws BootJavaManagerException {
		if (boot == null) {
			throw new BootJavaManagerException("Must provide a java installation");
		}
		// The stored value is the java executable, not the installation directory, and the file is
		// only touched when that executable exists.
		Path javaPath = boot.directory().resolve("bin").resolve("java");
		if (!Files.isRegularFile(javaPath)) {
			throw new BootJavaManagerException("Resolved path " + javaPath + " does not exist");
		}
		
		setJavaHomeSetting(javaPath.toString());
	}
	
	private void setDefaultFileContents(List<String> contents, List<String> oldContents) throws BootJavaManagerException {
		Path defaultPath = Paths.get(defaultFileLocation);
		if (!Files.exists(defaultPath)) {
			throw new BootJavaManagerException(defaultFileLocation + " does not exist");
		}
		if (!Files.isWritable(defaultPath)) {
			throw new BootJavaManagerException(defaultFileLocation + " is not writable");
		}
		// Opening with append false truncates the file, and each line is then written followed by
		// the platform line separator.
		try (BufferedWriter bw = new BufferedWriter(new FileWriter(defaultPath.toFile(), false))) {
			for (String line: contents) {
				bw.write(line);
				bw.newLine();
				
			}
			
		} catch (IOException e) {
			// Puts back what the file held, so a failed write loses none of its other settings
			try {
				Files.write(defaultPath, oldContents, StandardCharsets.UTF_8);
			} catch (IOException e2) {
				e.addSuppressed(e2);
			}
			throw new BootJavaManagerException("Failed to write " + defaultFileLocation + ": " + e, e);
		}
		
	}
	
    private String trimSetting(String setting) {
        // Runs of quote characters are stripped at each end before whitespace is trimmed, so
        // "/opt/jdk " (quotes included) becomes /opt/jdk.
        return setting != null ? setting.replaceAll("^[\"']+", "").replaceAll("[\"']+$", "").trim() : null;
    }
    
    private void setJavaHomeSetting(String javaHome) throws BootJavaManagerException {
        List<String> newContents = new ArrayList<>();
        javaHome = trimSetting(javaHome);
        boolean found = false;
        List<String> oldContents = getDefaultFileContents();
        // Every JAVA_HOME line is replaced, not just the first, so the read-back below, which sees
        // only the first, finds the new value; if there is none, the line is appended at the end.
        for (String line : oldContents) {
            if (line.toUpperCase().startsWith("JAVA_HOME=")) {
                newContents.add("JAVA_HOME=\"" + javaHome + "\"");
                found = true;
            } else {
                newContents.add(line);
            }
        }
        if (!found) {
            newContents.add("JAVA_HOME=\"" + javaHome + "\"");
        }
        setDefaultFileContents(newContents, oldContents);

        // Reading the file back confirms the write took effect; both sides have been through
        // trimSetting, so the values compare like for like.
        String current = getJavaHomeSetting(getDefaultFileContents());
        if (!Objects.equals(javaHome, current)) {
            throw new BootJavaManagerException("JAVA_HOME not set to '" + javaHome + "'. Current setting: " + current);
        }
    }

}

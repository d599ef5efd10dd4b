/*
 * Describes a Java runtime directory and remembers whether running its java executable worked. The
 * constructor reads any stored result from .verify. setVerifyResult writes the file first and
 * updates the fields only afterwards, so memory never holds a result the file lacks. Equality uses
 * the normalized absolute directory, so one runtime reached by a relative path and by an absolute
 * path counts once.
 */
package com.fennerix.updater;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * A Java runtime in a directory. The result of its verification is kept in the file .verify in
 * that directory.
 */
public final class JavaInstallation {

	/**
	 * Outcome of running the installation's java executable.
	 */
	public enum VerifyResult {
		OK, EXECUTABLE_MISSING, NOT_EXECUTABLE, FAILED_EXECUTE, OTHER
	}

	private final Path directory;
	private final JavaIdentifier identifier;
	private VerifyResult verifyResult;
	private String verifyError;

	JavaInstallation(Path directory, JavaIdentifier identifier) {
		this.directory = directory;
		this.identifier = identifier;
		Properties props = new Properties();
		// A missing or unreadable file, a missing result, or an unknown result name all leave both
		// fields null, meaning not verified.
		try (InputStream in = Files.newInputStream(verifyFile())) {
			props.load(in);
			verifyResult = VerifyResult.valueOf(props.getProperty("result"));
			verifyError = props.getProperty("error");
		} catch (IOException | RuntimeException e) {
			// not verified
		}
	}

	/**
	 * @return the Java that runs this program
	 */
	public static JavaInstallation getRunning() {
		// The directory comes from java.home, the type is taken as jre, and the version comes from
		// the running JVM.
		return new JavaInstallation(Paths.get(System.getProperty("java.home")),
				new JavaIdentifier(JavaPackageType.jre, Architecture.running(), JavaVersion.getRuntimeVersion().toSemVersion()));
	}

	public Path directory() {
		return directory;
	}

	public JavaIdentifier identifier() {
		return identifier;
	}

	public SemVersion version() {
		return identifier.version();
	}

	/**
	 * @return bin/java, or bin/java.exe on Windows
	 */
	public Path execFile() {
		// The identifier's architecture decides the name, not the running OS.
		boolean windows = identifier.architecture() == Architecture.win32 || identifier.architecture() == Architecture.win64;
		return directory.resolve("bin").resolve(windows ? "java.exe" : "java");
	}

	/**
	 * @return the verification result, null until verified
	 */
	public VerifyResult getVerifyResult() {
		return verifyResult;
	}

	public String getVerifyError() {
		return verifyError;
	}

	public void setVerifyResult(VerifyResult result, String error) throws IOException {
		Properties props = new Properties();
		props.setProperty("result", result.name());
		if (error != null) {
			props.setProperty("error", error);
		}
		// This replaces any old file. An IOException here leaves the fields unchanged.
		try (OutputStream out = Files.newOutputStream(verifyFile())) {
			props.store(out, null);
		}
		verifyResult = result;
		verifyError = error;
	}

	/**
	 * Example: "OK", "FAILED_EXECUTE: Failed exec java: ..." or "unknown".
	 */
	public String getVerifiedString() {
		if (verifyResult == null) {
			return "unknown";
		}
		// Example: NOT_EXECUTABLE with no error gives "NOT_EXECUTABLE".
		return verifyError == null ? verifyResult.name() : verifyResult + ": " + verifyError;
	}

	private Path verifyFile() {
		return directory.resolve(".verify");
	}

	@Override
	public boolean equals(Object obj) {
		// The identifier and the verification state play no part in equality.
		return obj instanceof JavaInstallation
				&& directory.toAbsolutePath().normalize().equals(((JavaInstallation) obj).directory.toAbsolutePath().normalize());
	}

	@Override
	public int hashCode() {
		// Uses the same normalized path as equals, so equal installations hash alike.
		return directory.toAbsolutePath().normalize().hashCode();
	}

	@Override
	public String toString() {
		return identifier.toString();
	}

}

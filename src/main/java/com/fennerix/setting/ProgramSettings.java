/*
 * Typed access to settings.properties. Each Key names a property, parses its text and supplies a
 * default. The single instance loads the file once, on first use. get reads from memory; set
 * changes memory and then rewrites the whole file. Edits made to the file after loading are not
 * seen, and the next set overwrites them.
 */
package com.fennerix.setting;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.function.Function;

/**
 * The program's settings, kept in settings.properties in the install path: a plain file that a
 * user can edit while the program is stopped. A setting not in the file has its default.
 */
public final class ProgramSettings {

	/**
	 * A setting: its name in the file, how its text is read and its default.
	 */
	public static final class Key<T> {

		private final String name;
		/**
		 * Turns the stored text into the value. set stores value.toString, so parsing that text
		 * must give the value back.
		 */
		private final Function<String, T> parser;
		private final T defaultValue;

		private Key(String name, Function<String, T> parser, T defaultValue) {
			this.name = name;
			this.parser = parser;
			this.defaultValue = defaultValue;
		}

	}

	/**
	 * String keys keep their text unchanged.
	 */
	public static final Key<String> UPDATE_TRACK = new Key<>("update.track", text -> text, "release");
	public static final Key<String> UPDATE_RESTART = new Key<>("update.restart", text -> text, "manual");
	/** A package file name (see ProductVersion) to take as the current version */
	public static final Key<String> UPDATE_FAKE_VERSION = new Key<>("update.fakeVersion", text -> text, null);
	public static final Key<String> UPDATE_VERSION_LOCK_MANUAL = new Key<>("update.versionLock.manual", text -> text, null);
	public static final Key<String> UPDATE_VERSION_LOCK_AUTO = new Key<>("update.versionLock.auto", text -> text, null);
	/**
	 * Boolean.valueOf reads any text other than true (ignoring case) as false. A misspelled
	 * update.java=ture therefore turns the setting off instead of failing.
	 */
	public static final Key<Boolean> UPDATE_JAVA = new Key<>("update.java", Boolean::valueOf, true);
	public static final Key<Boolean> UPDATE_ALLOW_DOWNGRADE_JAVA = new Key<>("update.allowDowngradeJava", Boolean::valueOf, false);
	public static final Key<Boolean> UPDATE_DOWNLOAD_FALLBACK = new Key<>("update.downloadFallback", Boolean::valueOf, true);

	/**
	 * Created lazily under the class lock in instance(), which reads the install path at that
	 * first call.
	 */
	private static ProgramSettings instance;

	private final Path file;
	private final Properties props = new Properties();

	private ProgramSettings(Path file) {
		this.file = file;
		// A missing file leaves every setting at its default; a read error is rethrown unchecked.
		if (Files.exists(file)) {
			try (InputStream in = Files.newInputStream(file)) {
				props.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
	}

	public static synchronized ProgramSettings instance() {
		if (instance == null) {
			instance = new ProgramSettings(SystemState.getInstallPath().resolve("settings.properties"));
		}
		return instance;
	}

	public synchronized <T> T get(Key<T> key) {
		String text = props.getProperty(key.name);
		// The default applies only when the key is absent. An empty value is still parsed, so
		// "update.track=" gives an empty string, not "release".
		return text == null ? key.defaultValue : key.parser.apply(text);
	}

	/**
	 * @param value the value, null removes the setting
	 */
	public synchronized <T> void set(Key<T> key, T value) {
		if (value == null) {
			// Removing the property, rather than storing it, makes get fall back to the default.
			props.remove(key.name);
		} else {
			props.setProperty(key.name, value.toString());
		}
		try {
			// The folder is created first so that the first write into a new install path
			// succeeds.
			Files.createDirectories(file.getParent());
			try (OutputStream out = Files.newOutputStream(file)) {
				// Writes every loaded and set property, replacing the old content. Comments and
				// key order of a hand-edited file are lost.
				props.store(out, null);
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Needs no lock of its own, because set takes it.
	 */
	public <T> void unset(Key<T> key) {
		set(key, null);
	}

}

/*
 * Loads product.properties from beside this class once, when the class loads, and answers the
 * name, version and build revision from it.
 */
package com.fennerix.osgi;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Name, version and revision of this build, from product.properties, which the build writes.
 */
public final class ProductInfo {

	private static final Properties PROPS = new Properties();

	static {
		// A missing resource gives a null stream, so load throws and the class fails to
		// initialize. A read error fails it too, through UncheckedIOException.
		try (InputStream in = ProductInfo.class.getResourceAsStream("product.properties")) {
			PROPS.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private ProductInfo() {
	}

	public static String getName() {
		return PROPS.getProperty("name");
	}

	public static String getVersion() {
		return PROPS.getProperty("version");
	}

	/**
	 * Example: 1.0.0.1234, or 1.0.0.dev without a revision.
	 */
	public static String getBuild() {
		Long revision = getBuildRevision();
		return getVersion() + "." + (revision == null ? "dev" : revision);
	}

	/**
	 * @return the build revision, null for a build without one
	 */
	public static Long getBuildRevision() {
		String revision = PROPS.getProperty("revision", "").trim();
		// A missing or blank revision gives null. Other non-numeric text throws
		// NumberFormatException.
		return revision.isEmpty() ? null : Long.valueOf(revision);
	}

}

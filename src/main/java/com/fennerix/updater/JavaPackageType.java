/*
 * Kinds of Java download; jre is also used for the running JVM.
 */
package com.fennerix.updater;

/**
 * Kinds of Java downloads.
 */
public enum JavaPackageType {

	jre;

}

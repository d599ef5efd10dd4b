/*
 * Contract for a named source of properties about the installation.
 */
package com.fennerix.customer;

import java.util.Map;

/**
 * A source of state properties reported about the installation.
 */
public interface StateInfo {

	String getSourceName();

	Map<String, Object> getProperties();

}

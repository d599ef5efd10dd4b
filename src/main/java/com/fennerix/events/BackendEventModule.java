/*
 * Modules that record backend events; update is the only one.
 */
package com.fennerix.events;

/**
 * The parts of the backend that record events.
 */
public enum BackendEventModule {

	update;

}

/*
 * Destinations of a notification click; aboutAndUpgrade is the only one.
 */
package com.fennerix.notification.actions;

/**
 * Where clicking a notification leads.
 */
public enum NotificationActionReroute {

	aboutAndUpgrade;

}

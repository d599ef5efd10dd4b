/*
 * Kinds of notification; updaterNewVersion is the only one.
 */
package com.fennerix.notification;

public enum NotificationTopics {

	updaterNewVersion;

}

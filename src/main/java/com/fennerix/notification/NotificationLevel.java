/*
 * Severity of a notification; INFO is the only one.
 */
package com.fennerix.notification;

public enum NotificationLevel {

	INFO;

}

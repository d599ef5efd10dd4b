package com.fennerix.notification.targets;

/**
 * Whom a notification is for.
 */
public interface NotificationTarget {
}

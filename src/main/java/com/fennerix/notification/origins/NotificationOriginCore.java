/*
 * Senders in the core; productUpdater is the only one.
 */
package com.fennerix.notification.origins;

/**
 * Parts of the core that send notifications.
 */
public enum NotificationOriginCore {

	productUpdater;

}

/*
 * Immutable value holding a notification's topic, level, message, optional details, click action,
 * origin and target list. In this class only toString reads the fields.
 */
package com.fennerix.notification;

import com.fennerix.notification.actions.NotificationActionReroute;
import com.fennerix.notification.origins.NotificationOriginCore;
import com.fennerix.notification.targets.NotificationTarget;

import java.util.List;

/**
 * A notification to users: its topic, level and text, where clicking it leads, where it comes from
 * and whom it is for.
 */
public class Notification {

	private final NotificationTopics topic;
	private final NotificationLevel level;
	private final String message;
	private final String details;
	private final NotificationActionReroute action;
	private final NotificationOriginCore origin;
	private final List<NotificationTarget> targets;

	public Notification(NotificationTopics topic, NotificationLevel level, String message, String details, NotificationActionReroute action,
			NotificationOriginCore origin, List<NotificationTarget> targets) {
		this.topic = topic;
		this.level = level;
		this.message = message;
		this.details = details;
		this.action = action;
		this.origin = origin;
		this.targets = targets;
	}

	@Override
	public String toString() {
		// Example: "INFO updaterNewVersion from productUpdater to [group g1]: New version (1.2)
		// [aboutAndUpgrade]". When details is null, it is left out together with its parentheses.
		return level + " " + topic + " from " + origin + " to " + targets + ": " + message + (details != null ? " (" + details + ")" : "") + " [" + action + "]";
	}

}

/*
 * Targets the members of one group by id. toString gives "group " plus the id, as it appears in
 * notification logs.
 */
package com.fennerix.notification.targets;

/**
 * The users of a group.
 */
public class NotificationTargetGroup implements NotificationTarget {

	private final String groupId;

	public NotificationTargetGroup(String groupId) {
		this.groupId = groupId;
	}

	@Override
	public String toString() {
		return "group " + groupId;
	}

}

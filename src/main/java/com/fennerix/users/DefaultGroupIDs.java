/*
 * Names the user groups that every installation has, each by the string identifier that getId
 * returns.
 */
package com.fennerix.users;

/**
 * The user groups every installation has.
 */
public enum DefaultGroupIDs {

	GROUP_ADMINS("admins");

	private final String id;

	DefaultGroupIDs(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

}

/*
 * Topics are compared by identity because equals is not overridden; toString gives the name.
 */
package com.fennerix.messaging;

/**
 * The topic of a message; see {@link Topics}.
 */
public final class Topic {

	private final String name;

	Topic(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

}

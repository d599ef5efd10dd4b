/*
 * Pairs a topic with a property map, kept as given; getProperty returns null for a missing key.
 */
package com.fennerix.messaging;

import java.util.Map;

/**
 * A message on a topic, with properties.
 */
public class Message {

	private final Topic topic;
	private final Map<String, ?> properties;

	public Message(Topic topic, Map<String, ?> properties) {
		this.topic = topic;
		this.properties = properties;
	}

	public Topic getTopic() {
		return topic;
	}

	public Object getProperty(String key) {
		return properties.get(key);
	}

	@Override
	public String toString() {
		return topic + " " + properties;
	}

}

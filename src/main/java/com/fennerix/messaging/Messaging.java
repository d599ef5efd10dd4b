/*
 * Static topic-based dispatch. Handlers register with the topics they want. post builds a
 * one-property message, logs it, and calls each matching handler in turn on the posting thread.
 */
package com.fennerix.messaging;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

import java.util.AbstractMap.SimpleImmutableEntry;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleContext;
import org.osgi.framework.SynchronousBundleListener;

/**
 * Hands each posted message to the handlers added for its topic, in the posting thread.
 */
public final class Messaging {

	private static final Logger log = LoggerFactory.getLogger(Messaging.class);

	/**
	 * Copy-on-write so that post can iterate while other threads add or remove handlers. Each post
	 * sees the list as it was when its loop began.
	 */
	private static final List<Map.Entry<MessageHandler, Set<Topic>>> handlers = new CopyOnWriteArrayList<>();

	private Messaging() {
	}

	/**
	 * @param context the bundle of the handler; the handler is dropped when it stops
	 */
	public static void addMessageHandler(BundleContext context, MessageHandler handler, Topic[] topics) {
		// Set.of throws on a null or repeated topic.
		Map.Entry<MessageHandler, Set<Topic>> entry = new SimpleImmutableEntry<>(handler, Set.of(topics));
		handlers.add(entry);
		if (context != null) {
			context.addBundleListener((SynchronousBundleListener) event -> {
				// The synchronous listener runs during STOPPING, so the handler is removed before
				// its bundle finishes stopping.
				if (event.getBundle() == context.getBundle() && event.getType() == BundleEvent.STOPPING) {
					handlers.remove(entry);
				}
			});
		}
	}

	public static void post(Topic topic, String key, Object value) {
		Map<String, Object> properties = new HashMap<>();
		properties.put(key, value);
		Message message = new Message(topic, properties);
		log.info("Message: " + message);
		for (Map.Entry<MessageHandler, Set<Topic>> entry : handlers) {
			if (entry.getValue().contains(topic)) {
				// A handler that throws stops delivery to the handlers after it, and the exception
				// reaches post's caller.
				entry.getKey().handleMessage(message);
			}
		}
	}

}

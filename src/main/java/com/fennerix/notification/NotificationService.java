/*
 * Delivers a notification only by writing its toString to the info log.
 */
package com.fennerix.notification;

import com.fennerix.logging.Logger;
import com.fennerix.logging.LoggerFactory;

/**
 * Sends notifications to users; here they are logged.
 */
public class NotificationService {

	private static final Logger log = LoggerFactory.getLogger(NotificationService.class);

	public void notify(Notification notification) {
		log.info("Notification: " + notification);
	}

}

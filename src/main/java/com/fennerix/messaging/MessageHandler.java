/*
 * Callback that Messaging calls on the posting thread for each message whose topic it was added
 * for.
 */
package com.fennerix.messaging;

/**
 * Receives the messages of the topics it was added for.
 */
public interface MessageHandler {

	void handleMessage(Message message);

}

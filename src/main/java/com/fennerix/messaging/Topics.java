/*
 * Shared Topic constants and the property keys of the update and restart commands. Topic has no
 * equals of its own, so a message reaches handlers only when both sides use these same instances.
 */
package com.fennerix.messaging;

/**
 * The message topics, and the keys of their properties.
 */
public final class Topics {

	private Topics() {
	}

	/**
	 * Names follow area/event-or-cmd/name. A new Topic with the same name would match no handler
	 * added with this constant.
	 */
	public static final Topic APPLICATION_EVENT_HEARTBEAT = new Topic("application/event/heartbeat");
	/** Properties: {@link #APPLICATION_CMD_UPDATE_URL}, {@link #APPLICATION_CMD_UPDATE_RESTART_MODE} */
	public static final Topic APPLICATION_CMD_UPDATE = new Topic("application/cmd/update");
	/** Properties: {@link #APPLICATION_CMD_RESTART_REASON} */
	public static final Topic APPLICATION_CMD_RESTART = new Topic("application/cmd/restart");
	public static final Topic DISCOVERY_EVENT_STARTED = new Topic("discovery/event/started");
	public static final Topic DISCOVERY_EVENT_FINISHED = new Topic("discovery/event/finished");
	public static final Topic STITCHER_EVENT_ALL_COMPLETE = new Topic("stitcher/event/allComplete");
	public static final Topic STITCHER_EVENT_ABORTED = new Topic("stitcher/event/aborted");

	/** A URL: the package to update from */
	public static final String APPLICATION_CMD_UPDATE_URL = "url";
	/** A String: the name of the restart mode */
	public static final String APPLICATION_CMD_UPDATE_RESTART_MODE = "restartMode";
	/** A String: why the restart is asked for */
	public static final String APPLICATION_CMD_RESTART_REASON = "reason";

}

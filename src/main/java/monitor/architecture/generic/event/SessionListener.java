package monitor.architecture.generic.event;

import monitor.project.Architecture;

/**
 * Receives the start, end and clearing of the debugging sessions of an architecture.
 */
public interface SessionListener {
	public default void onSessionPreStart(Architecture arch) {
	}

	public default void onSessionStart(Architecture arch) {
	}

	public default void onSessionPreEnd(Architecture arch) {
	}

	public default void onSessionEnd(Architecture arch) {
	}

	public default void onSessionClear(Architecture arch) {
	}
}

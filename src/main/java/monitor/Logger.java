/*
 * Keeps a static table from message type to the outputs and colours registered for it, shared by
 * every thread and guarded by the class lock. Registering adds a target to the type's list and
 * creates the list on first use. Unregistering drops every target of that output. Logging copies
 * the type's list under the lock and then calls each output outside it, so an output that
 * registers or unregisters during a call does not change the list being walked. A type with no
 * targets prints to standard output, except debug messages, which are dropped.
 */
package monitor;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Routes messages by type to the outputs registered for that type, each with its own colour.
 * Messages of a type with no output go to the console (debug messages are dropped).
 */
public class Logger {

	/** Receiver of logged messages. */
	public interface Output {
		public void log(Object msgType, String msg, Color msgCl);
	}

	public static final Object MSG_DEBUG = "debug";
	public static final Object MSG_INFO = "info";
	public static final Object MSG_WARNING = "warning";
	public static final Object MSG_ERROR = "error";

	public static final Color MSG_DEBUG_COLOR = Color.GRAY;
	public static final Color MSG_INFO_COLOR = Color.BLACK;
	public static final Color MSG_WARNING_COLOR = new Color(255, 128, 0);
	public static final Color MSG_ERROR_COLOR = Color.RED;

	public static synchronized void registerMessageType(Object msgType, Output output, Color cl) {
		// Each call adds a new target, so an output registered twice for a type receives each
		// message of that type twice.
		List<Target> targets = outputs.get(msgType);
		if (targets == null)
			outputs.put(msgType, targets = new ArrayList<Target>());
		targets.add(new Target(output, cl));
	}

	public static synchronized void unregisterMessageType(Object msgType, Output output) {
		List<Target> targets = outputs.get(msgType);
		// Matching is by identity, and every registration of this output for the type is removed,
		// whatever colour it had.
		if (targets != null)
			targets.removeIf(t -> t.output == output);
	}

	public static void log(Object msgType, String msg) {
		log(msgType, msg, null);
	}

	/** A null colour means the colour the output was registered with. */
	public static void log(Object msgType, String msg, Color cl) {
		List<Target> targets;
		synchronized (Logger.class) {
			List<Target> list = outputs.get(msgType);
			targets = list != null ? new ArrayList<Target>(list) : new ArrayList<Target>();
		}
		if (targets.isEmpty()) {
			// The type is compared by identity with the shared MSG_DEBUG constant, not by equals.
			if (msgType != MSG_DEBUG)
				System.out.println(msg);
			return;
		}
		for (Target t : targets)
			t.output.log(msgType, msg, cl != null ? cl : t.color);
	}

	public static void debug(String msg) {
		log(MSG_DEBUG, msg);
	}

	public static void info(String msg) {
		log(MSG_INFO, msg);
	}

	public static void info(String msg, Color cl) {
		log(MSG_INFO, msg, cl);
	}

	public static void warning(String msg) {
		log(MSG_WARNING, msg);
	}

	public static void error(String msg) {
		log(MSG_ERROR, msg);
	}

	private static class Target {
		final Output output;
		final Color color;

		Target(Output output, Color color) {
			this.output = output;
			this.color = color;
		}
	}

	private static final Map<Object, List<Target>> outputs = new HashMap<Object, List<Target>>();

	private Logger() {}
}

package com.torrazo.tcl.interpreter.debug;

import java.util.HashMap;
import java.util.Map;

/**
 * The debug contexts of the process, by name. An interpreter whose context name is set is traced
 * and stopped through its context.
 */
public class DebugInterface {
	private static final DebugInterface instance = new DebugInterface();

	private final Map<String, DebugContext> contexts = new HashMap<String, DebugContext>();

	public static DebugInterface create() {
		return instance;
	}

	/** The named context; with create, a missing one is made. */
	public synchronized DebugContext findContext(String name, boolean create) {
		DebugContext context = contexts.get(name);
		if (context == null && create) {
			context = new DebugContext(name);
			contexts.put(name, context);
		}
		return context;
	}
}

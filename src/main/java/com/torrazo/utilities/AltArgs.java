package com.torrazo.utilities;

import java.util.ArrayList;
import java.util.List;

/**
 * Command-line switches of the form -name, --name, -name=value or --name=value. Arguments that
 * no getSwitch call has asked for stay "unused", in their original order.
 */
public class AltArgs {
	private final String[] args;
	private final boolean[] used;

	public AltArgs(String[] args) {
		this.args = args == null ? new String[0] : args.clone();
		this.used = new boolean[this.args.length];
	}

	/** Value of the last occurrence of the switch: "" when it has no "=value", null if absent. */
	public String getSwitch(String name) {
		String value = null;
		for (int i = 0; i < args.length; i++) {
			String a = args[i];
			if (!a.startsWith("-"))
				continue;
			String body = a.substring(a.startsWith("--") ? 2 : 1);
			int eq = body.indexOf('=');
			if ((eq < 0 ? body : body.substring(0, eq)).equals(name)) {
				used[i] = true;
				value = eq < 0 ? "" : body.substring(eq + 1);
			}
		}
		return value;
	}

	public String getSwitch(String name, String defaultValue) {
		String value = getSwitch(name);
		return value == null ? defaultValue : value;
	}

	/** A bare switch is true; "=value" is read as a Tcl boolean. */
	public boolean getSwitchBoolean(String name, boolean defaultValue) {
		String value = getSwitch(name);
		return value == null ? defaultValue : value.isEmpty() || AltString.stringToBoolean(value);
	}

	public int getSwitchInt(String name, int defaultValue) {
		String value = getSwitch(name);
		return value == null ? defaultValue : AltString.stringToInt(value);
	}

	public String[] getUnusedArgumentsAsArray() {
		List<String> unused = new ArrayList<String>();
		for (int i = 0; i < args.length; i++)
			if (!used[i])
				unused.add(args[i]);
		return unused.toArray(new String[unused.size()]);
	}
}

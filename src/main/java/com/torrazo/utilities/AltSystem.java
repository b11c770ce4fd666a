package com.torrazo.utilities;

/**
 * Process-level calls.
 */
public class AltSystem {
	public static void exit(int status) {
		System.exit(status);
	}

	/** The environment variable, or null when it is unset. */
	public static String getenv(String name) {
		return System.getenv(name);
	}
}

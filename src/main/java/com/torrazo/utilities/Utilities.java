package com.torrazo.utilities;

/**
 * Small general helpers.
 */
public class Utilities {
	public static String nonNull(String s) {
		return s == null ? "" : s;
	}

	/** The enum constant with that name, or null when there is none. */
	public static <E extends Enum<E>> E valueOf(Class<E> type, String name) {
		try {
			return name == null ? null : Enum.valueOf(type, name);
		} catch (IllegalArgumentException e) {
			return null;
		}
	}
}

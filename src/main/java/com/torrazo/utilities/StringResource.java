package com.torrazo.utilities;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Text of string enums. The bundle of an enum is the properties file named after its class
 * (e.g. com/torrazo/version/AlteraVersion.properties, or Outer$Inner.properties for a nested
 * enum); the key is the constant's name.
 */
public class StringResource {
	private static final ResourceBundle.Control PROPERTIES =
			ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES);

	public static String getResourceString(Enum<?> key) {
		Class<?> c = key.getDeclaringClass();
		return ResourceBundle.getBundle(c.getName(), Locale.getDefault(), c.getClassLoader(), PROPERTIES).getString(key.name());
	}

	public static String getString(Enum<?> key) {
		return getResourceString(key);
	}

	/** The text used as a String.format pattern. */
	public static String format(Enum<?> key, Object... args) {
		return String.format(getResourceString(key), args);
	}
}

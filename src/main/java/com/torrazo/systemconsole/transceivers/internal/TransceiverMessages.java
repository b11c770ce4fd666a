package com.torrazo.systemconsole.transceivers.internal;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Error and status messages of the transceiver services, from TransceiverMessages.properties in
 * this package. Some are String.format patterns.
 */
public class TransceiverMessages {

	private static final ResourceBundle BUNDLE = ResourceBundle.getBundle(TransceiverMessages.class.getName(),
			Locale.getDefault(), TransceiverMessages.class.getClassLoader(),
			ResourceBundle.Control.getControl(ResourceBundle.Control.FORMAT_PROPERTIES));

	private TransceiverMessages() {
	}

	public static String getString(String key) {
		try {
			return BUNDLE.getString(key);
		} catch (MissingResourceException e) {
			return '!' + key + '!';
		}
	}
}

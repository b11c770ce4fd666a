/*
 * Each constant gets its display text from StringResource, which is looked up by the constant
 * itself.
 */
package com.torrazo.systemconsole.busanalyzer.internal;

import com.torrazo.utilities.StringResource;

/**
 * String enumeration for string resources.
 */
public enum Strings {
	FALSE_PERIPH_NAME;

	@Override
	public String toString() {
		return StringResource.getResourceString(this);
	}
}

/*
 * Message constants whose text is fetched from the string resources each time toString is called.
 */
package com.torrazo.tcl.interpreter;

import com.torrazo.utilities.StringResource;

public enum TafTclInterpreterStrings {
	ERROR_CREATING_HELPER_CLASS, ERROR_WITH_HELPER_METHOD, NO_METHOD_FOR_COMMAND;

	/**
	 * The resource strings are MessageFormat patterns.
	 */
	@Override
	public String toString() {
		return StringResource.getResourceString(this);
	}
}

package com.torrazo.systemconsole.scripting;

import com.torrazo.utilities.StringResource;

public enum HelpStrings {
	CONSOLE_HELP, HELP_NOT_FOUND, ADD_SERVICE_HELP_SERVICE_NOT_FOUND, CLAIM_SERVICE_HELP_ADDITIONAL_HELP,
	CLAIM_SERVICE_HELP_SERVICE_NOT_FOUND, CLAIM_SERVICE_NO_CLAIM_PARSE_HELP;

	/**
	 * Except CONSOLE_HELP, the texts are String.format patterns taking a name.
	 */
	@Override
	public String toString() {
		return StringResource.getResourceString(this);
	}
}

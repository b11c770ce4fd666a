package com.torrazo.tcl.interpreter.parser;

import tcl.lang.Interp;

/**
 * Finds where Tcl commands end in text that arrives piece by piece.
 */
public class NativeTclParser {

	/**
	 * Returns the text if it ends in a newline that closes a complete command, else null (more
	 * text is needed).
	 */
	public String getCommandEndingInNewline(String text) {
		if (!text.endsWith("\n") || !Interp.commandComplete(text)) {
			return null;
		}
		return text;
	}
}

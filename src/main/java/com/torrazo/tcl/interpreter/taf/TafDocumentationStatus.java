/*
 * Lists the documentation states that commands, messages and packages accept through setStatus.
 */
package com.torrazo.tcl.interpreter.taf;

public enum TafDocumentationStatus {

	NEW_OR_CHANGED,
	HIDDEN, 
	EDITED_BY_DOCUMENTATION, 
	OBSOLETE,
	;
}

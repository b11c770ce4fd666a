/*
 * String constants for the monitor's node names and the scripting interpreter path. The class is
 * package-private, so only this package can use them.
 */
package com.torrazo.systemconsole.monitor.internal;

/**
 * String constants used by the Monitor API.
 */
final class ConstantStrings {
	public static final String TCL_EXTENSION_NODE_NAME = "Monitor TCL Extension";
	
	public static final String TCL_EXTENSION_PARENT_NODE_NAME = "scripting";
	
	public static final String TCL_INTERPRETER_PATH = "/desktop";
	
	public static final String MASTER_MONITOR_NODE_NAME = "monitor";

}

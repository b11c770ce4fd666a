package com.torrazo.tcl.ui;

import com.torrazo.tcl.interpreter.ITclInterpreter;

import java.util.concurrent.Future;

/**
 * Something that runs Tcl scripts for a console: the script's result comes back through the
 * Future, a Tcl error as its ExecutionException.
 */
public interface ITclScriptEngine {
	Future<String> executeScript(String script);

	ITclInterpreter getInterpreter();
}

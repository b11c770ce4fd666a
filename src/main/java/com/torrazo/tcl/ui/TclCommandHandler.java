/*
 * Connects a console to a Tcl script engine. evaluateCommand runs a line and prints its result or
 * an error text to the message stream, and isCommandComplete defers to the interpreter.
 * getCompletions offers registered command names that extend the last word typed.
 */
package com.torrazo.tcl.ui;

import com.torrazo.systemconsole.internal.plugin.gui.console.IConsoleCommandHandler;

import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

public class TclCommandHandler implements IConsoleCommandHandler {

	private final ITclScriptEngine engine;
	private final OutputStream interpreterMsgs;
	
	public TclCommandHandler(ITclScriptEngine engine, OutputStream interpreterMsgs) { 
		this.engine = engine;
		this.interpreterMsgs = interpreterMsgs;
	}
	
	public void evaluateCommand(String cmd) {
		
		Future<String> future = engine.executeScript( cmd );
		
		PrintStream msgs = new PrintStream(interpreterMsgs);
		try {
			String evalReturn = future.get();
			
			msgs.print( evalReturn );
			msgs.flush();
			
		} catch (InterruptedException e1) {
			// Restores the interrupt flag so callers further up can still see it; nothing is
			// printed in this case.
			Thread.currentThread().interrupt();
		} catch (ExecutionException e1) {
			
			// Prefers the cause's message; InterpreterWrapper builds its exception without a
			// cause, so its error string comes from getMessage.
			if( e1.getCause() != null )
				msgs.print( "error: " + e1.getCause().getMessage() );
			else
				msgs.print( "error: " + e1.getMessage() );
			msgs.flush();
		}
	}

	public boolean isCommandComplete(String cmd) {
		return engine.getInterpreter().isCommandComplete(cmd);
	}

	public ICompletionInfo getCompletions(String cmd) {
		
		String[] cmdSections = null;
		// Trailing whitespace or an empty line means a new word is starting, so the prefix is
		// empty. Otherwise the last whitespace-separated piece is the prefix; for example, "set
		// pu" gives "pu".
		if( cmd.matches("^.*(\\s)+$") || cmd.length() == 0)
		{
			cmdSections = new String[] { "" };
		}
		else
		{
			cmdSections = cmd.split( "\\s" );
		}		
		
		final String commonPrefix = cmdSections[ cmdSections.length - 1 ];
		
		List<String> registeredCommands = engine.getInterpreter().getRegisteredCommands();
		// The sorted map orders the names and drops duplicates, so that a key range can be taken
		// from it.
		SortedMap<String, String> map = new TreeMap<String, String>();
		for( String command: registeredCommands )
			map.put(command, command);
		
		// Selects the registered commands that begin with the prefix
		final Collection<String> matches = map.subMap(commonPrefix + "!", commonPrefix + "~").values();		
	
		return new ICompletionInfo() {
			public int getBestChoiceIndex() {
				// Points at the last match in sorted order, or -1 when there is none.
				return matches.size() - 1;
			}
			
			public String getCommonPrefix() { 
				return commonPrefix;
			}
			
			public List<String> getPossibilities() {
				List<String> possibilities = new ArrayList<String>( matches );
				// An empty list is padded with one empty string.
				if( possibilities.size() == 0 ) 
					possibilities.add( "" );
				return possibilities;
			}
		};
	}
}

package com.torrazo.tcl.interpreter.debug;

import java.io.PrintStream;

import tcl.lang.Interp;

/**
 * Trace log and stop/step state of one debug context. The log goes to standard output, each line
 * prefixed with the context name.
 */
public class DebugContext {
	private final String name;
	private final PrintStream log = System.out;
	private boolean logOrTrace;
	private boolean stopBeforeNext;
	private boolean stopped;

	DebugContext(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public synchronized boolean isLogOrTraceEnabled() {
		return logOrTrace;
	}

	public synchronized void setLogOrTraceEnabled(boolean enabled) {
		logOrTrace = enabled;
	}

	public synchronized boolean isStopBeforeNext() {
		return stopBeforeNext;
	}

	/** The interpreter stops before its next command. */
	public synchronized void stop() {
		stopBeforeNext = true;
	}

	/** Lets a stopped interpreter go on; with step it stops again before the following command. */
	public synchronized void resume(boolean step) {
		stopBeforeNext = step;
		stopped = false;
		notifyAll();
	}

	public void logAction(String actionText) {
		log.println("[" + name + "] " + actionText);
	}

	public void logCommand(String command) {
		log.println("[" + name + "] > " + command);
	}

	public void logResult(String result) {
		log.println("[" + name + "] < " + result);
	}

	/** Blocks the interpreter's thread until the context is resumed. */
	public synchronized void breakpoint(Interp interp) {
		stopped = true;
		logAction("stopped");
		while (stopped) {
			try {
				wait();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				stopped = false;
			}
		}
	}
}

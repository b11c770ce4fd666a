/*
 * Builds a SimpleTCLInterpreter through the subclass's newInterpreter and sets argv0, argv and
 * argc from the script arguments. It can optionally run the interpreter on a dedicated event-queue
 * thread. In that mode the thread owns the interpreter: it processes events and logs errorInfo
 * until it sees setDisposeInterp(true), then disposes of it.
 */
package com.torrazo.tcl.interpreter;

import java.util.Collections;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public abstract class InterpreterInstantiator {

	private SimpleTCLInterpreter interpreter;
	private Thread eventQueueThread;
	private boolean disposeInterp = false;

	/**
	 * @param eventQueueEnabled
	 * @return new interpreter instance
	 */
	protected abstract SimpleTCLInterpreter newInterpreter(
			boolean eventQueueEnabled);
	
	/**
	 * @param tclEventQueueEnabled
	 * @param scriptArguments
	 * @return a new interpreter instance
	 */
	public SimpleTCLInterpreter createInstance(boolean tclEventQueueEnabled,
											   final List<String> scriptArguments,
											   final Logger logger,
											   String threadName) {
		if (tclEventQueueEnabled) {
			final Object lock = new Object();
			if (threadName == null) {
				threadName = "Tcl Event Queue";
			}
			this.eventQueueThread = new Thread(new Runnable() {
				@Override
				public void run() {
					synchronized (lock) {
						// The interpreter is created under the lock the caller waits on, and the
						// caller rechecks interpreter == null under that same lock, so the
						// notifyAll cannot be missed.
						createTclInterpreter(scriptArguments, true);
						lock.notifyAll();
					}
					do {
						interpreter.waitAndDoOneEvent();
						String errorInfo = interpreter.getVar("errorInfo", String.class);
						// Each line of a non-empty errorInfo is logged at SEVERE. Then errorInfo
						// and errorCode are cleared so the same trace is not logged again after
						// the next event.
						if (!"".equals(errorInfo)) {
							for (String s : errorInfo.split("\\n")) {
								if (logger != null) {
									logger.log(Level.SEVERE, s);
								}
							}
							interpreter.evalScript("set errorInfo {}; set errorCode {}");
						}
					} while (!getDisposeInterp());
					interpreter.dispose();
				}
			}, threadName);
			this.eventQueueThread.start();
			synchronized (lock) {
				while (interpreter == null) {
					try {
						lock.wait();
					} catch (InterruptedException e) {
						// An interrupt is cleared and the wait continues, so createInstance still
						// returns the interpreter.
						Thread.interrupted();
					}
				}
			}
		} else {
			createTclInterpreter(scriptArguments, false);
			this.eventQueueThread = null;
		}
		
		return this.interpreter;
	}

	protected boolean getDisposeInterp() {
		return disposeInterp;
	}

	public void setDisposeInterp(boolean disposeInterp) {
		this.disposeInterp = disposeInterp;
		// Requires createInstance to have run first. The empty event wakes waitAndDoOneEvent so
		// the loop can see the flag and exit.
		if (disposeInterp) {
			// ensure that this Runnable will execute so we can exit the event queue
			interpreter.queueEvent(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	}

	private void createTclInterpreter(final List<String> scriptArguments,
			boolean eventQueueEnabled) {
		this.interpreter = newInterpreter(eventQueueEnabled);
		
		this.interpreter.setVerboseError(true);
		if (scriptArguments.size() >= 1) {
			this.interpreter.setScalarVariable("argv0", scriptArguments.get(0));
		} else {
			this.interpreter.setScalarVariable("argv0",
					"executable name not set");
		}
		// For arguments [prog, a, b], argv0 is prog, argv is {a b} and argc is 2. With fewer than
		// two arguments, argv is empty and argc is 0.
		if (scriptArguments.size() >= 2) {
			List<String> argv = scriptArguments.subList(1,
					scriptArguments.size());
			Integer size = argv.size();
			this.interpreter.setListVariable("argv", argv);
			this.interpreter.setScalarVariable("argc", size.toString());
		} else {
			List<String> empty = Collections.emptyList();
			this.interpreter.setListVariable("argv", empty);
			this.interpreter.setScalarVariable("argc", "0");
		}
	}
}

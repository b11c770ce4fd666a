/*
 * Runs a script on the Jacl interpreter's event thread and hands back its outcome as an already
 * completed Future. executeScript queues a TclEvent on the interpreter's notifier and waits for
 * it. The event evaluates the script through SimpleTCLInterpreter and stores either the result or
 * an error in atomic references shared with the calling thread. PredefinedFuture then carries
 * whichever of the two was set.
 */
package com.torrazo.tcl.ui;

import com.torrazo.tcl.interpreter.SimpleTCLInterpreter;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import tcl.lang.TclEvent;

public class InterpreterWrapper implements ITclScriptEngine {
	
	private final SimpleTCLInterpreter interpreter;
	
	public InterpreterWrapper(SimpleTCLInterpreter interpreter) { 
		this.interpreter = interpreter;
	}
	
	public Future<String> executeScript(final String cmd) {
		// These references carry values written on the interpreter thread back to the caller after
		// sync returns; exactly one of the two is set per run.
		final AtomicReference<String> result = new AtomicReference<String>();
		final AtomicReference<ExecutionException> exception = new AtomicReference<ExecutionException>();
		TclEvent e = new TclEvent() {
			@Override
			public int processEvent(int flags) {
				interpreter.evalScript(cmd);
				
				if (!interpreter.isSuccess()) {
					String errorString = interpreter.getErrorString();
					exception.set(new ExecutionException(errorString, null));
				} else {
					String evalReturn = interpreter.getResult();
					result.set(evalReturn);
				}
				
				// A nonzero return tells the notifier that the event was handled.
				return 1;
			}
		};
		interpreter.getJaclInterpreter().getNotifier().queueEvent(e, 0);

		// Blocks until the interpreter thread has processed the event
		e.sync();
		
		// The future is already complete on return, so its get never blocks.
		return new PredefinedFuture<String>(result.get(), exception.get() );
	}
	
	static class PredefinedFuture<T> implements Future<T> {
		
		final T result;
		final ExecutionException exception;
		
		PredefinedFuture(T result, ExecutionException exception) { 
			this.result = result;
			this.exception = exception;
		}
		
		public boolean cancel(boolean mayInterruptIfRunning) {
			return false;
		}

		public boolean isCancelled() {
			return false;
		}

		public boolean isDone() {
			return true;
		}

		public T get() throws InterruptedException, ExecutionException {
			if( exception != null )
				throw exception;
			
			return result;
		}

		/**
		 * The timeout is ignored because the value already exists.
		 */
		public T get(long timeout, TimeUnit unit) throws ExecutionException {
			if( exception != null )
				throw exception;
			
			return result;
		}
	}
	
	public SimpleTCLInterpreter getInterpreter() { 
		return interpreter;
	}

}

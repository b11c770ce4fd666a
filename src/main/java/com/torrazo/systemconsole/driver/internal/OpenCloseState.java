package com.torrazo.systemconsole.driver.internal;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

/**
 * Open/close state of a shared driver: the first open runs the opening step, later opens wait for
 * it, and an open waits while a close is in progress.
 */
class OpenCloseState {
	private enum State { CLOSED, OPENING, OPEN, CLOSING }

	private State state = State.CLOSED;

	/** Runs opener unless already open; its failure comes back as the cause. */
	void open(Callable<Void> opener) throws ExecutionException, InterruptedException {
		synchronized (this) {
			while (state != State.CLOSED) {
				if (state == State.OPEN)
					return;
				wait();
			}
			state = State.OPENING;
		}
		boolean ok = false;
		try {
			opener.call();
			ok = true;
		} catch (Exception e) {
			throw new ExecutionException(e);
		} finally {
			synchronized (this) {
				state = ok ? State.OPEN : State.CLOSED;
				notifyAll();
			}
		}
	}

	synchronized void startClose() {
		state = State.CLOSING;
	}

	synchronized void completeClose() {
		state = State.CLOSED;
		notifyAll();
	}
}

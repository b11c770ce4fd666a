package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import java.util.concurrent.Callable;

/**
 * Runs a Nios2Callable as a plain Callable and returns its result.
 */
class Nios2CallableRunner implements Callable<Object> {
	final Nios2Debug debug;
	final Nios2Debug.Nios2Callable callable;
	Nios2CallableRunner(Nios2Debug debug, Nios2Debug.Nios2Callable callable) {
		this.debug = debug;
		this.callable = callable;
	}
	/**
	 * Exceptions from the wrapped call pass through unchanged, because Callable.call declares
	 * Exception.
	 */
	public Object call() throws Exception {
		return callable.call();
	}
}

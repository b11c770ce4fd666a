/*
 * Adapts a Nios2Callable to java.util.concurrent.Callable so it can be used wherever a standard
 * Callable is expected; call returns the wrapped result unchanged and lets Nios2DebugException
 * propagate.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import java.util.concurrent.Callable;

class Nios2CallableWrapper implements Callable<Object> {
	final Nios2Debug debug;
	final Nios2Debug.Nios2Callable callable;
	Nios2CallableWrapper(Nios2Debug debug, Nios2Debug.Nios2Callable callable) {
		this.debug = debug;
		this.callable = callable;
	}
	public Object call() throws Exception {
		return callable.call();
	}
}

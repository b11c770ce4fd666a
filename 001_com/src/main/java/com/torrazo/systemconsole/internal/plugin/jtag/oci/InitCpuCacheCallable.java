/*
 * Wraps a CPU cache initialization request on one Nios2Debug handle as a Nios2Callable that
 * returns nothing.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

/**
 * Initialize the CPU cache.
 */
class InitCpuCacheCallable implements Nios2Debug.Nios2Callable<Void> {
	final Nios2Debug debug;
	InitCpuCacheCallable(Nios2Debug debug) {
		this.debug = debug;
	}
	public Void call() throws Nios2DebugException {
		debug.initCPUCache();
		return null;
	}
}

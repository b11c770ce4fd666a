/*
 * Enables or disables interrupts on the core by passing the stored flag to
 * Nios2Debug.setInterruptsEnabled, and returns nothing.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

/**
 * Enable or disable interrupts.
 */
class SetInterruptsCallable implements Nios2Debug.Nios2Callable<Void> {
	final Nios2Debug debug;
	final boolean enableInterrupts;
	SetInterruptsCallable(Nios2Debug debug, boolean enableInterrupts) {
		this.debug = debug;
		this.enableInterrupts = enableInterrupts;
	}
	public Void call() throws Nios2DebugException {
		Nios2Debug.setInterruptsEnabled(debug,enableInterrupts);
		return null;
	}
}

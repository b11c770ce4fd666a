package com.torrazo.systemconsole.internal.plugin.jtag.oci;

/**
 * Enter "Debug" state for the Nios II core.
 * <p/>
 * If resetFirst is <code>true</code> the core is reset before entering debug mode.
 */
class EnterDebugModeCallable implements Nios2Debug.Nios2Callable<Void> {
	final Nios2Debug debug;
	final boolean resetFirst;
	EnterDebugModeCallable(Nios2Debug debug, boolean resetFirst) {
		this.debug = debug;
		this.resetFirst = resetFirst;
	}
	public Void call() throws Nios2DebugException {
		// Exactly one native entry point runs; a reset request never also calls enterDebugMode
		// afterwards.
		if(!resetFirst) {
			debug.enterDebugMode();
		} else {
			debug.resetAndEnterDebugMode();
		}
		return null;
	}
}

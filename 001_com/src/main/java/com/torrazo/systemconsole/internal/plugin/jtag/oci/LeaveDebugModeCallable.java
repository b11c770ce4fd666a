package com.torrazo.systemconsole.internal.plugin.jtag.oci;

/**
 * Exit "Debug" state for the Nios II core.
 */
class LeaveDebugModeCallable implements Nios2Debug.Nios2Callable<Void> {
	final Nios2Debug debug;
	LeaveDebugModeCallable(Nios2Debug debug) {
		this.debug = debug;
	}
	/**
	 * Any Nios2DebugException from the native call propagates to whoever runs this callable.
	 */
	public Void call() throws Nios2DebugException {
		debug.leaveDebugMode();
		return null;
	}
}

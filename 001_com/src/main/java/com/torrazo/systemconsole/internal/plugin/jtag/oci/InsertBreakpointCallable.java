/*
 * Sets a breakpoint by passing its delegate handle and hardware flag to
 * Nios2Debug.enableBreakpointId, then reports success as a Boolean.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

/**
 * Insert a breakpoint.
 */
class InsertBreakpointCallable implements Nios2Debug.Nios2Callable<Boolean> {
	final Nios2Debug debug;
	final Breakpoint breakpoint;
	InsertBreakpointCallable(Nios2Debug debug, Breakpoint breakpoint) {
		this.debug = debug;
		this.breakpoint = breakpoint;
	}
	public Boolean call() throws Nios2DebugException {
		int id = Nios2Debug.enableBreakpointId(debug, breakpoint.delegate, breakpoint.getHardware());
		// An id of zero counts as failure, and any other id as success, as in
		// Nios2Debug.insertBreakpoint.
		return (id != 0);
}
}

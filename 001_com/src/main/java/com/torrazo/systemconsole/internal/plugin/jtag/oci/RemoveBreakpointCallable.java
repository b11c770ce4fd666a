/*
 * Clears a breakpoint by looking up its id from the delegate handle and then disabling that id,
 * returning whether it was removed.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

/**
 * Remove a breakpoint.
 */
class RemoveBreakpointCallable implements Nios2Debug.Nios2Callable<Boolean> {
	final Nios2Debug debug;
	final Breakpoint breakpoint;
	RemoveBreakpointCallable(Nios2Debug debug, Breakpoint breakpoint) {
		this.debug = debug;
		this.breakpoint = breakpoint;
	}
	public Boolean call() throws Nios2DebugException {
		int id = Nios2Debug.findBreakpointId(debug, breakpoint.delegate);
		// An id of zero means no breakpoint was found, so false is returned without a disable
		// call.
		if(id != 0) {
			return Nios2Debug.disableBreakpointId(debug, id);
		}
		return false;
	}
}

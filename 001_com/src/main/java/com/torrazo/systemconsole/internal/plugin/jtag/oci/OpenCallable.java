/*
 * Opens a debug session on one Nios2Debug handle and gets it ready for use. It runs four static
 * Nios2Debug steps in a fixed order.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

/**
 * Open a Nios II JTAG back door interface to a JTAG Debug Module (OCI).
 */
final class OpenCallable implements Nios2Debug.Nios2Callable<Void> {
	final Nios2Debug debug;
	final String chain;
	final int device;
	final int instance;
	final boolean internalNios2;
	OpenCallable(Nios2Debug debug, String chain, int device, int instance, boolean internalNios2) {
		this.debug = debug;
		this.chain = chain;
		this.device = device;
		this.instance = instance;
		this.internalNios2 = internalNios2;
	}
	public Void call() throws Nios2DebugException {
		// The order is session initialization, then preparation, then the flag set to true, then
		// register setup sized by the number of entries in Nios2ProcessorChannel.registerLabels.
		Nios2Debug.initializeSession(debug, chain, device, instance, internalNios2);
		Nios2Debug.prepareDebugSession(debug);
		Nios2Debug.applyFlag(debug, true);
		Nios2Debug.initRegisters(debug, Nios2ProcessorChannel.registerLabels.length, 0);
		return null;
	}
}

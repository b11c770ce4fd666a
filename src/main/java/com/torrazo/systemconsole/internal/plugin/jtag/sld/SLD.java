package com.torrazo.systemconsole.internal.plugin.jtag.sld;

import com.torrazo.systemconsole.internal.plugin.jtag.NodeInfo;
import com.torrazo.systemconsole.internal.plugin.jtag.aji.AJICable;

/**
 * The native SLD interface (library sld_jtagjni): hubs are opened by hardware and device name,
 * nodes by their index in the hub. Callers serialize calls on JNILock.
 */
final class SLD
{
	static
	{
		AJICable.loadNativeLibraries();
	}

	private SLD()
	{
	}

	/** Names of the JTAG hardware (cables). */
	static native String[] getHardware() throws Exception;

	/** Names of the devices on a cable's chain, as "@N: NAME (0xIDCODE)". */
	static native String[] getDevices(String hardware) throws Exception;

	static native int hubOpen(String hardware, String device) throws Exception;

	static native void hubClose(int hub) throws Exception;

	static native int hubGetNumberOfNodes(int hub) throws Exception;

	static native NodeInfo hubGetNodeInfo(int hub, int index) throws Exception;

	static native int nodeOpen(int hub, int index) throws Exception;

	static native void nodeClose(int node) throws Exception;

	static native void nodeLock(int node, int milliseconds) throws Exception;

	static native void nodeUnlock(int node) throws Exception;

	/** Shifts the node's instruction; returns the captured one. */
	static native int accessIR(int node, int instruction, int microseconds) throws Exception;

	/** Shifts numBits through the node's data register; returns the bits read. */
	static native byte[] accessDR(int node, int numBits, byte[] writeBits, int microseconds) throws Exception;
}

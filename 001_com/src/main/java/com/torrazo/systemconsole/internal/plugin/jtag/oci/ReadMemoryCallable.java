/*
 * Reads memory at an address into the caller's buffer and returns the native read's int result.
 * Heap buffers go through a temporary direct buffer.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import java.nio.ByteBuffer;

/**
 * Read memory into a ByteBuffer from a physical address.
 */
class ReadMemoryCallable implements Nios2Debug.Nios2Callable<Integer> {
	final Nios2Debug debug;
	final int n;
	final ByteBuffer data;
	final long address;
	ReadMemoryCallable(Nios2Debug debug, int n, ByteBuffer data, long address) {
		this.debug = debug;
		this.n = n;
		this.data = data;
		this.address = address;
	}
	public Integer call() throws Nios2DebugException {
		// Only the size of n is checked and used for the bounce buffer; for n = -8, eight bytes
		// must remain.
		if(Math.abs(n) > data.remaining()) { throw new IllegalArgumentException(); }
		if(data.isDirect()) {
			return debug.readMemory(address, data, n);
		} else {
			final ByteBuffer bounce = ByteBuffer.allocateDirect(Math.abs(n));
			// n is passed with its sign, so the native read sees the caller's value as given.
			int t = debug.readMemory(address, bounce, n);
			final int oldPos = data.position();
			data.put(bounce);
			data.position(oldPos);
			return t;
		}
	}
}

/*
 * Reads n bytes from an address through the cached memory path into the caller's buffer. Heap
 * buffers are filled through a temporary direct buffer.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import java.nio.ByteBuffer;

/**
 * Read memory from cache into a ByteBuffer from a physical address.
 */
class ReadMemoryCachedCallable implements Nios2Debug.Nios2Callable<Void> {
	final Nios2Debug debug;
	final int n;
	final ByteBuffer data;
	final long address;
	ReadMemoryCachedCallable(Nios2Debug debug, int n, ByteBuffer data, long address) {
		this.debug = debug;
		this.n = n;
		this.data = data;
		this.address = address;
	}
	public Void call() throws Nios2DebugException {
		// The bounds check comes first, so the later data.put cannot overflow the caller's buffer.
		if(n > data.remaining()) { throw new IllegalArgumentException(); }
		if(data.isDirect()) {
			debug.readMemoryCached(address, data, n);
		} else {
			// A direct bounce buffer of exactly n bytes receives the data; put then copies it to
			// data at its current position, and restoring oldPos undoes the advance made by put.
			final ByteBuffer bounce = ByteBuffer.allocateDirect(n);
			debug.readMemoryCached(address, bounce, n);
			final int oldPos = data.position();
			data.put(bounce);
			data.position(oldPos);
		}
		return null;
	}
}

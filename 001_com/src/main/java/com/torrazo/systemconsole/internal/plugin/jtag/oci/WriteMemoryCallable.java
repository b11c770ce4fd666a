/*
 * Writes bytes from the caller's buffer to an address. Heap buffers are copied into a direct
 * bounce buffer first, and the caller's position and limit are left as they were.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import java.nio.ByteBuffer;

/**
 * Write memory from a ByteBuffer to a physical address.
 */
class WriteMemoryCallable implements Nios2Debug.Nios2Callable<Void> {
	final Nios2Debug debug;
	final int n;
	final ByteBuffer data;
	final long address;
	WriteMemoryCallable(Nios2Debug debug, int n, ByteBuffer data, long address) {
		this.debug = debug;
		this.n = n;
		this.data = data;
		this.address = address;
	}
	public Void call() throws Nios2DebugException {
		// Only the size of n is checked; for n = -8, eight bytes must remain, and writeMemory
		// still receives -8.
		if(Math.abs(n) > data.remaining()) { throw new IllegalArgumentException(); }
		if(data.isDirect()) {
			debug.writeMemory(address, data, n);
		} else {
			final ByteBuffer bounce = ByteBuffer.allocateDirect(Math.abs(n));
			final int oldPos = data.position();
			final int oldLimit = data.limit();
			// The temporary limit stops put after |n| bytes; position and limit are restored right
			// after, so the caller's buffer does not appear consumed.
			data.limit(data.position() + Math.abs(n));
			bounce.put(data);
			data.position(oldPos);
			data.limit(oldLimit);
			bounce.flip();
			debug.writeMemory(address, bounce, n);
		}
		return null;
	}
}

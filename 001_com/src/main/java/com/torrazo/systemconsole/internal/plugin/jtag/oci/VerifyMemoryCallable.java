/*
 * Compares n bytes at an address with the bytes at the caller's buffer position and returns the
 * native verdict. Heap buffers are first copied into a direct buffer, and the caller's position
 * and limit are restored.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import java.nio.ByteBuffer;

/**
 * Verify memory against a ByteBuffer with a physical address.
 */
class VerifyMemoryCallable implements Nios2Debug.Nios2Callable<Boolean> {
	final Nios2Debug debug;
	final int n;
	final ByteBuffer data;
	final long address;
	VerifyMemoryCallable(Nios2Debug debug, int n, ByteBuffer data,long address) {
		this.debug = debug;
		this.n = n;
		this.data = data;
		this.address = address;
	}
	public Boolean call() throws Nios2DebugException {
		// Negative n is rejected here, unlike the read and write callables, which only check its
		// size.
		if(n < 0 || n > data.remaining()) { throw new IllegalArgumentException(); }
		final boolean result;
		if(data.isDirect()) {
			result = Nios2Debug.verifyMemoryBuffer(debug, address, data, data.position(), n);
		} else {
			final ByteBuffer bounce = ByteBuffer.allocateDirect(n);
			final int oldPos = data.position();
			final int oldLimit = data.limit();
			// Narrowing the limit makes put copy exactly n bytes; for position 10 and n = 4, the
			// limit becomes 14 and bytes 10 to 13 are copied.
			data.limit(data.position() + n);
			bounce.put(data);
			data.position(oldPos);
			data.limit(oldLimit);
			// Flipping sets the bounce buffer's position to 0 and its limit to n, matching the
			// offset 0 passed below.
			bounce.flip();
			result = Nios2Debug.verifyMemoryBuffer(debug, address, bounce, 0, n);
		}
		return result;
	}
}

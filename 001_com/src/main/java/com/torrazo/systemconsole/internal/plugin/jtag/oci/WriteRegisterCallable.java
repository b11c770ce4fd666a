/*
 * Writes one core register, identified by number and bit width, from the caller's buffer. Heap
 * buffers are staged through a direct bounce buffer, and the caller's position and limit are
 * restored.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import java.nio.ByteBuffer;

/***
 * Write a core register from a ByteBuffer.
 */
class WriteRegisterCallable implements Nios2Debug.Nios2Callable<Void> {
	final Nios2Debug debug;
	final int num;
	final int bits;
	final ByteBuffer data;
	WriteRegisterCallable(Nios2Debug debug, int num, int bits, ByteBuffer data) {
		this.debug = debug;
		this.num = num;
		this.bits = bits;
		this.data = data;
	}
	public Void call() throws Nios2DebugException {
		final int regid = debug.getRegisterID(num, bits);
		// Rounds up to whole bytes, as in ReadRegisterCallable: 12 bits needs 2 bytes, and the
		// check below rejects a buffer with fewer remaining.
		final int bytes = ((bits + 7)/8);
		if(bytes > data.remaining()) { throw new IllegalArgumentException(); }
		// allow arbitrary ByteBuffer types via bounce buffer
		if(data.isDirect()) {
			debug.writeRegister(regid, data, bits);
		} else {
			final ByteBuffer bounce = ByteBuffer.allocateDirect(bytes);
			final int oldPos = data.position();
			final int oldLimit = data.limit();
			// Limiting to oldPos + bytes makes put copy only the register's bytes; for 12 bits
			// starting at position 6, bytes 6 and 7 are copied before flip readies the bounce
			// buffer from index 0.
			data.limit(oldPos + bytes);
			bounce.put(data);
			data.position(oldPos);
			data.limit(oldLimit);
			bounce.flip();
			debug.writeRegister(regid, bounce, bits);
		}
		return null;
	}
}

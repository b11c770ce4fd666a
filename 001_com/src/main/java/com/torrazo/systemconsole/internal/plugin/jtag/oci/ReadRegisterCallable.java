/*
 * Reads one core register, identified by number and bit width, into the caller's buffer at its
 * position. Heap buffers are filled through a direct bounce buffer, and the caller's position is
 * restored afterwards.
 */
package com.torrazo.systemconsole.internal.plugin.jtag.oci;

import java.nio.ByteBuffer;

/**
 * Read a core register into a ByteBuffer.
 */
class ReadRegisterCallable implements Nios2Debug.Nios2Callable<Void> {
	final Nios2Debug debug;
	final int num;
	final int bits;
	final ByteBuffer data;
	ReadRegisterCallable(Nios2Debug debug, int num, int bits, ByteBuffer data) {
		this.debug = debug;
		this.num = num;
		this.bits = bits;
		this.data = data;
	}
	public Void call() throws Nios2DebugException {	
		// The register id is looked up before the size check, so this native lookup runs even when
		// the buffer turns out too small.
		final int regid = debug.getRegisterID(num, bits);
		// Rounds the bit width up to whole bytes: 32 bits gives 4, 12 bits gives 2, and 1 bit
		// gives 1.
		final int bytes = ((bits + 7)/8);
		if(bytes > data.remaining()) { throw new IllegalArgumentException(); }
		// allow arbitrary ByteBuffer types via bounce buffer
		if(data.isDirect()) {
			debug.readRegister(regid, data, bits);
		} else {
			final ByteBuffer bounce = ByteBuffer.allocateDirect(bytes);
			debug.readRegister(regid, bounce, bits);
			final int oldPos = data.position();
			data.put(bounce);
			data.position(oldPos);
		}
		return null;
	}
}

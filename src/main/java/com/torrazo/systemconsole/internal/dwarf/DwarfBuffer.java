/*
 * Decodes DWARF integer forms at the buffer's current position and advances it. The u and s
 * variants differ only in whether the result is zero-extended or sign-extended to a long.
 */
package com.torrazo.systemconsole.internal.dwarf;

import java.nio.ByteBuffer;

/**
 * Reads the basic DWARF encodings (fixed-size integers and LEB128) from the position of a buffer,
 * in the buffer's byte order.
 */
public class DwarfBuffer {

	protected final ByteBuffer buff;

	public DwarfBuffer(ByteBuffer buff) {
		this.buff = buff;
	}

	/**
	 * Each byte gives its low seven bits, lowest group first, and a set high bit means another
	 * byte follows. For example, 0xE5 0x8E 0x26 gives 101 + 14*128 + 38*16384 = 624485. Groups
	 * beyond 64 bits are read but dropped.
	 */
	public long getLEB128u() {
		long result = 0;
		int shift = 0;
		byte b;
		do {
			b = buff.get();
			if (shift < 64)
				result |= (long) (b & 0x7f) << shift;
			shift += 7;
		} while ((b & 0x80) != 0);
		return result;
	}

	public long getLEB128s() {
		long result = 0;
		int shift = 0;
		byte b;
		do {
			b = buff.get();
			if (shift < 64)
				result |= (long) (b & 0x7f) << shift;
			shift += 7;
		} while ((b & 0x80) != 0);
		// The sign comes from bit 6 of the last byte read. For example, the single byte 0x7f gives
		// 127, then -1L<<7 is ORed in, giving -1.
		if (shift < 64 && (b & 0x40) != 0)
			result |= -1L << shift;
		return result;
	}

	public long get1u() {
		return buff.get() & 0xffL;
	}

	public long get1s() {
		return buff.get();
	}

	public long get2u() {
		return buff.getShort() & 0xffffL;
	}

	public long get2s() {
		return buff.getShort();
	}

	public long get4u() {
		return buff.getInt() & 0xffffffffL;
	}

	/**
	 * The raw long is returned, so unsigned values above Long.MAX_VALUE come back negative.
	 */
	public long get8u() {
		return buff.getLong();
	}

	public long get8s() {
		return buff.getLong();
	}
}

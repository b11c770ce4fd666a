package com.torrazo.systemconsole.internal.elf;

import com.torrazo.systemconsole.internal.elf.buffer.IBufferDocument;
import com.torrazo.systemconsole.internal.elf.buffer.Region;

/**
 * A fixed-layout ELF record whose address-sized fields sit at different offsets in ELF32 and
 * ELF64.
 */
abstract class ElfStruct extends Region {

	protected final boolean is64;

	ElfStruct(IBufferDocument doc, long pos, int len, boolean is64) {
		super(doc, pos, len);
		this.is64 = is64;
	}

	/** Reads an unsigned address-sized field. */
	long word(int offs32, int offs64) {
		return is64 ? getBuffer().getLong(offs64) : readInt(offs32) & MASK32;
	}

	void setWord(int offs32, int offs64, long value) {
		if (is64)
			getBuffer().putLong(offs64, value);
		else
			writeInt(offs32, (int) value);
	}

	int half(int offs) {
		return readShort(offs) & MASK16;
	}
}

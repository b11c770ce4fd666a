/*
 * Reads and writes the ELF file header at document offset 0. It spans 64 bytes in ELF64 and 52
 * bytes in ELF32, and each field's offset is picked from the class flag.
 */
package com.torrazo.systemconsole.internal.elf;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.elf.buffer.IBufferDocument;

/**
 * The ELF file header.
 */
public class Header extends ElfStruct {

	Header(IBufferDocument doc, boolean is64) {
		super(doc, 0, is64 ? 64 : 52, is64);
	}

	public IAddress getEntryAddress() {
		// The entry point lies at offset 24 in both classes; word masks it to 32 bits for ELF32
		// and reads all 8 bytes for ELF64.
		return new Address32(word(24, 24));
	}

	public long getProgramHeaderOffset() {
		return word(28, 32);
	}

	public long getSectionHeaderOffset() {
		return word(32, 40);
	}

	public void setSectionHeaderOffset(long offs) {
		setWord(32, 40, offs);
	}

	public int getProgramHeaderEntrySize() {
		return half(is64 ? 54 : 42);
	}

	public int getProgramHeaderCount() {
		return half(is64 ? 56 : 44);
	}

	public int getSectionHeaderEntrySize() {
		return half(is64 ? 58 : 46);
	}

	public int getSectionHeaderCount() {
		return half(is64 ? 60 : 48);
	}

	public void setSectionHeaderCount(int n) {
		// The count is a 16-bit field, and the cast to short keeps only the low 16 bits, so a
		// count of 65536 is stored as 0.
		writeShort(is64 ? 60 : 48, (short) n);
	}

	public int getSectionNameStringTableIndex() {
		return half(is64 ? 62 : 50);
	}
}

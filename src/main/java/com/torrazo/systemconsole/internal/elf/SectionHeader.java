/*
 * Reads and writes the fields of one section header entry, which is 64 bytes in ELF64 and 40 in
 * ELF32. Each field sits at the offset its class uses.
 */
package com.torrazo.systemconsole.internal.elf;

import com.torrazo.systemconsole.elf.ISectionHdr;
import com.torrazo.systemconsole.internal.elf.buffer.IBufferDocument;

/**
 * One entry of the section header table.
 */
public class SectionHeader extends ElfStruct implements ISectionHdr {

	/** SHF_ALLOC: the section takes memory while the program runs. */
	static final int SHF_ALLOC = 0x2;

	SectionHeader(IBufferDocument doc, long pos, boolean is64) {
		super(doc, pos, is64 ? 64 : 40, is64);
	}

	public int getSectionNameOffset() {
		return readInt(0);
	}

	public void setSectionNameOffset(int offs) {
		writeInt(0, offs);
	}

	public SectionType getSectionType() {
		return SectionType.decode(readInt(4));
	}

	public void setSectionType(SectionType type) {
		writeInt(4, type.getCode());
	}

	public long getSectionFlags() {
		return word(8, 8);
	}

	public void setSectionFlags(int flags) {
		// The int flags are widened to long for the 64-bit field, so a negative value is
		// sign-extended into the upper 32 bits.
		setWord(8, 8, flags);
	}

	public long getSectionAddress() {
		return word(12, 16);
	}

	public long getSectionFileOffset() {
		return word(16, 24);
	}

	public void setSectionFileOffset(long offs) {
		setWord(16, 24, offs);
	}

	public int getSectionSize() {
		// The size is narrowed to int, so an ELF64 size above Integer.MAX_VALUE comes back
		// negative.
		return (int) word(20, 32);
	}

	public void setSectionSize(int size) {
		setWord(20, 32, size);
	}

	public void setSectionInfo(int info) {
		// sh_info is a 32-bit field in both classes and only its offset differs, so it is written
		// directly rather than through setWord.
		writeInt(is64 ? 44 : 28, info);
	}

	public void setSectionAlignment(int align) {
		setWord(32, 48, align);
	}

	public void setEntrySize(int size) {
		setWord(36, 56, size);
	}
}

package com.torrazo.systemconsole.internal.elf;

import com.torrazo.systemconsole.core.IAddress;
import com.torrazo.systemconsole.elf.ISection;
import com.torrazo.systemconsole.elf.ISectionHdr.SectionType;
import com.torrazo.systemconsole.elf.ISegment;
import com.torrazo.systemconsole.internal.core.Address32;
import com.torrazo.systemconsole.internal.elf.buffer.IBufferDocument;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the program header table, with the sections that fall inside the segment.
 */
public class ProgramHeader extends ElfStruct implements ISegment {

	private final List<ISection> sections = new ArrayList<ISection>();

	ProgramHeader(IBufferDocument doc, long pos, boolean is64) {
		super(doc, pos, is64 ? 56 : 32, is64);
	}

	public SegmentType getType() {
		return SegmentType.decode(readInt(0));
	}

	public long getFileOffset() {
		return word(4, 8);
	}

	public IAddress getVirtualAddress() {
		return new Address32(word(8, 16));
	}

	public IAddress getPhysicalAddress() {
		return new Address32(word(12, 24));
	}

	public int getFileSize() {
		return (int) word(16, 32);
	}

	public int getMemorySize() {
		return (int) word(20, 40);
	}

	public List<ISection> getSections() {
		return sections;
	}

	/**
	 * A section belongs to the segment when it takes memory inside the segment's address range
	 * and, unless it is SHT_NOBITS, its bytes lie inside the segment's part of the file.
	 */
	boolean holds(Section s) {
		SectionHeader h = s.getHeader();
		long vaddr = word(8, 16), addr = h.getSectionAddress(), size = h.getSectionSize();
		if ((h.getSectionFlags() & SectionHeader.SHF_ALLOC) == 0 || size == 0)
			return false;
		if (addr < vaddr || addr + size > vaddr + getMemorySize())
			return false;
		if (h.getSectionType() == SectionType.SHT_NOBITS)
			return true;
		long offs = h.getSectionFileOffset();
		return offs >= getFileOffset() && offs + size <= getFileOffset() + getFileSize();
	}
}
